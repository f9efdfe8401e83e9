/*
 * Gives access to a transport package's instruction items and schemas, and converts item ids into
 * a form with an underscore. getSchemas is static so that static code such as the schema scanner
 * can call it without an instance.
 */
package com.jaldeza.delivery.deployer.steps.providers;

import com.jaldeza.delivery.deployer.steps.TelmerexContentDataException;
import com.telmerex.transport.transportpackage.TransportPackage;
import com.telmerex.transport.transportpackage.json.Item;
import com.telmerex.transport.transportpackage.json.SchemaItem;

import java.text.ParseException;
import java.util.List;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class TransportPackageItemsProvider {

    private static final Logger LOG = LoggerFactory.getLogger(TransportPackageItemsProvider.class);

    /**
     * Item-type suffix that convertItemId strips from component ids.
     */
    private static final String COMPONENT_ITEM_TYPE = "-16";

    public Stream<Item> getAllItems(TransportPackage transportPackage){
        return  transportPackage.getPackageInstructions().getAllItems();
    }

    public static List<SchemaItem> getSchemas(TransportPackage transportPackage) {
        return getPackageInstructions(transportPackage).getSchemas();
    }

    private static com.telmerex.transport.transportpackage.json.Package getPackageInstructions(TransportPackage transportPackage) {
        return transportPackage.getPackageInstructions();
    }

    /**
     * Replaces "tcm:" with "tcm_" and drops a trailing "-16". Example: "tcm:5-123-16" becomes
     * "tcm_5-123", while "tcm:5-124-64" keeps its suffix as "tcm_5-124-64".
     */
    public String convertItemId(Item item) {
        try {
            String itemId = item.getId().toString().replace("tcm:", "tcm_");
            if (itemId.endsWith(COMPONENT_ITEM_TYPE)) {
                itemId = itemId.substring(0, itemId.length() - COMPONENT_ITEM_TYPE.length());
            }
            return itemId;
        } catch (ParseException e) {
            LOG.error("Failed to parse itemId of an item: {}", item.getFileName(), e);
            throw new TelmerexContentDataException("Failed to parse itemId of an item: " + item.getFileName(), e);
        }
    }
}
