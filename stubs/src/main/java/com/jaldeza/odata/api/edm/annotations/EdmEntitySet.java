/*
 * Stand-in for the annotation of the same name in the maker's OData library: it marks the EDM
 * classes that the stand-in OData client (com.jaldeza.odata.client) maps to and from JSON.
 */
package com.jaldeza.odata.api.edm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EdmEntitySet {
    String name();
}
