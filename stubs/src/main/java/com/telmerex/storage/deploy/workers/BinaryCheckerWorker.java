/*
 * Stand-in for the content storage library's binary checker (the maker's broker/storage library,
 * not published): before a binary is deployed, no other binary of the publication may be stored
 * under the same URL, unless only items of the deployed package reference that other binary
 * (they are replaced together).
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ReferenceEntryDAO;
import com.telmerex.storage.filesystem.FSStore;
import com.telmerex.util.TCDURI;

import java.util.HashSet;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

public class BinaryCheckerWorker extends TransactionLogItemWorker {

    private static final long serialVersionUID = 1L;

    private final TCDURI binaryMetaUri;

    private final String structureGroupId;

    private final String urlPath;

    private final Set<TCDURIWrapper> packageItemIds;

    public BinaryCheckerWorker(TCDURI binaryMetaUri, String structureGroupId, String urlPath,
                               Set<TCDURIWrapper> packageItemIds, String transactionId) {
        super(DeployMode.DEPLOY, transactionId);
        this.binaryMetaUri = binaryMetaUri;
        this.structureGroupId = structureGroupId;
        this.urlPath = urlPath;
        this.packageItemIds = packageItemIds == null ? new HashSet<>() : new HashSet<>(packageItemIds);
    }

    @Override
    public int getUndeployPriority() {
        return WorkerPriority.BINARY.ordinal();
    }

    @Override
    protected void doDeploy() throws StorageException {
        if (urlPath == null) {
            return;
        }
        int publicationId = binaryMetaUri.getPublicationId();
        ItemDAO binaries = (ItemDAO) StorageManagerFactory.getDAOForTransaction(publicationId,
                StorageTypeMapping.BINARY_META, getTransactionId());
        ReferenceEntryDAO references = (ReferenceEntryDAO) StorageManagerFactory.getDAOForTransaction(publicationId,
                StorageTypeMapping.REFERENCE_ENTRY, getTransactionId());
        Set<String> packageItems = new HashSet<>();
        packageItemIds.forEach(item -> packageItems.add(FSStore.safeName(item.getUri().toString())));
        for (Properties other : binaries.findAll()) {
            if (!urlPath.equals(other.getProperty("urlPath"))
                    || String.valueOf(binaryMetaUri.getItemId()).equals(other.getProperty("itemId"))) {
                continue;
            }
            for (String referencing : references.findReferencing(other.getProperty("uri"))) {
                // The binary itself references its component; only users of the binary count.
                if (!referencing.equals(FSStore.safeName(other.getProperty("uri"))) && !packageItems.contains(referencing)) {
                    throw new StorageException("Binary " + binaryMetaUri + " (structure group " + structureGroupId
                            + ") has URL " + urlPath + ", which binary " + other.getProperty("uri")
                            + " already has and item " + referencing + " outside this package uses");
                }
            }
        }
    }

    @Override
    protected void doUnDeploy() {
        // Nothing to check when removing.
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BinaryCheckerWorker && binaryMetaUri.equals(((BinaryCheckerWorker) o).binaryMetaUri)
                && Objects.equals(urlPath, ((BinaryCheckerWorker) o).urlPath);
    }

    @Override
    public int hashCode() {
        return Objects.hash(binaryMetaUri, urlPath);
    }

    @Override
    public String toString() {
        return "BinaryCheckerWorker[" + binaryMetaUri + " " + urlPath + "]";
    }
}
