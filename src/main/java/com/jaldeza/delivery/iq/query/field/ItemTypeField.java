/*
 * Query field that matches one item type string and can be negated.
 */
package com.jaldeza.delivery.iq.query.field;

public class ItemTypeField extends BaseField {

    private String itemType;

    public ItemTypeField(boolean negate, String itemType) {
        super(negate);
        this.itemType = itemType;
    }

    public String getItemType() {
        return itemType;
    }
}
