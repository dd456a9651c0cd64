package app.net;

/**
 * A request made by HttpAccess.createRequest and run by HttpAccess.execute.
 */
public interface HttpRequest {

    /**
     * A key naming the request, its url.
     */
    String getKey();
}
