/*
 * Produces EntityMapping instances from JSON by binding each value to one concrete implementation
 * class through a separately supplied ObjectMapper.
 */
package com.jaldeza.delivery.iq.index.models.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jaldeza.delivery.iq.index.api.data.EntityMapping;

import java.io.IOException;

public class EntityMappingDeserializer extends StdDeserializer<EntityMapping> {

    private ObjectMapper objectMapper;

    private Class<? extends EntityMapping> implementation;

    public EntityMappingDeserializer(ObjectMapper objectMapper, Class<? extends EntityMapping> implementation) {
        // Casting null to Class<?> picks one StdDeserializer constructor out of its overloads;
        // handledType() then reports null instead of EntityMapping.
        super((Class<?>) null);
        this.objectMapper = objectMapper;
        this.implementation = implementation;
    }

    @Override
    public EntityMapping deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
        return objectMapper.readValue(jsonParser, implementation);
    }
}
