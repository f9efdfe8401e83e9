package com.jaldeza.delivery.deployer.state;

import com.jaldeza.delivery.deployer.api.binarystorage.StorageSelector;
import com.jaldeza.delivery.deployer.api.processing.exception.ProcessingException;
import com.jaldeza.delivery.deployer.api.processing.pipeline.ExecutableStepResult;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.DataType;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.StepData;
import com.jaldeza.delivery.deployer.impl.model.step.BaseStepData;
import com.jaldeza.delivery.deployer.impl.model.step.BlobStepData;
import com.jaldeza.delivery.deployer.impl.model.step.BooleanStepData;
import com.jaldeza.delivery.deployer.impl.model.step.DoubleStepData;
import com.jaldeza.delivery.deployer.impl.model.step.LongStepData;
import com.jaldeza.delivery.deployer.impl.model.step.StringStepData;
import com.jaldeza.delivery.deployer.jpa.domain.ExecutionPropertyEntity;
import com.jaldeza.delivery.deployer.jpa.domain.StepEntityPK;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Converts between persisted execution properties, step results and StepData objects, choosing the
 * typed StepData subclass from the stored type name or the value's class.
 */
@Component
public class StepDataMapperFactory {
    private static final Logger LOG = LoggerFactory.getLogger(StepDataMapperFactory.class);

    @Autowired
    private StorageSelector storageSelector;

    /**
     * Maps given execution properties set according to the data type of each property to a list of {@code StepData}
     * instances. If given properties set contains properties associated with binary data, they are mapped to
     * {@link BlobStepData} instances, otherwise a data type specific instances are created, e.g.
     * {@link StringStepData} for String data.
     *
     * @param properties execution properties set for which a list of corresponding {@link StepData} instances should
     *                   be returned
     * @return a list of {@link StepData} instances corresponding to provided properties set
     */
    public List<StepData> mapExecutionPropertiesToStepData(Set<ExecutionPropertyEntity> properties) {
        // The properties are split into plain-valued and binary-backed groups, which are mapped
        // separately below.
        final Set<ExecutionPropertyEntity> withoutBinaryAssociated = properties.stream()
                .filter(property -> !property.hasBinaryAssociated())
                .collect(Collectors.toSet());

        final Set<ExecutionPropertyEntity> withBinaryAssociated = properties.stream()
                .filter(ExecutionPropertyEntity::hasBinaryAssociated)
                .collect(Collectors.toSet());

        List<StepData> result = new ArrayList<>(properties.size());
        // The result lists plain-valued properties first, then binary-backed ones; order within
        // each group follows set iteration and is not defined.
        result.addAll(mapExecutionPropertiesToStringStepData(withoutBinaryAssociated));
        result.addAll(mapExecutionPropertiesToBlobStepData(withBinaryAssociated));

        return result;
    }

    /**
     * Maps given execution property to a {@code StepData} instance based on its data type. In case a property has
     * a binary data associated with it, a {@link BlobStepData} instance is returned which refers to the binary
     * storage location held by the property.
     *
     * @param property an execution property to be mapped to a corresponding {@link StepData} instance
     * @return an {@link StepData} instance corresponding to provided execution property
     */
    public StepData mapExecutionPropertyToStepData(ExecutionPropertyEntity property) {
        return property.hasBinaryAssociated()
                ? mapExecutionPropertyToBlobStepData(property)
                : mapExecutionPropertyToStringStepData(property);
    }

    /**
     * Creates an instance of {@link ExecutionPropertyEntity} which associates the key of given {@link BlobStepData}
     * with the location of its binary data.
     *
     * @param blobStepData {@link BlobStepData} instance whose key is transferred to a newly created instance
     *                     of an ExecutionPropertyEntity
     * @param binaryLocation location of the associated binary, stored as the property value
     * @return {@link ExecutionPropertyEntity} instance that represents an association of a step's execution with
     * a binary location
     */
    public ExecutionPropertyEntity createExecutionPropertyAssociationForBlobStepData(BlobStepData blobStepData,
                                                                                     String binaryLocation) {
        ExecutionPropertyEntity executionPropertyEntity = new ExecutionPropertyEntity();
        executionPropertyEntity.setKey(blobStepData.getKey());
        executionPropertyEntity.setValue(binaryLocation);
        // The property value holds the binary location, so the data type is recorded as String,
        // while the binary flag set below marks it as a reference to binary data.
        executionPropertyEntity.setDataType(DataType.STRING.getJavaType().getName());
        // This flag makes mapExecutionPropertyToStepData rebuild the property as a BlobStepData
        // and not as plain string data.
        executionPropertyEntity.setHasBinaryAssociated(true);

        return executionPropertyEntity;
    }

    private List<StepData> mapExecutionPropertiesToStringStepData(
            Set<ExecutionPropertyEntity> executionProperties) {
        Objects.requireNonNull(executionProperties);
        return executionProperties.stream()
                .map(this::mapExecutionPropertyToStringStepData)
                .collect(Collectors.toList());
    }

    private StepData mapExecutionPropertyToStringStepData(ExecutionPropertyEntity property) {
        Objects.requireNonNull(property);
        final BaseStepData baseStepData;
        // The data type column holds a Java class name; comparing from the constant side means a
        // null or unrecognised type falls back to string step data without throwing.
        if (DataType.LONG.getJavaType().getName().equals(property.getDataType())) {
            baseStepData = new LongStepData(property.getValue());
        } else if (DataType.DOUBLE.getJavaType().getName().equals(property.getDataType())) {
            baseStepData = new DoubleStepData(property.getValue());
        } else if (DataType.BOOLEAN.getJavaType().getName().equals(property.getDataType())) {
            baseStepData = new BooleanStepData(property.getValue());
        } else {
            baseStepData = new StringStepData(property.getValue());
        }

        // The property must be attached to a step entity; execution, pipeline and step ids all
        // come from that entity's key.
        final StepEntityPK stepPK = property.getStepEntity().getPK();
        baseStepData.setExecutionId(stepPK.getExecutionId());
        baseStepData.setPipelineId(stepPK.getPipelineId());
        baseStepData.setStepId(stepPK.getStepId());
        baseStepData.setKey(property.getKey());

        return baseStepData;
    }

    private List<StepData> mapExecutionPropertiesToBlobStepData(
            Set<ExecutionPropertyEntity> executionProperties) {
        Objects.requireNonNull(executionProperties);
        return executionProperties.stream()
                .map(this::mapExecutionPropertyToBlobStepData)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    private StepData mapExecutionPropertyToBlobStepData(ExecutionPropertyEntity property) {
        Objects.requireNonNull(property);
        final StepEntityPK stepPK = property.getStepEntity().getPK();
        // The blob refers to the stored location, and its storage is resolved from the selector
        // each time a property is mapped.
        final BlobStepData blobStepData = new BlobStepData(storageSelector.getBinaryStorage(), property.getValue());
        blobStepData.setExecutionId(stepPK.getExecutionId());
        blobStepData.setPipelineId(stepPK.getPipelineId());
        blobStepData.setStepId(stepPK.getStepId());
        blobStepData.setKey(property.getKey());

        return blobStepData;
    }

    public List<StepData> mapExecutableStepResultToStepData(String executionId,
                                                                   String pipelineId,
                                                                   String stepId,
                                                                   ExecutableStepResult executableStepResult)
            throws ProcessingException {
        // A step result without data yields an empty list.
        final Map<String, Object> stepData = Optional.ofNullable(executableStepResult.getStepData())
                .orElse(new HashMap<>());

        final List<StepData> result = new ArrayList<>();
        for (Map.Entry<String, Object> entry : stepData.entrySet()) {
            result.add(mapToStepData(executionId, pipelineId, stepId, entry.getKey(), entry.getValue()));
        }

        return result;
    }

    protected StepData mapToStepData(String executionId, String pipelineId,
                                       String stepId, String key, Object value)
            throws ProcessingException {
        // A null key or value fails the whole result with an exception, so no partial list is
        // returned.
        Objects.requireNonNull(key);
        Objects.requireNonNull(value);

        final BaseStepData stepData = mapToStepData(value);
        stepData.setExecutionId(executionId);
        stepData.setPipelineId(pipelineId);
        stepData.setStepId(stepId);
        stepData.setKey(key);

        return stepData;
    }

    private BaseStepData mapToStepData(Object value) throws ProcessingException {
        // Matching is by runtime class, and each branch casts to that class, so for example an
        // Integer 5 is not a Long and ends up as a serialized blob, not as long step data.
        if (DataType.STRING.getJavaType().isInstance(value)) {
            return new StringStepData((String) value);
        } else if (DataType.LONG.getJavaType().isInstance(value)) {
            return new LongStepData((Long) value);
        } else if (DataType.DOUBLE.getJavaType().isInstance(value)) {
            return new DoubleStepData((Double) value);
        } else if (DataType.BOOLEAN.getJavaType().isInstance(value)) {
            return new BooleanStepData((Boolean) value);
        } else {
            // Any value not matched above is Java-serialized into an in-memory blob; a value that
            // is not Serializable fails with an IOException, which surfaces as a
            // ProcessingException.
            return new BlobStepData(convertToInputStream(value));
        }
    }

    private InputStream convertToInputStream(Object input) throws ProcessingException {
        try (ByteArrayOutputStream byteArrayOS = new ByteArrayOutputStream();
             ObjectOutputStream objectOS = new ObjectOutputStream(byteArrayOS)) {
            objectOS.writeObject(input);
            // The bytes are copied out of the buffer before the streams are closed by
            // try-with-resources, so the returned stream stays readable.
            return new ByteArrayInputStream(byteArrayOS.toByteArray());
        } catch (IOException exc) {
            LOG.warn("Unable to serialize provided step result: " + input.getClass(), exc);
            throw new ProcessingException("Unable to serialize step result: " + input, exc);
        }
    }
}
