package com.jaldeza.delivery.iq.index.api.data;

/**
 * The entity content field known by search provider as a string type field that contains the
 * following members: content (string) and language (containing two characters Iso 2 language code)
 */
public interface EntityContentField {
    /**
     * Get language (containing two characters Iso 2 language code)
     *
     * @return Iso 2 language code
     */
    public String getLanguage();

    /**
     * Set language (two character Iso 2 language code) that can be used for index lookups, i.e. _content <language>,
     * etc.
     *
     * @param languageCode Iso 2 language code
     */
    public void setLanguage(String languageCode);

    /**
     * Get content
     *
     * @return content
     */
    public String getContent();

    /**
     * Set content
     *
     * @param content content
     */
    public void setContent(String content);


}
