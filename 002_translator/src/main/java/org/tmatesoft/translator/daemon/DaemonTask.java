package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.util.TranslatorException;

/**
 * One piece of work the daemon runs for a request.
 */
public interface DaemonTask {

    void run() throws TranslatorException;
}
