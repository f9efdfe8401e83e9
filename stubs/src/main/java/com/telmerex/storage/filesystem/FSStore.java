/*
 * Stand-in for the maker's content storage (broker) library, not published: a file-system store
 * under a root folder (system property "content.storage.root", else environment variable
 * CONTENT_STORAGE_ROOT, else the Content folder of the file-system binary storage of the deployer's
 * data folder DEPLOYER_DATA, by default ./deployer-data/Binaries/Content: binaries without a URI are
 * copied into it through the binary storage, which writes only below its own folder). Committed items live under <root>/<publication>/...;
 * a storage transaction is a journal of writes and deletes kept on disk under
 * <root>/.transactions/<transaction id>, so it can be started, committed or rolled back from
 * different threads and pipelines. Reads inside a transaction see its own changes.
 */
package com.telmerex.storage.filesystem;

import com.telmerex.broker.StorageException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;
import java.util.stream.Stream;

public final class FSStore {

    private static final Object LOCK = new Object();

    private static final String TRANSACTIONS = ".transactions";

    private static final String JOURNAL = "journal";

    /** Transaction id, or null when changes are written straight to the committed tree. */
    private final String transactionId;

    private FSStore(String transactionId) {
        this.transactionId = transactionId;
    }

    public static Path getRoot() {
        String root = System.getProperty("content.storage.root", System.getenv("CONTENT_STORAGE_ROOT"));
        if (root == null || root.isEmpty()) {
            String data = System.getenv("DEPLOYER_DATA") != null ? System.getenv("DEPLOYER_DATA")
                    : System.getProperty("DEPLOYER_DATA", "deployer-data");
            return Paths.get(data, "Binaries", "Content").toAbsolutePath();
        }
        return Paths.get(root).toAbsolutePath();
    }

    /**
     * The store as seen by the given transaction; outside a started transaction it is the committed
     * tree itself.
     */
    public static FSStore forTransaction(String transactionId) {
        return transactionId != null && Files.isDirectory(transactionDir(transactionId))
                ? new FSStore(transactionId) : new FSStore(null);
    }

    public static void start(String transactionId) throws StorageException {
        synchronized (LOCK) {
            try {
                Path dir = transactionDir(transactionId);
                deleteRecursively(dir);
                Files.createDirectories(dir.resolve("files"));
                Files.createFile(dir.resolve(JOURNAL));
            } catch (IOException e) {
                throw new StorageException("Unable to start transaction " + transactionId, e);
            }
        }
    }

    public static void commit(String transactionId) throws StorageException {
        synchronized (LOCK) {
            Path dir = transactionDir(transactionId);
            if (!Files.isDirectory(dir)) {
                throw new StorageException("No transaction " + transactionId + " to commit");
            }
            try {
                Path root = getRoot();
                for (String[] op : new FSStore(transactionId).journal()) {
                    Path target = root.resolve(op[1]);
                    if ("DEL".equals(op[0])) {
                        deleteRecursively(target);
                    } else {
                        Files.createDirectories(target.getParent());
                        Files.move(dir.resolve("files").resolve(op[2]), target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                deleteRecursively(dir);
            } catch (IOException e) {
                throw new StorageException("Unable to commit transaction " + transactionId, e);
            }
        }
    }

    public static void rollback(String transactionId) {
        synchronized (LOCK) {
            try {
                deleteRecursively(transactionDir(transactionId));
            } catch (IOException e) {
                throw new IllegalStateException("Unable to roll back transaction " + transactionId, e);
            }
        }
    }

    public byte[] read(String path) throws StorageException {
        synchronized (LOCK) {
            try {
                Path file = resolve(path);
                return file != null && Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
            } catch (IOException e) {
                throw new StorageException("Unable to read " + path, e);
            }
        }
    }

    public boolean exists(String path) throws StorageException {
        synchronized (LOCK) {
            List<String[]> journal = journal();
            for (int i = journal.size() - 1; i >= 0; i--) {
                String[] op = journal.get(i);
                if ("PUT".equals(op[0]) && (op[1].equals(path) || op[1].startsWith(path + "/"))) {
                    return true;
                }
                if ("DEL".equals(op[0]) && (op[1].equals(path) || path.startsWith(op[1] + "/"))) {
                    return false;
                }
            }
            return Files.exists(getRoot().resolve(path));
        }
    }

    /**
     * Names of the entries of a folder.
     */
    public List<String> list(String folder) throws StorageException {
        synchronized (LOCK) {
            TreeSet<String> names = new TreeSet<>();
            Path dir = getRoot().resolve(folder);
            if (Files.isDirectory(dir)) {
                try (Stream<Path> children = Files.list(dir)) {
                    children.forEach(child -> names.add(child.getFileName().toString()));
                } catch (IOException e) {
                    throw new StorageException("Unable to list " + folder, e);
                }
            }
            for (String[] op : journal()) {
                if ("PUT".equals(op[0]) && op[1].startsWith(folder + "/")) {
                    names.add(op[1].substring(folder.length() + 1).split("/")[0]);
                }
            }
            List<String> result = new ArrayList<>();
            for (String name : names) {
                if (exists(folder + "/" + name)) {
                    result.add(name);
                }
            }
            return result;
        }
    }

    public void write(String path, byte[] content) throws StorageException {
        synchronized (LOCK) {
            try {
                if (transactionId == null) {
                    Path target = getRoot().resolve(path);
                    Files.createDirectories(target.getParent());
                    Files.write(target, content);
                } else {
                    String staged = String.valueOf(journal().size());
                    Files.write(transactionDir(transactionId).resolve("files").resolve(staged), content);
                    append("PUT\t" + path + "\t" + staged);
                }
            } catch (IOException e) {
                throw new StorageException("Unable to write " + path, e);
            }
        }
    }

    public void delete(String path) throws StorageException {
        synchronized (LOCK) {
            try {
                if (transactionId == null) {
                    deleteRecursively(getRoot().resolve(path));
                } else {
                    append("DEL\t" + path);
                }
            } catch (IOException e) {
                throw new StorageException("Unable to delete " + path, e);
            }
        }
    }

    private Path resolve(String path) throws StorageException {
        List<String[]> journal = journal();
        for (int i = journal.size() - 1; i >= 0; i--) {
            String[] op = journal.get(i);
            if ("PUT".equals(op[0]) && op[1].equals(path)) {
                return transactionDir(transactionId).resolve("files").resolve(op[2]);
            }
            if ("DEL".equals(op[0]) && (op[1].equals(path) || path.startsWith(op[1] + "/"))) {
                return null;
            }
        }
        return getRoot().resolve(path);
    }

    private List<String[]> journal() throws StorageException {
        if (transactionId == null) {
            return Collections.emptyList();
        }
        try {
            List<String[]> ops = new ArrayList<>();
            for (String line : Files.readAllLines(transactionDir(transactionId).resolve(JOURNAL), StandardCharsets.UTF_8)) {
                if (!line.isEmpty()) {
                    ops.add(line.split("\t"));
                }
            }
            return ops;
        } catch (IOException e) {
            throw new StorageException("Transaction " + transactionId + " is not active", e);
        }
    }

    private void append(String line) throws IOException {
        Files.write(transactionDir(transactionId).resolve(JOURNAL), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
    }

    private static Path transactionDir(String transactionId) {
        return getRoot().resolve(TRANSACTIONS).resolve(safeName(transactionId));
    }

    /**
     * A URI or id as a file name: "tcd:5-66-1168231104576" gives "tcd_5-66-1168231104576".
     */
    public static String safeName(String name) {
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private static void deleteRecursively(Path path) throws IOException {
        if (!Files.exists(path)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(path)) {
            for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(p);
            }
        }
    }
}
