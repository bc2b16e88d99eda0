// Stand-in for the SVN client library: a pool of open repository sessions.
package org.tmatesoft.svn.core.wc;

import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;

public interface ISVNRepositoryPool {

    /** Closes the pooled sessions. */
    void dispose();

    /** The credentials for the sessions handed out from now on. */
    void setAuthenticationManager(ISVNAuthenticationManager authManager);
}
