/*
 * Exercises the comment API against a UGC service stub started once for the class on a free port.
 * The stub's address reaches the client configuration through the UGC_SERVICE_URI system property.
 * Before each test, the user claim "alice" is placed in a fresh claim store, and posted comments
 * carry that user as their author. In the item URIs the first number is the publication id and the
 * second the item id, as the counts per publication and getItemId show. The stub is shared, so
 * per-publication queries keep data from other tests out.
 */
package com.jaldeza.delivery.ugc.client.comment.impl;

import com.jaldeza.delivery.ugc.client.comment.UgcCommentApi;
import com.jaldeza.delivery.ugc.client.configuration.ClaimConstants;
import com.jaldeza.delivery.ugc.client.impl.UgcClientProvider;
import com.jaldeza.delivery.ugc.client.odata.edm.Comment;
import com.jaldeza.delivery.ugc.client.odata.edm.Rating;
import com.jaldeza.delivery.ugc.client.odata.edm.User;
import com.jaldeza.delivery.ugc.client.odata.edm.impl.RatingEdm;
import com.jaldeza.delivery.ugc.client.odata.edm.impl.UserEdm;
import com.jaldeza.ugc.stub.UgcServiceStub;
import com.jaldeza.web.content.client.impl.ODataV2ClientQuery;
import com.jaldeza.web.ugc.Status;
import com.telmerex.ambientdata.claimstore.ClaimStore;
import com.telmerex.ambientdata.web.WebContext;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The comment API against the stand-in UGC service, reached through the shipped ugc-client-conf.xml
 * (its ServiceUri names ${UGC_SERVICE_URI}). Each test works on its own publication.
 */
public class DefaultUgcCommentApiTest {

    private static UgcServiceStub service;

    private final UgcCommentApi api = new DefaultUgcCommentApi();

    @BeforeClass
    public static void startService() throws Exception {
        // Port 0 lets the stub pick a free port, and getPort returns the one it chose.
        service = UgcServiceStub.start(0, "/ugc/v1");
        // The api field is created per test instance, after this runs, so the placeholder can be
        // resolved by the time a client is built.
        System.setProperty("UGC_SERVICE_URI", "http://127.0.0.1:" + service.getPort() + "/ugc/v1");
    }

    @AfterClass
    public static void stopService() {
        service.stop();
    }

    @Before
    public void bindUser() {
        // A new ClaimStore per test, so claims never carry over between tests.
        ClaimStore claims = new ClaimStore();
        claims.put(ClaimConstants.USER_CLAIM, "alice");
        WebContext.setCurrentClaimStore(claims);
    }

    @Test
    public void postsCommentAndReplyAsTheClaimedUser() {
        // A parent id of -1 posts a top-level comment; the reply passes the root's id as its
        // parent.
        Comment root = api.postComment("tcm:1-10-16", "Alice", "alice@example.org", "First", -1, singletonMap("lang", "en"));
        Comment reply = api.postComment("tcm:1-10-16", "Alice", null, "Reply", root.getIdLong(), null);

        assertEquals("alice", root.getUser().getId());
        assertEquals(singletonMap("lang", "en"), api.getCommentById(root.getIdLong(), true).getMetadata());
        assertEquals(1, api.getCommentById(root.getIdLong(), false).getChildCount());
        // A new comment starts as SUBMITTED; editsComment shows that an edit turns it into
        // RESUBMITTED.
        assertEquals(Status.SUBMITTED.getStatusId(), reply.getStatus());
    }

    @Test
    public void refusesEmptyCommentBeforeAnyRequest() {
        try {
            // Empty content throws IllegalArgumentException. A count of 0 for publication 2 shows
            // that nothing was stored.
            api.postComment("tcm:2-10-16", "Alice", null, "", -1, null);
            fail("empty content accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals(0, api.countFlatCommentsForPublication(2, null));
        }
    }

    @Test
    public void listsFlatCommentsPerItemAndPublicationWithFilters() {
        Comment first = api.postComment("tcm:3-10-16", "Alice", null, "one", -1, null);
        api.postComment("tcm:3-10-16", "Alice", null, "two", -1, null);
        api.postComment("tcm:3-11-16", "Alice", null, "three", -1, null);
        // The edit makes "one" RESUBMITTED, which is why the SUBMITTED filter below returns only
        // "two" for item 10.
        api.editComment(first.getIdLong(), "one, edited", null, null);

        assertEquals(asList("two"), contents(api.retrieveFlatComments("tcm:3-10-16",
                new SimpleCommentsFilter().withStatuses(asList(Status.SUBMITTED)), false, false)));
        // All three comments are alice's and newer than the epoch. Skipping 1 of [one, two, three]
        // and taking 2 gives [two, three].
        assertEquals(asList("two", "three"), contents(api.retrieveFlatCommentsForPublication(3,
                new SimpleCommentsFilter().withUserId("alice").withStartCreationDate(new Date(0)).withTop(2).withSkip(1),
                false, false)));
        // With the first boolean true the order is reversed, newest first.
        assertEquals(asList("three", "two", "one, edited"), contents(api.retrieveFlatCommentsForPublication(3, null, true, false)));
        assertTrue(api.retrieveFlatCommentsForPublication(3, new SimpleCommentsFilter().withUserId("bob"), false, false).isEmpty());
        // No comment was created before the epoch, so the list is empty even though no item or
        // publication is given.
        assertTrue(api.retrieveFlatComments(new SimpleCommentsFilter().withEndCreationDate(new Date(0)), false, false).isEmpty());
    }

    @Test
    public void listsThreadedCommentsDownToTheDepth() {
        Comment root = api.postComment("tcm:4-10-16", "Alice", null, "root", -1, null);
        Comment reply = api.postComment("tcm:4-10-16", "Alice", null, "reply", root.getIdLong(), null);
        api.postComment("tcm:4-10-16", "Alice", null, "reply to reply", reply.getIdLong(), null);

        // Depth 1 keeps the roots and one level of replies. The reply to the reply is cut off, and
        // the children list is empty rather than null.
        List<Comment> shallow = api.retrieveThreadedComments("tcm:4-10-16", new SimpleCommentsFilter().withDepth(1), false, false);
        assertEquals(1, shallow.size());
        assertEquals(asList("reply"), contents(shallow.get(0).getChildren()));
        assertTrue(shallow.get(0).getChildren().get(0).getChildren().isEmpty());

        // A null filter sets no depth limit, so the whole tree comes back.
        List<Comment> all = api.retrieveThreadedCommentsForPublication(4, null, false, false);
        assertEquals(asList("reply to reply"), contents(all.get(0).getChildren().get(0).getChildren()));
        // Asked by comment id, the list holds the root's replies, not the root itself.
        assertEquals(asList("reply"), contents(api.retrieveThreadedComments(root.getIdLong(), null, false, false)));
    }

    @Test
    public void countsComments() {
        Comment root = api.postComment("tcm:5-10-16", "Alice", null, "root", -1, singletonMap("lang", "en"));
        api.postComment("tcm:5-10-16", "Alice", null, "reply", root.getIdLong(), singletonMap("lang", "fr"));
        api.postComment("tcm:5-11-16", "Alice", null, "other", -1, null);

        // Counts for item 10: flat counts the root and the reply (2), and threaded depth 0 counts
        // only the root (1). For the whole publication the threaded count includes the other item
        // (3). By root id it counts one reply, and the metadata filter lang=fr matches only the
        // reply.
        assertEquals(2, api.countFlatComments("tcm:5-10-16", null));
        assertEquals(1, api.countThreadedComments("tcm:5-10-16", new SimpleCommentsFilter().withDepth(0)));
        assertEquals(3, api.countThreadedCommentsForPublication(5, null));
        assertEquals(1, api.countThreadedComments(root.getIdLong(), null));
        assertEquals(1, api.countFlatCommentsForPublication(5, new SimpleCommentsFilter().withMetaKeyValues(singletonMap("lang", "fr"))));
    }

    @Test
    public void editsComment() {
        Comment comment = api.postComment("tcm:6-10-16", "Alice", null, "draft", -1, singletonMap("lang", "en"));

        // The new metadata map replaces the old one, so "en" becomes "de". The item id stays 10.
        Comment edited = api.editComment(comment.getIdLong(), "final", null, singletonMap("lang", "de"));

        assertEquals("final", edited.getContent());
        assertEquals(Status.RESUBMITTED.getStatusId(), edited.getStatus());
        assertEquals(10, edited.getItemId());
        assertEquals(singletonMap("lang", "de"), api.getCommentById(comment.getIdLong(), true).getMetadata());
    }

    @Test
    public void removesComment() {
        Comment comment = api.postComment("tcm:7-10-16", "Alice", null, "gone soon", -1, null);

        api.removeComment(comment.getIdLong());

        // A removed comment reads back as null rather than an exception.
        assertNull(api.getCommentById(comment.getIdLong(), false));
    }

    @Test
    public void listsDistinctMetadataValues() {
        // The key contains a quote, which the request must carry intact. The duplicate value "x"
        // collapses, so the result is [x, y].
        api.postComment("tcm:8-10-16", "Alice", null, "a", -1, singletonMap("it's", "x"));
        api.postComment("tcm:8-10-16", "Alice", null, "b", -1, singletonMap("it's", "x"));
        api.postComment("tcm:8-10-16", "Alice", null, "c", -1, singletonMap("it's", "y"));

        assertEquals(asList("x", "y"), api.retrieveMetadataValues("it's"));
    }

    @Test
    public void readsUsers() {
        api.postComment("tcm:9-10-16", "Alice", "alice@example.org", "hello", -1, null);

        // Alice's user record holds the address given with her post. contains() relies on User
        // equality.
        User user = api.getUserById("alice");
        assertEquals("alice@example.org", user.getEmailAddress());
        assertTrue(api.retrieveAllUsers().contains(user));
    }

    @Test
    public void ratesThroughTheGenericClient() {
        // Goes through the generic client instead of the comment API. Publication 10 is used by no
        // other test here.
        UserEdm user = new UserEdm();
        user.setId("alice");
        RatingEdm rating = new RatingEdm();
        rating.setItemPublicationId(10);
        rating.setItemId(10);
        rating.setItemType(16);
        rating.setRatingValue(4);
        rating.setUser(user);

        Rating created = (Rating) UgcClientProvider.INSTANCE.getUgcClient().createEntity(rating);

        // Filters on publication 10 and expands User, so the returned rating has its user filled
        // in.
        List<?> ratings = UgcClientProvider.INSTANCE.getUgcClient().getEntities(new ODataV2ClientQuery.Builder()
                .withEntityType(RatingEdm.class).withFilteringParameter("ItemPublicationId eq 10")
                .withExpandParameters("User").build());
        // Relies on equality between the created entity and the one read back.
        assertEquals(Collections.singletonList(created), ratings);
        assertEquals(4, ((Rating) ratings.get(0)).getRatingValue());
        assertEquals("alice", ((Rating) ratings.get(0)).getUser().getId());
    }

    /**
     * Keeps the order of the input list, so assertions also check ordering.
     */
    private static List<String> contents(List<Comment> comments) {
        return comments.stream().map(Comment::getContent).collect(Collectors.toList());
    }
}
