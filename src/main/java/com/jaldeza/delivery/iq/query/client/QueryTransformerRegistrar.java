/*
 * Keeps one process-wide table from result-type keys to transformer names, filled through either
 * add overload and read by getName. The class-pair overload and getName both turn the pair into a
 * QtResultTypes key through getKey, so a lookup finds a registration only when those keys are
 * equal.
 */
package com.jaldeza.delivery.iq.query.client;

import com.jaldeza.delivery.iq.query.api.QueryResult;
import com.jaldeza.delivery.iq.query.api.QueryResultData;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum QueryTransformerRegistrar {

    INSTANCE;

    private static final Logger LOG = LoggerFactory.getLogger(QueryTransformerRegistrar.class);
    /**
     * Static concurrent map shared by every caller; it rejects null keys and values, and
     * registering the same key again keeps only the latest name.
     */
    private static final Map<QtResultTypes, String> TRANSFORMERS = new ConcurrentHashMap<>();

    public void add(QtResultTypes resultType, String name) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(resultType);

        LOG.info("Registering ResultType:'" + resultType.toString() + "' Transformer:" + name);

        TRANSFORMERS.put(resultType, name);
    }

    public void add(Class<? extends QueryResultData> resultDataClass,
                    Class<? extends QueryResult> resultClass,
                    String name) {
        Objects.requireNonNull(name);
        Objects.requireNonNull(resultClass);
        Objects.requireNonNull(resultDataClass);

        LOG.info("Registering ResultDataClass:'" + resultDataClass.getCanonicalName() + "' " +
                "ResultClass:'" + resultClass.getCanonicalName() + "' Transformer:" + name);

        TRANSFORMERS.put(getKey(resultDataClass, resultClass), name);
    }

    public Optional<String> getName(Class<? extends QueryResultData> resultDataClass,
                                    Class<? extends QueryResult> resultClass) {
        return Optional.ofNullable(TRANSFORMERS.get(getKey(resultDataClass, resultClass)));
    }

    QtResultTypes getKey(Class<? extends QueryResultData> resultDataClass,
                         Class<? extends QueryResult> resultClass) {
        // The result class is passed first to QtResultTypes.of, the reverse of this method's
        // parameter order.
        return QtResultTypes.of(resultClass, resultDataClass);
    }
}
