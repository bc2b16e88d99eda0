package app.mibelio.errors;

/**
 * A listener refused or failed a ref update.
 */
public class SyncException extends AppException {

    public SyncException(String message) {
        super(message);
    }

    public SyncException(Throwable cause) {
        super(cause);
    }
}
