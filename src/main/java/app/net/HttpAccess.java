/*
 * Builds requests from a URL string and body, then runs each on a lazily created shared cached
 * thread pool, blocking the caller until a latch signals completion or the request's own timeout
 * elapses. Failures become responses with negative codes rather than exceptions, except for a null
 * request or one not built by createRequest, which throw.
 */
package app.net;

import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Main access for http requests. Used to create a request and execute it.
 */
public final class HttpAccess {

    private static ExecutorService executor=null;

    public HttpAccess() {
    }

    public static HttpRequest createRequest(String url, byte[] body) throws RequestException {
        return buildRequest(url, body);
    }

    public static HttpResponse execute(final HttpRequest request) {
        long timeStart = System.currentTimeMillis();
        String log = "";
        HttpResponse response = null;
        if (request == null) {
            throw new RuntimeException("execute...HttpAccessRequest is null");
        }
        log = "doRequest,start... key:" + request.getKey();
        DebugLog.log();

        // Only ApiRequest carries the timeout and timedOut fields that executeWithTimeout reads
        // and sets, so requests must come from createRequest.
        if (!(request instanceof ApiRequest)) {
            throw new RuntimeException("execute...HttpAccessRequest should be create by API:createRequest");
        }
        try{
            response = executeWithTimeout((ApiRequest)request);
        } catch (Throwable thr) {
            response = new HttpResponse();
            response.code = -19;
        }
        final long timeEnd = System.currentTimeMillis();
        log = "doRequest,end... key:" + request.getKey() + ";costTime:" + (timeEnd - timeStart);
        DebugLog.log();

        return response;
    }

    // Runs the request on the shared pool and waits at most the request's timeout.
    private static HttpResponse executeWithTimeout(ApiRequest request) {
        final CountDownLatch doneSignal = new CountDownLatch(1);
        HttpResponse response = new HttpResponse();
        try {
            // Locking on the class makes concurrent first calls create a single pool.
            synchronized (HttpAccess.class) {
                if(executor==null){
                    executor = Executors.newCachedThreadPool(new NamedThreadFactory("HalleyAccess"));
                }
            }
            RequestTask task = new RequestTask(doneSignal, request);
            executor.submit(task);
            // await returns false when the timeout passes before the task counts down; the
            // submitted task is not cancelled and may keep running on the pool.
            if (!doneSignal.await(request.timeout, TimeUnit.MILLISECONDS)) {
                response.code = -25;
                request.timedOut = true;
            } else {
                // Reached only after the latch counted down.
                response = task.getResponse();
            }
        } catch (InterruptedException e) {
            response.code = -27;
        } catch (Throwable tr) {
            response.code = -28;
        }

        return response;
    }

    private static HttpRequest buildRequest(String url, byte[] body) throws RequestException {
        ApiRequest request = null;
        try {
            URL baseUrl = new URL(DeviceInfoUtils.withHttpScheme(url));
            request = new ApiRequest(baseUrl.getHost(), new int[]{ baseUrl.getPort() });
            if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith("https://")) {
                request.secure = true;
            }
            // getFile keeps the query, e.g. "/a?b=1".
            request.file = baseUrl.getFile();
            request.body = body;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new RequestException("url format error:" + url);
        }

        return request;
    }
}
