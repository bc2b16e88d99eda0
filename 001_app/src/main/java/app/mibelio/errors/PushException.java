package app.mibelio.errors;

/**
 * Sending a commit to SVN failed.
 */
public class PushException extends AppException {

    public PushException(String message) {
        super(message);
    }

    public PushException(Throwable cause) {
        super(cause);
    }
}
