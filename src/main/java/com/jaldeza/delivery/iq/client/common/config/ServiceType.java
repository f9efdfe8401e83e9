/*
 * Describes each remote service kind by its configuration section name, the base and full URI
 * suffixes used to normalise service URLs, and the discovery capability class to look up. Each
 * constant extracts the raw URI from a capability of its own class and rejects any other
 * capability with a ConfigurationException.
 */
package com.jaldeza.delivery.iq.client.common.config;

import com.jaldeza.delivery.configuration.ConfigurationException;
import com.jaldeza.web.discovery.datalayer.model.Capability;
import com.jaldeza.web.discovery.datalayer.model.IQIndexCapability;
import com.jaldeza.web.discovery.datalayer.model.IQQueryCapability;

/**
 * The class for representing different service types.
 */
enum ServiceType {
    /**
     * A query URL ending in search.svc is rewritten to end in search.svc/v1/search when service
     * locations are built; one already ending in the full suffix is kept as is.
     */
    QUERY("QueryService", "search.svc", "search.svc/v1/search", IQQueryCapability.class) {
        @Override
        String getRawUrl(Capability capability) throws ConfigurationException {
            if (capability instanceof IQQueryCapability) {
                return ((IQQueryCapability) capability).getUri();
            }
            throw new ConfigurationException("Incorrect capability type");
        }
    },
    INDEX("IndexService", "index.svc", "index.svc/v1", IQIndexCapability.class) {
        @Override
        String getRawUrl(Capability capability) throws ConfigurationException {
            if (capability instanceof IQIndexCapability) {
                return ((IQIndexCapability) capability).getUri();
            }
            throw new ConfigurationException("Incorrect capability type");
        }
    };

    private String configName;
    private String baseServiceURI;
    private String serviceURI;
    private Class<? extends Capability> capabilityClass;

    ServiceType(String configName, String baseServiceURI, String serviceURI, Class<? extends Capability> capabilityClass) {
        this.configName = configName;
        this.baseServiceURI = baseServiceURI;
        this.serviceURI = serviceURI;
        this.capabilityClass = capabilityClass;
    }

    String getConfigName() {
        return this.configName;
    }

    /**
     * The cast is unchecked: the caller chooses T, and the stored class matches it only when T is
     * this constant's own capability type.
     */
    @SuppressWarnings("unchecked")
    <T extends Capability> Class<T> getCapabilityClass() {
        return (Class<T>) capabilityClass;
    }

    String getBaseServiceURI() {
        return this.baseServiceURI;
    }

    String getServiceURI() {
        return this.serviceURI;
    }

    /**
     * The loader calls this with a capability fetched by this constant's capability class.
     */
    abstract String getRawUrl(Capability capability) throws ConfigurationException;
}
