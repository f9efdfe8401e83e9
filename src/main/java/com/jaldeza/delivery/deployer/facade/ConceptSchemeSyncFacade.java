package com.jaldeza.delivery.deployer.facade;

import java.util.Map;
import java.util.Set;

/**
 * Synchronizes the concept schemes of external taxonomies with the search index. An
 * implementation is a bean of a connector setup; without one, the steps that use it skip syncing.
 */
public interface ConceptSchemeSyncFacade {

    /**
     * Syncs the concept schemes of the given connector namespaces and reindexes their items.
     */
    void syncConceptSchemeAndReindex(Set<String> connectorNamespaceIds);

    /**
     * Syncs the concept schemes that the index lacks, per connector namespace, and reindexes.
     */
    void syncMissingConceptSchemesAndReindex(Map<String, Set<String>> conceptsByNamespace);
}
