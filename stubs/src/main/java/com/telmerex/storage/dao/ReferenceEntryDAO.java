/*
 * Stand-in for the content storage library's reference entry DAO (the maker's broker/storage
 * library, not published). A reference is the file
 * <publication>/references/<referencing URI>/<referenced URI> in the file-system content storage.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ReferenceEntry;
import com.telmerex.storage.filesystem.FSStore;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ReferenceEntryDAO {

    private static final String FOLDER = "references";

    private final FSStore store;

    private final int publicationId;

    public ReferenceEntryDAO(FSStore store, int publicationId) {
        this.store = store;
        this.publicationId = publicationId;
    }

    public void create(ReferenceEntry entry) throws StorageException {
        String content = "referencing=" + entry.getReferencingURI() + "\nreferenced=" + entry.getReferencedURI()
                + "\nitemType=" + entry.getItemType() + "\nnamespaceId=" + entry.getNamespaceId()
                + "\nsourceSystem=" + entry.getSourceSystem() + "\n";
        store.write(folder(entry.getPublicationId(), entry.getReferencingURI()) + "/" + FSStore.safeName(entry.getReferencedURI()),
                content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Removes the references an item makes to others.
     */
    public void removeReferencing(String referencingURI) throws StorageException {
        store.delete(folder(publicationId, referencingURI));
    }

    public void removeReference(String referencingURI, String referencedURI) throws StorageException {
        store.delete(folder(publicationId, referencingURI) + "/" + FSStore.safeName(referencedURI));
    }

    /**
     * File names of the items in this publication that reference the given URI.
     */
    public List<String> findReferencing(String referencedURI) throws StorageException {
        List<String> referencing = new ArrayList<>();
        String references = publicationId + "/" + FOLDER;
        for (String item : store.list(references)) {
            if (store.exists(references + "/" + item + "/" + FSStore.safeName(referencedURI))) {
                referencing.add(item);
            }
        }
        return referencing;
    }

    private static String folder(int publicationId, String referencingURI) {
        return publicationId + "/" + FOLDER + "/" + FSStore.safeName(referencingURI);
    }
}
