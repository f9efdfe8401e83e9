package com.jaldeza.delivery.iq.client.common.config;

import com.jaldeza.delivery.iq.client.common.ClientConstants;

/**
 * Client type enum, currently can be QueryClient and IndexClient
 */
enum ClientType {
    /**
     * Each type pairs its client section name with the provider subsection name inside it.
     */
    QUERY(ClientConstants.Configuration.Fields.QUERY_CLIENT,
            ClientConstants.Configuration.Fields.QUERY_PROVIDER),
    INDEX(ClientConstants.Configuration.Fields.INDEX_CLIENT,
            ClientConstants.Configuration.Fields.INDEX_PROVIDER),
    ;

    private String configName;
    private String providerConfigName;

    ClientType(String configName, String providerConfigName) {
        this.configName = configName;
        this.providerConfigName = providerConfigName;
    }

    /**
     * Getter for client config name
     * @return client config name e.g for query "QueryClient", for index "IndexClient"
     */
    String getConfigName() {
        // Used as the prefix of every key built by createClientKey.
        return configName;
    }

    /**
     * Getter for provider name in the client context, one section below the ClientType
     * @return Provider name for the provider part of certain client type
     */
    String getProviderConfigName() {
        return providerConfigName;
    }
}
