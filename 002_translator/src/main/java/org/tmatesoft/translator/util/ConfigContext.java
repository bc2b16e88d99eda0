package org.tmatesoft.translator.util;

import java.io.File;

/**
 * The program's own place outside any repository: its directory in the user's home, where the
 * licence is kept, and the logger of the running program.
 */
public class ConfigContext {

    private final File directory;
    private final Logger logger;

    public ConfigContext(File directory, Logger logger) {
        this.directory = directory;
        this.logger = logger;
    }

    public static ConfigContext getDefault() {
        File home = new File(System.getProperty("user.home"), "." + ProgramInfo.getInstance().getExecutableName());
        return new ConfigContext(home, Logger.current());
    }

    public File getLicenseFile() {
        return new File(directory, "license");
    }

    public Logger getLogger() {
        return logger;
    }
}
