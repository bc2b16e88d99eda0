// Stand-in for the SVN client library: describes the caller's state for update, switch and status.
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.SVNException;

public interface ISVNReporterBaton {

    void report(ISVNReporter reporter) throws SVNException;
}
