/*
 * Checked exception holding only a message; createRequest throws it for malformed urls.
 */
package app.net;

public class RequestException extends Exception {

    public RequestException(String message) {
        super(message);
    }
}
