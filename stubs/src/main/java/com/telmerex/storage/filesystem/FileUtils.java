package com.telmerex.storage.filesystem;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the file helpers of the maker's content storage library.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Creates the folder and its missing parents; an existing folder is left as it is.
     */
    public static void ensurePathExists(Path path) throws IOException {
        Files.createDirectories(path);
    }
}
