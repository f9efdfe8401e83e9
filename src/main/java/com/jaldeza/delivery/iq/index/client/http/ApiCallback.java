package com.jaldeza.delivery.iq.index.client.http;

import java.util.List;
import java.util.Map;

/**
 * API callback interface for progess tracking or completion
 *
 * @param <T> The response entry class
 */
public interface ApiCallback<T> {
    /**
     * This is called when the API call fails for any reason
     *
     * @param e            The exception causing the failure
     * @param statusCode   the status code for the error
     * @param responseHeaders the headers for the response
     */
    void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders);

    /**
     * This is called when the API call was successful
     *
     * @param result       The result of the call
     * @param statusCode   the status code for the response
     * @param responseHeaders the headers for the response
     */
    void onSuccess(T result, int statusCode, Map<String, List<String>> responseHeaders);

    /**
     * This is called when the calls "uploads" data
     *
     * @param bytesWritten   the bytes uploaded
     * @param contentLength the size of the content
     * @param done          <code>true</code> if we are done uploading
     */
    void onUploadProgress(long bytesWritten, long contentLength, boolean done);

    /**
     * This is called when the calls "downloads" data
     *
     * @param bytesRead   the bytes downloaded
     * @param contentLength the size of the content
     * @param done          <code>true</code> if we are done downloading
     */
    void onDownloadProgress(long bytesRead, long contentLength, boolean done);
}
