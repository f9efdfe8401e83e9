/*
 * Deserializes IndexEntity values by redirecting Jackson to a concrete implementation class and an
 * ObjectMapper, both fixed when the instance is built.
 */
package com.jaldeza.delivery.iq.index.models.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jaldeza.delivery.iq.index.api.data.IndexEntity;

import java.io.IOException;

public class IndexEntityDeserializer extends StdDeserializer<IndexEntity> {

    private ObjectMapper objectMapper;

    /**
     * Target class for every read; it must be a type the mapper can bind directly, since
     * deserialize never inspects the JSON to choose one.
     */
    private Class<? extends IndexEntity> implementation;

    public IndexEntityDeserializer(ObjectMapper objectMapper, Class<? extends IndexEntity> implementation) {
        super((Class<?>) null);
        this.objectMapper = objectMapper;
        this.implementation = implementation;
    }

    @Override
    public IndexEntity deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        return objectMapper.readValue(jsonParser, implementation);
    }
}
