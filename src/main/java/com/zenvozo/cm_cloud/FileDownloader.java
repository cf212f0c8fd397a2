/*
 * Copies the body of a Retrofit call into a caller-supplied output stream, chunk by chunk, and
 * offers a cancel hook. download runs the call synchronously, throws on unsuccessful HTTP codes,
 * streams the bytes and then closes the output stream. Because the stream ends up closed, it
 * cannot serve a second download.
 */
package com.zenvozo.cm_cloud;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import retrofit2.Call;
import retrofit2.Response;

public class FileDownloader {

    /**
     * Set by download so that cancel can reach the running call. Until then cancel does nothing.
     */
    private Call<?> call;
    private OutputStream outputStream;

    public FileDownloader(OutputStream outputStream) {
        this.outputStream = outputStream;
    }

    public ResponseData<ResponseBody> download(Call<ResponseBody> call) throws IOException {
        this.call = call;
        BufferedSource input = null;
        BufferedSink output = null;
        try {
            Response<ResponseBody> response = call.execute();
            // The error body is closed before throwing, and the message carries the code, e.g.
            // "Http code: 404".
            if (!response.isSuccessful()) {
                closeBuffer(response.errorBody());
                throw new IOException("Http code: " + response.code());
            }
            input = Okio.buffer(Okio.source(response.body().byteStream()));
            output = Okio.buffer(Okio.sink(outputStream));
            // Each pass reads up to 1024 bytes into the sink's buffer and emits them to the
            // stream. The loop ends when read returns -1 at the end of the body.
            while (input.read(output.buffer(), 1024) > 0) {
                // A cancel seen between chunks returns null instead of a result. Bytes already
                // written stay in the stream, and the finally block still flushes and closes it.
                if (call.isCanceled()) {
                    return null;
                }
                output.emit();
            }

            // The body has already been read to its end here, so the result only signals success
            // with no error.
            return new ResponseData<>(response.body(), null);
        } finally {
            // Flushing first pushes any buffered bytes out before the sink and stream are closed.
            // closeBuffer ignores errors on close.
            if (output != null) {
                output.flush();
            }
            closeBuffer(output);
            closeBuffer(outputStream);
            closeBuffer(input);
        }
    }

    private void closeBuffer(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {


        }
    }

    public void cancel() {
        if (call != null) {
            call.cancel();
        }
    }
}
