/*
 * Supplies one shared Jackson ObjectMapper, configured once at class load. It ignores unknown JSON
 * properties and registers Jdk8Module. It routes the IndexConfiguration, IndexEntity and
 * EntityMapping interfaces to custom deserializers that fall back to default concrete classes.
 * serialize propagates failures to the caller. The two deserialize methods log an IOException and
 * return an empty Optional instead.
 */
package com.jaldeza.delivery.iq.index.client.http.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.jaldeza.delivery.iq.index.api.data.EntityMapping;
import com.jaldeza.delivery.iq.index.api.data.IndexConfiguration;
import com.jaldeza.delivery.iq.index.api.data.IndexEntity;
import com.jaldeza.delivery.iq.index.models.BaseIndexEntity;
import com.jaldeza.delivery.iq.index.models.DefaultEntityMapping;
import com.jaldeza.delivery.iq.index.models.DefaultIndexConfiguration;
import com.jaldeza.delivery.iq.index.models.deserializers.EntityMappingDeserializer;
import com.jaldeza.delivery.iq.index.models.deserializers.IndexConfigurationDeserializer;
import com.jaldeza.delivery.iq.index.models.deserializers.IndexEntityDeserializer;
import com.jaldeza.delivery.iq.query.api.QueryResult;
import com.jaldeza.delivery.iq.query.api.QueryResultData;

import java.io.IOException;
import java.util.Optional;

import okhttp3.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Json {

    /**
     * With FAIL_ON_UNKNOWN_PROPERTIES off, extra fields in a payload are skipped instead of
     * failing the whole read.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).
            registerModule(new Jdk8Module());
    private static final Logger LOG = LoggerFactory.getLogger(Json.class);

    static {
        // Each deserializer receives this same mapper. Static initializers run in textual order,
        // so the field above is already built when this block runs.
        OBJECT_MAPPER.registerModule(new SimpleModule().addDeserializer(IndexConfiguration.class,
                new IndexConfigurationDeserializer(OBJECT_MAPPER, DefaultIndexConfiguration.class)));
        OBJECT_MAPPER.registerModule(new SimpleModule().addDeserializer(IndexEntity.class,
                new IndexEntityDeserializer(OBJECT_MAPPER, BaseIndexEntity.class)));
        OBJECT_MAPPER.registerModule(new SimpleModule().addDeserializer(EntityMapping.class,
                new EntityMappingDeserializer(OBJECT_MAPPER, DefaultEntityMapping.class)));
    }

    private Json() {
    }

    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    public static String serialize(Object object) throws JsonProcessingException {
            return OBJECT_MAPPER.writeValueAsString(object);
    }

    /**
     * A mixin added here changes the shared mapper for every later serialize and deserialize call
     * in the process.
     */
    public static void addMixinToObjectMapper(Class<?> target, Class<?> mixinSource) throws JsonProcessingException {
            OBJECT_MAPPER.addMixIn(target, mixinSource);
    }

    public static <T> Optional<T> deserialize(String body, Class<T> returnType) {
        try {
            // A JSON literal null yields an empty Optional, the same result as a parse failure.
            return Optional.ofNullable(OBJECT_MAPPER.readValue(body, returnType));
        } catch (IOException e) {
            LOG.error(e.getLocalizedMessage(), e);
        }
        return Optional.empty();
    }

    public static <T extends QueryResultData<R>, R extends QueryResult> Optional<T> deserializeWithResultSet(
            final Response response, final Class<T> resultSetClass) {
        try {
            // The OkHttp body is read fully into a string, which consumes it.
            // JsonProcessingException extends IOException, so both read errors and parse errors
            // land in the catch below.
            return Optional.of(OBJECT_MAPPER.readValue(response.body().string(), resultSetClass));
        } catch (IOException e) {
            LOG.error(e.getLocalizedMessage(), e);
        }
        return Optional.empty();
    }

}
