/*
 * Deploys schema files from a transport package to storage through DeploymentHandler. process
 * first scans the package's JSON items (pages, component presentations, components). For each item
 * it collects a TCDURI reference. When the item carries an external schema, it maps that schema's
 * id to its title and to the item's publication id. For data-pipeline packages it then deploys the
 * schemas listed in the package instructions, using those maps to fill in ids and titles of
 * external schemas. Last, it walks the root section's SchemaKey items, so the instance sets and
 * maps must be filled in this order inside process.
 */
package com.telmerex.deployer.modules;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.jaldeza.delivery.deployer.api.binarystorage.BinaryStorage;
import com.jaldeza.delivery.deployer.steps.util.CmUriToTcmUriFunc;
import com.jaldeza.delivery.deployer.steps.util.JsonParseUtil;
import com.telmerex.broker.StorageException;
import com.telmerex.configuration.Configuration;
import com.telmerex.configuration.ConfigurationException;
import com.telmerex.data.json.ContentDataCompPresentation;
import com.telmerex.data.json.ContentDataPage;
import com.telmerex.deployer.DeploymentHandler;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.deployer.Processor;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.transport.transportpackage.ComponentKey;
import com.telmerex.transport.transportpackage.ComponentPresentationKey;
import com.telmerex.transport.transportpackage.MetaData;
import com.telmerex.transport.transportpackage.MetaDataFile;
import com.telmerex.transport.transportpackage.Schema;
import com.telmerex.transport.transportpackage.SchemaKey;
import com.telmerex.transport.transportpackage.Section;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.Item;
import com.telmerex.transport.transportpackage.json.JsonType;
import com.telmerex.transport.transportpackage.json.SchemaItem;
import com.telmerex.util.TCDURI;
import com.telmerex.util.TCMURI;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class SchemaDeploy extends com.telmerex.deployer.Module {
  private static final Logger LOG = LoggerFactory.getLogger(SchemaDeploy.class);

  /**
   * Both spellings of the id field are passed to JsonParseUtil when an id is read from a raw JSON
   * node; TITLE_FIELD_NAMES does the same for titles.
   */
  private static final List<String> ID_FIELD_NAMES = Lists.newArrayList("id", "Id");
  private static final List<String> TITLE_FIELD_NAMES = Lists.newArrayList("title", "Title");

  /**
   * One mapper shared by all instances, used only to read item JSON into the content-data classes.
   */
  private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

  /**
   * Schema ids of components referenced by the ComponentPresentations section, filled by
   * loadSchemaList; processItem uses the presentation path only for schema ids found in this set.
   */
  private final Set<TCMURI> componentPresentationSchemas = new HashSet<>();
  /**
   * Filled by loadSchemaList with every SchemaKey id of the Schemas section, but only when the
   * package has no ComponentPresentations section.
   */
  private final Set<TCMURI> schemas = new HashSet<>();

  /**
   * External schema id to the publication id of the item that referenced it; when several items
   * share one external schema, the last item scanned wins because put overwrites.
   */
  private final Map<String, Integer> publicationIdMapping = new HashMap<>();
  /**
   * External schema id to the title read from the item JSON, used as the title of an external
   * schema only when the package gives no title for its file.
   */
  private final Map<String, String> publicationTitleMapping = new HashMap<>();
  /**
   * TCDURI of each page, component and component presentation seen in the JSON scan; the whole set
   * is handed to deployExternalSchema.
   */
  private final Set<TCDURI> references = new HashSet<>();

  /**
   * Set at the start of each process call and read by the helper methods, so those helpers depend
   * on process having run first.
   */
  private TransportPackage currentPackage = null;
  private BinaryStorage binaryStorage;
  private com.telmerex.transport.transportpackage.json.Package packageInstructions;

  public SchemaDeploy(Configuration config) throws ConfigurationException {
    super(config);
  }

  /**
   * The processor argument is ignored; this only delegates to the single-argument constructor.
   */
  @Deprecated
  public SchemaDeploy(Configuration config, Processor processor) throws ConfigurationException {
    this(config);
  }

  public void process(TransportPackage data) throws ProcessingException {
    this.currentPackage = data;
    this.binaryStorage = (BinaryStorage)data.getBinaryStorage();
    this.packageInstructions = this.currentPackage.getPackageInstructions();

    // Without package instructions no JSON is scanned, and the references and maps keep whatever
    // they already hold.
    if (packageInstructions != null) {
    packageInstructions.getAllItems().forEach(item -> {
      try {
        JsonType itemType = JsonType.findByName(item.getItemType());
        String content = getContent(data, item);
        // An empty file adds no reference and no mapping for that item.
        if (StringUtils.isEmpty(content)) return;
        switch (itemType) {
          case PAGE: {
            ContentDataPage page = OBJECT_MAPPER.readValue(content, ContentDataPage.class);
            TCMURI key = new TCMURI(page.getId());
            // The page's publication and item id are kept, with a fixed constant for pages in the
            // middle position; components and component presentations share a different constant.
            TCDURI tcd = new TCDURI(key.getPublicationId(), 1168231104576L, key.getItemId());
            references.add(tcd);
            storeTitleAndPublicationId(page.getExternalSchema(), page.getId());

            break;
          }
          case COMPONENT_PRESENTATION: {
            ContentDataCompPresentation cp = OBJECT_MAPPER.readValue(content, ContentDataCompPresentation.class);
            JsonNode component = cp.getComponent();
            // The component is a raw JsonNode, so its id is read by field name rather than through
            // a typed getter.
            String componentId = JsonParseUtil.getJsonFieldValue(component, ID_FIELD_NAMES);
            TCMURI cpKey = new TCMURI(componentId);
            TCDURI cpId = new TCDURI(cpKey.getPublicationId(), 206158430224L, cpKey.getItemId());
            references.add(cpId);
            storeTitleAndPublicationId(cp.getExternalSchema(), componentId);

            break;
          }
          case COMPONENT: {
            // Components are read with the ContentDataPage class as well; only its id and external
            // schema are used here.
            ContentDataPage comp = OBJECT_MAPPER.readValue(content, ContentDataPage.class);
            String id = comp.getId();
            TCMURI cKey = new TCMURI(id);
            TCDURI cId = new TCDURI(cKey.getPublicationId(), 206158430224L, cKey.getItemId());
            references.add(cId);
            storeTitleAndPublicationId(comp.getExternalSchema(), id);

            break;
          }
          default: {
            // Other item types add nothing to the references or maps.
            LOG.debug("Found json content of type {} without implemented handler", itemType);
          }
        }
      } catch (Exception e) {
        // Wrapped unchecked because the forEach lambda cannot throw checked exceptions; it leaves
        // process before any schema is deployed.
        LOG.error("Failed to parse json on item " + item.getFileName(), e);
        // we should stop processing if json is invalid
        throw new RuntimeException(e);
      }
    });
    }

    // Package-listed schemas are deployed only after the scan above, since external ones need the
    // id and title maps it filled.
    if ((packageInstructions != null) && currentPackage.isDataPipeline()) {
      loadSchemaListFromPackage();
    }
    // The section name and the setup check are subclass hooks; setup returning false skips only
    // this section, not the steps above.
    Section rootSection = data.getProcessorInstructions().getSection(this.getRootSectionName());
    if (this.setup() && rootSection != null) {
      this.processSection(rootSection);
    }
  }

  /**
   * Resolves the item path under the package location and reads all bytes through the storage's
   * fileReader, decoding them as UTF-8.
   */
  private String getContent(TransportPackage data, Item item) {
    Path location = item.getLocation(data.getLocation().toPath());
    byte[] content = (byte[]) data.getBinaryStorage().fileReader().apply(location.toFile());
    return new String(content, StandardCharsets.UTF_8);
  }

  /**
   * Items without an external schema are ignored. For an item whose TCMURI has publication 5, an
   * external schema with id X maps X to 5 and to its JSON title. A malformed item id throws
   * ParseException, which process turns into a RuntimeException.
   */
  private void storeTitleAndPublicationId(JsonNode externalSchema, String id) throws ParseException {
    if (externalSchema == null) return;
    int publicationId = new TCMURI(id).getPublicationId();

    String externalSchemaId = JsonParseUtil.getJsonFieldValue(externalSchema, ID_FIELD_NAMES);
    String title = JsonParseUtil.getJsonFieldValue(externalSchema, TITLE_FIELD_NAMES);
    publicationTitleMapping.put(externalSchemaId, title);
    publicationIdMapping.put(externalSchemaId, publicationId);
  }

  /**
   * loadSchemaFromXml first builds the component-presentation schema set, then deploys each entry
   * of the section.
   */
  protected void processSection(Section section) throws ProcessingException {
    Iterator iterator = section.getFileItems();
    LOG.debug("Processing section {}", section.getName());
    loadSchemaFromXml(section, iterator);

  }

  private void loadSchemaFromXml(Section section, Iterator iterator) throws ProcessingException {
    // Must run before the loop, because processItem checks each key against the set this fills.
    loadSchemaList();
    while (iterator.hasNext()) {
      Object item = iterator.next();
      this.processItem(item, section);
    }
  }

  private void loadSchemaListFromPackage() throws ProcessingException {
    for (SchemaItem item : packageInstructions.getSchemas()) {
      try {
        String schemaPath = currentPackage.getLocationPath() + File.separator + item.getPath() + File.separator + item.getFileName();
        File schemaFile = new File(schemaPath);
        SchemaKey schemaKey = new SchemaKey();
        schemaKey.setName(item.getFileName());
        // An item without a CM URI gets an id holding only the publication id recorded by the JSON
        // scan: if its id was mapped to publication 5 it gets TCMURI(5, 0, 0, 0), and if the scan
        // never saw it the id is null.
        TCMURI tcmuri = item.getCMURI()
                .map(CmUriToTcmUriFunc.INSTANCE)
                .orElseGet(() -> publicationIdMapping.get(item.getId()) == null ? null
                        : new TCMURI(publicationIdMapping.get(item.getId()), 0, 0, 0));

        schemaKey.setId(tcmuri);

        // A title the package gives for the schema file takes precedence; the title from the JSON
        // scan is used for external schemas only when none was found.
        currentPackage
                .getSchemaTitle(schemaFile)
                .ifPresent(schemaKey::setTitle);
        if (isExternalSchema(item)) {
          if (schemaKey.getTitle() == null) {
            schemaKey.setTitle(publicationTitleMapping.get(item.getId()));
          }
          processExternalSchema(item.getId(), schemaKey, schemaFile);
        } else {
          processSchema(schemaKey, schemaFile);
        }
      } catch (ParseException e) {
        LOG.debug("Unable to parse Schema id to TCM id, its an ecl schema: " + item.getId());
      }
    }
  }

  /**
   * A schema counts as external exactly when its item has no CM URI.
   */
  private boolean isExternalSchema(SchemaItem item) throws ParseException {
    return !item.getCMURI().isPresent();
  }

  /**
   * Fills one of two sets depending on the package. If a ComponentPresentations section exists, it
   * adds the schema id of each presented component, looked up in the Components metadata file, and
   * returns unchanged if that file is missing. Otherwise it adds every SchemaKey id of the Schemas
   * section.
   */
  private void loadSchemaList() {
    Section componentPresentationSection = this.currentPackage.getProcessorInstructions().getSection("ComponentPresentations");
    // Deploying Component Presentations
    if (componentPresentationSection != null) {
      MetaData componentMetaData = this.currentPackage.getProcessorInstructions().getMetaData("Components");
      MetaDataFile<ComponentKey, Component> componentMetaFile = this.currentPackage.getMetaData("Components", componentMetaData.getName());
      if (componentMetaFile == null) {
        return;
      }
      Iterator sectionIterator = componentPresentationSection.getFileItems();

      while (sectionIterator.hasNext()) {
        Object currentItem = sectionIterator.next();
        // Entries that are not ComponentPresentationKey are skipped.
        if (currentItem instanceof ComponentPresentationKey componentPresentationKey) {
          ComponentKey componentKey = componentPresentationKey.getComponentKey();

          Component component = componentMetaFile.getMetaData(componentKey);
          this.componentPresentationSchemas.add(component.getSchemaId());
        }
      }
    } else {
      Section schemaSection = this.currentPackage.getProcessorInstructions().getSection("Schemas");
      Iterator iterator = schemaSection.getFileItems();

      while (iterator.hasNext()) {
        Object currentItem = iterator.next();
        // The cast expects every entry of the Schemas section to be a SchemaKey; any other type
        // throws ClassCastException.
        SchemaKey schemaKey = (SchemaKey) currentItem;
        this.schemas.add(schemaKey.getId());
      }
    }

  }

  /**
   * Subclass hook; returning false skips the root section but not the JSON scan or the
   * package-listed schemas.
   */
  protected boolean setup() {
    return true;
  }

  protected String getRootSectionName() {
    return "Schemas";
  }

  /**
   * Deploys one section entry from <package location><section relative path><key name>. For a
   * component-presentation schema, the key from the Schemas metadata file replaces the given one
   * when it exists. For other schemas only the metadata title is copied onto the given key.
   * Entries that are not SchemaKey are logged and skipped.
   */
  private void processItem(Object item, Section currentSection) throws ProcessingException {
    if (item instanceof SchemaKey schemaKey) {
      TCMURI schemaURI = schemaKey.getId();
      MetaData schemaMetaData = this.currentPackage.getProcessorInstructions().getMetaData("Schemas");
      MetaDataFile<SchemaKey, Schema> schemaMetaFile = this.currentPackage.getMetaData("Schemas", schemaMetaData.getName());
      if (this.componentPresentationSchemas.contains(schemaURI)) {
        SchemaKey realSchemaKey = schemaKey;
        if (schemaMetaFile != null) {
          realSchemaKey = schemaMetaFile.getMetaData(schemaKey);
          if (realSchemaKey == null) {
            realSchemaKey = schemaKey;
          }
        }
        // The file name comes from the section key, not from the metadata key that may replace it.
        File schemaFile = new File(this.currentPackage.getLocationPath() + currentSection.getRelativePath() + schemaKey.getName());
        processSchema(realSchemaKey, schemaFile);
      } else { // we are processing schemas
        String schemaFileName = this.currentPackage.getLocationPath() + currentSection.getRelativePath() + schemaKey.getName();
        if (schemaMetaFile != null && schemaMetaFile.getMetaData(schemaKey) != null) {
          String title = schemaMetaFile.getMetaData(schemaKey).getTitle();
          schemaKey.setTitle(title);
        }
        processSchema(schemaKey, new File(schemaFileName));
      }

    } else {
      LOG.error("Expected a SchemaKey object to process but received {}", item.getClass().getName());
    }
  }

  /**
   * The deploy URI keeps the key's publication and item id with the constant 8 in the middle, the
   * same constant StructureGroupDeploy uses for schema references; storage failures become
   * ProcessingException.
   */
  protected void processSchema(SchemaKey schema, File schemaFile) throws ProcessingException {
    try {
      TCDURI schemaURI = new TCDURI(schema.getId().getPublicationId(), 8L, schema.getId().getItemId());
      DeploymentHandler.deploy(schemaURI, schema, schemaFile, this.binaryStorage.fileReader(), this.binaryStorage.fileWriter());
    } catch (StorageException e) {
      throw new ProcessingException("Could not deploy schema " + schema, e);
    }
  }

  /**
   * Passes the external id and the full reference set from the JSON scan to the deployment;
   * storage failures become ProcessingException.
   */
  private void processExternalSchema(String externalId, SchemaKey schema, File schemaFile) throws ProcessingException {
    try {
      DeploymentHandler.deployExternalSchema(externalId, schema, references, schemaFile,  binaryStorage.fileReader(), binaryStorage.fileWriter());
    } catch (StorageException e) {
      throw new ProcessingException("Could not deploy schema " + schema + " external id " + externalId, e);
    }
  }
}
