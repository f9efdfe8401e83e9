package com.jaldeza.delivery.configuration;

/**
 * Provides the configuration resource a {@link ResourceDescriptor} describes.
 *
 * @param <T> the kind of descriptor this provider reads
 */
public interface ConfigurationProvider<T extends ResourceDescriptor> {

    ConfigurationResource provide(T resourceDescriptor) throws ConfigurationException;

    boolean supports(ResourceDescriptor resourceDescriptor);
}
