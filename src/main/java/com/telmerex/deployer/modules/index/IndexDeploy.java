/*
 * Defines the contract for turning a transport package into index entities, plus shared helpers
 * that implementations call in sequence. readTree parses an item's raw JSON, postProcessModel
 * copies the content node, the joined searchable text and the field holder onto a TcmModel, and
 * transformModel converts the finished model into entities. Parsing and transformation failures
 * are logged rather than thrown, so callers get an empty object node or an empty list instead of
 * an exception.
 */
package com.telmerex.deployer.modules.index;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldeza.delivery.deployer.steps.util.LogHolder;
import com.jaldeza.delivery.deployer.steps.util.ObjectMapperWrapper;
import com.jaldeza.delivery.iq.index.api.IndexException;
import com.jaldeza.delivery.iq.index.api.data.BaseEntity;
import com.jaldeza.delivery.iq.index.sourcemodels.IndexedContent;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmJsonFields;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModel;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelFieldsHolder;
import com.jaldeza.delivery.iq.index.transform.TcmSourceDataTransformer;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.StringJoiner;

/**
 * The class represents common logic for Page and Component elements processing.
 * Besides it contains default methods to implement for deployment mechanism.
 */
public interface IndexDeploy {

    /**
     * To build processing a specific transformer should be used
     */
    List<BaseEntity> process(TransportPackage transportPackage) throws ProcessingException;

    /**
     * Returns a list of at most one entity; on IndexException the list is empty, so the caller
     * indexes nothing for this model instead of failing.
     */
    default List<BaseEntity> transformModel(TcmModel tcmModel) {
        List<BaseEntity> entities = new ArrayList<>();
        try {
            LogHolder.LOGGER.debug("Transforming TcmModel to base index entity (BaseEntity)");
            // Models flagged for update-by-query go through the update-by-query transform; all
            // others get the plain transform.
            entities.add(tcmModel.isUpdateByQuery() ? TcmSourceDataTransformer.INSTANCE.transformForUpdateByQuery(tcmModel)
                                                    : TcmSourceDataTransformer.INSTANCE.transform(tcmModel));
        } catch (IndexException e) {
            LogHolder.LOGGER.error(e.getMessage(), e);
        }
        return entities;
    }

    /**
     * The package supplies the item's raw content; when it is absent or fails to parse, an empty
     * ObjectNode is returned, so later path() lookups yield missing nodes rather than failing.
     */
    default <E extends Item> JsonNode readTree(TransportPackage transportPackage, E entity) throws ProcessingException {
        ObjectMapper objectMapper = ObjectMapperWrapper.INSTANCE.getObjectMapper();
        try {
            Optional<String> rawContent = transportPackage.getRawContent(transportPackage, entity);
            if (rawContent.isPresent()) {
                return objectMapper.readTree(rawContent.get());
            }
        } catch (JsonProcessingException e) {
            LogHolder.LOGGER.error(e.getMessage(), e);
        }
        return objectMapper.createObjectNode();
    }

    default void postProcessModel(TcmModel tcmModel, JsonNode jsonNode, StringJoiner contentJoiner,
                                  TcmModelFieldsHolder tcmModelFieldsHolder) {
        // Stores the serialized content sub-node as the model's raw content, whatever was or was
        // not joined into searchable text.
        tcmModel.setRawContent(jsonNode.path(TcmJsonFields.CONTENT.get()).toString());
        // Existing indexed content is left untouched when the joined text is empty; PageIndex
        // relies on this and fills in an empty IndexedContent afterwards.
        if (!contentJoiner.toString().isEmpty()) {
            IndexedContent indexedContent = new IndexedContent(contentJoiner.toString());
            tcmModel.setIndexedTcmContent(indexedContent);
        }
        tcmModel.setTcmModelFieldsHolder(tcmModelFieldsHolder);
    }
}
