package app.mibelio.errors;

/**
 * The current item is skipped; the operation goes on with the next one.
 */
public class SkipException extends AppException {

    public SkipException(String message) {
        super(message);
    }

    public SkipException(Throwable cause) {
        super(cause);
    }
}
