package app.mibelio.errors;

/**
 * A failure that may pass when the step is tried again.
 */
public class TransientException extends AppException {

    public TransientException(String message) {
        super(message);
    }

    public TransientException(Throwable cause) {
        super(cause);
    }
}
