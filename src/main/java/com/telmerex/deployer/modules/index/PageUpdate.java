/*
 * Re-indexes stored pages whose text and concepts are built from components that changed or were
 * deleted in the current batch, leaving alone any page that is itself deployed or deleted in that
 * batch. For changed components, incoming raw content and concepts are compared with the stored
 * copy through SearchHelper. When they differ, the index is refreshed once and the pages whose
 * relatives field lists the component are found. Each page's content is then rebuilt by joining
 * its components' indexable text, and their concepts are merged with the page's own. The deletion
 * path does the same after dropping the deleted ids from each page's relatives. Per-call caches
 * keyed by component id avoid repeated lookups, and all rebuilt pages go to TcmModelIndexer in one
 * bulk call.
 */
package com.telmerex.deployer.modules.index;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ProcessingContext;
import com.jaldeza.delivery.deployer.steps.TelmerexContentDataException;
import com.jaldeza.delivery.deployer.steps.providers.TransportPackageItemsProvider;
import com.jaldeza.delivery.deployer.steps.util.ObjectMapperWrapper;
import com.jaldeza.delivery.iq.index.api.client.BulkAction;
import com.jaldeza.delivery.iq.index.api.data.BaseEntity;
import com.jaldeza.delivery.iq.index.api.data.BaseItemEntity;
import com.jaldeza.delivery.iq.index.models.BaseBulkEntity;
import com.jaldeza.delivery.iq.index.models.BaseIndexEntity;
import com.jaldeza.delivery.iq.index.models.ContentField;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmJsonFields;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelFieldsHolder;
import com.jaldeza.delivery.iq.provider.opensearch.api.ConceptUtils;
import com.jaldeza.delivery.iq.query.result.SearchQueryResult;
import com.telmerex.storage.dao.ItemTypeSelector;
import com.telmerex.transport.transportpackage.json.CommonItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * Provides functionality to update all related page given a deployed component. Excludes pages already deployed, as
 * they will be processed by another path. Only pages not yet deployed will be updated.
 * <p>
 * Pages are updated in bulk, and the relationship between a component and its related pages is found with an ES query
 * that does an exact match using a 'keyword' analyzed field.
 */
@Component
@Profile("search")
public class PageUpdate {
  private static final Logger LOG = LoggerFactory.getLogger(PageUpdate.class);
  /**
   * Set on every bulk entity built in createBulkEntity.
   */
  private static final int BULK_RETRY_COUNT = 3;

  /**
   * Refreshes the index and receives the single bulk update at the end of each public method.
   */
  private TcmModelIndexer tcmModelIndexer;
  /**
   * Runs the id lookups and the related-page queries against storage.
   */
  private SearchHelper searchHelper;
  /**
   * Used only in the deletion path, to turn items of pages being deleted into index ids that can
   * be compared with search result ids.
   */
  private TransportPackageItemsProvider itemsProvider;

  @Autowired
  public PageUpdate(TcmModelIndexer tcmModelIndexer, SearchHelper searchHelper,
               TransportPackageItemsProvider itemsProvider) {
    this.tcmModelIndexer = tcmModelIndexer;
    this.searchHelper = searchHelper;
    this.itemsProvider = itemsProvider;
  }

  /**
   * Updates dependent Pages that have not been deployed already.
   *
   * @param entitiesToIndex       items to index/update in ES.
   * @param tcmModelFieldsHolder  configured TcmSource fields.
   * @param processingContext     Processing context.
   */
  public void updateExistingPages(List<BaseEntity> entitiesToIndex, TcmModelFieldsHolder tcmModelFieldsHolder,
                                  ProcessingContext processingContext) {
    LOG.debug("Updating Pages Contents");

    // Only BaseItemEntity instances whose item type matches the COMPONENT name, ignoring case, are
    // treated as changed components. Pages and other entities in the list are not processed here,
    // but they still serve later to exclude pages deployed in this same batch.
    List<BaseItemEntity> componentEntities = entitiesToIndex.stream()
            .filter(BaseItemEntity.class::isInstance)
            .map(BaseItemEntity.class::cast)
            .filter(entity -> entity.getItemType().equalsIgnoreCase(ItemTypeSelector.COMPONENT.name()))
            .collect(Collectors.toList());

    if (CollectionUtils.isEmpty(componentEntities)) {
      LOG.trace("No components found in list of entitiesToIndex, therefore no extra pages need updating.");
      return;
    }

    // Both caches are seeded from the incoming entities. This makes rebuilt pages use the new
    // component data instead of the stored copy. Other components on a page are looked up in
    // storage later and added to the caches.
    Map<String, String> componentContentCache = populateComponentContentCache(tcmModelFieldsHolder, componentEntities);
    Map<String, Map<String, Set<String>>> componentConceptsCache = populateComponentConceptCache(componentEntities);
    // Guards the index refresh so it runs at most once per call, and only after some component is
    // found to differ.
    boolean wasIndexRefreshed = false;
    // Keyed by page id, so a page that holds several changed components is built and sent only
    // once.
    Map<String, BaseEntity> pagesForBulkUpdate = new HashMap<>();

    // Check if component incoming from event has changed content or concept list
    for (BaseItemEntity componentEntity : componentEntities) {
      // This stored result is passed to both checks. The concept check uses it directly, while the
      // content check performs its own lookup by id.
      SearchQueryResult componentFromStorage = searchHelper.searchById(componentEntity.getId());

      // If either concept mappings or component content changed from the old one in ES -> find pages using it,
      // get their content from ES, redo it generating content for page and put each page in a map to be updated after.
      if (isContentDifferent(componentEntity, componentFromStorage)
              || isConceptMapDifferent(componentEntity, componentFromStorage)) {
        // The refresh happens before the first related-page query, and never happens if no
        // component differs.
        if (!wasIndexRefreshed) {
          tcmModelIndexer.refreshIndex();
          wasIndexRefreshed = true;
        }

        // Pages whose relatives field holds this component id, minus any page whose id appears
        // anywhere in entitiesToIndex.
        List<SearchQueryResult> pagesContainingComponent = getPagesContainingComponent(entitiesToIndex, componentEntity);

        if (CollectionUtils.isEmpty(pagesContainingComponent)) {
          continue;
        }

        for (SearchQueryResult pageToUpdate : pagesContainingComponent) {

          String pageId = pageToUpdate.getId();
          // The first changed component that reaches a page rebuilds it from the page's full
          // relatives list. The caches already hold all incoming component data, so rebuilding it
          // for a later component would give the same result.
          if (pagesForBulkUpdate.containsKey(pageId)) {
            LOG.trace("Page id {} is already in the list of pages to update. No need to add it twice.", pageId);
            continue;
          }

          // The stored relatives are the page's component ids, and their order sets the order of
          // the joined content segments.
          List<String> componentsOnPage = getPageRelativesList(pageToUpdate);
          String content = getContentForUpdatedPage(componentsOnPage, componentContentCache);
          Map<String, Set<String>> concepts = getConceptsForUpdatedPage(componentsOnPage, componentConceptsCache,
                  pageToUpdate);

          // The bulk entity carries only the id, the localized content and the concepts, sent as
          // an UPDATE.
          BaseBulkEntity bulkEntity = createBulkEntity(pageToUpdate, content, concepts);

          pagesForBulkUpdate.put(pageId, bulkEntity);
        }
      }
    }

    // Nothing is sent when no component changed or no affected page was found.
    if (!pagesForBulkUpdate.isEmpty()) {
      ArrayList<BaseEntity> bulkEntities = new ArrayList<>(pagesForBulkUpdate.values());
      tcmModelIndexer.updateByBulk(processingContext, bulkEntities);
    }
  }

  @NotNull
  private List<String> getPageRelativesList(SearchQueryResult pageToUpdate) {
    // A page with no fields, or no relatives field, yields an empty list and so gets empty
    // content. The unchecked cast assumes the stored value is a list of strings.
    Map<String, Object> relatives = pageToUpdate.getFields().orElse(Collections.emptyMap());

    // The relatives are the components on the old page
    return (List<String>) relatives.getOrDefault(TcmJsonFields.RELATIVES.get(), new ArrayList<String>());
  }

  @NotNull
  private Map<String, Map<String, Set<String>>> populateComponentConceptCache(List<BaseItemEntity> componentEntities) {
    Map<String, Map<String, Set<String>>> componentConceptsCache = new HashMap<>();

    LOG.trace("Filling componentConceptsCache with Component concepts values coming from entities in TP");
    // If two entities share an id, the later one overwrites the earlier. Concept maps are stored
    // exactly as the entities return them.
    componentEntities.forEach(c -> componentConceptsCache.put(c.getId(), c.getConcepts()));

    return componentConceptsCache;
  }

  @NotNull
  private Map<String, String> populateComponentContentCache(TcmModelFieldsHolder tcmModelFieldsHolder,
                                                            List<BaseItemEntity> componentEntities) {
    Map<String, String> componentContentCache = new HashMap<>();

    LOG.trace("Filling componentContentCache with Component rawcontent values coming from entities in TP");
    // Raw content is parsed and reduced to indexable text here. A parse failure throws
    // TelmerexContentDataException before any search is run.
    componentEntities.forEach(c -> componentContentCache.put(c.getId(),
            getIndexableContentFromComponentEntity(c, tcmModelFieldsHolder)));

    return componentContentCache;
  }

  /**
   * Queries ES for pages referring to a component, then filters the ones that are already deployed in the current change set
   *
   * @param entitiesToIndex  the entities to index in the current change set
   * @param componentEntity  the component whose pages we're trying to find
   * @return the pages found in storage, that referred to the updated component and not deployed in this TransportPackage
   */
  private List<SearchQueryResult> getPagesContainingComponent(List<BaseEntity> entitiesToIndex,
                                                              BaseEntity componentEntity) {
    // Each related page is compared by id with every entity in the batch, not only with
    // components. A page deployed in this batch is skipped because another path indexes it.
    List<SearchQueryResult> relatedPages = searchHelper.findRelatedPages(componentEntity.getId());
    return relatedPages.stream().filter(indexedPage -> entitiesToIndex.stream()
            .noneMatch(entity -> entity.getId().equals(indexedPage.getId()))).collect(Collectors.toList());
  }

  /**
   * Updates the content of all Pages that contain deleted components.
   *
   * @param componentIdsToDelete   the component IDs to delete.
   * @param pagesToDelete          list of pages to actually delete
   * @param processingContext      Processing context
   */
  public void updateExistingPagesContentsAndRelations(List<String> componentIdsToDelete,
                                                      List<CommonItem> pagesToDelete,
                                                      ProcessingContext processingContext) {
    // Null or empty input returns without refreshing the index.
    if (CollectionUtils.isEmpty(componentIdsToDelete)) {
      LOG.trace("No components to delete found, skipping page update");
      return;
    }

    LOG.debug("Updating Pages Contents");
    // Because componentIdsToDelete is non-empty here, the loop runs and the index is refreshed
    // exactly once.
    boolean wasIndexRefreshed = false;

    Map<String, BaseEntity> pagesForBulkUpdate = new HashMap<>();
    // Both caches start empty in this path, so every remaining component's content and concepts
    // are read from storage by id and then cached.
    Map<String, String> componentContentCache = new HashMap<>();
    Map<String, Map<String, Set<String>>> componentConceptsCache = new HashMap<>();

    // For each deleted id, related pages are filtered twice. Pages in pagesToDelete are dropped,
    // compared after itemsProvider converts the item id. Pages already queued by an earlier
    // deleted id are also dropped. The rebuild below removes every deleted id at once, so a page
    // holding two deleted components is still correct after a single build.
    for (String componentIdToDelete : componentIdsToDelete) {
      if (!wasIndexRefreshed) {
        tcmModelIndexer.refreshIndex();
        wasIndexRefreshed = true;
      }
      // find relations in ES
      List<SearchQueryResult> pagesContainingComponent = searchHelper.findRelatedPages(componentIdToDelete);

      // check which pages not deployed in this TP, but linked to the component
      List<SearchQueryResult> pagesToUpdate = pagesContainingComponent.stream()
              .filter(relatedPage -> pagesToDelete
                      .stream()
                      .noneMatch(it -> itemsProvider.convertItemId(it).equals(relatedPage.getId()))
              )
              .filter(relatedPage -> !pagesForBulkUpdate.containsKey(relatedPage.getId()))
              .collect(Collectors.toList());

      for (SearchQueryResult pageToUpdate : pagesToUpdate) {
        List<String> componentsOnPage = getPageRelativesList(pageToUpdate);

        // Example: relatives [c1, c2, c3] with c2 deleted leave [c1, c3]. The content becomes c1's
        // content, the delimiter, then c3's content.
        List<String> componentsOnUpdatedPage = componentsOnPage.stream()
                .filter(componentId -> !componentIdsToDelete.contains(componentId))
                .collect(Collectors.toList());

        // Deleted ids are already gone from the list, so their stored content and concepts are
        // never fetched.
        String updatedContent = getContentForUpdatedPage(componentsOnUpdatedPage, componentContentCache);
        Map<String, Set<String>> updatedConcepts = getConceptsForUpdatedPage(componentsOnUpdatedPage,
                componentConceptsCache, pageToUpdate);

        BaseBulkEntity bulkEntity = createBulkEntity(pageToUpdate, updatedContent, updatedConcepts);

        pagesForBulkUpdate.put(pageToUpdate.getId(), bulkEntity);
      }
    }

    // A single bulk call covers every page affected by any deleted component.
    if (!pagesForBulkUpdate.isEmpty()) {
      ArrayList<BaseEntity> bulkEntities = new ArrayList<>(pagesForBulkUpdate.values());
      tcmModelIndexer.updateByBulk(processingContext, bulkEntities);
    }
  }

  String getUpdatedRawContent(SearchQueryResult pageToUpdate, List<String> componentItemIds) {
    if (pageToUpdate.getRawContent() == null || pageToUpdate.getRawContent().isEmpty()) {
      return "";
    }

    ObjectMapper objectMapper = new ObjectMapper();
    JsonNode initialRawContent;
    try {
      initialRawContent = objectMapper.readTree(pageToUpdate.getRawContent());
      removeComponentNode(initialRawContent, componentItemIds);
    } catch (JsonProcessingException e) {
      LOG.error("Failed to parse rawContent as JsonNode", e);
      LOG.trace(pageToUpdate.getRawContent());
      throw new TelmerexContentDataException("Failed to parse rawContent as JsonNode", e);
    }

    return initialRawContent.toString();
  }

  private void removeComponentNode(JsonNode jsonNode, List<String> componentItemIds) {
    JsonNode jsonNodeComponents = jsonNode.get(TcmJsonFields.COMPONENTS.get());
    JsonNode jsonNodeRegions = jsonNode.get(TcmJsonFields.REGIONS.get());

    if (jsonNodeRegions != null && jsonNodeRegions.size() != 0) {
      jsonNodeRegions.forEach(region -> removeComponentNode(region, componentItemIds));
    }

    if (jsonNodeComponents != null && jsonNodeComponents.size() != 0) {

      for (String id : componentItemIds) {
        for (int i = 0; i < jsonNodeComponents.size(); i++) {
          String nodeString = jsonNodeComponents.get(i).toString();
          // this is needed to avoid matching other strings that contain this id as subset string (tcm:5-11)
          if (nodeString.contains("\"id\":\"" + id.replace("_", ":") + "\"")) {
            ((ArrayNode) jsonNodeComponents).remove(i);
            i--;
          }
        }
      }
    }
  }

  /**
   * Performs its own lookup by id and returns true when no stored copy exists. A null stored raw
   * content counts as different only if the incoming one is non-null. Otherwise the two raw
   * strings must match exactly.
   */
  boolean isContentDifferent(BaseEntity componentEntity, SearchQueryResult componentFromStorage) {
    LOG.debug("Checking if Content of Component: {} has changed", componentEntity.getId());

    SearchQueryResult componentFound = searchHelper.searchById(componentEntity.getId());
    if (componentFound == null) {
      return true;
    }

    String rawContentFromStorage = componentFound.getRawContent();
    String rawContentFromTP = ((BaseIndexEntity) componentEntity).getRawContent();

    if (rawContentFromStorage == null) {
      return rawContentFromTP != null;
    }

    return !rawContentFromStorage.equals(rawContentFromTP);
  }

  /**
   * A null stored result counts as different. A null stored concept map differs only from a
   * non-null incoming one. Otherwise Map.equals compares connector keys and their concept sets.
   */
  boolean isConceptMapDifferent(BaseItemEntity componentEntity, SearchQueryResult componentFromStorage) {
    LOG.debug("Checking if Component concept list for componentId '{}' is different than what is already in ES ",
            componentEntity.getId());
    if (componentFromStorage == null) {
      return true;
    }

    Map<String, Set<String>> conceptsFromStorage = componentFromStorage.getConcepts();
    Map<String, Set<String>> conceptsFromTP = componentEntity.getConcepts();

    if (conceptsFromStorage == null) {
      return conceptsFromTP != null;
    }

    return !conceptsFromStorage.equals(conceptsFromTP);
  }

  @NotNull
  BaseBulkEntity createBulkEntity(SearchQueryResult oldPage, String content, Map<String, Set<String>> concepts) {
    // A page without a locale gets a null language tag in its ContentField.
    String localeCode = oldPage.getLocale().map(Locale::toLanguageTag).orElse(null);
    BaseBulkEntity bulkEntity = new BaseBulkEntity();
    bulkEntity.setId(oldPage.getId());
    bulkEntity.setContent(new ContentField(localeCode, content));
    bulkEntity.setBulkAction(BulkAction.UPDATE);
    bulkEntity.setRetryCount(BULK_RETRY_COUNT);
    bulkEntity.setConcepts(concepts);
    return bulkEntity;
  }

  @NotNull
  String getContentForUpdatedPage(List<String> componentsOnPage, Map<String, String> componentContentCache) {
    // Only found components contribute, so missing ones add no empty segment. Example: for [a, b,
    // c] with b not found, the result is a's content, the delimiter, then c's content. An empty
    // list gives an empty string.
    StringJoiner contentJoiner = new StringJoiner(TcmModelConstants.CONTENT_DELIMITER.get());

    for (String componentId : componentsOnPage) {
      String componentContent = getComponentContent(componentContentCache, componentId);

      // A null means the component was neither in the cache nor found in storage, or its stored
      // content was absent.
      if (componentContent != null) {
        contentJoiner.add(componentContent);
      } else {
        LOG.debug("Relation to item with ID={} was not found, skip", componentId);
      }
    }

    return contentJoiner.toString();
  }

  @NotNull
  Map<String, Set<String>> getConceptsForUpdatedPage(List<String> componentsOnPage,
                                                     Map<String, Map<String, Set<String>>> componentConceptsCache,
                                                     SearchQueryResult pageToUpdate) {
    // Concepts are merged as a union per connector key. Example: c1 {x: [1]} and c2 {x: [2], y:
    // [3]} give {x: [1, 2], y: [3]}. Each key starts as a new HashSet copy, so later additions
    // never alter the sets held in the cache.
    Map<String, Set<String>> conceptsByConnector = new HashMap<>();

    for (String componentId : componentsOnPage) {
      Map<String, Set<String>> componentConcepts = getComponentConcepts(componentConceptsCache, componentId);

      componentConcepts.keySet().forEach(key -> {
        if (conceptsByConnector.containsKey(key)) {
          conceptsByConnector.get(key).addAll(componentConcepts.get(key));
        } else {
          conceptsByConnector.put(key, new HashSet<>(componentConcepts.get(key)));
        }
      });
    }

    // The page's own concepts are merged last, so they stay on the page even when no component
    // contributes any.
    addPageConcepts(pageToUpdate, conceptsByConnector);

    return conceptsByConnector;
  }

  private void addPageConcepts(SearchQueryResult page, Map<String, Set<String>> allConceptsByConnector) {
    final Optional<Map<String, Object>> fields = page.getFields();
    if (fields.isPresent()) {
      try {
        // The field is read under the literal name page-concepts. A value that is not a map fails
        // the cast with ClassCastException, which is rethrown below as
        // TelmerexContentDataException.
        final Map<String, List> pageConcepts = (Map<String, List>) fields.get().getOrDefault(
                "page-concepts",
                Collections.emptyMap());
        for (final String connectorId : pageConcepts.keySet()) {
          if (allConceptsByConnector.containsKey(connectorId)) {
            // Adds the page's concept list for this connector to the union built from its
            // components.
            allConceptsByConnector.get(connectorId).addAll(pageConcepts.get(connectorId));
          } else {
            allConceptsByConnector.put(connectorId, new HashSet<>(pageConcepts.get(connectorId)));
          }
        }
      } catch (ClassCastException e) {
        LOG.error(
                "Failed deserialization into map of page-concepts for page id= '{}'."
                        + "This is most probably because the user stored a custom meta field with the same name",
                page.getId());
        throw new TelmerexContentDataException("page-concepts deserialization failed", e);
      }
    }
  }

  private String getComponentContent(Map<String, String> componentContentCache, String componentId) {
    String searchQueryResultContent = null;

    // containsKey is used so that a cached null content is not fetched again. An id not found in
    // storage is not cached, so it is queried again on each later request.
    if (componentContentCache.containsKey(componentId)) {
      searchQueryResultContent = componentContentCache.get(componentId);
    } else {
      SearchQueryResult searchQueryResult = searchHelper.searchById(componentId);
      if (searchQueryResult != null) {
        // Stored content absent on the document gives null, which the caller skips.
        searchQueryResultContent = searchQueryResult.getContent().orElse(null);
        componentContentCache.put(componentId, searchQueryResultContent);
      }
    }
    return searchQueryResultContent;
  }

  @NotNull
  Map<String, Set<String>> getComponentConcepts(Map<String, Map<String, Set<String>>> componentConceptsCache,
                                                              String componentId) {
    // Fails fast on a null cache, because the cache is both read and filled here.
    Objects.requireNonNull(componentConceptsCache);
    Map<String, Set<String>> componentConcepts = new HashMap<>();

    // A cached entry, whether seeded from incoming entities or read earlier from storage, is
    // passed through ConceptUtils.replaceProhibitedCharactersToMapOfSet before it is returned.
    if (componentConceptsCache.containsKey(componentId)) {
      LOG.trace(
              "Found componentid='{}' in componentConceptsCache. Transforming concepts map with set of conceptURLs to"
                      + " set of conceptIds",
              componentId);
      componentConcepts = ConceptUtils.replaceProhibitedCharactersToMapOfSet(
              componentConceptsCache.get(componentId));
    } else {
      // On a cache miss the concepts are read from storage, and a null map becomes an empty one
      // before caching. An id not found in storage returns an empty map and is not cached.
      SearchQueryResult searchQueryResult = searchHelper.searchById(componentId);
      if (searchQueryResult != null) {
        Map<String, Set<String>> concepts = searchQueryResult.getConcepts();
        componentConcepts = concepts == null ? new HashMap<>() : concepts;
        componentConceptsCache.put(componentId, componentConcepts);
      }
    }
    return componentConcepts;
  }


  private String getIndexableContentFromComponentEntity(BaseEntity componentEntity,
                                                        TcmModelFieldsHolder tcmModelFieldsHolder) {
    LOG.debug("Getting indexable content for Component: '{}'", componentEntity.getId());
    // The cast requires every component entity to be a BaseIndexEntity.
    String rawContent = ((BaseIndexEntity) componentEntity).getRawContent();
    return getIndexableContentFromRawContent(rawContent, tcmModelFieldsHolder);
  }

  private String getIndexableContentFromRawContent(String rawContent,
                                                   TcmModelFieldsHolder tcmModelFieldsHolder) {

    JsonNode rawContentJsonNode;
    try {
      // Uses the shared mapper from ObjectMapperWrapper. The thrown message embeds the whole raw
      // content string.
      rawContentJsonNode = ObjectMapperWrapper.INSTANCE.getObjectMapper().readTree(rawContent);
    } catch (JsonProcessingException e) {
      String errorMessage = "Failed to parse rawContent '" + rawContent + "' as JsonNode";
      LOG.error(errorMessage);
      throw new TelmerexContentDataException(errorMessage);
    }

    StringJoiner contentJoiner = new StringJoiner(TcmModelConstants.CONTENT_DELIMITER.get());
    LinkedList<String> fieldsJoiner = new LinkedList<>();
    // TcmModelProcessingHelper.iterateFragments walks the parsed tree and appends text to
    // contentJoiner according to the configured field holder. Only the joined content is returned.
    TcmModelProcessingHelper.iterateFragments(rawContentJsonNode, contentJoiner, tcmModelFieldsHolder, fieldsJoiner);
    return contentJoiner.toString();
  }
}
