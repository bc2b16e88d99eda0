package app.mibelio.errors;

/**
 * The SVN server reported a checksum mismatch.
 */
public class ChecksumException extends SvnRemoteException {

    public ChecksumException(Throwable cause) {
        super(cause);
    }
}
