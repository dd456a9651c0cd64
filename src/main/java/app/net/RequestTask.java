/*
 * Runs one ApiRequest: it opens an HttpURLConnection from the request's scheme, host, first port
 * and file, writes the body if there is one, then reads the status and the whole answer into this
 * task's own HttpResponse. The finally step disconnects and counts the shared latch down, so
 * whoever waits on the latch wakes on success and failure alike. getResponse should be read only
 * after that countdown.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

/**
 * Sends one request over HttpURLConnection on the pool and counts the latch down when done.
 */
final class RequestTask implements Runnable {

    // The code of a request that failed with an I/O error.
    static final int IO_ERROR = -20;

    private final CountDownLatch doneSignal;
    private final ApiRequest request;
    private final HttpResponse response = new HttpResponse();

    RequestTask(CountDownLatch doneSignal, ApiRequest request) {
        this.doneSignal = doneSignal;
        this.request = request;
    }

    @Override
    public void run() {
        HttpURLConnection connection = null;
        try {
            // A ports[0] of -1 makes URL fall back to the scheme's default port.
            URL url = new URL(request.secure ? "https" : "http", request.host, request.ports[0], request.file);
            connection = (HttpURLConnection) url.openConnection();
            // A body makes it a POST, else a GET.
            if (request.body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(request.body);
                out.close();
            }
            response.code = connection.getResponseCode();
            // Statuses of 400 and up read the error stream, which can be null; the loop then
            // leaves an empty body.
            InputStream in = response.code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; in != null && (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            response.body = bytes.toByteArray();
        } catch (IOException e) {
            DebugLog.error();
            response.code = IO_ERROR;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // In finally so that the wait in execute ends even when the call throws.
            doneSignal.countDown();
        }
    }

    HttpResponse getResponse() {
        return response;
    }
}
