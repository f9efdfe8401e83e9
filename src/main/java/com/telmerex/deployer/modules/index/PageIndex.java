/*
 * Builds one index entity for a page item in a transport package. process reads the page JSON and
 * fills a TcmModel with custom metadata, a serialized "page-concepts" property, and publication
 * and location fields. It then joins the indexed text of each package component placed on the
 * page, in a components list or inside nested regions, by running ComponentIndex on it. Keys of
 * those components collect in childIds as the page's relatives. The concept map merges the page's
 * own concepts with those of its on-page components, which runs ComponentIndex on each of them
 * again.
 */
package com.telmerex.deployer.modules.index;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.jaldeza.delivery.deployer.steps.TelmerexContentDataException;
import com.jaldeza.delivery.deployer.steps.providers.TransportPackageItemsProvider;
import com.jaldeza.delivery.deployer.steps.util.ObjectMapperWrapper;
import com.jaldeza.delivery.iq.index.api.data.BaseEntity;
import com.jaldeza.delivery.iq.index.sourcemodels.IndexedContent;
import com.jaldeza.delivery.iq.index.sourcemodels.Meta;
import com.jaldeza.delivery.iq.index.sourcemodels.MetadataProperty;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmJsonFields;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModel;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelFieldsHolder;
import com.jaldeza.delivery.iq.index.transform.ConceptsProcessor;
import com.jaldeza.delivery.iq.index.transform.TcmModelMetaProcessor;
import com.jaldeza.delivery.iq.index.transform.TransformerUtils;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.CommonItem;
import com.telmerex.transport.transportpackage.json.Component;
import com.telmerex.transport.transportpackage.json.Item;
import com.telmerex.transport.transportpackage.json.JsonType;
import com.telmerex.util.CMURI;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page processor. Using specific transformer builds an entity to index insertion or update.
 */
public class PageIndex implements IndexDeploy {
    private static final Logger LOG = LoggerFactory.getLogger(PageIndex.class);

    /**
     * The page item; process casts it to CommonItem, so any other Item type fails with
     * ClassCastException.
     */
    private final Item entity;
    private TcmModelMetaProcessor tcmModelMetaProcessor;
    private TcmModelFieldsHolder tcmModelFieldsHolder;
    /**
     * Component keys found while walking page content; this instance state is never cleared, so it
     * accumulates across process calls on the same instance.
     */
    private Set<String> childIds = new HashSet<>();
    private TransportPackageItemsProvider transportPackageItemsProvider;

    public <E extends Item> PageIndex(E entity, TcmModelFieldsHolder tcmModelFieldsHolder) {
        this.entity = entity;
        this.tcmModelFieldsHolder = tcmModelFieldsHolder;
        this.tcmModelMetaProcessor = new TcmModelMetaProcessor();
        this.transportPackageItemsProvider = new TransportPackageItemsProvider();
    }

    @Override
    public List<BaseEntity> process(TransportPackage transportPackage) throws ProcessingException {
        CommonItem pageEntity = (CommonItem) entity;
        // The JSON is read before the id is parsed, so a bad id still costs one parse but then
        // returns with nothing indexed.
        JsonNode rootNode = readTree(transportPackage, pageEntity);
        CMURI id;
        try {
            id = pageEntity.getId();
        } catch (ParseException e) {
            LOG.error("Could not parse entityId from Entity", e);
            // An unparseable page id yields an empty list, meaning nothing is indexed for this
            // page.
            return Collections.emptyList();
        }

        TcmModel model = tcmModelMetaProcessor.makeEmptyModel(rootNode);
        model.setTcmModelFieldsHolder(tcmModelFieldsHolder);
        LinkedList<String> fieldsJoiner = new LinkedList<>();

        // populate TCM Model meta with custom metadata
        Meta tcmMeta = tcmModelMetaProcessor.populateMetadata(rootNode.path(TcmJsonFields.METADATA.get()), model, fieldsJoiner);

        // "page-concepts" is reserved because addPageConceptsToMeta writes it; a page already
        // using that key aborts with TelmerexContentDataException rather than having it
        // overwritten.
        if (tcmMeta.getProperties().containsKey("page-concepts")) {
            String msg = String.format("Page %s already contains page-concepts element in custom metadata", id);
            LOG.error(msg);
            throw new TelmerexContentDataException(msg);
        }
        addPageConceptsToMeta(rootNode, tcmMeta);

        // extract tcm Metadata
        model.setTcmMeta(tcmMeta);
        // The publication id comes from the parsed item URI, not from the page JSON.
        model.setPublicationId(id.getPublicationId());
        model.setPublicationTitle(TransformerUtils.stripString(rootNode.path(TcmJsonFields.PUBLICATION_TITLE.get()).asText()));
        model.setLocation(TransformerUtils.stripString(rootNode.path(TcmJsonFields.LOCATION.get()).asText()));

        model.setType(JsonType.PAGE.getName());

        //Build Page Content
        StringJoiner contentJoiner = new StringJoiner(TcmModelConstants.CONTENT_DELIMITER.get());
        // Components are gathered from the package once and shared by content building and the
        // concept map.
        List<Component> allComponentsFromTP = getComponentsFrom(transportPackage);
        buildComponentsContent(transportPackage, contentJoiner, rootNode.path(TcmJsonFields.CONTENT.get()), allComponentsFromTP);

        // Must follow buildComponentsContent, because it reads the joiner that step filled.
        postProcessModel(model, rootNode, contentJoiner, tcmModelFieldsHolder);

        model.setConcepts(buildConceptsMap(rootNode, transportPackage, allComponentsFromTP));

        // Must follow buildComponentsContent, which is what fills childIds.
        TcmModelProcessingHelper.enrichChildRelations(model, childIds);
        LOG.debug("Related entities (\"relatives\"): {}", childIds);

        // Pages without component content still get an (empty) indexed content
        if (model.getIndexedTcmContent() == null) {
            model.setIndexedTcmContent(new IndexedContent(""));
        }

        return transformModel(model);
    }

    /***
     * Construct a map <key, value> which holds concepts that are existing directly on the page,
     * and concepts existing indirectly on the page (in components present on page)
     */
    @NotNull
    LinkedHashMap<String, Set<String>> buildConceptsMap(JsonNode pageJsonNode, TransportPackage transportPackage,
                                                        List<Component> allComponentsFromTP) {
        // Both this method and addPageConceptsToMeta configure the same ConceptsProcessor from the
        // meta processor before extracting concepts.
        ConceptsProcessor conceptsProcessor = tcmModelMetaProcessor.getConceptsProcessor();
        conceptsProcessor.setSearchableFields(tcmModelFieldsHolder);

        LinkedHashMap<String, Set<String>> conceptsOnPage =
            PageJsonParser.getConceptsOnPage(pageJsonNode, conceptsProcessor);

        List<Component> componentsOnPage = getComponentsOnPage(pageJsonNode, allComponentsFromTP);

        // Only the map is copied; the Set values are the same objects, so the addAll below also
        // adds into those sets.
        LinkedHashMap<String, Set<String>> conceptsUnion = new LinkedHashMap<>(conceptsOnPage);

        LOG.trace("Adding concepts from components present on page to the map of concepts existing directly on page");
        // Example merge: page {topic:[a]} with component {topic:[b], area:[x]} gives {topic:[a,b],
        // area:[x]}, and keys keep first-seen order.
        componentsOnPage.stream()
            .map(component -> getComponentTcmModel(transportPackage, component).getConcepts())
            .forEach(conceptMap ->
                conceptMap.entrySet().forEach(entry -> {
                    if (conceptsUnion.containsKey(entry.getKey())) {
                        conceptsUnion.get(entry.getKey()).addAll(entry.getValue());
                    } else {
                        // A key new to the union takes the component's own Set object, which later
                        // addAll calls may then extend.
                        conceptsUnion.put(entry.getKey(), entry.getValue());
                    }
                })
            );
        return conceptsUnion;
    }

    /***
     * Returns a list of all components that are present on the page
     */
    private List<Component> getComponentsOnPage(JsonNode pageJsonNode, List<Component> allComponentsFromTP) {
        // Ids come from the page's content tree, with regions flattened recursively.
        List<String> componentIds =
            PageJsonParser.getComponentIdsFromPageContentNode(pageJsonNode.path(TcmJsonFields.CONTENT.get()));

        List<Component> componentsOnPage = allComponentsFromTP
                .stream()
                .filter(comp -> {
                    try {
                        // The package component id is compared after trimming its last '-' segment
                        // (see getComponentId), to match the ids written in page content.
                        return componentIds.contains(getComponentId(comp));
                    } catch (ParseException e) {
                        LOG.error("Could not parse entityId from Entity", e);
                    }
                    // A component whose id cannot be parsed is treated as not on the page.
                    return false;
                }).collect(Collectors.toList());
        return componentsOnPage;
    }

    //Transform Page Content
    void buildComponentsContent(TransportPackage transportPackage, StringJoiner contentJoiner,
                                JsonNode contentNode, List<Component> allComponentsFromTP) {
        // With no content there is nothing to join and childIds stays unchanged.
        if (contentNode.isMissingNode() || contentNode.isEmpty()) {
            return;
        }

        // Each package component triggers a full walk of the content tree, so joined text follows
        // the package's component order, not the page's layout order.
        allComponentsFromTP
                .forEach(componentEntity -> {
                    try {
                        iterateOverContent(transportPackage, contentJoiner, contentNode, componentEntity);
                    } catch (ParseException e) {
                        LOG.error("Could not parse entityId from Entity", e);
                    }
                });
    }

    @NotNull
    List<Component> getComponentsFrom(TransportPackage transportPackage) {
        // Items whose type cannot be read are logged and dropped; only component-typed items pass
        // and are then cast to Component.
        List<Component> componentList = transportPackageItemsProvider.getAllItems(transportPackage)
                .filter(item -> {
                    try {
                        return JsonType.COMPONENT.getName().equals(item.getItemType());
                    } catch (ParseException e) {
                        LOG.error(e.getLocalizedMessage(), e);
                    }
                    return false;
                })
                .map(component -> (Component) component)
                .collect(Collectors.toList());
        return componentList;
    }

    @Deprecated
    private void iterateOverContent(TransportPackage transportPackage, StringJoiner contentJoiner, JsonNode pageContentNode,
                                    Component componentItem) throws ParseException {
        // The trimmed id is compared against each id in the page content.
        String id = getComponentId(componentItem);
        Iterator<Map.Entry<String, JsonNode>> fields = pageContentNode.fields();

        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> entry = fields.next();
            JsonNode currentNode = entry.getValue();
            // Keys that are not recognized map to EMPTY and are skipped.
            switch (TcmJsonFields.fromText(entry.getKey()).orElse(TcmJsonFields.EMPTY)) {
                case COMPONENTS:
                    currentNode.forEach(componentEntity -> {
                        // Each match runs ComponentIndex again; a component placed twice on the
                        // page is joined twice, while childIds keeps its key once.
                        if (id.equals(componentEntity.path(TcmJsonFields.ID.get()).asText())) {
                            TcmModel componentModel = getComponentTcmModel(transportPackage, componentItem);
                            childIds.add(componentModel.getKey());

                            if (!Objects.isNull(componentModel.getIndexedTcmContent())) {
                                String componentContent = (String) componentModel.getIndexedTcmContent().getContent();

                                // Empty component text is skipped so the joiner does not gain
                                // empty segments between delimiters.
                                if (!componentContent.isEmpty()) {
                                    contentJoiner.add(componentContent);
                                }
                            }
                        }
                    });
                    break;
                case REGIONS:
                    currentNode.forEach(regionEntity -> {
                        try {
                            // Regions hold the same structure as page content, so the walk
                            // recurses into each one with the same component, to any nesting
                            // depth.
                            iterateOverContent(transportPackage, contentJoiner, regionEntity, componentItem);
                        } catch (ParseException e) {
                            LOG.error("Could not parse entityId from Entity", e);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }

    private TcmModel getComponentTcmModel(TransportPackage transportPackage, Component componentItem) {
        // A fresh ComponentIndex is built per call; on ProcessingException only the title is
        // logged, and whatever model it holds is still returned.
        ComponentIndex componentIndex = new ComponentIndex(componentItem, tcmModelFieldsHolder);
        try {
            componentIndex.process(transportPackage);
        } catch (ProcessingException e) {
            LOG.error("Cannot process componentIndex for component with title '{}'", componentItem.getTitle());
        }
        return componentIndex.getModel();
    }

    private String getComponentId(Component componentEntity) throws ParseException {
        String rawId = componentEntity.getId().toString();
        // Cuts at the last '-': "a-b-c" becomes "a-b". An id without '-' gives lastIndexOf -1 and
        // substring throws StringIndexOutOfBoundsException.
        return rawId.substring(0, rawId.lastIndexOf('-'));
    }

    /***
     * Adds concepts existing on the page as metadata
     */
    private void addPageConceptsToMeta(JsonNode pageJson, Meta tcmMeta) {
        ConceptsProcessor conceptsProcessor = tcmModelMetaProcessor.getConceptsProcessor();
        conceptsProcessor.setSearchableFields(tcmModelFieldsHolder);

        // The same concept extraction is repeated by buildConceptsMap when it builds the model's
        // concepts.
        LinkedHashMap<String, Set<String>> pageConcepts = PageJsonParser.getConceptsOnPage(pageJson, conceptsProcessor);

        MetadataProperty metadataProperty;
        try {
            // The concept map is stored as a JSON string, e.g. {"k":["v"]}; if serialization fails
            // the property is left out and processing continues.
            metadataProperty = new MetadataProperty(
                ObjectMapperWrapper.INSTANCE.getObjectMapper().writeValueAsString(pageConcepts));
            tcmMeta.getProperties().put("page-concepts", metadataProperty);
        } catch (JsonProcessingException e) {
            LOG.error("Error serializing Page concepts: ", e);
        }
    }
}
