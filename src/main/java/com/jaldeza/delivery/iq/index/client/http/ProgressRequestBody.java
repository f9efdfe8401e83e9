/*
 * Wraps another request body so that every write passing through it is counted and reported to a
 * listener. Content type and length come from the wrapped body unchanged. writeTo puts a counting
 * sink between the wrapped body and the real sink, so the listener sees the running total after
 * each chunk is written.
 */
package com.jaldeza.delivery.iq.index.client.http;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * A request body that tells a listener how many bytes it has written.
 */
public class ProgressRequestBody extends RequestBody {

    /**
     * Called after each chunk written with the running byte total and the wrapped body's declared
     * length; done is true once the two are equal.
     */
    public interface ProgressRequestListener {
        void onRequestProgress(long bytesWritten, long contentLength, boolean done);
    }

    private final RequestBody requestBody;
    private final ProgressRequestListener progressListener;

    public ProgressRequestBody(RequestBody requestBody, ProgressRequestListener progressListener) {
        this.requestBody = requestBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return requestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return requestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The counting sink is wrapped in a fresh buffer, so the wrapped body writes through it
        // into the counting layer and then into the caller's sink.
        BufferedSink bufferedSink = Okio.buffer(counting(sink));
        requestBody.writeTo(bufferedSink);
        // The wrapped body's bytes may still sit in this buffer; without the flush they would not
        // reach the counting sink, and the listener would miss the last chunk and never see done.
        bufferedSink.flush();
    }

    private Sink counting(Sink sink) throws IOException {
        // Read once per writeTo. If the wrapped body reports -1 for an unknown length, done never
        // becomes true.
        final long contentLength = contentLength();
        return new ForwardingSink(sink) {
            private long bytesWritten = 0L;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // The count adds up across all writes of one writeTo call and starts again at zero
                // on the next call.
                bytesWritten += byteCount;
                progressListener.onRequestProgress(bytesWritten, contentLength, bytesWritten == contentLength);
            }
        };
    }
}
