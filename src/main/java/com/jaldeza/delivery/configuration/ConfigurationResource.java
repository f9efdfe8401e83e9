package com.jaldeza.delivery.configuration;

import java.util.Date;

/**
 * A configuration as delivered by a {@link ConfigurationProvider}.
 */
public interface ConfigurationResource {

    String getName();

    Configuration getConfiguration();

    Date getLastUpdate();
}
