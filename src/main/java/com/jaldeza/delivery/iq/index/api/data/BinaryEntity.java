package com.jaldeza.delivery.iq.index.api.data;

/**
 * Interface representing a binary index entity
 */
public interface BinaryEntity extends BaseItemEntity {
    /**
     * Set binary content field based on the binary content data
     *
     * @param binaryContentField binary content field
     */
    void setContent(BinaryContentField binaryContentField);

    /**
     * Get the binary content field
     *
     * @return binary content field
     */
    BinaryContentField getContent();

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
