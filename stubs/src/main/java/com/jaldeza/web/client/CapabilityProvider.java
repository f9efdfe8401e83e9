package com.jaldeza.web.client;

import com.jaldeza.web.discovery.datalayer.model.Capability;

import java.util.Optional;

/**
 * Stand-in for the web-client library's capability provider: looks a capability up in a
 * discovery service.
 */
public interface CapabilityProvider {

    <T extends Capability> Optional<T> getCapability(Class<T> capabilityClass, String... expandParameters) throws Exception;
}
