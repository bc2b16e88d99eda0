package app.mibelio.errors;

/**
 * A commit conflicts with the SVN repository. A fatal conflict cannot pass by trying again.
 */
public class ConflictException extends SvnRemoteException {

    private final boolean fatal;

    public ConflictException(String message) {
        super(message);
        this.fatal = true;
    }

    public ConflictException(Throwable cause, boolean fatal) {
        super(cause);
        this.fatal = fatal;
    }

    public boolean isFatal() {
        return fatal;
    }
}
