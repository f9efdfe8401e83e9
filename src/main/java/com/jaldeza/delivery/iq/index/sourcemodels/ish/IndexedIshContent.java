package com.jaldeza.delivery.iq.index.sourcemodels.ish;

/**
 * Container for the actual text content to index.
 * This is cleared of any non-printable characters and newlines.
 * <p>
 * Note: The content is serialized to support both plain string and base64 encoded as content types.
 *
 */
public class IndexedIshContent {

    /**
     * BASE64 content is stored as given; only PLAIN content is sanitized.
     */
    public enum ContentType {
        PLAIN,
        BASE64
    }

    ;
    private Object content;
    private ContentType contentType;

    /**
     * Construct indexable contents from content provided with content tpye of PLAIN
     *
     * @param content plain text string for the content
     */
    public IndexedIshContent(String content) {
        this(content, ContentType.PLAIN);
    }

    /**
     * Construct indexable contents from content provided with provided content tpye
     *
     * @param content     to index
     * @param contentType text or base64 bytes
     */
    public IndexedIshContent(String content, ContentType contentType) {
        this.contentType = contentType;
        switch (contentType) {
            case PLAIN:
                // Control characters are removed, not replaced, so "a\tb" is stored as "ab".
                this.content = ModelUtils.stripNewlines(ModelUtils.stripControlCharacters(content));
                break;
            case BASE64:
                this.content = content;
                break;
            default:
                throw new IllegalArgumentException("Unhandled type: " + contentType);
        }
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Object getContent() {
        return content;
    }

    /**
     * Stores the value as given, without the sanitizing the constructor applies.
     */
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Every assignment stores a String, so the cast holds; returns null when content is null.
        return (String) this.content;
    }
}
