package app.mibelio.errors;

/**
 * A joined repository does not match the one it is joined to.
 */
public class CloneMismatchException extends AppException {

    public CloneMismatchException() {
        super("The trees of the joined repositories differ");
    }

    public CloneMismatchException(String message) {
        super(message);
    }
}
