package org.tmatesoft.translator.util;

/**
 * What the running program reports about itself to the processes it starts: the classpath it runs
 * from, which a daemon started for a repository reuses.
 */
public class Logger {

    private final String classpath;

    public Logger(String classpath) {
        this.classpath = classpath;
    }

    public static Logger current() {
        return new Logger(System.getProperty("java.class.path", ""));
    }

    public String getClasspath() {
        return classpath;
    }
}
