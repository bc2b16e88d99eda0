package app.mibelio.errors;

/**
 * Ends a walk early; the walker catches it.
 */
public class StopWalkException extends AppException {

    public StopWalkException() {
        super("walk stopped");
    }
}
