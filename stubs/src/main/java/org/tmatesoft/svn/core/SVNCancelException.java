// Stand-in for the SVN client library: thrown when an operation is cancelled.
package org.tmatesoft.svn.core;

public class SVNCancelException extends SVNException {

    public SVNCancelException() {
        super(SVNErrorMessage.create(SVNErrorCode.CANCELLED, "Operation cancelled"));
    }

    public SVNCancelException(SVNErrorMessage errorMessage) {
        super(errorMessage);
    }
}
