/*
 * Maps file-like binary storage onto string keys in one Redis database, each key under the
 * BINARY_STORAGE prefix with its value holding the raw bytes. Every path or id goes through
 * getFilePath, which first strips the working-directory prefix in adapt and then puts the key
 * under BINARY_STORAGE, before RedisStorageClient reads, writes, renames or deletes it. Folders
 * exist only as shared key prefixes separated by "/", so folder listing, moving and removal are
 * prefix scans over the key set. The functional readers and writers wrap the same get and put
 * paths, so they follow the same key rules.
 */
package com.jaldeza.delivery.deployer.binarystorage.redis;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

import redis.clients.jedis.JedisPoolConfig;

public class RedisBinaryStorage implements BinaryStorage {

    private static final Logger LOG = LoggerFactory.getLogger(RedisBinaryStorage.class);

    private static final String BASE_PATH = "BINARY_STORAGE";

    private final String id;

    private RedisStorageClient redisClient;

    public RedisBinaryStorage(String storageId, String host, int port, String password, int timeout) {
        Preconditions.checkArgument(!Strings.isNullOrEmpty(storageId), "Binary storage id can not be empty.");
        Preconditions.checkArgument(!Strings.isNullOrEmpty(host), "Redis binary storage host can not be empty.");
        Preconditions.checkArgument(port > 0, "Redis binary storage port must be greater than zero.");
        Preconditions.checkArgument(timeout > 0, "Redis binary storage timeout must be greater than zero.");

        id = storageId;

        // The pool is created here, and every later call borrows a connection from it.
        redisClient = new RedisStorageClient(new JedisPoolConfig(), host, port, timeout, password);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getBasePath() {
        return BASE_PATH;
    }

    @Override
    public Optional<InputStream> get(String binaryId) {
        if (Strings.isNullOrEmpty(binaryId)) {
            return Optional.empty();
        }
        // A missing key comes back from the client as null and becomes an empty Optional.
        return Optional.ofNullable(redisClient.get(getFilePath(binaryId).toString()));
    }

    @Override
    public Optional<InputStream> get(File file) {
        if (file == null) {
            return Optional.empty();
        }
        // The file path may be absolute; getFilePath strips the working directory, so
        // "/srv/app/x/y" read from /srv/app looks up BINARY_STORAGE/x/y.
        return get(file.getPath());
    }

    @Override
    public boolean contains(String binaryId) {
        // True for the key itself or for a folder ("a/b" when "a/b/x" exists), not for "a/b" when only "a/bc" exists.
        return !Strings.isNullOrEmpty(binaryId) && (redisClient.containsKey(getFilePath(binaryId).toString())
                || !redisClient.keysStartingWith(getFilePath(binaryId) + "/").isEmpty());
    }

    @Override
    public Set<String> getBinaryIds() {
        // These are raw keys from the whole Redis database, not only those under BINARY_STORAGE,
        // and they still carry the prefix.
        return redisClient.keys();
    }

    @Override
    public Set<String> listFolder(String pathRelativeToBasePath) {
        // Example: with keys BINARY_STORAGE/a/x/f and BINARY_STORAGE/a/g, listing "a" strips
        // "BINARY_STORAGE/a/" to get "x/f" and "g". Only "x/f" contains a slash, so the result is
        // {"x"}: only subfolder names are listed, never files directly in the folder.
        String folderPath = getFilePath(pathRelativeToBasePath).toString();
        return redisClient.keysStartingWith(folderPath + "/").stream()
                .map(key -> key.substring((folderPath).length() + 1))
                .filter(key -> !key.isEmpty() && key.contains("/"))
                .map(rest -> rest.substring(0, rest.indexOf("/")))
                .collect(Collectors.toSet());
    }

    public Set<String> getBinaryIds(Predicate<String> filter) {
        // Unlike the interface methods, the filter sees full keys including the BINARY_STORAGE
        // prefix.
        return redisClient.keys().stream().filter(filter::test).collect(Collectors.toSet());
    }

    @Override
    public boolean put(String binaryId, InputStream stream) {
        if (Strings.isNullOrEmpty(binaryId) || stream == null) {
            return false;
        }
        try {
            // The whole stream is buffered in memory before one SET, so a value is written
            // completely or not at all.
            byte[] value = ByteStreams.toByteArray(stream);

            // A stream without any content is refused.
            if (value.length == 0) {
                LOG.error("Stream is empty.");
                return false;
            }

            String status = redisClient.put(getFilePath(binaryId).toString(), value);

            // Redis SET replies "OK" on success, and any other reply counts as a failed write.
            if (!"OK".equals(status)) {
                return false;
            }
        } catch (IOException e) {
            LOG.error("Could not read from InputStream.", e);
            return false;
        }

        return true;
    }

    @Override
    public boolean delete(String... binaryIds) {
        // Deletion goes on past a failed key; the result is false if any key was missing or could
        // not be removed, and true for an empty argument list.
        boolean result = true;
        for (String binaryId : binaryIds) {
            binaryId = getFilePath(binaryId).toString();
            if (!redisClient.remove(binaryId)) {
                result = false;
            }
        }
        return result;
    }

    @Override
    public boolean clear() {
        Set<String> ids = getBinaryIds();
        // Keys from getBinaryIds already start with BINARY_STORAGE, so getFilePath in delete
        // leaves them unchanged.
        return delete(ids.toArray(new String[ids.size()]));
    }

    @Override
    public void move(Path source, Path target) throws IOException {
        // First tries source as a folder, then falls back to the exact key so a single key can
        // move. Each key keeps its suffix after source: BINARY_STORAGE/a/x moved to
        // BINARY_STORAGE/b becomes BINARY_STORAGE/b/x.
        Set<String> keys = redisClient.keysStartingWith(adapt(source.toString()) + File.separator);
        if (CollectionUtils.isEmpty(keys)) {
            String key = adapt(source.toString());
            keys = redisClient.containsKey(key) ? Collections.singleton(key) : Collections.emptySet();
        }
        for (String file : keys) {
            File targetFile = new File(adapt(target.toString()) + file.substring(adapt(source.toString()).length()));
            // renameTo maps both sides through getFilePath again; the first failed rename throws,
            // and keys renamed before it stay moved.
            if (!renameTo(new File(file), targetFile)) {
                throw new IOException("Unable to move " + file + " to " + targetFile + ".");
            }
        }
    }

    @Override
    public void removeFolder(File folder, boolean doLocking) throws IOException {
        // The trailing separator keeps a sibling such as "a/bc" from being removed along with
        // folder "a/b"; the locking flag is not used here.
        redisClient.keysStartingWith(adapt(folder.toString()) + File.separator)
                .stream()
                .forEach(binaryId -> delete(binaryId));
    }

    @Override
    public void unzip(File zipArchive, File targetLocation) throws IOException {
        ZipInputStream zipStream = new ZipInputStream(redisClient.get(zipArchive.getPath()));
        ZipEntry entry;
        // Let's get all entries from Zip archive and load them into Redis storage.
        while ((entry = zipStream.getNextEntry()) != null) {
            // Only the last name of the target location is kept: entry "index.html" unzipped to
            // /tmp/out/site is stored as BINARY_STORAGE/site/index.html.
            String binaryId = targetLocation.getName() + File.separatorChar + entry.getName();
            binaryId = getFilePath(binaryId).toString();
            // Reading the zip stream to its end stops at the end of the current entry, so each
            // entry becomes one value.
            redisClient.put(binaryId, ByteStreams.toByteArray(zipStream));
        }
        zipStream.close();
    }

    @Override
    public void createDirectories(Path... directories) throws IOException {
        // Redis does not really need this as we organize keys differently than file system directories.
    }

    @Override
    public boolean renameTo(File source, File target) {
        String originalKeyName = getFilePath(source.getPath()).toString();
        String newKeyName = getFilePath(target.getPath()).toString();

        // RENAME replies "OK" on success; the target key is overwritten if it already exists.
        return "OK".equals(redisClient.rename(originalKeyName, newKeyName));
    }

    @Override
    public BiFunction<File, String, String> folderFileReader() {
        return (directory, fileName) -> {
            try {
                // The key is the folder path joined with the file name, for example
                // BINARY_STORAGE/conf/app.json.
                String binaryId = getFilePath(directory.getPath() + File.separatorChar + fileName).toString();
                InputStream content = redisClient.get(binaryId);
                if (content == null) {
                    LOG.error("Unable to read file {} in {}.", fileName, directory.getPath());
                    return "";
                }
                // The bytes are decoded with the platform default charset, and a missing key or a
                // read error returns "" instead of throwing.
                return new String(ByteStreams.toByteArray(content));
            } catch (IOException e) {
                LOG.error("Unable to read file {} in {}.", fileName, directory.getPath(), e);
                return "";
            }
        };
    }

    @Override
    public Function<File, byte[]> fileReader() {
        return fileName -> {
            try {
                // Any failure, including a missing key whose null stream makes toByteArray throw,
                // yields an empty array.
                return ByteStreams.toByteArray(redisClient.get(getFilePath(fileName.getPath()).toString()));
            } catch (Exception e) {
                LOG.error("Unable to read file {}.", fileName, e);
                return new byte[0];
            }
        };
    }

    @Override
    public BiConsumer<File, byte[]> fileWriter() {
        // Empty content is never written, because put refuses a stream without any content.
        return (file, content) -> put(file.getPath(), new ByteArrayInputStream(content));
    }

    @Override
    public Consumer<File> fileCleaner() {
        return file -> redisClient.keysStartingWith(adapt(file.toString()))
                .stream()
                .forEach(binaryId -> delete(binaryId));
    }

    @Override
    public BiFunction<File, String, Writer> getWriter() {
        // The text is only buffered in memory, and nothing reaches Redis until flushWriter is
        // given this same writer; the charset name is not used.
        return (outputFile, charsetName) -> new StringWriter();
    }

    @Override
    public BiConsumer<Writer, File> flushWriter() {
        // The buffered text is stored as bytes in the platform default charset, and the SET reply
        // is discarded.
        return (writer, file) -> redisClient.put(getFilePath(file.getPath()).toString(), ((StringWriter) writer).getBuffer().toString().getBytes());
    }


    /**
     * Creates a new path that points to a key which can be used to store the binary in Redis.
     *
     * @param binaryId that can be an absolute file path or even a Redis key.
     * @return a binary key as a new path, very similar to a file system path, e.g. BINARY_STORAGE/path/to/folder/binary.file
     */
    private Path getFilePath(String binaryId) {
        // Example: "data/BINARY_STORAGE/a" contains the prefix and is cut to "BINARY_STORAGE/a" at
        // its last occurrence, while "a/b" has no prefix and becomes "BINARY_STORAGE/a/b".
        String adaptedBinaryId = adapt(binaryId);
        if (adaptedBinaryId.startsWith(BASE_PATH)) {
            return Paths.get(adaptedBinaryId);
        } else if (adaptedBinaryId.contains(BASE_PATH)) {
            return Paths.get(adaptedBinaryId.substring(adaptedBinaryId.lastIndexOf(BASE_PATH)));
        } else {
            return Paths.get(BASE_PATH + File.separator + adaptedBinaryId);
        }
    }

    private String adapt(String file) {
        // The empty relative file resolves to the current working directory, and the extra
        // character skips the separator: "/srv/app/x" from /srv/app becomes "x".
        String absolutePath = new File("").getAbsolutePath();
        if (file.startsWith(absolutePath)) {
            return file.substring(absolutePath.length() + 1);
        }
        return file;
    }
}
