/*
 * Deploys a package's structure-group file and records links from structure groups to their
 * schemas. When the StructureGroups section exists and setup allows it, process parses each
 * structure group listed in the package instructions into a map from its TCDURI to its schema's
 * TCDURI. processItem then reads the file named by the StructureGroups metadata and turns it into
 * keywords. It queues one reference worker per map entry on the thread's transaction, then deploys
 * the keywords. The package and storage fields are set by process and read by the helpers.
 */
package com.telmerex.deployer.modules;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.steps.util.ContentParser;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.broker.StorageException;
import com.telmerex.broker.taxonomies.StructureGroupCMTransformer;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.data.json.ContentDataBase;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.deploy.workers.ReferenceEntryWorker;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.CommonItem;
import com.telmerex.util.CMURI;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Objects.isNull;

public class StructureGroupDeploy extends com.telmerex.deployer.Module {

    private static final Logger LOG = LoggerFactory.getLogger(StructureGroupDeploy.class);

    private TransportPackage transportPackage;
    private BinaryStorage binaryStorage;

    public StructureGroupDeploy(Configuration config) throws ConfigurationException {
        super(config);
    }

    @Deprecated
    public StructureGroupDeploy(Configuration config, Processor processor) throws ConfigurationException {
        this(config);
    }

    /**
     * Subclass hook; returning false skips this module's whole deployment.
     */
    protected boolean setup() {
        return true;
    }

    public void process(TransportPackage data) throws ProcessingException {
        this.transportPackage = data;
        this.binaryStorage = (BinaryStorage) data.getBinaryStorage();

        Section structureGroupSection = data.getProcessorInstructions().getSection("StructureGroups");

        if (setup() && structureGroupSection != null) {
            LOG.debug("Processing section " + structureGroupSection.getName());
            MetaData structureGroupMetaInfo = data.getProcessorInstructions().getMetaData("StructureGroups");

            // Requires package instructions; the map is built before processItem, so a parse
            // failure stops the module before anything is queued or deployed.
            Map<TCDURI, TCDURI> sgToSchemaReferences = getStructureGroupToSchemaIdMap(binaryStorage, data.getPackageInstructions().getStructureGroups());
            processItem(structureGroupMetaInfo, sgToSchemaReferences);
        }
    }

    private void processItem(MetaData structureGroupMetaInfo, Map<TCDURI, TCDURI> sgToSchemaReferences) throws ProcessingException {
        // The package location and the metadata name are joined directly, with no separator added.
        File structureGroupFile = new File(this.transportPackage.getLocationPath() + structureGroupMetaInfo.getName());
        StructureGroupCMTransformer structureGroupTransformer = new StructureGroupCMTransformer();

        // A missing file is raised as a ProcessingException. An IOException is logged and also
        // raised as a ProcessingException.
        try (InputStream stream = binaryStorage.get(structureGroupFile).orElseThrow(() -> new ProcessingException("File was not found: " + structureGroupFile))) {
            List<Keyword> structureGroupFacets = structureGroupTransformer.transformStructureGroup(stream);
            TCDURI structureGroupURI;

            // Only the first keyword decides the deploy URI; an empty list or an unparsable first
            // URI falls back to TCDURI(0, 4, 0).
            if (!structureGroupFacets.isEmpty()) {
                try {
                    structureGroupURI = new TCDURI(new TCMURI(structureGroupFacets.get(0).getKeywordURI()));
                } catch (ParseException e) {
                    LOG.debug("Invalid uri for the first structure group will use a default one.");
                    structureGroupURI = new TCDURI(0, 4L, 0);
                }
            } else {
                structureGroupURI = new TCDURI(0, 4L, 0);
            }

            // References are queued as workers on the thread's transaction before the deploy call,
            // not written here.
            this.registerStructureGroupToSchemaReferences(sgToSchemaReferences);

            try {
                DeploymentHandler.deploy(structureGroupURI, structureGroupFacets, structureGroupFile, this.binaryStorage.fileReader(), this.binaryStorage.fileWriter());
            } catch (StorageException e) {
                throw new ProcessingException("Could not deploy structure group ", e);
            }
        } catch (IOException e) {
            LOG.error("Error occurred while closing input stream for resource '{}' with message: {}", structureGroupFile, e.getMessage());
            throw new ProcessingException("Could not read structure group file " + structureGroupFile, e);
        }
    }

    /**
     * Adds one ReferenceEntryWorker per map entry to the current thread's transaction, each
     * pointing from a structure group to a single schema. A transaction must already be bound to
     * the thread.
     */
    private void registerStructureGroupToSchemaReferences(Map<TCDURI, TCDURI> sgToSchemaReferences) {
        TransactionLog transaction = LocalThreadTransaction.get();

        LOG.debug("Active thread transaction: {}.", transaction.getTransactionId());

        sgToSchemaReferences.forEach((structureGroupURI, schemaURI) -> {
            LOG.debug("Handing reference from: {} to: {}", structureGroupURI, schemaURI);
            transaction.addTransactionWorker(new ReferenceEntryWorker(structureGroupURI, Collections.singleton(schemaURI), transaction.getTransactionId()));
        });
    }

    /**
     * Reads each listed structure group's file through the binary storage and parses it. Each
     * group's TCDURI is mapped to a TCDURI built from its schema's publication and item id with
     * constant 8. Groups without a schema are skipped, and a repeated key replaces the earlier
     * entry.
     */
    private Map<TCDURI, TCDURI> getStructureGroupToSchemaIdMap(BinaryStorage bs, List<CommonItem> structureGroups) throws ProcessingException {
        Map<TCDURI, TCDURI> references = new HashMap<>();

        for(CommonItem structureGroup : structureGroups) {
            Path location = structureGroup.getLocation(this.transportPackage.getLocation().toPath());
            String structureGroupContent = TelmerexStepUtil.getFileContent(bs, location);

            try {
                ContentDataBase contentDataBase = ContentParser.parseContentDataBase(structureGroup.getId(), structureGroupContent);
                if (isNull(contentDataBase.getSchema())) {
                    continue;
                }

                CMURI schemaCMURI = contentDataBase.getSchema().getCMURI();
                references.put(
                        new TCDURI(new TCMURI(contentDataBase.getId())),
                        new TCDURI(schemaCMURI.getPublicationId(), 8L, schemaCMURI.getItemId())
                );
            } catch (com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException e) {
                // A content or id parse failure aborts the whole map, so no structure group of the
                // package is deployed.
                throw new ProcessingException("Unable to parse StructureGroup data pipeline content: " + structureGroupContent, e);
            } catch (ParseException e) {
                throw new ProcessingException("Unable to parse StructureGroup id", e);
            }
        }
        return references;
    }

}
