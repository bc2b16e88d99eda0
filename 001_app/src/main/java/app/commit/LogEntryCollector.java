/*
 * Collects every SVN log entry handed to it by an SVNKit log call into the caller's list, in the
 * order they arrive.
 */
package app.commit;

import java.util.List;

import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNLogEntry;

class LogEntryCollector implements ISVNLogEntryHandler
{
	final List entries;
	final UpdateToRevisionOperation owner;
	
	LogEntryCollector(UpdateToRevisionOperation owner, List entries)
	{
		this.owner = owner;
		this.entries = entries;
	}
	
	public void handleLogEntry(SVNLogEntry entry)
	{
		this.entries.add(entry);
	}
}
