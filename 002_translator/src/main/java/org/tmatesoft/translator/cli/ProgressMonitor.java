package org.tmatesoft.translator.cli;

/**
 * Shows the steps of a long command. NONE shows nothing.
 */
public interface ProgressMonitor {

    ProgressMonitor NONE = (format, args) -> { };

    void step(String format, Object... args);
}
