/*
 * Stand-in for the maker's OData client library: maps the EDM-annotated entity classes to and from
 * OData JSON. @EdmProperty fields are scalars (dates as ISO-8601 with offset), @EdmNavigationProperty
 * fields are inline entities or arrays of them; nulls are left out, unannotated fields are ignored.
 */
package com.jaldeza.odata.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.jaldeza.odata.api.edm.annotations.EdmEntity;
import com.jaldeza.odata.api.edm.annotations.EdmEntitySet;
import com.jaldeza.odata.api.edm.annotations.EdmNavigationProperty;
import com.jaldeza.odata.api.edm.annotations.EdmProperty;
import com.jaldeza.odata.client.api.exception.ODataClientRuntimeException;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class EdmMapper {

    private final Set<Class<?>> entityClasses;

    EdmMapper(Collection<Class<?>> entityClasses) {
        this.entityClasses = new HashSet<>(entityClasses);
    }

    String entitySet(Class<?> type) {
        EdmEntitySet entitySet = type.getAnnotation(EdmEntitySet.class);
        if (entitySet == null || !entityClasses.contains(type)) {
            throw new ODataClientRuntimeException("Not a registered OData entity class: " + type.getName());
        }
        return entitySet.name();
    }

    /** The key as it goes between parentheses: quoted when the key property is a string. */
    String keyLiteral(Class<?> type, String key) {
        String keyName = type.getAnnotation(EdmEntity.class).key();
        for (Field field : fields(type)) {
            EdmProperty property = field.getAnnotation(EdmProperty.class);
            if (property != null && property.name().equals(keyName) && field.getType() == String.class) {
                return "'" + key.replace("'", "''") + "'";
            }
        }
        return key;
    }

    ObjectNode toJson(Object entity) {
        ObjectNode node = JsonNodeFactory.instance.objectNode();
        try {
            for (Field field : fields(entity.getClass())) {
                Object value = field.get(entity);
                if (value == null) {
                    continue;
                }
                EdmProperty property = field.getAnnotation(EdmProperty.class);
                EdmNavigationProperty navigation = field.getAnnotation(EdmNavigationProperty.class);
                if (property != null) {
                    node.set(property.name(), scalar(value));
                } else if (navigation != null && value instanceof Collection) {
                    ArrayNode array = node.putArray(navigation.name());
                    ((Collection<?>) value).forEach(element -> array.add(toJson(element)));
                } else if (navigation != null) {
                    node.set(navigation.name(), toJson(value));
                }
            }
        } catch (IllegalAccessException e) {
            throw new ODataClientRuntimeException("Can't read entity " + entity.getClass().getName(), e);
        }
        return node;
    }

    <T> T fromJson(JsonNode node, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Field field : fields(type)) {
                EdmProperty property = field.getAnnotation(EdmProperty.class);
                EdmNavigationProperty navigation = field.getAnnotation(EdmNavigationProperty.class);
                String name = property != null ? property.name() : navigation != null ? navigation.name() : null;
                JsonNode value = name == null ? null : node.get(name);
                if (value == null || value.isNull()) {
                    continue;
                }
                if (property != null) {
                    field.set(entity, fromScalar(value, field.getType()));
                } else if (Collection.class.isAssignableFrom(field.getType())) {
                    Class<?> elementType = (Class<?>) ((ParameterizedType) field.getGenericType())
                            .getActualTypeArguments()[0];
                    Collection<Object> elements = Set.class.isAssignableFrom(field.getType())
                            ? new HashSet<>() : new ArrayList<>();
                    value.forEach(element -> elements.add(fromJson(element, elementType)));
                    field.set(entity, elements);
                } else {
                    field.set(entity, fromJson(value, field.getType()));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new ODataClientRuntimeException("Can't create entity " + type.getName(), e);
        }
    }

    private static JsonNode scalar(Object value) {
        JsonNodeFactory factory = JsonNodeFactory.instance;
        if (value instanceof ZonedDateTime) {
            return factory.textNode(DateTimeFormatter.ISO_OFFSET_DATE_TIME.format((ZonedDateTime) value));
        } else if (value instanceof Long || value instanceof Integer) {
            return factory.numberNode(((Number) value).longValue());
        } else if (value instanceof Boolean) {
            return factory.booleanNode((Boolean) value);
        }
        return factory.textNode(value.toString());
    }

    private static Object fromScalar(JsonNode value, Class<?> type) {
        if (type == long.class || type == Long.class) {
            return value.asLong();
        } else if (type == int.class || type == Integer.class) {
            return value.asInt();
        } else if (type == boolean.class || type == Boolean.class) {
            return value.asBoolean();
        } else if (type == ZonedDateTime.class) {
            return ZonedDateTime.parse(value.asText(), DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        }
        return value.asText();
    }

    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> current = type; current != null && current != Object.class; current = current.getSuperclass()) {
            for (Field field : current.getDeclaredFields()) {
                if (field.isAnnotationPresent(EdmProperty.class) || field.isAnnotationPresent(EdmNavigationProperty.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }
}
