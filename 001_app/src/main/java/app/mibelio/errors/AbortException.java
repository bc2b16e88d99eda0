package app.mibelio.errors;

/**
 * The user or a listener aborted the operation.
 */
public class AbortException extends AppException {

    public AbortException(String message) {
        super(message);
    }

    public AbortException(Throwable cause) {
        super(cause);
    }
}
