package org.tmatesoft.translator.command;

/**
 * Listens to a command's work. Only what the command bases need is here: flush is called once a
 * step is done, and DEFAULT flushes the standard output. The sync commands add their part.
 */
public interface SyncStrategy {

    SyncStrategy DEFAULT = System.out::flush;

    SyncStrategy NONE = () -> { };

    void flush();
}
