package com.jaldeza.delivery.configuration;

import java.util.List;

/**
 * A path into a {@link Configuration}: the steps to walk from a configuration down to a nested one.
 */
public interface ConfigurationPath {

    /**
     * @return the steps of this path, in the order they are walked
     */
    List<ConfigurationPathFragment> getConfigurationPathFragments();
}
