package app.mibelio.errors;

/**
 * An error reported by, or about, the SVN side.
 */
public class SvnRemoteException extends AppException {

    public SvnRemoteException(String message) {
        super(message);
    }

    public SvnRemoteException(Throwable cause) {
        super(cause);
    }
}
