package org.tmatesoft.translator.process.options;

import java.io.File;

import org.tmatesoft.translator.cli.changes.ConfigChange;
import org.tmatesoft.translator.logging.Log;
import org.tmatesoft.translator.util.FileUtil;

/**
 * Where a command puts what it makes: a registered directory is created, a registered file gets
 * its parent directory, and each of them and every configuration change is logged.
 */
public class Settings {

    public static final Settings DEFAULT = new Settings();

    public void registerDirectory(File dir) {
        FileUtil.ensureDirectory(dir);
        Log.get().info("Directory '%s'", dir);
    }

    public void registerFile(File file) {
        FileUtil.ensureDirectory(file.getAbsoluteFile().getParentFile());
        Log.get().info("File '%s'", file);
    }

    public void register(ConfigChange change) {
        Log.get().info("Configuration:%n%s", change.getSnapshot());
    }
}
