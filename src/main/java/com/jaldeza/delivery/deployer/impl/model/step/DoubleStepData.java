/*
 * Double step data that is also DBStorableStepData, round-tripping through text by
 * getValueAsString and the String constructor.
 */
package com.jaldeza.delivery.deployer.impl.model.step;

import com.jaldeza.delivery.deployer.api.processing.pipeline.data.DBStorableStepData;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.DataType;

public class DoubleStepData extends BaseStepData<Double> implements DBStorableStepData {

    private Double value;

    public DoubleStepData(Double value) {
        this.value = value;
    }

    public DoubleStepData(String value) {
        // For example "2.5" becomes 2.5; unparsable text throws NumberFormatException and null
        // throws NullPointerException.
        this.value = Double.valueOf(value);
    }

    public String getValueAsString() {
        // A null value becomes "null", which the String constructor cannot parse back.
        return String.valueOf(value);
    }

    @Override
    public Double getValue() {
        return value;
    }

    public DataType getDataType() {
        return DataType.DOUBLE;
    }
}
