/*
 * Stand-in for the content storage library's item DAO (the maker's broker/storage library, not
 * published). An item is a folder <publication>/<kind>/<ids> in the file-system content storage
 * holding meta.properties, its deployed file under content/ and, for data items, content.json.
 * A binary is <publication>/binaries/<item>/<variant, or "default">.
 */
package com.telmerex.storage.dao;

import com.telmerex.broker.StorageException;
import com.telmerex.storage.ComponentMeta;
import com.telmerex.storage.StorageTypeMapping;
import com.telmerex.storage.filesystem.FSStore;
import com.telmerex.transport.transportpackage.Component;
import com.telmerex.util.TCDURI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ItemDAO {

    public static final String META = "meta.properties";

    private final FSStore store;

    private final int publicationId;

    private final StorageTypeMapping mapping;

    public ItemDAO(FSStore store, int publicationId, StorageTypeMapping mapping) {
        this.store = store;
        this.publicationId = publicationId;
        this.mapping = mapping;
    }

    public Object findByPrimaryKey(int publicationId, int itemId, ItemTypeSelector selector) throws StorageException {
        Properties meta = readMeta(publicationId + "/" + selector.getMapping().getFolder() + "/" + itemId);
        return meta == null ? null : new ComponentMeta(meta);
    }

    /**
     * Fills the full custom meta of a component: its custom meta with each field marked with the
     * type the component's schema gives it.
     */
    public void setFullCustomMeta(Component.ComponentMetaFacade facade) {
        Node customMeta = facade.getCustomMeta();
        if (customMeta == null) {
            return;
        }
        Node fullCustomMeta = customMeta.cloneNode(true);
        Map<String, String> types = facade.getTypeMap();
        for (Node field = fullCustomMeta.getFirstChild(); field != null; field = field.getNextSibling()) {
            String name = field.getLocalName() != null ? field.getLocalName() : field.getNodeName();
            if (field instanceof Element && types != null && types.containsKey(name)) {
                ((Element) field).setAttribute("type", types.get(name));
            }
        }
        facade.setCustomMeta(fullCustomMeta);
    }

    /**
     * Replaces the meta and the deployed file (when given) of the item in the given folder; other
     * files of the item (e.g. its content data) stay.
     */
    public void store(String itemPath, Properties meta, String contentName, byte[] content) throws StorageException {
        store.delete(itemPath + "/content");
        store.write(itemPath + "/" + META, toBytes(meta));
        if (content != null) {
            store.write(itemPath + "/content/" + contentName, content);
        }
    }

    /**
     * Adds a named file to a stored item.
     */
    public void storeFile(String itemPath, String name, byte[] content) throws StorageException {
        store.write(itemPath + "/" + name, content);
    }

    /**
     * Removes the item; a binary URI without a variant removes every variant of the binary.
     */
    public void remove(TCDURI uri) throws StorageException {
        String path = itemPath(uri);
        if (isBinary(uri) && uri.getVariantId() == null) {
            path = path.substring(0, path.lastIndexOf('/'));
        }
        remove(path);
    }

    public void remove(String itemPath) throws StorageException {
        store.delete(itemPath);
    }

    /**
     * Metas of all items of this DAO's kind in its publication (for binaries, of every variant).
     */
    public List<Properties> findAll() throws StorageException {
        String folder = publicationId + "/" + mapping.getFolder();
        List<Properties> all = new ArrayList<>();
        for (String item : store.list(folder)) {
            List<String> paths = mapping == StorageTypeMapping.BINARY_META
                    ? store.list(folder + "/" + item).stream().map(v -> folder + "/" + item + "/" + v).collect(Collectors.toList())
                    : Arrays.asList(folder + "/" + item);
            for (String path : paths) {
                Properties meta = readMeta(path);
                if (meta != null) {
                    all.add(meta);
                }
            }
        }
        return all;
    }

    /**
     * The folder of an item. A publication is kept in its own publication.
     */
    public static String itemPath(TCDURI uri) {
        StorageTypeMapping kind = StorageTypeMapping.forItemType(uri.getItemType());
        int publication = kind == StorageTypeMapping.PUBLICATION ? uri.getItemId() : uri.getPublicationId();
        String ids = Arrays.stream(uri.getItemIds()).mapToObj(Long::toString).collect(Collectors.joining("-"));
        String path = publication + "/" + kind.getFolder() + "/" + ids;
        if (kind == StorageTypeMapping.BINARY_META) {
            path += "/" + (uri.getVariantId() == null ? "default" : FSStore.safeName(uri.getVariantId()));
        }
        return path;
    }

    private static boolean isBinary(TCDURI uri) {
        return StorageTypeMapping.forItemType(uri.getItemType()) == StorageTypeMapping.BINARY_META;
    }

    private Properties readMeta(String path) throws StorageException {
        byte[] bytes = store.read(path + "/" + META);
        if (bytes == null) {
            return null;
        }
        try {
            Properties meta = new Properties();
            meta.load(new ByteArrayInputStream(bytes));
            return meta;
        } catch (IOException e) {
            throw new StorageException("Unreadable meta of " + path, e);
        }
    }

    private static byte[] toBytes(Properties meta) throws StorageException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            meta.store(out, null);
            return out.toByteArray();
        } catch (IOException e) {
            throw new StorageException("Unable to write meta", e);
        }
    }
}
