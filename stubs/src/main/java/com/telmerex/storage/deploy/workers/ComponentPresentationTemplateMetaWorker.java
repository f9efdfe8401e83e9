/*
 * Stand-in for the content storage library's template meta worker (the maker's broker/storage
 * library, not published): stores the meta of the template a component presentation is rendered
 * with, as template.properties of the presentation. It runs after the presentations are stored.
 */
package com.telmerex.storage.deploy.workers;

import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.util.TCDURI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.Properties;

public class ComponentPresentationTemplateMetaWorker extends TransactionLogItemWorker
        implements Comparable<ComponentPresentationTemplateMetaWorker> {

    private static final long serialVersionUID = 1L;

    private final TCDURI componentPresentationUri;

    private final Properties templateMeta;

    public ComponentPresentationTemplateMetaWorker(TCDURI componentPresentationUri, Properties templateMeta,
                                                   String transactionId) {
        super(DeployMode.DEPLOY, transactionId);
        this.componentPresentationUri = componentPresentationUri;
        this.templateMeta = templateMeta;
    }

    @Override
    public int getUndeployPriority() {
        return WorkerPriority.ITEM.ordinal();
    }

    @Override
    protected void doDeploy() throws StorageException {
        ItemDAO dao = (ItemDAO) StorageManagerFactory.getDAOForTransaction(componentPresentationUri.getPublicationId(),
                StorageTypeMapping.COMPONENT_PRESENTATION, getTransactionId());
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            templateMeta.store(out, null);
            dao.storeFile(ItemDAO.itemPath(componentPresentationUri), "template.properties", out.toByteArray());
        } catch (IOException e) {
            throw new StorageException("Unable to store template meta of " + componentPresentationUri, e);
        }
    }

    @Override
    protected void doUnDeploy() {
        // Removed with the component presentation.
    }

    @Override
    public int compareTo(ComponentPresentationTemplateMetaWorker o) {
        return componentPresentationUri.toString().compareTo(o.componentPresentationUri.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ComponentPresentationTemplateMetaWorker
                && componentPresentationUri.equals(((ComponentPresentationTemplateMetaWorker) o).componentPresentationUri);
    }

    @Override
    public int hashCode() {
        return Objects.hash(componentPresentationUri);
    }
}
