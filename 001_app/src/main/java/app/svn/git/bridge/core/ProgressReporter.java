package app.svn.git.bridge.core;

import app.commit.Monitor;

import org.tmatesoft.svn.core.ISVNCanceller;

/**
 * Lets the monitor of a fetch stop an SVN update.
 */
public class ProgressReporter implements ISVNCanceller {

    private final Monitor monitor;

    public ProgressReporter(Monitor monitor) {
        this.monitor = monitor;
    }

    public void checkCancelled() {
        monitor.checkCancelled();
    }
}
