// Stand-in for the SVN client library: an authentication or authorization failure.
package org.tmatesoft.svn.core;

public class SVNAuthenticationException extends SVNException {

    public SVNAuthenticationException(SVNErrorMessage errorMessage) {
        super(errorMessage);
    }
}
