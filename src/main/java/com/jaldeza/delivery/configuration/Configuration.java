package com.jaldeza.delivery.configuration;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.springframework.util.SerializationUtils;

/**
 * Represents the configuration business object. This interface makes a low level of assumptions on a configuration
 * model.
 * it is able to contain a list of {@link com.jaldeza.delivery.configuration.Value} and other configurations, these
 * configurations can be
 * introduced as anonymous or not; they can be also retrieved in various ways: by name or by {@code
 * ConfigurationPath}.
 * Internally a configuration can be represented with an arbitrary level of implementation; an implementation might
 * save a
 * graph structure, other a tree structure or a simpler list.
 * It is possible to create the notion of "configuration inheritance" by working directly on Configuration
 * (merging configurations programmatically)
 */
public interface Configuration extends Serializable {
    /**
     * The name associated to this configuration
     *
     * @return the name of this configuration
     */
    String getName();

    /**
     * Returns the {@code Configuration associated with this key}
     *
     * @param path the pathname that locate the {@code Configuration} to obtain
     *
     * @return the {@code Configuration} associated with the passed key
     * @throws ConfigurationException if there is an issue on loading the configuration
     */
    Configuration getConfiguration(ConfigurationPath path) throws ConfigurationException;

    /**
     * Returns the {@code  Configuration} associated with the key, using the delimiter in the Configuration
     * to locate and then extract this element.
     * Unlike {@link #getConfiguration(ConfigurationPath)}, this method takes the key as a {@link java.lang.String}.
     *
     * @param key the {@code String} that identify the {@code Configuration} object to retrieve.
     *
     * @return the {@code Configuration} object associated with the given key
     * @throws ConfigurationException an issue involving the Configuration has occurred
     */
    Configuration getConfiguration(final String key) throws ConfigurationException;

    /**
     * Returns the list of {@code  Configuration} associated with this key in this {@code ConfigurationNode}
     *
     * @param key the pathname that locate the {@code Configuration} to obtain
     *
     * @return the list of {@code Configuration} associated with this key in this {@code ConfigurationNode}
     * @throws ConfigurationException ConfigurationException an issue involving the Configuration has occurred
     */
    List<Configuration> getConfigurations(final ConfigurationPath key) throws ConfigurationException;

    /**
     * Return the list of {@code Configuration} contained in this {@code ConfigurationNode}
     *
     * @return the list of {@code Configuration} contained in this {@code ConfigurationNode}
     * @throws ConfigurationException ConfigurationException may occurs if there is an issue during retrieving list
     *                                of Configuration. For further details, refer to implementation
     */
    List<Configuration> getConfigurations() throws ConfigurationException;

    /**
     * Get the specified value. The method returns
     * {@code null} if no such value was found.
     *
     * @param key the input key to retrieve the Value inside the Configuration
     *
     * @return the specified value corresponding to the given key or {@code null} if the key does not exists
     * @throws ConfigurationException an issue involving the Configuration has occurred
     */
    Value getValue(final String key) throws ConfigurationException;

    /**
     * Check if the specified key exists in this configuration structure.
     *
     * @param key the key to search for
     *
     * @return <code>true</code> if the key exists in this structure,
     * <code>false</code> otherwise.
     * @throws ConfigurationException an issue involving the Configuration has occurred
     */
    boolean hasValue(final String key) throws ConfigurationException;

    /**
     * Returns a Map representation of all Values contained in this Configuration
     *
     * @return the map representation of all values of this Configuration
     * @throws ConfigurationException an issue involving the Configuration has occurred
     */
    Map<String, Value> getValues() throws ConfigurationException;

    /**
     * Adds (or override) a {@link Configuration} to this configuration. The method assumes that every
     * configuration to merge inside this one
     * has a field (no matter the field name) that contains the name of this Configuration.
     *
     * @param configuration the Configuration that will be merged into this Configuration
     *
     * @param configurationNameField the name of field that contains all configuration detail
     *
     * @return a new configuration object that contains a copy of merged value between this configuration and the
     * specified configuration
     *
     * @throws ConfigurationException an issue involving the Configuration has occurred
     */
    @SuppressWarnings("UnusedReturnValue")
    Configuration merge(Configuration configuration, String configurationNameField) throws ConfigurationException;

    /**
     * Return a deep Copy of the current Configuration; It uses native java serialization to clone the Configuration.
     *
     * @return a new instance of Configuration in java heap; this Configuration is not related in any way to original,
     * its state can be changed indipendently.
     */
    default Configuration deepCopy() throws ConfigurationException {
        // Each call serializes and deserializes the whole graph, so its time and memory grow with
        // the size of the configuration.
        try
        {
            // Every object reachable from this configuration, including its values and nested
            // configurations, must be Serializable or the copy fails. Transient fields come back
            // holding their default values rather than copies.
            byte[] object = SerializationUtils.serialize(this);
            // The byte stream records the concrete class of this object, which implements
            // Configuration, so the cast holds for any stream that deserializes. Objects shared
            // within the graph stay shared in the copy, but nothing is shared with the original.
            return (Configuration) SerializationUtils.deserialize(object);
        }
        catch (Exception e)
        {
            // Exception is caught, not only IOException, so unchecked failures from the
            // serialization helper also reach callers as the declared ConfigurationException, with
            // the cause kept. Errors such as OutOfMemoryError are not caught.
            throw new ConfigurationException(e);
        }
    }
}
