package app.mibelio.errors;

/**
 * The engine's error. Unchecked, so operations throw it without declaring it.
 */
public class AppException extends RuntimeException {

    public AppException(String message) {
        super(message);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }

    public AppException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }

    /**
     * An AppException is returned as it is; any other error is wrapped with its message.
     */
    public static AppException wrap(Throwable e) {
        if (e instanceof AppException) {
            return (AppException) e;
        }
        return new AppException(e);
    }
}
