package com.jaldeza.delivery.iq.index.api.data;

/**
 * Breaks up text into tokens and passes the stream to filters.
 * A tokenizer will receive a stream of characters and breaks up the stream into individual tokens and outputs a token stream.
 */
public interface Tokenizer {

    /**
     * Gets the name
     *
     * @return the name of the tokenizer
     */
    String getName();

    /**
     * Sets the name of the tokenizer
     *
     * @param name the name of the tokenizer
     */
    void setName(String name);
}
