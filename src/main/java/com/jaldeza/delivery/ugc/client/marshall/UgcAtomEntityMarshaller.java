/*
 * Builds the shared Atom entity marshaller from the given entity classes and base service URL,
 * with a new UgcAtomRenderer as its renderer.
 */
package com.jaldeza.delivery.ugc.client.marshall;

import com.jaldeza.odata.client.marshall.AtomEntityMarshaller;

public class UgcAtomEntityMarshaller extends AtomEntityMarshaller {

    public UgcAtomEntityMarshaller(Iterable<Class<?>> edmEntityClasses,
                                   String baseServiceUrl) {

        super(edmEntityClasses,
                baseServiceUrl,
                new UgcAtomRenderer());
    }
}
