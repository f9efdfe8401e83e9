/*
 * Writes reference entries to storage. createReferences stores one ReferenceEntry per reference
 * through a DAO tied to the given transaction and the target's publication.
 * createNestedSchemaReferences collects the region schemas nested in a schema's region definition
 * and records them against the schema item, within the transaction bound to the current thread.
 */
package com.telmerex.deployer.modules;

import com.jaldeza.delivery.spring.provider.ApplicationContextBeanProvider;
import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.ReferenceEntry;
import com.telmerex.storage.SourceSystem;
import com.telmerex.storage.StorageManagerFactory;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ReferenceEntryDAO;
import com.telmerex.storage.namespace.NamespaceService;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.transport.transportpackage.json.SchemaContentItem;
import com.telmerex.transport.transportpackage.json.SchemaItem;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

public class ReferenceProcessor {

    private NamespaceService namespaceService;

    public ReferenceProcessor() {
        namespaceService = ApplicationContextBeanProvider.getBean(NamespaceService.class, new NamespaceService());
    }

    public void createReferences(TCDURI target, Collection<TCDURI> references, String transactionId) throws StorageException {

        // Read once per call and applied to every entry written in it.
        int namespace = namespaceService.getBaseNamespaceIdFromConfiguration();
        // The DAO is chosen by the target's publication, while each entry's publication id comes
        // from its reference. An empty collection writes nothing.
        ReferenceEntryDAO referenceEntryDAO = (ReferenceEntryDAO) StorageManagerFactory.getDAOForTransaction(target.getPublicationId(), StorageTypeMapping.REFERENCE_ENTRY, transactionId);

        for (TCDURI ref : references) {
            ReferenceEntry reference = new ReferenceEntry();

            reference.setNamespaceId(namespace);
            reference.setPublicationId(ref.getPublicationId());
            // The target is stored as the referenced URI and each element of references as the
            // referencing URI.
            reference.setReferencedURI(target.toString());
            reference.setReferencingURI(ref.toString());
            reference.setItemType(target.getItemType());
            reference.setSourceSystem(SourceSystem.TCM);
            referenceEntryDAO.create(reference);
        }
    }

    public void createNestedSchemaReferences(SchemaItem item, SchemaContentItem schema) throws ParseException, StorageException {
        List<TCDURI> schemaReferences = schema.getRegionDefinition().getNestedRegions().stream()
                .map(nestedSchema -> {
                    String tcmId = nestedSchema.getRegionSchema().getId();
                    try {
                        return new TCDURI(new TCMURI(tcmId));
                    } catch (ParseException e) {
                        // A lambda cannot throw the checked ParseException, so a malformed nested
                        // id surfaces as a RuntimeException rather than the declared
                        // ParseException.
                        throw new RuntimeException(e);
                    }
                })
                .collect(Collectors.toList());

        // A transaction must already be bound to the current thread; its id ties these entries to
        // that transaction.
        TransactionLog transaction = LocalThreadTransaction.get();
        TCDURI target = new TCDURI(new TCMURI(item.getId()));
        createReferences(target, schemaReferences, transaction.getTransactionId());
    }
}
