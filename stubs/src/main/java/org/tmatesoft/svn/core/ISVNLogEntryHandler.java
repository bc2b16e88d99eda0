// Stand-in for the SVN client library: receives log entries one by one.
package org.tmatesoft.svn.core;

public interface ISVNLogEntryHandler {

    void handleLogEntry(SVNLogEntry logEntry) throws SVNException;
}
