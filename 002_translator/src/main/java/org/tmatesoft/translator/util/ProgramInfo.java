package org.tmatesoft.translator.util;

/**
 * The names under which the program shows itself: the command on screen, the launcher script in the
 * repository's own area and the prefix of the properties it sets.
 */
public final class ProgramInfo {

    private static final ProgramInfo INSTANCE = new ProgramInfo("translator");

    private final String name;

    private ProgramInfo(String name) {
        this.name = name;
    }

    public static ProgramInfo getInstance() {
        return INSTANCE;
    }

    public String getExecutableName() {
        return name;
    }

    public String getScriptName() {
        return name;
    }

    public String getPropertyPrefix() {
        return name;
    }
}
