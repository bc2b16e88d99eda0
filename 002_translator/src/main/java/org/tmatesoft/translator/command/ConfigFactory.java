package org.tmatesoft.translator.command;

import java.io.File;

import org.eclipse.jgit.storage.file.FileBasedConfig;
import org.eclipse.jgit.util.FS;

/**
 * Makes the configuration object of a Git directory.
 */
public class ConfigFactory {

    public FileBasedConfig create(File gitDir) {
        return new FileBasedConfig(new File(gitDir, "config"), FS.DETECTED);
    }
}
