/*
 * Points a UgcClient at a port where nothing listens, configured for 3 attempts with 300 between
 * them, and disables OAuth through the loader. createEntity must end in an
 * ODataClientRuntimeException, and only after at least 600 ms.
 */
package com.jaldeza.delivery.ugc.client.impl;

import com.jaldeza.delivery.ugc.client.configuration.UGCServiceConfigurationLoader;
import com.jaldeza.delivery.ugc.client.odata.edm.impl.CommentEdm;
import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;

import java.net.ServerSocket;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class UgcClientTest {

    @Test
    public void retriesAsConfiguredThenFailsWhenTheServiceIsDown() throws Exception {
        int port;
        // Binding port 0 yields a free port, and the socket is closed at once so connections to it
        // are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Properties configuration = new Properties();
        configuration.put("ServiceUri", "http://127.0.0.1:" + port + "/ugc/v1");
        configuration.put("DiscoveryServiceDelayBetweenRetries", "300");
        configuration.put("DiscoveryServiceMaximumAttemptsToRetry", "3");
        // An anonymous loader hands over the properties directly, with no configuration file.
        UgcClient client = new UgcClient(new UGCServiceConfigurationLoader() {
            public Properties getUgcConfiguration() {
                return configuration;
            }

            public Properties getOAuthConfiguration() {
                return new Properties();
            }

            public boolean isOAuthEnabled() {
                return false;
            }
        });

        // Wall-clock time; only a lower bound is checked, so a slow machine still passes.
        long start = System.currentTimeMillis();
        try {
            client.createEntity(new CommentEdm());
            fail("the service is down");
        } catch (ODataClientRuntimeException expected) {
            // two waits of 300 ms between the three attempts
            assertTrue(System.currentTimeMillis() - start >= 600);
        }
    }
}
