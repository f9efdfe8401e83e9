package com.jaldeza.delivery.configuration;

/**
 * Describes where and how a configuration resource is found: its type and the properties a provider reads.
 */
public interface ResourceDescriptor {

    String getType();

    String getProperty(String name);
}
