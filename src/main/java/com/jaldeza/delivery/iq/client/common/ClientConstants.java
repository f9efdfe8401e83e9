/*
 * Holds shared constants for the search client: default result classes, relative service paths,
 * configuration element names and fallback values. The Fields names are the keys the config
 * classes look up in the XML configuration, and some are joined into compound keys such as
 * "QueryClient.Class" or "QueryClient.QueryProvider.Type" in ClientConfiguration's property map.
 * The Defaults values are what ClientConfiguration returns when a key was not configured.
 */
package com.jaldeza.delivery.iq.client.common;

import com.jaldeza.delivery.iq.api.common.Provider;
import com.jaldeza.delivery.iq.query.api.QueryResult;
import com.jaldeza.delivery.iq.query.api.QueryResultData;
import com.jaldeza.delivery.iq.query.result.SearchQueryResult;
import com.jaldeza.delivery.iq.query.result.SearchQueryResultSet;

/**
 * Class for holding some constants which used across different parts of the client
 */
public class ClientConstants {
    // Constants holder, not meant to be instantiated
    private ClientConstants() {}

    public static final Class<? extends QueryResult> DEFAULT_RESULT_CLASS = SearchQueryResult.class;

    public static final Class<? extends QueryResultData> DEFAULT_RESULT_SET_CLASS = SearchQueryResultSet.class;

    public static final String INDEX_V1_URI = "index.svc/v1";

    public static final String INDEX_BASE_URI = "index.svc";

    public static final String QUERY_V1_URI = "search.svc/v1/search";

    public static final String QUERY_BASE_URI = "search.svc";

    /**
     * Configuration values like keys and default values.
     */
    public static class Configuration {

        /**
         * Keys for specific values
         */
        public static class Fields {

            public static final String QUERY_SERVICE = "QueryService";
            public static final String INDEX_SERVICE = "IndexService";
            public static final String DEFAULT_INDEX = "DefaultIndex";

            public static final String SERVICE_URI = "ServiceUri";
            public static final String INDEX_NAME = "IndexName";

            /**
             * OAuthConfiguration treats the presence of a TokenService section as the sign that
             * OAuth is configured, and then requires both ClientId and ClientSecret inside it.
             */
            public static final String TOKEN_SERVICE = "TokenService";
            public static final String CLIENT_ID = "ClientId";
            public static final String CLIENT_SECRET = "ClientSecret";

            /**
             * Whenever TokenService exists, a DiscoveryService section carrying ServiceUri is also
             * required, or OAuthConfiguration throws.
             */
            public static final String DISCOVERY_SERVICE = "DiscoveryService";

            /**
             * These four are read from the root configuration as integers; CapabilityLoader also
             * passes ConnectionTimeout on to the discovery provider.
             */
            public static final String CONNECTION_TIMEOUT = "ConnectionTimeout";
            public static final String READ_TIMEOUT = "ReadTimeout";
            public static final String WRITE_TIMEOUT = "WriteTimeout";
            public static final String MAX_IDLE_CONNECTIONS = "MaxIdleConnections";

            public static final String QUERY_CLIENT = "QueryClient";
            public static final String INDEX_CLIENT = "IndexClient";
            /**
             * Read inside the QueryClient or IndexClient section: Class is required, and Embedded
             * counts as false when absent.
             */
            public static final String CLIENT_CLASS = "Class";
            public static final String CLIENT_EMBEDDED = "Embedded";
            public static final String QUERY_PROVIDER = "QueryProvider";
            public static final String INDEX_PROVIDER = "IndexProvider";

            /**
             * Only child elements named Property are used, and each needs both Name and Value;
             * incomplete entries are logged and skipped.
             */
            public static final String PROPERTIES ="Properties";
            public static final String PROPERTY = "Property";
            public static final String NAME = "Name";
            public static final String VALUE = "Value";

            /**
             * Required in the provider section and parsed by Provider.of, so an unknown value
             * becomes a ConfigurationException.
             */
            public static final String TYPE = "Type";
        }

        public static class Defaults {

            /**
             * Loaded when no file name is given, or when the name is empty or DEFAULT_CONF.
             */
            public static final String UDP_CLIENT_CONF = "udp-search-conf.xml";

            // 10 seconds
            public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
            // 30 seconds
            public static final int DEFAULT_READ_TIMEOUT = 30000;
            // 30 seconds
            public static final int DEFAULT_WRITE_TIMEOUT = 30000;
            public static final int DEFAULT_MAX_IDLE_CONNECTIONS = 30;
            /**
             * Returned by getProviderType when no provider section set a type.
             */
            public static final Provider DEFAULT_PROVIDER = Provider.OPENSEARCH;
            public static final String DEFAULT_INDEX_NAME = "udp-index";
        }
    }
}
