/*
 * Records the removal of one item from storage, keyed by its URI. The item type in the URI picks
 * both the storage mapping and the undeploy priority. When it runs, doUnDeploy removes the item
 * and the references it makes. For a component, and only when dependants were asked for, it also
 * removes that component's presentations and their references, all within the worker's
 * transaction.
 */
package com.telmerex.deployer;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.dao.ReferenceEntryDAO;
import com.telmerex.storage.deploy.workers.WorkerPriority;
import com.telmerex.util.TCDURI;

import java.util.Objects;
import java.util.Properties;

/**
 * Removes one item and the references it makes. With dependants, the component presentations of a
 * component go with it.
 */
public class ItemUndeployWorker extends TransactionLogItemWorker {

    private static final long serialVersionUID = 1L;

    /**
     * The publication id in this URI picks the DAOs, and its item type picks the mapping.
     */
    private final TCDURI uri;

    private final boolean withDependants;

    ItemUndeployWorker(TCDURI uri, boolean withDependants, String transactionId) {
        // UNDEPLOY mode makes doWork call doUnDeploy.
        super(DeployMode.UNDEPLOY, transactionId);
        this.uri = uri;
        this.withDependants = withDependants;
    }

    @Override
    public int getUndeployPriority() {
        // Binary meta items get the BINARY priority and every other type gets ITEM. Their ordinals
        // set the order in which undeploy workers run.
        return StorageTypeMapping.forItemType(uri.getItemType()) == StorageTypeMapping.BINARY_META
                ? WorkerPriority.BINARY.ordinal() : WorkerPriority.ITEM.ordinal();
    }

    @Override
    protected void doDeploy() {
        // An undeploy worker deploys nothing.
    }

    @Override
    protected void doUnDeploy() throws StorageException {
        StorageTypeMapping mapping = StorageTypeMapping.forItemType(uri.getItemType());
        ItemDAO dao = (ItemDAO) StorageManagerFactory.getDAOForTransaction(uri.getPublicationId(), mapping, getTransactionId());
        ReferenceEntryDAO referenceDAO = (ReferenceEntryDAO) StorageManagerFactory.getDAOForTransaction(
                uri.getPublicationId(), StorageTypeMapping.REFERENCE_ENTRY, getTransactionId());
        dao.remove(uri);
        // References are keyed by the URI's string form, so this string must match the
        // referencingURI the deploy worker wrote.
        referenceDAO.removeReferencing(uri.toString());
        // For any type other than component meta, withDependants has no effect.
        if (withDependants && mapping == StorageTypeMapping.COMPONENT_META) {
            ItemDAO presentations = (ItemDAO) StorageManagerFactory.getDAOForTransaction(uri.getPublicationId(),
                    StorageTypeMapping.COMPONENT_PRESENTATION, getTransactionId());
            // Every presentation of the publication is scanned. A match compares the item id as a
            // decimal string with the componentId property, so item id 123 matches "123". Each
            // match is removed by its path property, and its references by its uri property.
            for (Properties presentation : presentations.findAll()) {
                if (String.valueOf(uri.getItemId()).equals(presentation.getProperty("componentId"))) {
                    presentations.remove(presentation.getProperty("path"));
                    referenceDAO.removeReferencing(presentation.getProperty("uri"));
                }
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        // A worker with dependants and one without count as different, even for the same URI.
        return o instanceof ItemUndeployWorker && uri.equals(((ItemUndeployWorker) o).uri)
                && withDependants == ((ItemUndeployWorker) o).withDependants;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, withDependants);
    }

    @Override
    public String toString() {
        return "ItemUndeployWorker[" + uri + "]";
    }
}
