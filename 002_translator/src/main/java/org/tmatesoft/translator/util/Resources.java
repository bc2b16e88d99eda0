package org.tmatesoft.translator.util;

import java.io.InputStream;

/**
 * The files that ship with the program, kept beside this class.
 */
public final class Resources {

    private static final Resources INSTANCE = new Resources();

    public static Resources getInstance() {
        return INSTANCE;
    }

    /**
     * Throws IllegalArgumentException when no resource has that name.
     */
    public InputStream open(String name) {
        InputStream in = Resources.class.getResourceAsStream(name);
        if (in == null) {
            throw new IllegalArgumentException("No resource '" + name + "'");
        }
        return in;
    }
}
