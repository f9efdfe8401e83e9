/*
 * Stand-in for the maker's TCDL transformer library (not published): creates the processor class
 * a module configures.
 */
package com.telmerex.tcdl.transformer;

import com.telmerex.configuration.ConfigurationException;

public final class TCDLProcessorProvider {

    private TCDLProcessorProvider() {
    }

    public static TCDLProcessor forClassName(String className) throws ConfigurationException {
        try {
            return Class.forName(className).asSubclass(TCDLProcessor.class).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new ConfigurationException("Unable to create TCDL processor " + className, e);
        }
    }
}
