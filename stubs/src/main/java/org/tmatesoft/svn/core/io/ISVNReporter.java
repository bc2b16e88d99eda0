// Stand-in for the SVN client library: receives the caller's state for update, switch and status.
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;

/**
 * Paths are relative to the session location. The first call is setPath("", ...) for the root.
 */
public interface ISVNReporter {

    /**
     * The caller has path at revision, to the given depth (EXCLUDE: leave it alone); with
     * startEmpty it has the directory but none of its entries.
     */
    void setPath(String path, String lockToken, long revision, SVNDepth depth, boolean startEmpty)
            throws SVNException;

    /** The caller does not have path. */
    void deletePath(String path) throws SVNException;

    /** The caller has url at revision in the place of path. */
    void linkPath(SVNURL url, String path, String lockToken, long revision, SVNDepth depth, boolean startEmpty)
            throws SVNException;

    void finishReport() throws SVNException;

    void abortReport() throws SVNException;
}
