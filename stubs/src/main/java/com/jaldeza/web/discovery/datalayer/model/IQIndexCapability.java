package com.jaldeza.web.discovery.datalayer.model;

/**
 * Stand-in for the discovery service's capability of the search index service.
 */
public class IQIndexCapability extends Capability {
}
