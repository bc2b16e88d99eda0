// Stand-in for the SVN client library: the exception all of its calls throw (unchecked).
package org.tmatesoft.svn.core;

/**
 * Extends RuntimeException, unlike the SVN client library's SVNException, which is a checked
 * exception.
 */
public class SVNException extends RuntimeException {

    private final SVNErrorMessage errorMessage;

    public SVNException(SVNErrorMessage errorMessage) {
        this(errorMessage, null);
    }

    public SVNException(SVNErrorMessage errorMessage, Throwable cause) {
        super(errorMessage == null ? null : errorMessage.toString(), cause);
        this.errorMessage = errorMessage;
    }

    public static SVNException create(SVNErrorCode code, String message) {
        return code.isAuthentication()
                ? new SVNAuthenticationException(SVNErrorMessage.create(code, message))
                : new SVNException(SVNErrorMessage.create(code, message));
    }

    public SVNErrorMessage getErrorMessage() {
        return errorMessage;
    }
}
