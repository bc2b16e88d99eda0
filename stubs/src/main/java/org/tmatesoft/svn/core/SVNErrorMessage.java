// Stand-in for the SVN client library: an error code with its message.
package org.tmatesoft.svn.core;

/**
 * Only code and text here; SVNKit also keeps child errors and arguments.
 */
public final class SVNErrorMessage {

    private final SVNErrorCode errorCode;
    private final String message;

    private SVNErrorMessage(SVNErrorCode errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public static SVNErrorMessage create(SVNErrorCode code, String message) {
        return new SVNErrorMessage(code, message);
    }

    public SVNErrorCode getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "svn: " + errorCode + ": " + message;
    }
}
