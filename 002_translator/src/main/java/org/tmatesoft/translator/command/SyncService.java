package org.tmatesoft.translator.command;

import java.io.File;
import java.util.List;

import org.tmatesoft.translator.daemon.DaemonRequest;
import org.tmatesoft.translator.daemon.DaemonTask;
import org.tmatesoft.translator.util.TranslatorException;

/**
 * What the sync service runs for one repository: fetch from SVN and push to SVN over every
 * location, as tasks made for the daemon's requests.
 */
public interface SyncService {

    DaemonTask createTask(DaemonRequest request);

    void fetch(SyncMode mode) throws TranslatorException;

    void push(SyncMode mode, List paths) throws TranslatorException;

    void updateLocations(List locations);

    long getRevision();

    RepositoryLayout getStorage();

    File getRepositoryDir();
}
