package org.tmatesoft.translator.config;

import java.io.File;

/**
 * The [daemon] section: how the background sync of a repository runs.
 */
public class DaemonSettings {

    private static final String DAEMON = "daemon";

    private final TranslatorConfig config;

    public DaemonSettings(TranslatorConfig config) {
        this.config = config;
    }

    public void setPidFile(File file) {
        config.setFile(DAEMON, null, "pidFile", file);
    }

    /**
     * Seconds without a request after which the daemon stops.
     */
    public void setIdleTimeout(int seconds) {
        config.setInt(DAEMON, null, "idleTimeout", seconds);
    }

    public void setInfiniteIdleTimeout() {
        config.setString(DAEMON, null, "idleTimeout", "infinity");
    }

    /**
     * The daemon loads every jar in this directory.
     */
    public void setClasspathDir(File dir) {
        config.unset(DAEMON, null, "classpath");
        config.setFile(DAEMON, null, "classpathDir", dir);
    }

    public void setClasspath(String classpath) {
        config.unset(DAEMON, null, "classpathDir");
        config.setString(DAEMON, null, "classpath", classpath);
    }
}
