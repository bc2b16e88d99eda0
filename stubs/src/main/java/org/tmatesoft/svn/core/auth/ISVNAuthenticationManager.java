// Stand-in for the SVN client library: the credentials a session passes to the server.
package org.tmatesoft.svn.core.auth;

public interface ISVNAuthenticationManager {

    /** The user name, or null to let the tools choose. */
    String getUserName();

    /** The password, or null for none. */
    String getPassword();
}
