/*
 * Checks the UGC settings and loads the entity classes when constructed, then serves both to the
 * OData client factory through the two getters. Construction fails at once with
 * IllegalStateException when ServiceUri is missing or empty, or when a class name cannot be
 * loaded.
 */
package com.jaldeza.delivery.ugc.client.impl;

import com.jaldeza.odata.client.api.ODataClientComponentsProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Hands the UGC service address and the UGC entity classes to the OData client factory.
 */
class UgcClientComponentsProvider implements ODataClientComponentsProvider {

    private static final String SERVICE_URI = "ServiceUri";

    private final String serviceUri;

    private final List<Class<?>> entityClasses = new ArrayList<>();

    UgcClientComponentsProvider(final Set<String> entityClassNames, final Properties ugcConfiguration) {
        this.serviceUri = ugcConfiguration.getProperty(SERVICE_URI);
        if (serviceUri == null || serviceUri.isEmpty()) {
            throw new IllegalStateException("UGC configuration has no " + SERVICE_URI);
        }
        // Classes are loaded in the set's iteration order, and the first unknown name stops
        // construction with the ClassNotFoundException as the cause.
        for (String className : entityClassNames) {
            try {
                entityClasses.add(Class.forName(className));
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("UGC entity class not found: " + className, e);
            }
        }
    }

    @Override
    public String getServiceUri() {
        return serviceUri;
    }

    @Override
    public Collection<Class<?>> getEntityClasses() {
        // Returns the internal list itself, so callers see and can change the same instance.
        return entityClasses;
    }
}
