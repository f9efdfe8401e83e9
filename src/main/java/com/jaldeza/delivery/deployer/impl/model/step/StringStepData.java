/*
 * String step data that is also DBStorableStepData; its stored text is the value itself.
 */
package com.jaldeza.delivery.deployer.impl.model.step;

import com.jaldeza.delivery.deployer.api.processing.pipeline.data.DBStorableStepData;
import com.jaldeza.delivery.deployer.api.processing.pipeline.data.DataType;

public class StringStepData extends BaseStepData<String> implements DBStorableStepData {

    private String value;

    public StringStepData(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return value;
    }

    public DataType getDataType() {
        return DataType.STRING;
    }

    /**
     * Returns the value unchanged, so a null value stays null here, whereas the other step data
     * types produce the text "null".
     */
    public String getValueAsString() {
        return value;
    }
}
