package com.telmerex.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;

import net.lingala.zip4j.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for (un)zipping functionality.
 */
public class ZipUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ZipUtils.class);
    private static final int DEFAULT_BYTE_ARRAY_SIZE = 1024;

    private ZipUtils() { }

    /**
     * Creates a zip file, based on source, if it does not already exist. The name and location of the generated zip file
     * is determined based on the source File object.
     *
     * @param source - the folder to zip or the file to zip in this folder
     *               <p>
     * @return the generated zip file
     */
    public static File createArchive(final File source) throws IOException {

        String destination;

        // Directory "/x/dir" gives "/x/dir.zip" beside it, and file "/x/f.txt" gives
        // "/x/f.txt.zip".
        if (source.isDirectory()) {
            destination = source.getAbsoluteFile().getParentFile().getCanonicalPath()
                    + File.separatorChar + source.getName() + ".zip";
        } else {
            destination = source.getCanonicalPath() + ".zip";
        }
        LOG.debug("Creating archive " + destination + " based on " + source.getCanonicalPath());

        return createArchive(source, new File(destination));
    }

    /**
     * Creates a zip file, based on source, if it does not already exist. The name and location of the generated zip file
     * is determined based on the source filename string.
     *
     * @param source - the folder to zip  or the file to zip
     * @return the generated zip file
     */
    public static File createArchive(final String source) throws IOException {

        return createArchive(new File(source));
    }

    /**
     * Creates a zip file, based on source, if it does not already exist. The name and location of the generated zip file
     * is determined based on the destination File object.
     *
     * @param source      - the folder to zip  or the file to zip
     * @param destination - the zip file to create, or the folder in which it is created
     *                    <p>
     * @return the generated zip file
     */
    public static File createArchive(final File source, final File destination) throws IOException {
        return createArchive(source, destination, false);
    }

    /**
     * Creates a zip file, based on source, if it does not already exist. The name and location of the generated zip file
     * is determined based on the destination filename string.
     *
     * @param source      - the folder to zip  or the file to zip
     * @param destination - the zip file to create, or the folder in which it is created
     *                       <p>
     * @return the generated zip file
     */
    public static File createArchive(final String source, final String destination) throws IOException {

        return createArchive(new File(source), new File(destination));
    }

    /**
     * Creates a zip file, based on source, potentially writing to an existing file. The name and location of the generated zip file is determined based on the destination.
     *
     * @param source      - type representation of a filename or folder path.
     * @param destination - type representation of a filename or folder path.
     * @param overwrite   if the archive already exists, the flag defines what to
     *                    do. If false, the archive is unchanged and the existong file is
     *                    returned. If true, the source is added to the archive.
     * @return the resulting archive
     * @throws IOException thrown when IO error occurs during creating archive.
     */
    public static synchronized File createArchive(final File source, final File destination, boolean overwrite) throws IOException {

        // Synchronized on the class so that concurrent calls in this JVM do not interleave the
        // existence check and the write; every overload funnels into this method.
        File newDestination = destination;

        // A directory destination gets an archive named after the source inside it.
        if (newDestination.isDirectory()) {
            newDestination = new File(newDestination.getCanonicalPath()
                    + File.separatorChar + source.getName() + ".zip");
        }
        // Without overwrite, an existing archive is returned untouched. With overwrite, the source
        // is added to the existing archive rather than replacing it.
        if (!overwrite && newDestination.exists()) {
            return newDestination;
        }
        if (source.isDirectory()) {
            new ZipFile(newDestination).addFolder(source);
        } else {
            new ZipFile(newDestination).addFile(source);
        }
        return newDestination;
    }

    /**
     * Creates a zip file, based on source, potentially writing to an existing file. The name and location of the generated zip file is determined based on the destination filename string.
     *
     * @param source      - the folder to zip  or the file to zip
     * @param destination - the zip file to create, or the folder in which it is created
     * @param overwrite   if the archive already exists, the flag defines what to
     *                    do. If false, the archive is unchanged and the existong file is
     *                    returned. If true, the source is added to the archive.
     * @return the resulting archive
     * @throws IOException thrown when IO error occurs during creating archive.
     */
    public static File createArchive(final String source, final String destination, boolean overwrite) throws IOException {

        return createArchive(new File(source), new File(destination), overwrite);
    }

    /**
     * Uncompresses a ZIP file to a destination directory, preserving the directory structure; overwrites files that already exist.
     *
     * @param source      - the ZIP file to uncompress
     * @param destination - the destination directory of the uncompressed files
     * @throws java.io.IOException
     */
    public static void unzip(final File source, final File destination) throws IOException {

        unzip(source, destination, false);
    }

    /**
     * Uses the Java library to uncompress a ZIP file to a destination directory, preserving the directory structure; overwrites files that already exist.
     *
     * @param source      - containing the file to unzip.
     * @param destination - the given location to expand sourcefile into; if there is no such directory, we create it (including necessary parents)
     * @param preventDirectoryTraversalCharacters - if true, entries with directory traversal characters are rejected
     * @throws java.io.IOException
     */
    public static void unzip(final File source, final File destination, final boolean preventDirectoryTraversalCharacters) throws IOException {

        // mkdirs also returns false when the directory already exists, so the isDirectory check
        // below decides whether extraction can proceed.
        if (destination.mkdirs()) {
            LOG.trace("Created {}", destination);
        } // create the resultdir if it doesn't exist or any of its parents

        if (!destination.isDirectory()) {
            throw new IOException("Destination for expanding an archive should be a directory!");
        }

        // extract the file itself in the current directory
        try (java.util.zip.ZipFile zipFile = new java.util.zip.ZipFile(source)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            ZipEntry entry;
            String entryName;
            byte[] buffer = new byte[DEFAULT_BYTE_ARRAY_SIZE];

            while (entries.hasMoreElements()) {
                entry = entries.nextElement();
                entryName = entry.getName();

                // This name check runs only when requested. The canonical path check below always
                // runs.
                if (preventDirectoryTraversalCharacters && (entryName.contains("../") || entryName.contains("..\\"))) {
                    throw new IOException("Zip package contains file with directory traversal characters. This is not allowed due to security violation. File: " + entryName);
                }

                // The canonical form lets symlinks and "." or ".." segments compare consistently
                // with each entry's canonical path.
                final String destinationPath = destination.getCanonicalPath();
                final String outName = destinationPath + File.separatorChar + entryName;
                final File outFile = new File(outName);

                // Entry "../x" under "/d" resolves to "/x" and is rejected before anything is
                // written.
                if (!isInsideDirectory(outFile, destinationPath)) {
                    throw new IOException("Zip package contains file outside of the destination directory. File: " + entryName);
                }

                if (entry.isDirectory()) {
                    if (outFile.mkdirs()) {
                        LOG.trace("Created {}", outFile);
                    }
                } else {
                    // Parent directories are created for file entries because an archive may list
                    // files without separate directory entries.
                    if (outFile.getParentFile().mkdirs()) {
                        LOG.trace("Created {}", outFile.getParentFile().toString());
                    }

                    // Existing files at the target path are truncated and overwritten.
                    try (FileOutputStream outStream = new FileOutputStream(outFile);
                         InputStream inStream = zipFile.getInputStream(entry)) {

                        // Copies in chunks of up to 1024 bytes until the entry's data has
                        // been fully read.
                        for (int readAmount; (readAmount = inStream.read(buffer)) != -1; ) {
                            outStream.write(buffer, 0, readAmount);
                        }
                    }
                }
                LOG.debug("Uncompressed " + outName);
            }
        }
    }

    private static boolean isInsideDirectory(final File file, final String directoryPath) throws IOException {
        final String filePath = file.getCanonicalPath();
        // The trailing separator stops "/d2/x" from counting as inside "/d".
        final String prefix = directoryPath.endsWith(File.separator) ? directoryPath : directoryPath + File.separator;
        // An entry that resolves to the destination itself, e.g. "./", is accepted.
        return filePath.equals(directoryPath) || filePath.startsWith(prefix);
    }
}
