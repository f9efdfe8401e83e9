package com.jaldeza.delivery.iq.index.client.http;

import com.jaldeza.delivery.iq.api.common.ServiceResponseData;
import com.jaldeza.delivery.iq.index.api.client.IndexServiceResponseData;
import com.jaldeza.delivery.iq.index.api.client.Instruction;

import java.util.Optional;

/**
 * The type representing an index service API response.
 * <p>
 * This response holds the information of a request together with the request {@link Instruction}
 * which is used by the index services.
 * </p>
 *
 * @param <T> The response entry class
 */
public class IndexApiResponse<T> implements IndexServiceResponseData<T> {
    /**
     * Stands for "no status known" when no ApiResponse was given.
     */
    private static final int UNKNOWN_HTTP_STATUS_CODE = -1;

    /**
     * HTTP status code for response.
     */
    private final int statusCode;

    /**
     * Instruction used for this response.
     */
    private final Instruction indexInstruction;

    /**
     * Original apiResponse for this index apiResponse.
     */
    private final ServiceResponseData<T> apiResponse;

    public IndexApiResponse(ApiResponse<T> apiResponse,
                               Instruction indexInstruction) {

        // The status code is copied once here. A null response gives -1 instead of failing.
        this.statusCode = apiResponse != null ? apiResponse.getStatusCode() : UNKNOWN_HTTP_STATUS_CODE;
        // Not checked, so getInstruction may return null.
        this.indexInstruction = indexInstruction;

        this.apiResponse = apiResponse;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Returns the Instruction used for this response.
     *
     * @return Instruction for this IndexApiResponse
     */
    public Instruction getInstruction() {
        return indexInstruction;
    }

    /**
     * Returns the boolean to indicate whether the response corresponds to a failed request.
     *
     * @return boolean
     */
    public boolean isErrorResponse() {
        // A null response or a plain ApiResponse counts as success. Only the ApiErrorResponse
        // subtype marks an error.
        return apiResponse != null && apiResponse instanceof ApiErrorResponse;
    }

    /**
     * Returns the original ApiResponse object
     *
     * @return Optional<ServiceResponseData < T>> optional ServiceResponseData of the type T
     */
    @Override
    public Optional<ServiceResponseData<T>> getApiResponse() {
        // Empty when the instance was built with a null ApiResponse.
        return Optional.ofNullable(apiResponse);
    }
}
