/*
 * Turns one daemon request into calls on the sync service, both made in the default mode.
 */
package org.tmatesoft.translator.daemon;

import org.tmatesoft.translator.command.SyncMode;
import org.tmatesoft.translator.command.SyncService;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * Serves a request with the repository's sync service: the fetch first, then the push.
 */
public class SyncDaemonTask implements DaemonTask {

    private final DaemonRequest request;
    private final SyncService service;

    public SyncDaemonTask(DaemonRequest request, SyncService service) {
        this.request = request;
        this.service = service;
    }

    public void run() throws TranslatorException {
        if (request.isFetch()) {
            // Runs before the push; if it throws, the push of the same request is skipped.
            service.fetch(SyncMode.DEFAULT);
        }
        if (request.isPush()) {
            // The request's ref list is passed through unchanged.
            service.push(SyncMode.DEFAULT, request.getPaths());
        }
    }
}
