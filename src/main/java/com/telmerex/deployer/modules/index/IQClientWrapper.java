/*
 * Lazily creates three search-service clients (index, search and configuration) the first time any
 * getter finds its own field null. init uses double-checked locking, so concurrent first callers
 * build the clients once. When any one field is missing, init creates all three again. If any
 * factory call throws, all three fields are reset to null and a RuntimeException is raised, so a
 * later getter call retries from scratch. The component is only registered under the "search"
 * Spring profile.
 */
package com.telmerex.deployer.modules.index;

import com.jaldeza.delivery.iq.index.api.client.IndexClient;
import com.jaldeza.delivery.iq.index.client.DefaultIndexer;
import com.jaldeza.delivery.iq.query.api.ConfigurationClient;
import com.jaldeza.delivery.iq.query.client.DefaultConfigurer;
import com.jaldeza.delivery.iq.query.client.DefaultSearcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Holds and initializes search and index clients
 */
@Component
@Profile("search")
public class IQClientWrapper {
    private static final Logger LOG = LoggerFactory.getLogger(IQClientWrapper.class);

    /**
     * Volatile so that the unlocked null checks in init and the getters see a reference written by
     * another thread inside the lock.
     */
    private volatile IndexClient indexClient = null;
    private volatile DefaultSearcher searchClient = null;
    private volatile ConfigurationClient configurationClient = null;

    /**
     * Package-private and idempotent: the fast path skips locking once every field is set, and
     * callers need not check state first.
     */
    void init() {
        if (indexClient == null || searchClient == null || configurationClient == null) {
            // The static logger instance doubles as the lock object, so all instances of this
            // class share one lock.
            synchronized (LOG) {
                // Second check under the lock: another thread may have completed initialization
                // while this one was waiting.
                if (indexClient != null && searchClient != null && configurationClient != null) {
                    LOG.info("IQClientWrapper already initialized!");
                    return;
                }

                try {
                    // All three are reassigned here, even fields that were already non-null from
                    // an earlier partial state.
                    indexClient = DefaultIndexer.newIndexer();
                    searchClient = DefaultSearcher.newSearcher();
                    configurationClient = DefaultConfigurer.newConfigurer();
                } catch (Exception e) {
                    //Prevent from having partially initialized object
                    indexClient = null;
                    searchClient = null;
                    configurationClient = null;
                    LOG.error("Could not load configuration", e);
                    throw new RuntimeException("Could not load configuration.", e);
                }
            }
        }
    }

    public IndexClient getIndexClient() {
        if (indexClient == null) {
            init();
        }
        return indexClient;
    }

    public DefaultSearcher getSearchClient() {
        if (searchClient == null) {
            init();
        }
        return searchClient;
    }

    public ConfigurationClient getConfigurationClient() {
        if (configurationClient == null) {
            init();
        }
        return configurationClient;
    }
}
