/*
 * Tests HttpAccess against a real HttpServer on loopback: url parsing in createRequest, POST and
 * GET through execute, the negative codes for a timeout and for an I/O failure, rejection of
 * requests it did not make, and the shared provider instance. Each test gets a fresh server on a
 * free port, and base holds its host and port without a scheme.
 */
package app.net;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpAccessTest {

    private HttpServer server;
    private String base;

    // Answers with 201 and "METHOD uri body"; /slow answers after a second.
    @Before
    public void startServer() throws Exception {
        // Port 0 picks a free port, read back into base below.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            // /slow sleeps a second so a short request timeout runs out first; if interrupted, the
            // exchange is left unanswered.
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            byte[] out = answer.getBytes(UTF_8);
            exchange.sendResponseHeaders(201, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        // Handlers run on a cached pool rather than on the server's dispatcher thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void createRequestParsesTheUrl() throws Exception {
        byte[] body = {1, 2};
        // The scheme is matched whatever its case; with no port the port is -1, and file keeps
        // both path and query.
        ApiRequest secure = (ApiRequest) HttpAccess.createRequest("HTTPS://example.com/a/b?x=1", body);
        assertEquals("example.com", secure.host);
        assertEquals(-1, secure.ports[0]);
        assertTrue(secure.secure);
        assertEquals("/a/b?x=1", secure.file);
        // The body array is kept by reference.
        assertSame(body, secure.body);

        // A url without a scheme becomes plain http.
        ApiRequest plain = (ApiRequest) HttpAccess.createRequest("example.com:8080/x", null);
        assertEquals(8080, plain.ports[0]);
        assertFalse(plain.secure);
        // getKey rebuilds the url with a lower-case scheme and the explicit port.
        assertEquals("http://example.com:8080/x", plain.getKey());
    }

    @Test
    public void createRequestRejectsMalformedUrls() {
        // An empty url and a non-numeric port both fail, with the url appended to the message.
        for (String url : new String[] {"", "http://host:port/"}) {
            try {
                HttpAccess.createRequest(url, null);
                fail(url);
            } catch (RequestException e) {
                assertEquals("url format error:" + url, e.getMessage());
            }
        }
    }

    @Test
    public void executeSendsPostWithBodyAndGetWithout() throws Exception {
        // A body makes it a POST; the echo holds the method, the uri with its query, and the body.
        HttpResponse post = HttpAccess.execute(HttpAccess.createRequest(base + "/echo?x=1", "hello".getBytes(UTF_8)));
        assertEquals(201, post.code);
        assertEquals("POST /echo?x=1 hello", new String(post.body, UTF_8));

        // Through the provider's instance; with no body the request is a GET and the echoed body
        // is empty.
        HttpResponse get = HttpAccessProvider.getInstance().execute(HttpAccess.createRequest(base + "/", null));
        assertEquals("GET / ", new String(get.body, UTF_8));
    }

    @Test
    public void executeGivesNegativeCodesOnFailure() throws Exception {
        ApiRequest slow = (ApiRequest) HttpAccess.createRequest(base + "/slow", null);
        // 100 ms is less than the one-second sleep of /slow, so execute gives up with -25 and sets
        // timedOut.
        slow.timeout = 100;
        assertEquals(-25, HttpAccess.execute(slow).code);
        assertTrue(slow.timedOut);

        // With the server stopped the connection fails, and RequestTask's IO_ERROR comes back.
        server.stop(0);
        assertEquals(RequestTask.IO_ERROR, HttpAccess.execute(HttpAccess.createRequest(base + "/", null)).code);
    }

    @Test
    public void executeRejectsRequestsNotMadeByCreateRequest() {
        // Both null and a lambda HttpRequest that is not an ApiRequest must throw a runtime
        // exception.
        for (HttpRequest request : new HttpRequest[] {null, () -> "other"}) {
            try {
                HttpAccess.execute(request);
                fail();
            } catch (RuntimeException expected) {
            }
        }
    }

    @Test
    public void providerSharesOneInstanceAcrossThreads() throws Exception {
        // getInstance on another thread must return the very object it returns here.
        FutureTask<HttpAccess> other = new FutureTask<>(HttpAccessProvider::getInstance);
        new Thread(other).start();
        assertSame(HttpAccessProvider.getInstance(), other.get());
    }
}
