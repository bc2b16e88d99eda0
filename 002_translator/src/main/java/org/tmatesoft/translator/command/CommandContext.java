package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.util.Logger;

/**
 * What a command runs against: a repository layout and the program's own place.
 */
public interface CommandContext {

    RepositoryLayout getRepositoryLayout();

    File getLicenseFile();

    Logger getLogger();

    /**
     * Reads again what a command changed on disk.
     */
    void refresh();
}
