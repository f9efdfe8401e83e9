package com.jaldeza.delivery.configuration;

/**
 * One step of a {@link ConfigurationPath}: the name of the nested configuration and, for an item of a
 * collection, the key and value that pick it out.
 */
public interface ConfigurationPathFragment {

    String getName();

    String getKey();

    Value getValue();
}
