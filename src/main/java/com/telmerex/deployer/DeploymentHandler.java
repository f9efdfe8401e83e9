/*
 * Queues storage work for items rather than storing them directly. Each deploy and undeploy looks
 * up the transaction bound to the current thread, builds a worker and adds it to that
 * transaction's log with the transaction id. For deploys, describe turns the item into flat meta
 * properties, extraFiles serializes side files such as custom meta, component JSON or keywords,
 * and the path and publication come from the URI. Callers must bind a transaction first; without
 * one, each entry point throws StorageException before queuing anything.
 */
package com.telmerex.deployer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jaldeza.delivery.security.xml.SecureXmlProcessingUtils;
import com.jaldeza.delivery.security.xml.XmlRestriction;
import com.telmerex.broker.StorageException;
import com.telmerex.deployer.model.transaction.TransactionLog;
import com.telmerex.storage.Publication;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.dao.ItemDAO;
import com.telmerex.storage.deploy.workers.ComponentPresentationTemplateMetaWorker;
import com.telmerex.storage.filesystem.FSStore;
import com.telmerex.storage.services.LocalThreadTransaction;
import com.telmerex.taxonomies.Keyword;
import com.telmerex.transport.transportpackage.Binary;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.transport.transportpackage.ComponentPresentation;
import com.telmerex.transport.transportpackage.Page;
import com.telmerex.transport.transportpackage.SchemaKey;
import com.telmerex.transport.transportpackage.TemplateKey;
import com.telmerex.util.TCDURI;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Hands the items that modules deploy and undeploy to the transaction bound to the current thread:
 * each call adds a worker that the pre-commit step runs inside the storage transaction. What the
 * worker needs is taken from the item now (meta, custom meta, JSON); the item's file is read from
 * the package when the worker runs.
 */
public final class DeploymentHandler {

    /**
     * Default Jackson mapper, shared by all calls and used only to serialize JSON components into
     * component.json.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Built once with local-file restrictions; putXml asks it for a new Transformer on each call.
     */
    private static final TransformerFactory TRANSFORMER_FACTORY =
            SecureXmlProcessingUtils.createTransformerFactory(XmlRestriction.makeForLocalFiles());

    private DeploymentHandler() {
    }

    /**
     * Deploys an item with its file and the items it references.
     */
    public static void deploy(TCDURI uri, Object item, File content, Set<TCDURI> references,
                              Function<File, byte[]> reader, BiConsumer<File, byte[]> writer) throws StorageException {
        // Fetched first, so a call without a bound transaction fails before any item data is read.
        TransactionLog transaction = transaction();
        // Throws for an item type that describe does not handle, so no worker is queued for that
        // item.
        Properties meta = describe(uri, item);
        Map<String, byte[]> files = extraFiles(item);
        StorageTypeMapping mapping = StorageTypeMapping.forItemType(uri.getItemType());
        String path = ItemDAO.itemPath(uri);
        // The storage path is written into the meta as well, so the stored meta records where the
        // item lives.
        meta.setProperty("path", path);
        // Null references are passed on as null, which the overloads document as leaving the
        // stored references as they are. A set, even an empty one, is converted to URI strings.
        transaction.addTransactionWorker(new ItemDeployWorker(publicationOf(uri), mapping, path, uri.toString(), meta,
                content, files, references == null ? null : toStrings(references), transaction.getTransactionId()));
        // A component presentation queues a second worker after the item worker, carrying the meta
        // of its template as built by templateMeta.
        if (item instanceof ComponentPresentation presentation) {
            transaction.addTransactionWorker(new ComponentPresentationTemplateMetaWorker(uri,
                    templateMeta(presentation.getTemplateKey()), transaction.getTransactionId()));
        }
    }

    /**
     * Deploys an item without a file; null references leave those stored for it as they are.
     */
    public static void deploy(TCDURI uri, Object item, Set<TCDURI> references, Function<File, byte[]> reader,
                              BiConsumer<File, byte[]> writer) throws StorageException {
        deploy(uri, item, null, references, reader, writer);
    }

    /**
     * Deploys an item with its file, leaving the references stored for it as they are.
     */
    public static void deploy(TCDURI uri, Object item, File content, Function<File, byte[]> reader,
                              BiConsumer<File, byte[]> writer) throws StorageException {
        deploy(uri, item, content, null, reader, writer);
    }

    /**
     * Deploys an item with neither a file nor a change to its stored references.
     */
    public static void deploy(TCDURI uri, Object item, Function<File, byte[]> reader, BiConsumer<File, byte[]> writer)
            throws StorageException {
        deploy(uri, item, null, null, reader, writer);
    }

    /**
     * Deploys a schema known by an outside id, with the items whose content uses it as its
     * references. It is kept in the publication of its key, or in publication 0 when that is unknown.
     */
    public static void deployExternalSchema(String externalId, SchemaKey schema, Set<TCDURI> references, File content,
                                            Function<File, byte[]> reader, BiConsumer<File, byte[]> writer)
            throws StorageException {
        TransactionLog transaction = transaction();
        // A schema key without an id is stored under publication 0; otherwise the publication of
        // the id is used.
        int publicationId = schema.getId() == null ? 0 : schema.getId().getPublicationId();
        // For example, publication 5 gives "5/", then the SCHEMA folder name, "/" and the external
        // id passed through FSStore.safeName, so the file name comes from the external id and not
        // from a TCD URI.
        String path = publicationId + "/" + StorageTypeMapping.SCHEMA.getFolder() + "/" + FSStore.safeName(externalId);
        Properties meta = new Properties();
        meta.setProperty("uri", externalId);
        // An external schema has no TCDURI, so the meta uri is the external id and the item type
        // is written as the fixed string "8" instead of being taken from a URI.
        meta.setProperty("itemType", "8");
        meta.setProperty("path", path);
        put(meta, "name", schema.getName());
        put(meta, "title", schema.getTitle());
        // External schemas carry no side files, hence the empty map.
        transaction.addTransactionWorker(new ItemDeployWorker(publicationId, StorageTypeMapping.SCHEMA, path, externalId,
                meta, content, new HashMap<>(), toStrings(references), transaction.getTransactionId()));
    }

    public static void undeploy(TCDURI uri) throws StorageException {
        // The single-argument form removes dependants too.
        undeploy(uri, true);
    }

    /**
     * Removes an item and the references it makes; with dependants, a component takes its
     * component presentations with it.
     */
    public static void undeploy(TCDURI uri, boolean withDependants) throws StorageException {
        TransactionLog transaction = transaction();
        // Undeploy needs no item, meta or files, only the URI and the dependants flag.
        transaction.addTransactionWorker(new ItemUndeployWorker(uri, withDependants, transaction.getTransactionId()));
    }

    private static TransactionLog transaction() throws StorageException {
        TransactionLog transaction = LocalThreadTransaction.get();
        // A null from LocalThreadTransaction means no transaction is bound to this thread, and
        // every public method fails here with StorageException.
        if (transaction == null) {
            throw new StorageException("No transaction is bound to this thread");
        }
        return transaction;
    }

    /**
     * Publication items are stored under their own id: for a publication whose item id is 7 the
     * result is 7, whatever publication id the URI carries. Other items use the URI's publication
     * id.
     */
    private static int publicationOf(TCDURI uri) {
        return StorageTypeMapping.forItemType(uri.getItemType()) == StorageTypeMapping.PUBLICATION
                ? uri.getItemId() : uri.getPublicationId();
    }

    /**
     * The results are collected into a set, so URIs with the same string form collapse into one
     * entry and their order is not kept.
     */
    private static Set<String> toStrings(Set<TCDURI> uris) {
        return uris.stream().map(TCDURI::toString).collect(Collectors.toSet());
    }

    /**
     * Starts from the four URI-derived keys that every item gets, then adds keys by item type. The
     * instanceof chain is checked in order and the first match wins, so an object matching two
     * branches gets only the earlier branch's keys.
     */
    private static Properties describe(TCDURI uri, Object item) throws StorageException {
        Properties meta = new Properties();
        meta.setProperty("uri", uri.toString());
        meta.setProperty("itemType", String.valueOf(uri.getItemType()));
        meta.setProperty("publicationId", String.valueOf(publicationOf(uri)));
        meta.setProperty("itemId", String.valueOf(uri.getItemId()));
        if (item instanceof Page page) {
            put(meta, "id", page.getId());
            put(meta, "title", page.getTitle());
            put(meta, "schemaId", page.getSchemaId());
            put(meta, "schemaNamespace", page.getSchemaNamespace());
            put(meta, "charset", page.getCharsetName());
        } else if (item instanceof Component component) {
            put(meta, "id", component.getId());
            put(meta, "title", component.getTitle());
            put(meta, "schemaId", component.getSchemaId());
            put(meta, "schemaNamespace", component.getSchemaNamespace());
            meta.setProperty("multimedia", String.valueOf(component.isMultimedia()));
        } else if (item instanceof com.telmerex.transport.transportpackage.json.Component component) {
            put(meta, "title", component.getTitle());
            put(meta, "schemaId", component.getSchema() == null ? null : component.getSchema().getId());
        } else if (item instanceof ComponentPresentation presentation) {
            // Only the item ids of the component and the template are kept, not their full URIs.
            meta.setProperty("componentId", String.valueOf(presentation.getComponentKey().getId().getItemId()));
            meta.setProperty("templateId", String.valueOf(presentation.getTemplateKey().getId().getItemId()));
            put(meta, "rendered", presentation.isRendered());
            put(meta, "contentType", presentation.getComponentPresentationMetaFacade().getContentType());
            put(meta, "charset", presentation.getComponentPresentationMetaFacade().getCharsetName());
        } else if (item instanceof Binary binary) {
            put(meta, "id", binary.getId());
            put(meta, "variantId", binary.getVariantId());
            put(meta, "binaryPath", binary.getPath());
            put(meta, "mimeType", binary.getType());
            put(meta, "urlPath", binary.getURLPath());
            put(meta, "structureGroupId", binary.getStructureGroupId());
        } else if (item instanceof SchemaKey schema) {
            put(meta, "id", schema.getId());
            put(meta, "name", schema.getName());
            put(meta, "title", schema.getTitle());
        } else if (item instanceof TemplateKey template) {
            // Templates reuse templateMeta, so a deployed template and the extra worker queued for
            // a component presentation describe a template with the same keys.
            meta.putAll(templateMeta(template));
        } else if (item instanceof Publication publication) {
            meta.putAll(publication.toProperties());
        } else if (item instanceof Collection<?> keywords) {
            // Any Collection is taken as a keyword list. The meta records only its size, for
            // example "3" for three keywords, and the keywords themselves go to keywords.txt.
            meta.setProperty("keywords", String.valueOf(keywords.size()));
        } else {
            // Item types not matched above end here, which stops the deploy before anything is
            // queued.
            throw new StorageException("Cannot deploy " + item + " as " + uri);
        }
        return meta;
    }

    /**
     * Returns the side files to store beside the item, keyed by file name; item types without side
     * files get an empty map.
     */
    private static Map<String, byte[]> extraFiles(Object item) throws StorageException {
        Map<String, byte[]> files = new HashMap<>();
        if (item instanceof Component component) {
            // No customMeta.xml is produced when the component has no custom meta node.
            putXml(files, "customMeta.xml", component.getComponentMetaFacade().getCustomMeta());
        } else if (item instanceof Binary binary) {
            putXml(files, "customMeta.xml", binary.getCustomMeta());
        } else if (item instanceof com.telmerex.transport.transportpackage.json.Component component) {
            try {
                files.put("component.json", OBJECT_MAPPER.writeValueAsBytes(component));
            } catch (JsonProcessingException e) {
                throw new StorageException("Cannot write component " + component, e);
            }
        } else if (item instanceof Collection<?> keywords) {
            StringBuilder lines = new StringBuilder();
            for (Object keyword : keywords) {
                Keyword k = (Keyword) keyword;
                // Writes one tab-separated line per keyword: URI, title, parent URI, metadata and
                // the identification flag. StringBuilder writes a null field as the text "null",
                // so a keyword titled Red with no parent gives its URI, a tab, Red, a tab, then
                // null.
                lines.append(k.getKeywordURI()).append('\t').append(k.getTitle()).append('\t')
                        .append(k.getParentURI()).append('\t').append(k.getMetadata()).append('\t')
                        .append(k.isUsedForIdentification()).append('\n');
            }
            files.put("keywords.txt", lines.toString().getBytes(StandardCharsets.UTF_8));
        }
        return files;
    }

    /**
     * dynamic is always written; the other three keys are written only when they are non-null.
     */
    private static Properties templateMeta(TemplateKey template) {
        Properties meta = new Properties();
        put(meta, "templateId", template.getId());
        put(meta, "name", template.getName());
        put(meta, "type", template.getType());
        meta.setProperty("dynamic", String.valueOf(template.isDynamic()));
        return meta;
    }

    private static void putXml(Map<String, byte[]> files, String name, Node node) throws StorageException {
        if (node == null) {
            return;
        }
        try {
            StringWriter xml = new StringWriter();
            // An identity transform writes the node and its subtree as XML text, which is then
            // stored as UTF-8 bytes.
            TRANSFORMER_FACTORY.newTransformer().transform(new DOMSource(node), new StreamResult(xml));
            files.put(name, xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (TransformerException e) {
            throw new StorageException("Cannot write " + name, e);
        }
    }

    /**
     * A null value leaves the key out entirely instead of storing the text "null", so readers see
     * a missing key.
     */
    private static void put(Properties meta, String name, Object value) {
        if (value != null) {
            meta.setProperty(name, value.toString());
        }
    }
}
