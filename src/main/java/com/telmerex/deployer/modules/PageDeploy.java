/*
 * Deploys each page listed in a transport package's Pages section. The flow runs from setup, which
 * loads the package's page metadata and builds a schema helper, to processItem, which resolves
 * each PageKey to its Page and file. processPage then optionally runs the file through the
 * transformer and gathers dependency URIs for the page's binaries, components and schema. It
 * passes the page, its file and those URIs to DeploymentHandler.deploy, using the package's binary
 * storage reader and writer. setup must run before any processItem call, because pageMeta and
 * schemaHelper are only assigned there.
 */
package com.telmerex.deployer.modules;

import com.fasterxml.jackson.databind.JsonNode;
import com.jaldeza.delivery.deployer.steps.util.ContentParser;
import com.jaldeza.delivery.deployer.steps.util.TelmerexStepUtil;
import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.data.json.ContentDataPage;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.deployer.SectionVisitor;
import com.telmerex.transport.transportpackage.BinaryKey;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.Page;
import com.telmerex.transport.transportpackage.PageKey;
import com.telmerex.transport.transportpackage.ProcessorInstructions;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.CommonItem;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A page deployer module, this class will deal with all the entries inside the Pages
 * section of a package, which means this module will only be called on the section
 * named Pages.
 * <p/>
 * Receiver sections to register for:
 * <ul>
 * <li>Pages
 * </ul>
 *
 * @see SectionVisitor
 * @see com.telmerex.transport.transportpackage.MetaData
 */
public class PageDeploy extends SectionVisitor {

    private static final Logger LOG = LoggerFactory.getLogger(PageDeploy.class);

    /**
     * Page metadata for the current package, looked up by the Pages metadata name in setup; null
     * until then.
     */
    private MetaDataFile<PageKey, Page> pageMeta;

    /**
     * Rebuilt for every package in setup, so it always reflects the package currently being
     * processed.
     */
    private ItemDeploySchemaManager schemaHelper;

    public PageDeploy(Configuration config) throws ConfigurationException {
        super(config);
    }

    /**
     * Constructs the PageDeploy module.
     *
     * @param config    the configuration
     */
    @Deprecated
    public PageDeploy(Configuration config, Processor processor) throws ConfigurationException {
        // The processor argument is ignored; this behaves exactly like the single-argument
        // constructor.
        this(config);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean setup() {
        TransportPackage currentPackage = getCurrentTransportPackage();
        ProcessorInstructions instructions = currentPackage.getProcessorInstructions();
        // The metadata name read here is what locates the page metadata file below.
        MetaData pageMetaInfo = instructions.getMetaData("Pages");

        // initialize the schema helper
        schemaHelper = new ItemDeploySchemaManager(currentPackage);

        // get page meta data
        pageMeta = currentPackage.getMetaData("Pages", pageMetaInfo.getName());

        // Returns false when the package has no page metadata under that name, signalling that
        // setup failed.
        return pageMeta != null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String getRootSectionName() {
        // Must match the section name used to read the page metadata in setup.
        return "Pages";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processItem(Object item, Section currentSection) throws ProcessingException {
        // Items that are not PageKey are skipped without error.
        if (item instanceof PageKey pageKey) {
            Page page = pageMeta.getMetaData(pageKey);
            // No separator is added between the relative path and the name, so the relative path
            // must carry its own trailing separator: location /pkg, relative path Pages/ and name
            // p.html give /pkg/Pages/p.html.
            File pageFile = new File(getCurrentTransportPackage().getLocation() +
                                     File.separator +
                                     currentSection.getRelativePath() +
                                     pageKey.getName());

            // Schema information is attached before deployment so that the page carries it when
            // processPage hands it on.
            schemaHelper.setSchemaInformationOnItem(page, page.getSchemaId());
            processPage(page, pageFile);
        }
    }

    protected void processPage(Page page, File pageFile) throws ProcessingException {

        // Keeps the original file unless a transformer is configured, in which case its output
        // file is the one deployed.
        File newPageFile = pageFile;

        try {
            if (transformProcessor != null) {
                LOG.debug("processing page {} with transformer", page);
                TransportPackage transportPackage = getCurrentTransportPackage();
                // The target language is set from the package instructions before every transform,
                // so each package's own target type is used.
                transformProcessor.setTargetLanguage(transportPackage.getProcessorInstructions().getTargetType());
                newPageFile = transformProcessor.transformItem(page.getId().toString(),
                                                               pageFile,
                                                               page.getCharsetName(),
                                                               getTransformerStorage());
            } else {
                LOG.debug("processing page {}", page);
            }

            // retrieve the page info
            TCDURI pageURI = new TCDURI(page.getId().getPublicationId(),
                                        1168231104576L,
                                        page.getId().getItemId());

            // get page dependencies
            Set<TCDURI> references = new HashSet<>();
            // All three sources are merged into one HashSet, so a URI that TCDURI equality finds
            // in more than one source is passed only once.
            references.addAll(fillBinaryReferences(page));
            references.addAll(fillComponentReferences(page));
            references.addAll(fillSchemaReferences(page));

            // deploy the page
            DeploymentHandler.deploy(pageURI, page, newPageFile, references, getBinaryStorage().fileReader(),
                                     getBinaryStorage().fileWriter());
        } catch (StorageException e) {
            // Only storage failures are wrapped here; a ProcessingException from
            // fillComponentReferences propagates unchanged.
            throw new ProcessingException("Could not deploy page " + page, e);
        }
    }

    /**
     * Fill the references set with all the binaries being referenced on by pages.
     *
     * @param page
     * @return the set with references to binaries used on the page
     */
    private Set<TCDURI> fillBinaryReferences(Page page) {
        Set<TCDURI> references = new HashSet<>();

        // Keys whose id equals TCMURI.NULL_URI add nothing. The variant id is kept as a fourth
        // part, so two variants of the same binary give two distinct references.
        for (Iterator<BinaryKey> iter = page.getBinaryKeys(); iter.hasNext();) {
            BinaryKey key = iter.next();
            TCMURI binaryId = key.getId();
            if (!TCMURI.NULL_URI.equals(binaryId)) {
                references.add(new TCDURI(binaryId.getPublicationId(),
                                          481036337168L,
                                          binaryId.getItemId(),
                                          key.getVariantId()));
            }
        }

        return references;
    }

    /**
     * Fill the references set with all the components being referenced on by pages.
     *
     * @param page
     * @return the set with references to components used on the page
     */
    private Set<TCDURI> fillComponentReferences(Page page) throws ProcessingException {
        Set<TCDURI> references = new HashSet<>();
        // for each component presentation, store its component
        Iterator<ComponentPresentationKey> iter = page.getComponentPresentationKeys();
        while (iter.hasNext()) {
            ComponentPresentationKey key = iter.next();

            // Uses the same type constant as createTCMURI, so components found by either path
            // produce URIs of the same shape.
            references.add(new TCDURI(key.getComponentId().getPublicationId(),
                                      206158430224L,
                                      key.getComponentId().getItemId()));
        }

        // The content-data JSON is consulted only when the page has no component presentation keys
        // at all.
        if (references.isEmpty()) {
            return getComponentContentDataReferences(page);
        }

        return references;
    }

    /**
     * Finds the package-instruction page whose id equals this page's id, reads its file from
     * binary storage and parses it. It then turns the id of each element under components into a
     * component URI. Collecting the ids in a Set first drops repeats. An empty set comes back when
     * no entry matches or no matching entry has components.
     */
    private Set<TCDURI> getComponentContentDataReferences(Page page) throws ProcessingException {
        TransportPackage transportPackage = getCurrentTransportPackage();
        for (CommonItem packageInstructionPage : transportPackage.getPackageInstructions().getPages()) {
            try {
                if (packageInstructionPage.getId().equals(page.getId())) {
                    String pageContent = TelmerexStepUtil
                        .getFileContent(transportPackage.getBinaryStorage(),
                                        packageInstructionPage.getLocation(transportPackage.getLocation().toPath())
                        );
                    ContentDataPage contentDataPage = ContentParser.parseContentDataPage(page.getId(), pageContent);
                    JsonNode components = contentDataPage.getContent().get("components");
                    if (components == null) {
                        // Moves on to later entries instead of returning, so another entry with
                        // the same id can still supply components.
                        continue;
                    }

                    Set<String> componentIds = new HashSet<>();
                    // Each element is read through its id field.
                    components.elements().forEachRemaining(jsonNode -> componentIds.add(jsonNode.get("id").asText()));
                    return componentIds
                        .stream()
                        .map(this::createTCMURI)
                        .collect(Collectors.toSet());
                }
            } catch (ParseException | com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException e) {
                // Both parse failures and the library's processing exception are reported as this
                // module's ProcessingException.
                throw new ProcessingException("Unable to parse page id or page data pipeline content.", e);
            }
        }
        return Collections.emptySet();
    }

    private TCDURI createTCMURI(String id) {
        try {
            TCMURI tcmuri = new TCMURI(id);
            return new TCDURI(tcmuri.getPublicationId(), 206158430224L, tcmuri.getItemId());
        } catch (ParseException e) {
            // An id that does not parse escapes as an unchecked IllegalArgumentException, which
            // neither the catch in getComponentContentDataReferences nor processPage handles.
            throw new IllegalArgumentException("Wrong id to construct TCMURI.", e);
        }
    }

    private Set<TCDURI> fillSchemaReferences(Page page) {
        TCMURI schemaId = page.getSchemaId();
        // Pages without a schema contribute no schema reference.
        if (schemaId == null) {
            return Collections.emptySet();
        }

        return Collections.singleton(new TCDURI(schemaId.getPublicationId(), 8L, schemaId.getItemId()));
    }
}
