/*
 * Supplies an SVNKit reporter that describes the working state as a single root entry at revision
 * 1, with infinite depth, start-empty set and no lock token, and then finishes the report.
 */
package app.commit;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;

class ReporterBaton implements ISVNReporterBaton {

	final AbstractOperation owner;

	ReporterBaton(AbstractOperation updater) {
		this.owner = updater;
	}

	@Override
	public void report(ISVNReporter reporter) throws SVNException {
		reporter.setPath("", null, 1, SVNDepth.INFINITY, true);
		reporter.finishReport();
	}

}
