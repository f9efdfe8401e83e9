package com.jaldeza.delivery.iq.index.client.http.utils;

import com.jaldeza.delivery.iq.index.client.http.ApiCallback;
import com.jaldeza.delivery.iq.index.client.http.ProgressRequestBody;
import com.jaldeza.delivery.iq.index.client.http.ProgressResponseBody;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

public class AsyncUtils {
    /**
     * In seconds, used by the single-argument await.
     */
    private static final int DEFAULT_AWAIT_TIME = 20;

    private AsyncUtils() {
    }

    /**
     * Create progress response listener.
     *
     * @param callback ApiCallback implementation.
     * @return ProgressResponseBody.ProgressListener implementation.
     * The method return null when callback is null.
     */
    public static ProgressResponseBody.ProgressListener createProgressResponseListener(ApiCallback<?> callback) {
        // Returns null rather than a no-op listener, so callers must handle a null listener.
        if (callback == null) {
            return null;
        }

        return new ProgressResponseBody.ProgressListener() {
            @Override
            public void update(long bytesRead, long contentLength, boolean done) {
                callback.onDownloadProgress(bytesRead, contentLength, done);
            }
        };
    }

    /**
     * Create progress request listener.
     *
     * @param callback ApiCallback implementation.
     * @return ProgressRequestBody.ProgressRequestListener implementation. The method return null when callback is null.
     */
    public static ProgressRequestBody.ProgressRequestListener createProgressRequestListener(ApiCallback<?> callback) {
        if (callback == null) {
            return null;
        }

        return new ProgressRequestBody.ProgressRequestListener() {
            @Override
            public void onRequestProgress(long bytesWritten, long contentLength, boolean done) {
                callback.onUploadProgress(bytesWritten, contentLength, done);
            }
        };
    }

    /**
     * Invoke the completer and await the result.
     *
     * @param completer The completion logic.
     * @param <R>       The response data type.
     * @return The result data.
     */
    public static <R> R await(Consumer<CompletableFuture<R>> completer) {
        // Blocks for at most 20 seconds.
        return await(DEFAULT_AWAIT_TIME, TimeUnit.SECONDS, completer);
    }

    /**
     * Invoke the completer and await for the {@code time} and time {@link TimeUnit} for a result otherwise raise.
     *
     * @param time           The await time.
     * @param timeUnit       The await time unit.
     * @param completer      The completion logic.
     * @param <R>            The response data type.
     * @return The result data.
     */
    public static <R> R await(int time, TimeUnit timeUnit, Consumer<CompletableFuture<R>> completer) {
        CompletableFuture<R> f = new CompletableFuture<>();
        // The completer runs on the calling thread and must complete f, normally or exceptionally,
        // perhaps from another thread. Otherwise this call blocks until the timeout. An exception
        // thrown by the completer itself propagates unwrapped.
        completer.accept(f);
        try {
            return f.get(time, timeUnit);
        } catch (InterruptedException | TimeoutException e) {
            // An interrupt is reported with the same message as a timeout.
            throw new RuntimeException("Future timed out", e);
        } catch (ExecutionException e) {
            // The cause is unwrapped so callers see the completer's own exception rather than the
            // ExecutionException.
            throw new RuntimeException("Future failed", e.getCause());
        }
    }
}
