/*
 * Jackson deserializer for the BulkEntity interface that does no parsing of its own: it hands the
 * current parser to a separately held ObjectMapper and asks it to build the configured concrete
 * class.
 */
package com.jaldeza.delivery.iq.index.models.deserializers;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jaldeza.delivery.iq.index.api.data.BulkEntity;

import java.io.IOException;

public class BulkEntityDeserializer extends StdDeserializer<BulkEntity> {
    private ObjectMapper objectMapper;
    private Class<? extends BulkEntity> implementation;

    public BulkEntityDeserializer(ObjectMapper objectMapper, Class<? extends BulkEntity> implementation) {
        // No handled type is passed to the base class; the concrete target type is carried in the
        // implementation field instead.
        super((Class<?>) null);
        this.objectMapper = objectMapper;
        this.implementation = implementation;
    }

    @Override
    public BulkEntity deserialize(JsonParser parser, DeserializationContext context)
            throws IOException {
        // Reads the value at the parser's current position as the implementation class and returns
        // it through the interface type.
        return this.objectMapper.readValue(parser, this.implementation);
    }
}
