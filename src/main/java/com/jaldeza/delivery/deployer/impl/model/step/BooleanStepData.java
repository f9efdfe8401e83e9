/*
 * Boolean step data that is also DBStorableStepData, so it can be written out as text by
 * getValueAsString and rebuilt through the String constructor.
 */
package com.jaldeza.delivery.deployer.impl.model.step;

import com.jaldeza.delivery.deployer.api.processing.pipeline.data.DBStorableStepData;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.DataType;

public class BooleanStepData extends BaseStepData<Boolean> implements DBStorableStepData {

    private Boolean value;

    public BooleanStepData(Boolean value) {
        this.value = value;
    }

    public BooleanStepData(String value) {
        // Boolean.valueOf gives true only for "true" in any letter case; any other text, including
        // null, gives false.
        this.value = Boolean.valueOf(value);
    }

    /**
     * A null value yields the text "null".
     */
    public String getValueAsString() {
        return String.valueOf(value);
    }

    @Override
    public Boolean getValue() {
        return value;
    }

    public DataType getDataType() {
        return DataType.BOOLEAN;
    }
}
