/*
 * Named string constants for TCM models, read through get: date patterns, default version numbers,
 * delimiters and field names.
 */
package com.jaldeza.delivery.iq.index.sourcemodels.tcm;

public enum  TcmModelConstants {

    TCM_SOURCE_DATE_PATTERN("yyyy-MM-dd'T'HH:mm:ss[.SSS][.SS][.S]['Z']"),
    TCM_MODEL_DATE_PATTERN("yyyy-MM-dd'T'HH:mm:ss'Z'"),
    DOC_LANGUAGE_LNG_VALUE("DOC-LANGUAGE.lng.value"),
    MAJOR_VERSION("1"),
    MINOR_VERSION("0"),
    CONTENT_DELIMITER(" "),
    /**
     * Joins parent and nested metadata keys, as in address+city.
     */
    FIELDS_DELIMITER("+"),
    DOC_TITLE_VALUE("title"),
    DOC_URL_VALUE("url");

    private String constant;

    TcmModelConstants(String constant) {
        this.constant = constant;
    }

    public String get() {
        return this.constant;
    }

}
