/*
 * Maps JSON onto the BinaryEntity type by letting the stored ObjectMapper read each value as the
 * implementation class fixed when the deserializer is built.
 */
package com.jaldeza.delivery.iq.index.models.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jaldeza.delivery.iq.index.api.data.BinaryEntity;

import java.io.IOException;

public class BinaryEntityDeserializer extends StdDeserializer<BinaryEntity> {

    private ObjectMapper objectMapper;

    private Class<? extends BinaryEntity> implementation;

    public BinaryEntityDeserializer(ObjectMapper objectMapper, Class<? extends BinaryEntity> implementation) {
        super((Class<?>) null);
        this.objectMapper = objectMapper;
        this.implementation = implementation;
    }

    @Override
    public BinaryEntity deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
        // Delegates to the stored mapper's readValue, so that mapper's configuration applies and
        // the DeserializationContext argument is ignored; read failures surface as IOException.
        return objectMapper.readValue(jsonParser, implementation);
    }
}
