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

    public File getPidFile() {
        return config.getFile(DAEMON, null, "pidFile");
    }

    /**
     * -1 when the daemon never stops for being idle.
     */
    public int getIdleTimeout() {
        String value = config.getString(DAEMON, null, "idleTimeout");
        return value == null || value.equals("infinity") ? -1 : Integer.parseInt(value);
    }

    /**
     * The classpath the daemon runs with: every jar of the classpath directory when one is set.
     */
    public String getClasspath() {
        File dir = config.getFile(DAEMON, null, "classpathDir");
        if (dir == null) {
            return config.getString(DAEMON, null, "classpath");
        }
        StringBuilder classpath = new StringBuilder();
        File[] jars = dir.listFiles((parent, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            classpath.append(classpath.length() == 0 ? "" : File.pathSeparator).append(jar.getAbsolutePath());
        }
        return classpath.toString();
    }
}
