package com.jaldeza.delivery.iq.index.api.provider.results;

import java.util.Map;

/**
 * Holds a refresh's shard figures as integers keyed by string.
 */
public interface RefreshResult {
    Map<String, Integer> getShards();

    void setShards(Map<String, Integer> shards);
}
