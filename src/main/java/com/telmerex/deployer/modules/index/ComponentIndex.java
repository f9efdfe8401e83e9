/*
 * Builds an index model for one component: the component's JSON tree is read from the package, and
 * its metadata, publication and schema fields, content fragments and concepts are filled into a
 * TcmModel, which is then turned into index entities. readTree, postProcessModel and
 * transformModel come from IndexDeploy. The fields holder passed in is shared with the model and
 * the concepts processor, so they record searchable fields in it. The last model built is kept for
 * getModel.
 */
package com.telmerex.deployer.modules.index;

import com.fasterxml.jackson.databind.JsonNode;
import com.jaldeza.delivery.iq.index.api.data.BaseEntity;
import com.jaldeza.delivery.iq.index.sourcemodels.IndexedContent;
import com.jaldeza.delivery.iq.index.sourcemodels.Meta;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmJsonFields;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModel;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelFieldsHolder;
import com.jaldeza.delivery.iq.index.transform.ConceptsProcessor;
import com.jaldeza.delivery.iq.index.transform.TcmModelMetaProcessor;
import com.jaldeza.delivery.iq.index.transform.TransformerUtils;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.Component;
import com.telmerex.transport.transportpackage.json.Item;
import com.telmerex.transport.transportpackage.json.JsonType;
import com.telmerex.util.CMURI;

import java.text.ParseException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ComponentIndex implements IndexDeploy {
    private static final Logger LOG = LoggerFactory.getLogger(ComponentIndex.class);

    private final Item entity;
    private TcmModelMetaProcessor tcmModelMetaProcessor;
    private TcmModel model;
    /**
     * This holder comes from the caller and is not copied, so changes made while processing are
     * visible to the caller.
     */
    private TcmModelFieldsHolder tcmModelFieldsHolder;

    public <E extends Item> ComponentIndex(E entity, TcmModelFieldsHolder tcmModelFieldsHolder) {
        this.entity = entity;
        this.tcmModelFieldsHolder = tcmModelFieldsHolder;
        this.tcmModelMetaProcessor = new TcmModelMetaProcessor();
    }

    @Override
    public List<BaseEntity> process(TransportPackage transportPackage) throws ProcessingException {
        // The constructor accepts any Item, but this cast requires a Component, so any other item
        // type throws a ClassCastException here.
        Component componentEntity = (Component) entity;

        CMURI id;
        try {
            id = componentEntity.getId();
        } catch (ParseException e) {
            LOG.error("Could not parse entityId from Entity", e);
            // An unparseable id skips the component and returns an empty list instead of throwing,
            // and getModel keeps whatever model an earlier call built.
            return Collections.emptyList();
        }

        JsonNode rootNode = readTree(transportPackage, componentEntity);

        model = tcmModelMetaProcessor.makeEmptyModel(rootNode);

        model.setTcmModelFieldsHolder(tcmModelFieldsHolder);
        LinkedList<String> fieldsJoiner = new LinkedList<>();

        Meta tcmMeta = tcmModelMetaProcessor.populateMetadata(rootNode.path(TcmJsonFields.METADATA.get()), model, fieldsJoiner);
        model.setTcmMeta(tcmMeta);

        model.setPublicationId(id.getPublicationId());
        model.setPublicationTitle(TransformerUtils.stripString(rootNode.path(TcmJsonFields.PUBLICATION_TITLE.get()).asText()));
        model.setLocation(TransformerUtils.stripString(rootNode.path(TcmJsonFields.LOCATION.get()).asText()));
        model.setSchemaId(TransformerUtils.stripString(rootNode.path(TcmJsonFields.SCHEMA.get()).path(TcmJsonFields.ID.get()).asText()));
        model.setType(JsonType.COMPONENT.getName());

        JsonNode node = rootNode.path(TcmJsonFields.CONTENT.get());
        StringJoiner contentJoiner = new StringJoiner(TcmModelConstants.CONTENT_DELIMITER.get());

        // A fresh list is used so that field paths gathered while reading the metadata do not mix
        // with those gathered from the content fragments.
        fieldsJoiner = new LinkedList<>();
        TcmModelProcessingHelper.iterateFragments(node, contentJoiner, tcmModelFieldsHolder, fieldsJoiner);
        postProcessModel(model, rootNode, contentJoiner, tcmModelFieldsHolder);

        ConceptsProcessor conceptsProcessor = tcmModelMetaProcessor.getConceptsProcessor();
        conceptsProcessor.setSearchableFields(model.getTcmModelFieldsHolder());
        // Concepts are read from the content node using the searchable fields set in the line
        // above, so that call must come first.
        conceptsProcessor.populateConcepts(rootNode.path(TcmJsonFields.CONTENT.get()), new LinkedList<>());
        model.setConcepts(conceptsProcessor.getConcepts());

        // Ensures that a component with no indexable content still gets an empty content value.
        if (model.getIndexedTcmContent() == null) {
            model.setIndexedTcmContent(new IndexedContent(""));
        }

        return transformModel(model);
    }

    /**
     * Returns null until process has built a model, and otherwise the model from the most recent
     * successful call.
     */
    public TcmModel getModel() {
        return model;
    }
}
