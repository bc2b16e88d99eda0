package org.tmatesoft.translator.cli;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.tmatesoft.translator.util.Logger;

/**
 * The jars the running program is built from.
 */
public class BuiltInFeatures {

    private final List<String> jarNames;

    private BuiltInFeatures(List<String> jarNames) {
        this.jarNames = jarNames;
    }

    /**
     * Null when the program does not run from jars.
     */
    public static BuiltInFeatures load(Logger logger) {
        List<String> names = new ArrayList<String>();
        for (String entry : logger.getClasspath().split(File.pathSeparator)) {
            if (entry.endsWith(".jar")) {
                names.add(new File(entry).getName());
            }
        }
        return names.isEmpty() ? null : new BuiltInFeatures(names);
    }

    /**
     * True when the directory holds every jar of the program.
     */
    public boolean hasFeatures(File dir) {
        for (String name : jarNames) {
            if (!new File(dir, name).isFile()) {
                return false;
            }
        }
        return true;
    }
}
