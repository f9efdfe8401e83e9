/*
 * A singleton Function that maps a TcmItem to the item id of its CMURI. It returns null for a null
 * item or a null CMURI, and rethrows a ParseException unchecked.
 */
package com.jaldeza.delivery.deployer.steps.util;

import com.telmerex.transport.transportpackage.json.TcmItem;
import com.telmerex.util.CMURI;

import java.text.ParseException;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public enum TcmItemToItemIdFunc implements Function<TcmItem, Integer> {
    INSTANCE;

    @Nullable
    @Override
    public Integer apply(TcmItem tcmItem) {
        CMURI uri;
        try {
            uri = tcmItem == null ? null : tcmItem.getCMURI();
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        return uri == null ? null : uri.getItemId();

    }
}
