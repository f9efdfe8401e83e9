/*
 * Builds UpdateByQueryEntity objects from JSON by handing the parser to a stored ObjectMapper that
 * binds the value to one concrete implementation class given at construction.
 */
package com.jaldeza.delivery.iq.index.models.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jaldeza.delivery.iq.index.api.data.UpdateByQueryEntity;

import java.io.IOException;

public class UpdateByQueryEntityDeserializer extends StdDeserializer<UpdateByQueryEntity> {
    private ObjectMapper objectMapper;

    private Class<? extends UpdateByQueryEntity> implementation;

    public UpdateByQueryEntityDeserializer(ObjectMapper objectMapper, Class<? extends UpdateByQueryEntity> implementation) {
        // Null is cast to Class<?> to choose a single StdDeserializer constructor; the handled
        // type is left unset, so the two stored fields carry the real target.
        super((Class<?>) null);
        this.objectMapper = objectMapper;
        this.implementation = implementation;
    }

    @Override
    public UpdateByQueryEntity deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        return this.objectMapper.readValue(jsonParser, implementation);
    }
}
