package com.jaldeza.delivery.iq.index.api.data;

/**
 * IndexEntity interface represents the index entities, i.e. the ones used for creating, updating or deleting documents in indexes
 */
public interface IndexEntity extends BaseItemEntity {
    /**
     * Set entity content (map holding content metadata i.e. content and content language)
     *
     * @param entityContentField set entity content
     */
    void setContent(EntityContentField entityContentField);

    /**
     * Get entity content (map holding content metadata i.e. content and content language)
     *
     * @return the entity content
     */
    EntityContentField getContent();

    /**
     * Sets the component or page raw content
     *
     * @param value the component or page raw content to set
     */
    void setRawContent(String value); //The raw content is usefull when a query search has to pick a part of the content

    /**
     * Returns the component or page raw content
     *
     * @return the component or page raw content
     */
    String getRawContent();

    /**
     * Set the author of the item
     *
     * @param value the author to set
     */
    void setAuthor(String value); // The author name.

    /**
     * Get the author of the item
     *
     * @return the item author
     */
    String getAuthor();

    /**
     * Set the items raw language title
     *
     * @param value the raw language title of the item (component / page), as provided via metadata
     */
    void setRawLanguageTitle(String value);

    /**
     * Get the items raw language title
     *
     * @return the raw language title of the item (component / page), as provided via metadata
     */
    String getRawLanguageTitle();

    /**
     * Set the created date, date can be null (pending implementation which supports this piece of functionality)
     *
     * @param createdDate the created date, null can be set (pending implementation for returning actual date)
     */
    void setCreatedDate(String createdDate);

    /**
     * Get the created date, date can be null (pending implementation which supports this piece of functionality)
     *
     * @return created date, date can be null (pending implementation which supports this piece of functionality)
     */
    String getCreatedDate();

    /**
     * Sets the binary file name, i.e. retrieved from the resolved tcm uri
     * - holding the binary file name
     *
     * @param binaryFileName binary file name to set
     */
    void setBinaryFileName(String binaryFileName);

    /**
     * Gets the binary file name, i.e. retrieved from the resolved tcm uri
     *
     * @return the binary file name
     */
    String getBinaryFileName();
    /**
     * Set the content type of binary file
     *
     * @param contentType the content type of binary file
     */
    void setBinaryContentType(String contentType);

    /**
     * Get the content type of binary file
     *
     * @return binary binary content type e.g. application/pdf, text/plain
     */
    String getBinaryContentType();

    /**
     * Set the binary content length
     *
     * @param contentLength the content length of the content as provided via the Content-Length header
     */
    void setBinaryContentLength(long contentLength);

    /**
     * Get the binary content length
     *
     * @return binary content length
     */
    long getBinaryContentLength();
}
