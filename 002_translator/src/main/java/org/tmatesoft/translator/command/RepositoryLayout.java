package org.tmatesoft.translator.command;

import java.io.File;

import org.tmatesoft.translator.util.ConfigContext;

/**
 * Where the translator keeps its files in one repository directory.
 */
public interface RepositoryLayout {

    CommandContext createContext(ConfigContext context);

    File getRepositoryDir();

    /**
     * The repository directory.
     */
    default File getDirectory() {
        return getRepositoryDir();
    }

    /**
     * The directory the translator's own directories are made under.
     */
    default File getBaseDir() {
        return getRepositoryDir();
    }

    File getSubgitDir();

    File getRunDir();

    File getLogsDir();

    File getLibDir();

    File getConfigFile();

    File getAuthorsFile();

    /**
     * Null where the layout has no password file.
     */
    File getPasswdFile();

    File getErrorFile();

    File getDaemonPidFile();

    File getUuidFile();
}
