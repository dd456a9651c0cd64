/*
 * Runs the library end to end from system properties: it builds a request for the url with the
 * body text, executes it through the provider, and prints the code, the body and a token. A
 * malformed url prints the exception message instead of a code.
 */
package app.net;

import static java.nio.charset.StandardCharsets.UTF_8;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The library's example, as an app would use it: mvn -q test -Dtest=HttpExample -Durl=URL [-Dbody=TEXT]
 */
@RunWith(RobolectricTestRunner.class)
public class HttpExample {

    @Test
    public void run() {
        AppContext.context = RuntimeEnvironment.getApplication();
        String url = System.getProperty("url", "");
        try {
            HttpRequest request = HttpAccess.createRequest(url, System.getProperty("body", "hello").getBytes(UTF_8));
            HttpResponse response = HttpAccessProvider.getInstance().execute(request);
            System.out.println("code: " + response.code);
            // body is null when the request failed before an answer was read, so nothing is
            // printed then.
            System.out.println("body: " + (response.body == null ? "" : new String(response.body, UTF_8)));
        } catch (RequestException e) {
            System.out.println("RequestException: " + e.getMessage());
        }
        System.out.println("token: " + DeviceInfoUtils.generateToken("example-key"));
    }
}
