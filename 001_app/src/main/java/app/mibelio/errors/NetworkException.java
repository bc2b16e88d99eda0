package app.mibelio.errors;

/**
 * The connection to the SVN server failed; the operation may be tried again.
 */
public class NetworkException extends AppException {

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(Throwable cause) {
        super(cause);
    }
}
