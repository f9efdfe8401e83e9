package com.jaldeza.delivery.iq.index.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.jaldeza.delivery.iq.index.sourcemodels.Meta;
import com.jaldeza.delivery.iq.index.sourcemodels.MetadataProperty;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmJsonFields;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModel;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelFieldType;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelFieldsHolder;

import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the common item properties and the custom metadata of a TCM item JSON into a TcmModel.
 * Keeps one ConceptsProcessor for the concepts of the same item.
 */
public class TcmModelMetaProcessor {

    private final ConceptsProcessor conceptsProcessor = new ConceptsProcessor();

    public ConceptsProcessor getConceptsProcessor() {
        return conceptsProcessor;
    }

    /**
     * A model with the key (the index id of the item's "id"), title, url, locale, versions and
     * dates of the item JSON; keys are matched ignoring case. Metadata and content are left out.
     */
    public TcmModel makeEmptyModel(JsonNode rootNode) {
        Map<String, JsonNode> root = TransformerUtils.transformKeys(rootNode);
        TcmModel model = new TcmModel();
        model.setKey(TransformerUtils.constructIdForIndex(text(root, TcmJsonFields.ID)));
        model.setTitle(text(root, TcmJsonFields.TITLE));
        model.setUrl(text(root, TcmJsonFields.URL));
        String locale = text(root, TcmJsonFields.LOCALE);
        if (StringUtils.isNotEmpty(locale)) {
            model.setLocale(Locale.forLanguageTag(locale));
        }

        Map<String, JsonNode> versionInfo = TransformerUtils.transformKeys(root.get(TcmJsonFields.VERSION_INFO.get()));
        if (versionInfo.containsKey(TcmJsonFields.VERSION.get())) {
            model.setMajorVersion(String.valueOf(versionInfo.get(TcmJsonFields.VERSION.get()).asInt()));
        }
        if (versionInfo.containsKey(TcmJsonFields.REVISION.get())) {
            model.setMinorVersion(String.valueOf(versionInfo.get(TcmJsonFields.REVISION.get()).asInt()));
        }
        String creationDate = text(versionInfo, TcmJsonFields.CREATION_DATE);
        if (creationDate != null) {
            model.setCreatedDate(TransformerUtils.convertDate(creationDate));
        }
        String revisionDate = text(versionInfo, TcmJsonFields.REVISION_DATE);
        if (revisionDate != null) {
            model.setModifiedDate(TransformerUtils.convertDate(revisionDate));
        }
        return model;
    }

    /**
     * One property per metadata field, under the field's name. Text, numbers and booleans are
     * kept as they are (text of a date field of the model's schema fields in the model date
     * pattern); a list ("$values" or a JSON array) of such values becomes a list; embedded fields,
     * links and keywords become nested fields by name, which the model flattens to
     * "field+nested". fieldsJoiner holds the path of the field being read.
     */
    public Meta populateMetadata(JsonNode metadata, TcmModel model, LinkedList<String> fieldsJoiner) {
        Meta meta = new Meta();
        metadata.fields().forEachRemaining(entry -> {
            if (!TcmJsonFields.TYPE.get().equals(entry.getKey())) {
                fieldsJoiner.add(entry.getKey());
                MetadataProperty property = toProperty(entry.getValue(), model, fieldsJoiner);
                if (property != null) {
                    meta.getProperties().put(entry.getKey(), property);
                }
                fieldsJoiner.removeLast();
            }
        });
        return meta;
    }

    private MetadataProperty toProperty(JsonNode value, TcmModel model, LinkedList<String> fieldsJoiner) {
        JsonNode values = value.has(TcmJsonFields.VALUES.get()) ? value.get(TcmJsonFields.VALUES.get()) : value;
        if (values.isArray()) {
            List<JsonNode> elements = new ArrayList<>();
            values.forEach(elements::add);
            if (elements.stream().allMatch(JsonNode::isValueNode)) {
                List<Object> list = new ArrayList<>();
                elements.stream().filter(element -> !element.isNull())
                        .forEach(element -> list.add(scalar(element, model, fieldsJoiner)));
                return new MetadataProperty(list);
            }
            return new MetadataProperty(nestedFields(elements, model, fieldsJoiner));
        }
        if (value.isObject()) {
            return new MetadataProperty(nestedFields(List.of(value), model, fieldsJoiner));
        }
        return value.isNull() || value.isMissingNode() ? null : new MetadataProperty(scalar(value, model, fieldsJoiner));
    }

    /**
     * The fields of the given objects by name; a name found in several objects keeps every value.
     */
    private HashMap<String, List<MetadataProperty>> nestedFields(List<JsonNode> objects, TcmModel model,
                                                                 LinkedList<String> fieldsJoiner) {
        HashMap<String, List<MetadataProperty>> nested = new HashMap<>();
        objects.stream().filter(JsonNode::isObject).forEach(object -> object.fields().forEachRemaining(entry -> {
            if (TcmJsonFields.TYPE.get().equals(entry.getKey())) {
                return;
            }
            fieldsJoiner.add(entry.getKey());
            List<MetadataProperty> properties = nested.computeIfAbsent(entry.getKey(), key -> new ArrayList<>());
            JsonNode value = entry.getValue();
            JsonNode values = value.has(TcmJsonFields.VALUES.get()) ? value.get(TcmJsonFields.VALUES.get()) : value;
            for (JsonNode element : values.isArray() ? values : List.of(value)) {
                MetadataProperty property = toProperty(element, model, fieldsJoiner);
                if (property != null) {
                    properties.add(property);
                }
            }
            fieldsJoiner.removeLast();
        }));
        return nested;
    }

    private Object scalar(JsonNode value, TcmModel model, LinkedList<String> fieldsJoiner) {
        if (value.isNumber()) {
            return value.numberValue();
        }
        if (value.isBoolean()) {
            return value.booleanValue();
        }
        String text = value.asText();
        if (isDateField(model.getTcmModelFieldsHolder(), StringUtils.join(fieldsJoiner, TcmModelConstants.FIELDS_DELIMITER.get()))) {
            try {
                return TransformerUtils.convertDate(text);
            } catch (DateTimeParseException e) {
                return text;
            }
        }
        return text;
    }

    private static boolean isDateField(TcmModelFieldsHolder holder, String fieldName) {
        return Stream.concat(holder.getMetadataFields().stream(), holder.getMetadataStorageFields().stream())
                .anyMatch(field -> field.getType() == TcmModelFieldType.date && fieldName.equals(field.getName()));
    }

    private static String text(Map<String, JsonNode> node, TcmJsonFields field) {
        JsonNode value = node.get(field.get());
        return value == null || !value.isValueNode() || value.isNull() ? null : value.asText();
    }
}
