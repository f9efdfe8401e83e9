/*
 * Holds just a list of field mappings, which Jackson builds as DefaultMapping objects rather than
 * the DefaultEntityMapping used by DefaultIndexConfiguration.
 */
package com.jaldeza.delivery.iq.index.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.jaldeza.delivery.iq.index.api.data.Mapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Simple Index Configuration which consist only with mappings
 *
 */
public class SimpleIndexConfiguration
{
    @JsonProperty(value = "mappings", required = false)
    private List<Mapping> mappings;

    public List<Mapping> getMappings()
    {
        // An absent list reads as an empty read-only list, so callers never get null back.
        if (mappings == null)
        {
            return Collections.unmodifiableList(new ArrayList<>());
        }
        return Collections.unmodifiableList(mappings);
    }

    @JsonDeserialize(contentAs = DefaultMapping.class)
    public void setMappings(List<Mapping> mappings)
    {
        this.mappings = mappings;
    }
}
