/*
 * Flattens a TCM JSON tree into searchable text and records child ids on a model's metadata.
 * iterateFragments walks the tree depth first and keeps the current key path in fieldsJoiner,
 * pushing each lowercased key on entry and popping it on exit. A value's text is added to
 * contentJoiner only when the path, joined with FIELDS_DELIMITER, equals the name of a configured
 * content field.
 */
package com.telmerex.deployer.modules.index;

import com.fasterxml.jackson.databind.JsonNode;
import com.jaldeza.delivery.iq.index.sourcemodels.Meta;
import com.jaldeza.delivery.iq.index.sourcemodels.MetadataProperty;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmJsonFields;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModel;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelConstants;
import com.jaldeza.delivery.iq.index.sourcemodels.tcm.TcmModelFieldsHolder;
import com.jaldeza.delivery.iq.index.transform.TransformerUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Set;
import java.util.StringJoiner;

import org.apache.commons.lang3.StringUtils;

public class TcmModelProcessingHelper {

    /**
     * An empty set leaves the model untouched. Otherwise the ids are stored as one property under
     * the RELATIVES key, replacing any value already there.
     */
    public static void enrichChildRelations(TcmModel model, Set<String> childIds) {
        if (childIds.size() > 0) {
            Meta tcmMeta = model.getTcmMeta();
            MetadataProperty property = new MetadataProperty(new ArrayList<>(childIds));
            tcmMeta.getProperties().put(TcmJsonFields.RELATIVES.get(), property);
            model.setTcmMeta(tcmMeta);
        }
    }

    /**
     * Callers pass an empty fieldsJoiner for the root. Containers with neither a fragments nor a
     * values member are walked into. Values whose fragments or values are not arrays are treated
     * as leaf text. Fragment entries are stripped and added when the path matches. Values entries
     * that have fields are walked with the current path, and the rest are added as text.
     */
    public static void iterateFragments(JsonNode node, StringJoiner contentJoiner, TcmModelFieldsHolder tcmModelFieldsHolder,
                                  LinkedList<String> fieldsJoiner) {
        node.fields().forEachRemaining(jsonNodeEntry -> {
            // Keys are lowercased before joining, so the configured content field names have to
            // match in lowercase.
            String jsonNodeKey = jsonNodeEntry.getKey().toLowerCase();
            JsonNode jsonNodeValue = jsonNodeEntry.getValue();
            fieldsJoiner.add(jsonNodeKey);
            // The type key is still pushed and popped so the path stays balanced, but its value is
            // never indexed or walked.
            if (!jsonNodeKey.equals(TcmJsonFields.TYPE.get())) {
                if (jsonNodeValue.isContainerNode()
                        && !jsonNodeValue.has(TcmJsonFields.FRAGMENTS.get()) && !jsonNodeValue.has(TcmJsonFields.VALUES.get())) {
                    iterateFragments(jsonNodeValue, contentJoiner, tcmModelFieldsHolder, fieldsJoiner);
                } else {
                    if (!jsonNodeValue.path(TcmJsonFields.FRAGMENTS.get()).isArray() && !jsonNodeValue.path(TcmJsonFields.VALUES.get()).isArray()) {
                        if (shouldFieldBeIndexed(tcmModelFieldsHolder, fieldsJoiner)) {
                            addJsonTextNodeContent(contentJoiner, jsonNodeKey, jsonNodeValue);
                        }
                    } else {
                        if (shouldFieldBeIndexed(tcmModelFieldsHolder, fieldsJoiner)) {
                            jsonNodeValue.path(TcmJsonFields.FRAGMENTS.get())
                                    .forEach(entry -> contentJoiner.add(TransformerUtils.stripString(entry.toString())));
                        }

                        // Values are visited whether or not the current path is indexed, because
                        // nested entries can extend the path to one that is.
                        jsonNodeValue.path(TcmJsonFields.VALUES.get())
                                .forEach(entry -> {
                                    if (entry.fields().hasNext()) {
                                        iterateFragments(entry, contentJoiner, tcmModelFieldsHolder , fieldsJoiner);
                                    } else {
                                        if (shouldFieldBeIndexed(tcmModelFieldsHolder, fieldsJoiner)) {
                                            addJsonTextNodeContent(contentJoiner, jsonNodeKey, entry);
                                        }
                                    }
                                });
                    }
                }
            }
            // Without this pop, the path would keep growing across siblings, and no later path
            // would match a content field name.
            fieldsJoiner.removeLast();
        });
    }

    /**
     * Empty text is skipped, and asText gives an empty string for object and array nodes, so
     * containers add nothing. Values under the id key are never indexed.
     */
    private static void addJsonTextNodeContent(StringJoiner contentJoiner, String jsonNodeKey, JsonNode jsonNodeValue) {
        String jsonNodeValueString = jsonNodeValue.asText();
        if (!jsonNodeValueString.isEmpty() && !jsonNodeKey.equals(TcmJsonFields.ID.get())) {
            contentJoiner.add(jsonNodeValueString);
        }
    }

    /**
     * The whole path must equal a field name exactly. A match on a parent path does not make its
     * children indexed. Each call scans the configured content fields one by one.
     */
    private static boolean shouldFieldBeIndexed(TcmModelFieldsHolder tcmModelFieldsHolder, LinkedList<String> fieldsJoiner) {
        String joined = StringUtils.join(fieldsJoiner, TcmModelConstants.FIELDS_DELIMITER.get());
        return tcmModelFieldsHolder.getContentFields().stream()
                .anyMatch(f -> f.getName().equals(joined));
    }


}
