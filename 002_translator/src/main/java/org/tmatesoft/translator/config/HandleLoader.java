package org.tmatesoft.translator.config;

import java.io.File;

/**
 * Reads a repository's settings from a configuration file kept where an earlier layout put it;
 * its relative paths are taken from the file's own directory.
 */
public final class HandleLoader {

    private HandleLoader() {
    }

    public static GitRepositoryHandle load(File configFile) {
        return new GitRepositoryHandle(TranslatorConfig.open(configFile, configFile.getAbsoluteFile().getParentFile()));
    }
}
