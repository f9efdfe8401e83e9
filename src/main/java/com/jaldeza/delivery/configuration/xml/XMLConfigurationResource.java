package com.jaldeza.delivery.configuration.xml;

import com.jaldeza.delivery.configuration.Configuration;
import com.jaldeza.delivery.configuration.ConfigurationResource;

import java.util.Date;

/**
 * A configuration resource read from XML; it is named after its root element and carries no update time.
 */
public class XMLConfigurationResource implements ConfigurationResource {

    private final Configuration configuration;

    public XMLConfigurationResource(Configuration configuration) {
        this.configuration = configuration;
    }

    @Override
    public String getName() {
        return configuration.getName();
    }

    @Override
    public Configuration getConfiguration() {
        return configuration;
    }

    @Override
    public Date getLastUpdate() {
        return null;
    }
}
