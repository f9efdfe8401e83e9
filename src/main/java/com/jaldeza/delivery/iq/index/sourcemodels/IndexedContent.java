package com.jaldeza.delivery.iq.index.sourcemodels;

/**
 * Text to be indexed together with its format; plain text is cleaned when the object is built,
 * while base64 text is kept as given.
 */
public class IndexedContent {
    /**
     * Supported content formats
     */
    public  enum ContentType {
        PLAIN, BASE64
    }

    private Object content;
    private ContentType contentType;

    public IndexedContent(String content) {
        this(content, ContentType.PLAIN);
    }

    public IndexedContent(String content, ContentType type) {
        this.contentType = type;
        // A null type throws a NullPointerException here before any branch runs.
        switch (type) {
            case PLAIN:
                // Control characters are removed first, then CR and LF; base64 data is left
                // untouched so the encoded bytes are not altered.
                this.content = ModelUtils.stripNewlines(ModelUtils.stripControlCharacters(content));
                break;
            case BASE64:
                this.content = content;
                break;
            // Not reachable with the two current constants; a new constant added to the enum would
            // land here.
            default:
                throw new IllegalArgumentException("Unhandled type: " +  type);
        }
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Object getContent() {
        return content;
    }

    /**
     * Stores the value directly, without the plain-text stripping applied by the constructor.
     */
    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Returns the stored content itself, or null when there is none.
        return (String)content;
    }
}
