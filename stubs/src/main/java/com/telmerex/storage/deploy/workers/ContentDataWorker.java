/*
 * Stand-in for the content storage library's content data worker (the maker's broker/storage
 * library, not published): stores the JSON content data of pages, components and component
 * presentations as content.json with the item it belongs to.
 */
package com.telmerex.storage.deploy.workers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.telmerex.broker.StorageException;
import com.telmerex.data.json.ContentDataBase;
import com.telmerex.data.json.ContentDataCompPresentation;
import com.telmerex.deployer.model.transaction.TransactionLogItemWorker;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class ContentDataWorker extends TransactionLogItemWorker {

    private static final long serialVersionUID = 1L;

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private final List<ContentDataBase> contentData;

    private final StorageTypeMapping contentType;

    private final StorageTypeMapping itemMetaType;

    public ContentDataWorker(String transactionId, List<ContentDataBase> contentData, StorageTypeMapping contentType,
                             StorageTypeMapping itemMetaType) {
        super(DeployMode.DEPLOY, transactionId);
        this.contentData = new ArrayList<>(contentData);
        this.contentType = contentType;
        this.itemMetaType = itemMetaType;
    }

    @Override
    public int getUndeployPriority() {
        return WorkerPriority.ITEM.ordinal();
    }

    @Override
    protected void doDeploy() throws StorageException {
        for (ContentDataBase data : contentData) {
            try {
                TCDURI uri = uriOf(data);
                ItemDAO dao = (ItemDAO) StorageManagerFactory.getDAOForTransaction(uri.getPublicationId(), contentType,
                        getTransactionId());
                dao.storeFile(ItemDAO.itemPath(uri), "content.json", OBJECT_MAPPER.writeValueAsBytes(data));
            } catch (ParseException | JsonProcessingException e) {
                throw new StorageException("Unable to store content data of " + data.getId(), e);
            }
        }
    }

    private TCDURI uriOf(ContentDataBase data) throws ParseException {
        // A presentation is kept with the presentation of its component and template.
        if (itemMetaType == StorageTypeMapping.COMPONENT_PRESENTATION && data instanceof ContentDataCompPresentation cp
                && cp.getComponent() != null && cp.getTemplate() != null) {
            TCMURI component = new TCMURI(cp.getComponent().path("id").asText());
            TCMURI template = new TCMURI(cp.getTemplate().path("id").asText());
            return new TCDURI(component.getPublicationId(), 73014444080L,
                    new long[]{component.getItemId(), template.getItemId()});
        }
        TCMURI id = new TCMURI(data.getId());
        long itemType = itemMetaType == StorageTypeMapping.PAGE_META ? 1168231104576L
                : itemMetaType == StorageTypeMapping.COMPONENT_PRESENTATION ? 73014444080L : 206158430224L;
        return new TCDURI(id.getPublicationId(), itemType, id.getItemId());
    }

    @Override
    protected void doUnDeploy() {
        // Content data is removed with its item.
    }

    @Override
    public String toString() {
        return "ContentDataWorker[" + itemMetaType + " x" + contentData.size() + "]";
    }
}
