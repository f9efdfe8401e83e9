/*
 * Supplies file helpers shared by binary storages, some as default methods and some as returned
 * function objects. Only put is abstract, which lets the INSTANCE lambda implement the interface.
 * Helpers that catch I/O errors log them through LOG and return a fallback such as an empty
 * Optional, an empty string, an empty array or null; createDirectories instead propagates
 * IOException.
 */
package com.jaldeza.delivery.deployer.api.binarystorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface BinaryStorageBase {
    Logger LOG = LoggerFactory.getLogger(BinaryStorageBase.class);

    /**
     * Copies the content of the given stream to this storage, under
     * the given id.
     * @param id the id to store the binary content under
     * @param content the binary data from a stream
     * @return true if the content was stored successfully
     */
    boolean put(String id, InputStream content);

    default Optional<InputStream> get(File file) {
        try {
            // The returned stream is open and must be closed by the caller.
            return Optional.of(new FileInputStream(file));
        } catch (FileNotFoundException e) {
            LOG.error("Failed to create input stream from file {}", file.getAbsolutePath());
            return Optional.empty();
        }
    }

    default boolean contains(String id) {
        // The id is treated as a file path, and relative ones resolve against the working
        // directory.
        return new File(id).exists();
    }

    default BiFunction<File, String, String> folderFileReader() {
        return (folder, fileName) -> {
            try {
                File file = new File(folder.getPath() + File.separator + fileName);
                // Decodes with the platform default charset; a read failure returns an empty
                // string, which looks the same as an empty file.
                return new String(Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                LOG.error("Unable to read file {} in {}.", fileName, folder.getAbsolutePath(), e);
                return "";
            }
        };
    };

    default Function<File, byte[]> fileReader() {
        return file -> {
            try {
                return Files.readAllBytes(file.toPath());
            } catch (IOException e) {
                LOG.error("Unable to read file {}.", file.getAbsolutePath(), e);
                return new byte[0];
            }
        };
    };

    default BiConsumer<File, byte[]> fileWriter() {
        return (file, content) -> {
            FileOutputStream fileOutputStream = null;
            try {
                // Missing parent directories are created before the file is opened; any failure is
                // only logged, never thrown.
                createDirectories(file.getParentFile().toPath());
                fileOutputStream = new FileOutputStream(file);
                fileOutputStream.write(content);
            } catch (Exception e) {
                LOG.error("Unable to write content to file {}.", file.getAbsolutePath(), e);
            } finally {
                // Closing in finally releases the stream even when the write fails.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        LOG.error("Failed to close stream to file {}.", file.getAbsolutePath(), e);
                    }
                }
            }
        };
    };

    default BiFunction<File, String, Writer> getWriter() {
        return (outputFile, encoding) -> {
            try {
                if (encoding != null) {
                    // A null encoding uses the platform default charset.
                    return new OutputStreamWriter(new FileOutputStream(outputFile), encoding);
                }
                return new OutputStreamWriter(new FileOutputStream(outputFile));
            } catch (FileNotFoundException | UnsupportedEncodingException e) {
                LOG.error("Unable to create writer for file {} in {}.", outputFile, encoding, e);
                // Callers must check for null, which is returned when the file cannot be opened or
                // the encoding is unknown.
                return null;
            }
        };
    };

    default BiConsumer<Writer, File> flushWriter() {
        return (writer, file) -> {
            try {
                // Only flushes; closing the writer stays with the caller.
                writer.flush();
            } catch (IOException e) {
                LOG.error("Failed to flush writer for file {}.", file.getPath(), e);
            }
        };
    };

    default void createDirectories(Path... path) throws IOException {
        for (Path p : path) {
            if (!p.toFile().exists()) {
                 // Files.createDirectories also creates missing parents, so one call per path
                 // suffices.
                 Files.createDirectories(p);
            }
        }
    }

    /**
     * Its put always throws UnsupportedOperationException, so this instance is usable only for the
     * default helpers.
     */
    BinaryStorageBase INSTANCE = (path, inputStream) -> { throw new UnsupportedOperationException(); };
}
