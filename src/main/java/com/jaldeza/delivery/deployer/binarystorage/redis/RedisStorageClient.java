/*
 * Wraps a JedisPool with the few key operations binary storage needs: get, set, rename, exists,
 * prefix listing and delete. Each public method passes a lambda to execute, which borrows one
 * pooled connection for that call and returns it afterward, so no connection is shared between
 * calls. Each key first goes through normalized, which rejects null and turns backslashes into
 * slashes, so Windows-style paths and Unix-style paths map to the same Redis key.
 */
package com.jaldeza.delivery.deployer.binarystorage.redis;

import com.google.common.base.Preconditions;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorageClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.AbstractMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

public class RedisStorageClient implements BinaryStorageClient {

    private static final Logger LOG = LoggerFactory.getLogger(RedisStorageClient.class);

    private JedisPool jedisPool;

    public RedisStorageClient(JedisPoolConfig config, String host, int port, int timeout, String password) {
        // An empty password selects the pool constructor without authentication.
        jedisPool = password.length() > 0 ? new JedisPool(config, host, port, timeout, password) : new JedisPool(config, host, port, timeout);
    }

    public InputStream get(String binaryId) {
        return execute(jedis -> {
            // This uses two round trips, EXISTS then GET, and returns null when the key is absent.
            if (jedis.exists(normalized(binaryId).getBytes())) {
                return new ByteArrayInputStream(jedis.get(normalized(binaryId).getBytes()));
            }
            return null;
        });
    }

    public Map<String, byte[]> get(Stream<String> binaryIds) {
        // Keys with no value are dropped, and the map is keyed by the ids as given rather than in
        // normalized form; duplicate ids in the stream make toMap throw IllegalStateException.
        return execute(jedis ->
                binaryIds.map(key -> new AbstractMap.SimpleEntry<>(key, jedis.get(normalized(key).getBytes())))
                        .filter(entry -> entry.getValue() != null)
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
        );
    }

    public String put(String binaryId, byte[] content) {
        return execute(jedis -> jedis.set(normalized(binaryId).getBytes(), content));
    }

    public String rename(String keyName, String newKeyName) {
        return execute(jedis -> jedis.rename(normalized(keyName).getBytes(), normalized(newKeyName).getBytes()));
    }

    public boolean containsKey(String binaryId) {
        return execute(jedis -> jedis.exists(normalized(binaryId).getBytes()));
    }

    public Set<String> keys() {
        return keysStartingWith("");
    }

    public Set<String> keysStartingWith(String prefix) {
        return execute(jedis -> jedis.keys(normalized(prefix) + "*"));
    }

    public boolean remove(String binaryId) {
        return execute(jedis -> {
            try {
                // DEL returns the number of keys removed, so a key that did not exist yields
                // false.
                return jedis.del(normalized(binaryId)) > 0;
            } catch (Exception e) {
                LOG.error("Failed to remove {}. ", normalized(binaryId), e);
                return false;
            }
        });
    }

    private <T> T execute(Function<Jedis, T> jedisOperation) {
        // Closing the pooled Jedis in try-with-resources hands the connection back to the pool,
        // even when the operation throws.
        try (Jedis jedis = jedisPool.getResource()) {
            return jedisOperation.apply(jedis);
        }
    }

    private String normalized(String key) {
        Preconditions.checkNotNull(key, "Binary key cannot be null.");
        return key.replace("\\", "/");
    }
}
