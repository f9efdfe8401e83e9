/*
 * Binds JSON to IndexConfiguration by delegating the whole value to an injected ObjectMapper,
 * which reads it as the implementation class passed to the constructor.
 */
package com.jaldeza.delivery.iq.index.models.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jaldeza.delivery.iq.index.api.data.IndexConfiguration;

import java.io.IOException;

public class IndexConfigurationDeserializer extends StdDeserializer<IndexConfiguration> {

    private ObjectMapper objectMapper;

    private Class<? extends IndexConfiguration> implementation;

    public IndexConfigurationDeserializer(ObjectMapper objectMapper, Class<? extends IndexConfiguration> implementation) {
        super((Class<?>) null);
        this.objectMapper = objectMapper;
        this.implementation = implementation;
    }

    @Override
    public IndexConfiguration deserialize(JsonParser jsonParser, DeserializationContext ctxt) throws IOException {
        // Reads with the stored mapper's own settings rather than the caller's
        // DeserializationContext, and passes any IOException from parsing or binding straight to
        // the caller.
        return objectMapper.readValue(jsonParser, implementation);
    }
}
