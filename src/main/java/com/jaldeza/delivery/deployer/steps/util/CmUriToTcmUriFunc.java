/*
 * A singleton Function that converts a CMURI into a TCMURI by copying its publication id, item id,
 * item type and version, so it can be passed to stream mapping calls.
 */
package com.jaldeza.delivery.deployer.steps.util;

import com.telmerex.util.CMURI;
import com.telmerex.util.TCMURI;

import java.util.function.Function;

public enum CmUriToTcmUriFunc implements Function<CMURI, TCMURI> {
    INSTANCE;

    @Override
    public TCMURI apply(CMURI cmuri) {
        // A null argument throws NullPointerException here.
        int publicationId = cmuri.getPublicationId();
        int itemId = cmuri.getItemId();
        int itemType = cmuri.getItemType();
        int version = cmuri.getVersion();
        return new TCMURI(publicationId, itemId, itemType, version);
    }
}
