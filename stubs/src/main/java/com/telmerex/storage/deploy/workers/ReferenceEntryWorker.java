/*
 * Stand-in for the content storage library's reference worker (the maker's broker/storage library,
 * not published): stores that the source item references each target.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.ReferenceEntry;
import com.telmerex.storage.SourceSystem;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ReferenceEntryDAO;
import com.telmerex.storage.namespace.NamespaceService;
import com.telmerex.util.TCDURI;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class ReferenceEntryWorker extends TransactionLogItemWorker {

    private static final long serialVersionUID = 1L;

    private final TCDURI source;

    private final Set<TCDURI> targets;

    public ReferenceEntryWorker(TCDURI source, Set<TCDURI> targets, String transactionId) {
        super(DeployMode.DEPLOY, transactionId);
        this.source = source;
        this.targets = new HashSet<>(targets);
    }

    @Override
    public int getUndeployPriority() {
        return WorkerPriority.REFERENCE.ordinal();
    }

    @Override
    protected void doDeploy() throws StorageException {
        ReferenceEntryDAO dao = dao();
        int namespace = new NamespaceService().getBaseNamespaceIdFromConfiguration();
        for (TCDURI target : targets) {
            ReferenceEntry entry = new ReferenceEntry();
            entry.setNamespaceId(namespace);
            entry.setPublicationId(source.getPublicationId());
            entry.setReferencingURI(source.toString());
            entry.setReferencedURI(target.toString());
            entry.setItemType(target.getItemType());
            entry.setSourceSystem(SourceSystem.TCM);
            dao.create(entry);
        }
    }

    @Override
    protected void doUnDeploy() throws StorageException {
        ReferenceEntryDAO dao = dao();
        for (TCDURI target : targets) {
            dao.removeReference(source.toString(), target.toString());
        }
    }

    private ReferenceEntryDAO dao() throws StorageException {
        return (ReferenceEntryDAO) StorageManagerFactory.getDAOForTransaction(source.getPublicationId(),
                StorageTypeMapping.REFERENCE_ENTRY, getTransactionId());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ReferenceEntryWorker && source.equals(((ReferenceEntryWorker) o).source)
                && targets.equals(((ReferenceEntryWorker) o).targets);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, targets);
    }

    @Override
    public String toString() {
        return "ReferenceEntryWorker[" + source + " -> " + targets + "]";
    }
}
