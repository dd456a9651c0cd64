package app.net;

/**
 * The request that HttpAccess.createRequest builds from a url.
 */
final class ApiRequest implements HttpRequest {

    final String host;
    // ports[0] is the one used; -1 for the scheme's default
    final int[] ports;
    boolean secure = false;
    String file = "";
    byte[] body = null;
    // ms that execute waits for the answer
    long timeout = 30000;
    volatile boolean timedOut = false;

    ApiRequest(String host, int[] ports) {
        this.host = host;
        this.ports = ports;
    }

    @Override
    public String getKey() {
        return (secure ? "https://" : "http://") + host + (ports[0] == -1 ? "" : ":" + ports[0]) + file;
    }
}
