package app.net;

/**
 * The answer to a request: the status code, or a negative code of HttpAccess's, and the body.
 */
public final class HttpResponse {

    public int code = 0;
    public byte[] body = null;
}
