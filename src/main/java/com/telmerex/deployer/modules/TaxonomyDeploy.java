/*
 * Deploys each taxonomy listed in a package's "Taxonomies" section: process stores the package and
 * its binary storage in fields, then hands every TaxonomyKey to processItem, which reads those
 * fields. For each taxonomy, processItem loads the type maps of its linked schemas, turns the
 * taxonomy file into keywords, and passes them with the schema references to
 * DeploymentHandler.deploy. Because the package and storage live in instance fields, one instance
 * must not process two packages at the same time.
 */
package com.telmerex.deployer.modules;

import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils;
import com.jaldeza.delivery.security.xml.XmlRestriction;
import com.telmerex.broker.StorageException;
import com.telmerex.broker.taxonomies.TaxonomyCMTransformer;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.transport.transportpackage.GenericTransportItem;
import com.telmerex.transport.transportpackage.SchemaKey;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TaxonomyKey;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class TaxonomyDeploy extends com.telmerex.deployer.Module {
    private static final Logger LOG = LoggerFactory.getLogger(TaxonomyDeploy.class);
    /**
     * Built once from a restricted configuration for local files and reused to parse every small
     * schema stub in processItem.
     */
    private final DocumentBuilderFactory factory;
    private TransportPackage transportPackage;
    private BinaryStorage binaryStorage;

    public TaxonomyDeploy(Configuration config) throws ConfigurationException {
        super(config);
        this.factory = SecureXmlProcessingUtils.createDocumentBuilderFactory(XmlRestriction.makeForLocalFiles());
    }

    @Deprecated
    public TaxonomyDeploy(Configuration config, Processor processor) throws ConfigurationException {
        this(config);
    }

    protected boolean setup() {
        return true;
    }

    @Override
    public void process(TransportPackage data) throws ProcessingException {
        // Both fields must be set before processItem runs, since it reads the package location and
        // the storage from them rather than from parameters.
        this.transportPackage = data;
        this.binaryStorage = (BinaryStorage)data.getBinaryStorage();
        Section taxonomySection = data.getProcessorInstructions().getSection("Taxonomies");
        // With no "Taxonomies" section the call does nothing; items of any other type in the
        // section are skipped.
        if (this.setup() && taxonomySection != null) {
            Iterator iterator = taxonomySection.getFileItems();

            LOG.debug("Processing section " + taxonomySection.getName());
            while(iterator.hasNext()) {
                Object item = iterator.next();
                if (item instanceof TaxonomyKey) {
                    this.processItem((TaxonomyKey)item, taxonomySection);
                }
            }

        }
    }

    private void processItem(TaxonomyKey transportItem, Section taxonomySection) throws ProcessingException {
        TCMURI itemURI = transportItem.getId();
        String itemName = transportItem.getName();
        // The key holds this flag as a string, so only "true" in any letter case yields true;
        // "yes", "1" or null yield false.
        boolean isInUseForIdentification = Boolean.parseBoolean(transportItem.isUseForIdentification());
        // Keyed by schema namespace; if two schemas share a namespace, the later one's type map
        // replaces the earlier one.
        Map<String, Map<String, String>> schemaTypeMaps = new HashMap();
        ItemDeploySchemaManager itemDeploySchemaManager = new ItemDeploySchemaManager(this.transportPackage);
        HashSet<TCDURI> references = new HashSet();
        if (transportItem.getSchemas() != null) {
            for (SchemaKey schema : transportItem.getSchemas()) {
                TCMURI schemaURI = schema.getId();
                // Schemas with no id or with the null URI are skipped entirely, so they add
                // neither a reference nor a type map.
                if (schemaURI != null && !TCMURI.NULL_URI.equals(schemaURI)) {
                    LOG.debug("Adding reference to schema '{}', so it gets removed later if necessary", schemaURI);
                    // The reference is added before parsing, so it is still passed to deploy even
                    // when loading that schema's details fails below.
                    references.add(new TCDURI(schemaURI));
                    // A minimal XML document that carries only the schema id is enough for
                    // GenericTransportItem, whose schema namespace and type map the schema manager
                    // then fills in.
                    String simulateDom = "<Schema Id=\"" + schemaURI.toString() + "\"/>";

                    try {
                        Document schemaDoc = this.factory.newDocumentBuilder().parse(new InputSource(new StringReader(simulateDom)));
                        GenericTransportItem tpItem = new GenericTransportItem(schemaDoc);
                        LOG.debug("Schema present for Taxonomy, loading schema information: " + schemaURI);
                        itemDeploySchemaManager.setSchemaInformationOnItem(tpItem, schemaURI);
                        schemaTypeMaps.put(tpItem.getSchemaNamespace(), tpItem.getTypeMap());
                    } catch (Exception pce) {
                        // A failure here affects only this schema: it is logged, its type map is
                        // left out, and the rest of the taxonomy still deploys.
                        LOG.warn("Got exception while trying to build other transport items: '{}'.", pce.getMessage(), pce);
                    }
                }
            }
        }

        TaxonomyCMTransformer taxonomyTransformer = new TaxonomyCMTransformer(schemaTypeMaps, isInUseForIdentification);
        // The parts are joined with no separator added, so the location and relative path must
        // already end with one.
        File taxonomyFile = new File(this.transportPackage.getLocationPath() + taxonomySection.getRelativePath() + itemName);

        try (InputStream stream = this.binaryStorage.get(taxonomyFile)
                .orElseThrow(() -> new ProcessingException("File is not found:" + taxonomyFile))) {
            Collection<Keyword> taxonomyMetaFacets = taxonomyTransformer.transformTaxonomy(stream);
            LOG.info("Finished transformation of RDF");
            // The deployed id keeps the publication and item ids of the source URI and uses a
            // fixed type value; TaxonomyUndeploy builds the same value, so both address the same
            // stored item.
            TCDURI taxonomyURI = new TCDURI(itemURI.getPublicationId(), 281474976710720L, itemURI.getItemId());
            DeploymentHandler.deploy(taxonomyURI, taxonomyMetaFacets, taxonomyFile, references, this.binaryStorage.fileReader(), this.binaryStorage.fileWriter());
        } catch (StorageException e) {
            throw new ProcessingException("Could not deploy taxonomy " + itemURI.toString(), e);
        } catch (IOException e) {
            LOG.error("Error occurred while closing input stream for resource '{}' with message: {}",
                    taxonomyFile.toString(),
                    e.getMessage());
            throw new ProcessingException("Could not read taxonomy file " + taxonomyFile, e);
        }
    }
}
