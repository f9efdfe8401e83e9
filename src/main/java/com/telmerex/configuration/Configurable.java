package com.telmerex.configuration;

/**
 * Something set up from a legacy {@link Configuration}.
 */
public interface Configurable {

    void configure(Configuration configuration) throws ConfigurationException;
}
