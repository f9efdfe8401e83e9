/*
 * Builds the set of field paths an index should know about by scanning every schema in a transport
 * package. For each schema the raw JSON is parsed, its keys are looked up through the map from
 * TransformerUtils.transformKeys, and the metadata-fields and fields sections are walked depth
 * first. The walk descends into embedded field definitions while a shared LinkedList holds the
 * current chain of field names. Fields flagged indexable land in the metadata or content set, and
 * metadata fields flagged not indexable land in the storage set. Link-typed fields yield an id
 * path and a title path. A schema that fails processing or JSON parsing is logged and skipped.
 */
package com.jaldeza.delivery.deployer.steps.providers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldeza.delivery.deployer.steps.TelmerexContentDataException;
import com.jaldeza.delivery.deployer.steps.util.ObjectMapperWrapper;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmJsonFields;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelField;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelFieldType;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelFieldsHolder;
import com.jaldeza.delivery.iq.index.transform.TransformerUtils;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.SchemaItem;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcmIndexSchemaScanner {

    private static final Logger LOG = LoggerFactory.getLogger(TcmIndexSchemaScanner.class);

    /**
     * One static mapper, taken from the wrapper singleton, serves every readTree call in this
     * class.
     */
    private static ObjectMapper objectMapper = ObjectMapperWrapper.INSTANCE.getObjectMapper();

    /**
     * A single holder receives the results of every schema in the package, visited in the order
     * getSchemas returns them.
     */
    public static TcmModelFieldsHolder scanPackageForIndexableKeys(final TransportPackage transportPackage) {
        TcmModelFieldsHolder tcmModelFieldsHolder = new TcmModelFieldsHolder();

        for (SchemaItem schemaEntity : TransportPackageItemsProvider.getSchemas(transportPackage)) {
            LOG.debug("Searching for indexable keys in MetadataFields & Fields. Processing schema {}", schemaEntity.getId());
            try {
                Optional<String> schemaContent = transportPackage.getRawContent(transportPackage, schemaEntity);
                if (schemaContent.isPresent()) {
                    extractIndexableKeysFromSchema(tcmModelFieldsHolder, schemaContent.get());
                } else {
                    // A schema listed in the instructions but without raw content is reported by
                    // throwing TelmerexContentDataException.
                    throw  new TelmerexContentDataException("Schema was not found in Transport package.");
                }
            } catch (ProcessingException | JsonProcessingException e) {
                // After logging, the loop moves on to the next schema, so one bad schema does not
                // stop the scan.
                LOG.error("Error occurred during schema {} parsing for indexable keys. Error: {}, trace: {}", schemaEntity.getId(), e.getMessage(), e);
            }
        }
        return tcmModelFieldsHolder;
    }

    public static void extractIndexableKeysFromSchema(TcmModelFieldsHolder tcmModelFieldsHolder, String schemaContent) throws JsonProcessingException {
        // Malformed JSON makes readTree throw JsonProcessingException, which propagates to the
        // caller.
        JsonNode rootNode = objectMapper.readTree(schemaContent);

        Map<String, JsonNode> map = TransformerUtils.transformKeys(rootNode);
        // path returns a missing node rather than null, so isContainerNode is false when "values"
        // is absent or is a scalar, and the whole section is skipped.
        if (map.get(TcmJsonFields.METADATAFIELDS.get()) != null && map.get(TcmJsonFields.METADATAFIELDS.get()).path(TcmJsonFields.VALUES.get()).isContainerNode()) {
            LinkedList<String> fieldsJoiner = new LinkedList<>();
            Set<TcmModelField> indexableFields = new HashSet<>();
            // The path list starts empty, so a top-level field's path is just its own name.
            extractIndexableFields(map.get(TcmJsonFields.METADATAFIELDS.get()), indexableFields, fieldsJoiner);
            // The extra relatives field is added only when a metadata section exists, and only to
            // the metadata set.
            addExtraDynamicFields(indexableFields);
            tcmModelFieldsHolder.setMetadataFields(indexableFields);

            Set<TcmModelField> storageFields = new HashSet<>();
            // The storage walk gets its own fresh path list, independent of the indexable walk.
            extractStorageFields(map.get(TcmJsonFields.METADATAFIELDS.get()), storageFields, new LinkedList<>());
            tcmModelFieldsHolder.setMetadataStorageFields(storageFields);
        }
        if (map.get(TcmJsonFields.FIELDS.get()) != null && map.get(TcmJsonFields.FIELDS.get()).path(TcmJsonFields.VALUES.get()).isContainerNode()) {
            Set<TcmModelField> contentKeys = new HashSet<>();
            LinkedList<String> fieldsJoiner = new LinkedList<>();
            extractIndexableFields(map.get(TcmJsonFields.FIELDS.get()), contentKeys, fieldsJoiner);
            // Content field names are lowercased in place through peek and gathered into a new
            // set; metadata and storage names keep their original case.
            contentKeys = contentKeys.stream().peek(f -> f.setName(f.getName().toLowerCase())).collect(Collectors.toSet());
            tcmModelFieldsHolder.setContentFields(contentKeys);
        }
    }

    /**
     * Depth-first walk over one section's "values". Each name is pushed before use and popped
     * afterwards, so the list returns to its entry state and sibling paths never leak into each
     * other. Example: an embedded field "Address" containing an indexable "City" produces the path
     * Address, delimiter, City. A node can be both indexable and embedding, in which case it is
     * added first and then descended into.
     */
    private static void extractIndexableFields(JsonNode rootNode, Set<TcmModelField> indexableFields, LinkedList<String> fieldsJoiner) {
        if (rootNode != null) {
            JsonNode values = rootNode.path(TcmJsonFields.VALUES.get());
            values.forEach(node -> {
                Map<String, JsonNode> innerMap = TransformerUtils.transformKeys(node);
                JsonNode isIndexable = innerMap.get(TcmJsonFields.IS_INDEXABLE.get());

                // A node without the flag is skipped here, and asBoolean also converts a text
                // value such as "true".
                if (isIndexable != null && isIndexable.asBoolean()) {
                    String name = innerMap.get(TcmJsonFields.NAME.get()).asText();
                    fieldsJoiner.add(name);
                    addFieldToIndexableKeys(innerMap, fieldsJoiner, indexableFields);
                    LOG.debug("{} added to set of indexable keys", StringUtils.join(fieldsJoiner, TcmModelConstants.FIELDS_DELIMITER.get()));
                    fieldsJoiner.removeLast();
                }

                // The embedded check and the embedded name are read from the raw node, not from
                // the transformed key map.
                if (node.has(TcmJsonFields.EMBEDDEDFIELDDEFINITION.get())) {
                    fieldsJoiner.add(node.get(TcmJsonFields.NAME.get()).asText());
                    extractIndexableFields(node.path(TcmJsonFields.EMBEDDEDFIELDDEFINITION.get()), indexableFields, fieldsJoiner);
                    fieldsJoiner.removeLast();
                }
            });
        }
    }

    /**
     * Same traversal as extractIndexableFields, but it selects fields whose flag is present and
     * false. Nodes with no flag at all end up in neither set.
     */
    private static void extractStorageFields(JsonNode rootNode, Set<TcmModelField> storageFields, LinkedList<String> fieldsJoiner) {
        if (rootNode != null) {
            JsonNode values = rootNode.path(TcmJsonFields.VALUES.get());
            values.forEach(node -> {
                Map<String, JsonNode> innerMap = TransformerUtils.transformKeys(node);
                JsonNode isIndexable = innerMap.get(TcmJsonFields.IS_INDEXABLE.get());

                if (isIndexable != null && !isIndexable.asBoolean()) {
                    String name = innerMap.get(TcmJsonFields.NAME.get()).asText();
                    fieldsJoiner.add(name);
                    addFieldToIndexableKeys(innerMap, fieldsJoiner, storageFields);
                    LOG.debug("{} added to set of storage keys", StringUtils.join(fieldsJoiner, TcmModelConstants.FIELDS_DELIMITER.get()));
                    fieldsJoiner.removeLast();
                }

                if (node.has(TcmJsonFields.EMBEDDEDFIELDDEFINITION.get())) {
                    fieldsJoiner.add(node.get(TcmJsonFields.NAME.get()).asText());
                    extractStorageFields(node.path(TcmJsonFields.EMBEDDEDFIELDDEFINITION.get()), storageFields, fieldsJoiner);
                    fieldsJoiner.removeLast();
                }
            });
        }
    }

    /**
     * The type is lowercased before it is compared with the three link kinds. Example: path
     * [Author] with type componentlink adds Author, delimiter, id and Author, delimiter, title,
     * both typed as component link. A text field with path [Title] adds just Title.
     */
    private static void addFieldToIndexableKeys(Map<String, JsonNode> innerMap, LinkedList<String> fieldsJoiner, Set<TcmModelField> indexableFields) {
        String type = innerMap.get(TcmJsonFields.FIELDDEFINITIONTYPE.get()).asText().toLowerCase();
        if (innerMap.containsKey(TcmJsonFields.FIELDDEFINITIONTYPE.get()) && (type.equals(TcmJsonFields.COMPONENTLINK.get()) || type.equals(TcmJsonFields.INTERNALLINK.get()) || type.equals(TcmJsonFields.KEYWORDLINK.get()))) {
            // The id and title suffixes are each pushed and popped around their add, leaving the
            // path as it was for the caller.
            fieldsJoiner.add(TcmJsonFields.ID.get());
            indexableFields.add(new TcmModelField(StringUtils.join(fieldsJoiner, TcmModelConstants.FIELDS_DELIMITER.get()), TcmModelFieldType.getType(type)));
            fieldsJoiner.removeLast();

            fieldsJoiner.add(TcmJsonFields.TITLE.get());
            indexableFields.add(new TcmModelField(StringUtils.join(fieldsJoiner, TcmModelConstants.FIELDS_DELIMITER.get()), TcmModelFieldType.getType(type)));
            fieldsJoiner.removeLast();
        } else {
            indexableFields.add(new TcmModelField(StringUtils.join(fieldsJoiner, TcmModelConstants.FIELDS_DELIMITER.get()), TcmModelFieldType.getType(type)));
        }
    }

    /**
     * The relatives field is always typed as text, regardless of the schema's contents.
     */
    private static void addExtraDynamicFields(Set<TcmModelField> indexableFields) {
        LOG.debug("Additional fields to metadata: relatives");
        indexableFields.add(new TcmModelField(TcmJsonFields.RELATIVES.get(), TcmModelFieldType.text));
    }
}
