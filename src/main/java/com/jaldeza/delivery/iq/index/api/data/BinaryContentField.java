package com.jaldeza.delivery.iq.index.api.data;

/**
 * The binary field known by the search provider as a struct type field that contains the following members:
 * binary (base64 encoded field)
 * language (containing two characters Iso 2 language code)
 */
public interface BinaryContentField {
    /**
     * Set language (two character Iso 2 language code) that can be used for index lookups, i.e. _content_<language> etc
     *
     * @param languageCode two character Iso 2 language code
     */
    void setLanguage(String languageCode);

    /**
     * Get language (containing two characters Iso 2 language code)
     *
     * @return language (containing two characters Iso 2 language code)
     */
    String getLanguage();

    /**
     * Base64 encoded binary field
     *
     * @param base64EncodedField base64 encoded field
     */
    void setBinaryContent(String base64EncodedField);

    /**
     * Get binary array
     *
     * @return base64 encoded field
     */
    String getBinaryContent();
}
