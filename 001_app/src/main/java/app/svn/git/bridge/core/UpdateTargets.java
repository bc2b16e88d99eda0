package app.svn.git.bridge.core;

import app.mibelio.core.AppLogger;
import app.svn.git.bridge.core.log.LogStream;

import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.ISVNReporter;
import org.tmatesoft.svn.core.io.ISVNReporterBaton;

/**
 * What a fetch has of the branch paths, reported to an update in the order added. A path added
 * without a revision is reported missing, so the update sends it whole.
 */
public class UpdateTargets implements ISVNReporterBaton {

    private final List<Object[]> targets = new ArrayList<Object[]>();
    private AppLogger logger;
    private LogStream history;

    public void add(String path) {
        targets.add(new Object[] {path, null, null, null});
    }

    public void add(String path, long revision) {
        add(path, revision, false, SVNDepth.INFINITY);
    }

    public void add(String path, long revision, boolean startEmpty, SVNDepth depth) {
        targets.add(new Object[] {path, revision, startEmpty, depth});
    }

    public void clear() {
        targets.clear();
        history = null;
    }

    /**
     * The log the paths' revisions come from: a path at a revision before a copy made the
     * directory of the session's URL is reported from the copy source.
     */
    public void setHistory(LogStream history) {
        this.history = history;
    }

    public void setLogger(AppLogger logger) {
        this.logger = logger;
    }

    public void report(ISVNReporter reporter) throws SVNException {
        for (Object[] target : targets) {
            String path = (String) target[0];
            if (target[1] == null) {
                log("missing " + path);
                reporter.deletePath(path);
            } else {
                log(path + "@" + target[1] + (Boolean.TRUE.equals(target[2]) ? " empty " : " ") + target[3]);
                SVNURL source = history == null ? null : history.locationAt((Long) target[1]);
                if (source != null) {
                    reporter.linkPath(source.appendPath(path, false), path, null, (Long) target[1],
                            (SVNDepth) target[3], (Boolean) target[2]);
                } else {
                    reporter.setPath(path, null, (Long) target[1], (SVNDepth) target[3], (Boolean) target[2]);
                }
            }
        }
        reporter.finishReport();
    }

    private void log(String message) {
        if (logger != null) {
            logger.debug("Reporting " + message);
        }
    }
}
