/*
 * Records the deploy of one item so that it can be written to storage later, inside the
 * transaction it names. The constructor takes the item's path, meta, content file, extra files and
 * references, and the worker is then kept in the serialized transaction log. When it runs,
 * doDeploy stores the meta and content, then each extra file, and then, only when references were
 * given, swaps the old reference entries for new ones. The content file is read only at that
 * point, through the content reader that was handed in again, or from disk.
 */
package com.telmerex.deployer;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.ReferenceEntry;
import com.telmerex.storage.SourceSystem;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ReferenceEntryDAO;
import com.telmerex.storage.namespace.NamespaceService;
import com.telmerex.storage.deploy.workers.WorkerPriority;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

/**
 * Stores one deployed item: its meta, its file (read from the package when the worker runs), the
 * extra files taken from it at deploy time, and the references it makes, replacing those it made
 * before. Null references leave the stored ones as they are.
 */
public class ItemDeployWorker extends TransactionLogItemWorker {

    private static final long serialVersionUID = 1L;

    private final int publicationId;

    private final StorageTypeMapping mapping;

    private final String itemPath;

    private final String referencingURI;

    private final Properties meta;

    private final File content;

    private final Map<String, byte[]> files;

    private final Set<String> references;

    /**
     * The files map must not be null, because it is copied into a LinkedHashMap. The copy keeps
     * insertion order, and later changes to the caller's map do not reach the worker. A null
     * references set stays null, which means "leave the stored references alone"; a non-null set
     * is copied.
     */
    ItemDeployWorker(int publicationId, StorageTypeMapping mapping, String itemPath, String referencingURI,
                     Properties meta, File content, Map<String, byte[]> files, Set<String> references,
                     String transactionId) {
        // DEPLOY mode makes the inherited doWork call doDeploy.
        super(DeployMode.DEPLOY, transactionId);
        this.publicationId = publicationId;
        this.mapping = mapping;
        this.itemPath = itemPath;
        this.referencingURI = referencingURI;
        this.meta = meta;
        this.content = content;
        this.files = new LinkedHashMap<>(files);
        this.references = references == null ? null : new LinkedHashSet<>(references);
    }

    @Override
    public int getUndeployPriority() {
        return WorkerPriority.ITEM.ordinal();
    }

    @Override
    protected void doDeploy() throws StorageException {
        // The DAO is fetched for this transaction id, so these writes take part in that
        // transaction.
        ItemDAO dao = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId, mapping, getTransactionId());
        // Without a content file, only the meta is stored, with a null name and null bytes, and
        // read is never called.
        dao.store(itemPath, meta, content == null ? null : content.getName(), content == null ? null : read(content));
        // Extra files are stored after the item, in the order they were added.
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            dao.storeFile(itemPath, file.getKey(), file.getValue());
        }
        // An empty set is not the same as null: the old references are still removed, and the loop
        // then adds none, so all of them are cleared.
        if (references != null) {
            ReferenceEntryDAO referenceDAO = (ReferenceEntryDAO) StorageManagerFactory.getDAOForTransaction(
                    publicationId, StorageTypeMapping.REFERENCE_ENTRY, getTransactionId());
            // Removing first means references the item no longer makes disappear, and running the
            // worker again does not duplicate entries.
            referenceDAO.removeReferencing(referencingURI);
            // The namespace is looked up once, and every entry created below uses it.
            int namespace = new NamespaceService().getBaseNamespaceIdFromConfiguration();
            for (String referenced : references) {
                ReferenceEntry entry = new ReferenceEntry();
                entry.setNamespaceId(namespace);
                entry.setPublicationId(publicationId);
                entry.setReferencingURI(referencingURI);
                entry.setReferencedURI(referenced);
                // A missing itemType falls back to 0, and "16" becomes 16L. A non-numeric value
                // throws NumberFormatException and stops the deploy partway through the
                // references.
                entry.setItemType(Long.parseLong(meta.getProperty("itemType", "0")));
                entry.setSourceSystem(SourceSystem.TCM);
                referenceDAO.create(entry);
            }
        }
    }

    private byte[] read(File file) throws StorageException {
        try {
            // When a content reader is set, it replaces the plain file read.
            byte[] bytes = getContentReader() != null ? getContentReader().apply(file) : Files.readAllBytes(file.toPath());
            // An empty result is accepted if the file exists, since the file may truly be empty.
            // It is reported as not found only when the file is absent or the reader returned
            // null.
            if (bytes == null || (bytes.length == 0 && !file.exists())) {
                throw new StorageException("Content of " + referencingURI + " not found: " + file);
            }
            return bytes;
        } catch (IOException e) {
            throw new StorageException("Content of " + referencingURI + " not readable: " + file, e);
        }
    }

    @Override
    protected void doUnDeploy() {
        // A deploy worker has nothing to undo.
    }

    @Override
    public boolean equals(Object o) {
        // Two workers count as equal when they have the same item path and the same content file.
        // Meta, extra files and references are not compared. hashCode uses the same two fields.
        return o instanceof ItemDeployWorker && itemPath.equals(((ItemDeployWorker) o).itemPath)
                && Objects.equals(content, ((ItemDeployWorker) o).content);
    }

    @Override
    public int hashCode() {
        return Objects.hash(itemPath, content);
    }

    @Override
    public String toString() {
        // This text is the worker's line in the readable .translog file.
        return "ItemDeployWorker[" + referencingURI + " -> " + itemPath + "]";
    }
}
