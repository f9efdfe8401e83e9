package com.jaldeza.delivery.iq.index.api.client;

import com.jaldeza.delivery.iq.api.common.ServiceResponseData;

import java.util.Optional;

/**
 * Represents the response contents coming from the configured index service
 */
public interface IndexServiceResponseData<T> {

    int getStatusCode();

    Instruction getInstruction();

    boolean isErrorResponse();

    /**
     * Holds no content when the service sent no data or the call failed.
     */
    Optional<ServiceResponseData<T>> getApiResponse();
}
