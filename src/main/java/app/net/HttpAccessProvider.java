/*
 * Lazily creates one shared HttpAccess, synchronized so concurrent callers get the same instance.
 */
package app.net;

public final class HttpAccessProvider {

    private static HttpAccess instance = null;

    public static synchronized HttpAccess getInstance() {
        if (instance == null) {
            instance = new HttpAccess();
        }
        return instance;
    }
}
