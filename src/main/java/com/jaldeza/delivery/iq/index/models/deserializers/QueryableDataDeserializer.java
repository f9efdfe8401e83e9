/*
 * Jackson deserializer for QueryableData that delegates to a separately held ObjectMapper, so JSON
 * bound to QueryableData can be built as a chosen subclass.
 */
package com.jaldeza.delivery.iq.index.models.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;

public class QueryableDataDeserializer extends StdDeserializer<QueryableData> {
    private ObjectMapper objectMapper;
    private Class<? extends QueryableData> implementation;

    public QueryableDataDeserializer(ObjectMapper objectMapper, Class<? extends QueryableData> implementation) {
        // No handled type is given to the base class; the subclass to build is kept in the
        // implementation field.
        super((Class<?>) null);
        this.objectMapper = objectMapper;
        this.implementation = implementation;
    }

    @Override
    public QueryableData deserialize(JsonParser jsonParser, DeserializationContext deserializationContext)
            throws IOException {
        // Reads the value at the parser's current position as the configured subclass, returned
        // through the QueryableData type.
        return this.objectMapper.readValue(jsonParser, this.implementation);
    }
}
