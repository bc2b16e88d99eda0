package app.mibelio.errors;

/**
 * Rewriting history stopped at a conflict.
 */
public class RebaseConflictException extends AppException {

    public RebaseConflictException(String message) {
        super(message);
    }

    public RebaseConflictException(Throwable cause) {
        super(cause);
    }
}
