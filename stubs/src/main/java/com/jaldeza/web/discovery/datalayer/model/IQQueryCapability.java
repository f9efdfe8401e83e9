package com.jaldeza.web.discovery.datalayer.model;

/**
 * Stand-in for the discovery service's capability of the search query service.
 */
public class IQQueryCapability extends Capability {
}
