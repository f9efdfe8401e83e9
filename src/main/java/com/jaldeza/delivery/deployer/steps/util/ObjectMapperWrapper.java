/*
 * An enum singleton that holds one Jackson ObjectMapper, which ContentParser shares for all
 * parsing.
 */
package com.jaldeza.delivery.deployer.steps.util;

import com.fasterxml.jackson.databind.ObjectMapper;

public enum ObjectMapperWrapper {
    INSTANCE;

    private ObjectMapper objectMapper = new ObjectMapper();

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
