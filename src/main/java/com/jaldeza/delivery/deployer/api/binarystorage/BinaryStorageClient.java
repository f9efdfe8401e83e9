package com.jaldeza.delivery.deployer.api.binarystorage;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * BinaryStorageClient provides an API for creating and managing storage services for binary storage
 * and storage processors.
 *
 */
public interface BinaryStorageClient {

    /**
     * Fetches the InputStream associated to a given key.
     *
     * @param id key to be fetched
     * @return InputStream to be read
     */
    InputStream get(String id);

    /**
     * Fetches the content for a given Stream of keys.
     *
     * @param keys stream of keys to be fetched
     * @return a Map with all found Keys and their associated content
     */
    Map<String, byte[]> get(Stream<String> keys);

    /**
     * Persists content for a given key.
     *
     * @param key key to be stored
     * @param content to be persisted
     * @return ETag representation for a stored content
     */
    String put(String key, byte[] content);

    /**
     * Renames the content of a given key into a new key with new name.
     *
     * @param key key to be stored
     * @param name to be persisted
     * @return ETag representation for a persisted content
     */
    String rename(String key, String name);

    /**
     * Removes a given key from the storage.
     *
     * @param key key to be removed
     * @return true if the binary content is removed from the storage. False otherwise
     */
    boolean remove(String key);

    /**
     * Checks if a given key exists in the storage.
     *
     * @param key key to be checked
     * @return true if the key exists in the storage.
     */
    boolean containsKey(String key);

    /**
     * Fetches all the keys stored in the storage.
     *
     * @return all keys stored. Empty Set if none.
     */
    Set<String> keys();

    /**
     * Fetches all the keys stored in the storage starting with a given sequence of characters.
     *
     * @param startWith to be searched in keys
     * @return keys stored that starts with a given sequence of character. Empty Set if none are found.
     */
    Set<String> keysStartingWith(String startWith);

}
