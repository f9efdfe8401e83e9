/*
 * Long step data that is also DBStorableStepData; unlike its sibling types it also exposes
 * setValue, so its value can change after construction.
 */
package com.jaldeza.delivery.deployer.impl.model.step;

import com.jaldeza.delivery.deployer.api.processing.pipeline.data.DBStorableStepData;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.DataType;

public class LongStepData extends BaseStepData<Long> implements DBStorableStepData {

    private Long value;

    public LongStepData(Long value) {
        this.value = value;
    }

    public LongStepData(String value) {
        // Only decimal integers within long range parse: "42" gives 42, while "4.2" or an
        // overflowing number throws NumberFormatException.
        this.value = Long.valueOf(value);
    }

    @Override
    public Long getValue() {
        return value;
    }

    public void setValue(Long value) {
        this.value = value;
    }

    public DataType getDataType() {
        return DataType.LONG;
    }

    public String getValueAsString() {
        return String.valueOf(value);
    }
}
