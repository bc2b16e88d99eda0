/*
 * An AppException for cancelled operations; a cause's message becomes its own message.
 */
package app.mibelio.errors;

/**
 * The operation was cancelled.
 */
public class CancelException extends AppException {

    public CancelException(String message) {
        super(message);
    }

    public CancelException(Throwable cause) {
        super(cause);
    }
}
