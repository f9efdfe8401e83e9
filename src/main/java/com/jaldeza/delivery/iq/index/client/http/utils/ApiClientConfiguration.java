/*
 * Holds two process-wide ApiClient instances, one for index calls and one for query calls. Each is
 * created lazily with double-checked locking on the class monitor. The volatile fields make a
 * published instance visible to other threads. The setters replace an instance without locking.
 * Setting null makes the next getter build a fresh default client.
 */
package com.jaldeza.delivery.iq.index.client.http.utils;

import com.jaldeza.delivery.iq.index.client.http.ApiClient;

public class ApiClientConfiguration {
    private static volatile ApiClient indexApiClient;
    private static volatile ApiClient queryApiClient;

    private ApiClientConfiguration() {
    }

    public static ApiClient getQueryApiClient() {
        if (queryApiClient == null) {
            synchronized (ApiClientConfiguration.class) {
                // The re-check under the lock stops two threads that both saw null from each
                // creating a client.
                if (queryApiClient == null) {
                    queryApiClient = new ApiClient();
                }
            }
        }
        return queryApiClient;
    }

    public static ApiClient getIndexApiClient() {
        if (indexApiClient == null) {
            synchronized (ApiClientConfiguration.class) {
                if (indexApiClient == null) {
                    indexApiClient = new ApiClient();
                }
            }
        }
        return indexApiClient;
    }

    public static void setIndexApiClient(ApiClient indexApiClient) {
        ApiClientConfiguration.indexApiClient = indexApiClient;
    }

    public static void setQueryApiClient(ApiClient queryApiClient) {
        ApiClientConfiguration.queryApiClient = queryApiClient;
    }
}
