package org.tmatesoft.translator.cli;

/**
 * Tells the user what a command waits for or stops. NONE tells nothing.
 */
public interface StatusReporter {

    StatusReporter NONE = (format, args) -> { };

    void report(String format, Object... args);
}
