/*
 * A singleton Function that turns a string id into a TCMURI through ItemsParser. It rethrows the
 * checked ProcessingException as a RuntimeException, because Function.apply cannot declare it.
 */
package com.jaldeza.delivery.deployer.steps.util;

import com.telmerex.data.ItemsParser;
import com.telmerex.deployer.ProcessingException;
import com.telmerex.util.TCMURI;

import java.util.function.Function;

public enum IdToTcmUriFunc implements Function<String, TCMURI> {
    INSTANCE;

    @Override
    public TCMURI apply(String id) {
        try {
            return ItemsParser.toTCMURI(id);
        } catch (ProcessingException e) {
            throw new RuntimeException(e);
        }
    }
}
