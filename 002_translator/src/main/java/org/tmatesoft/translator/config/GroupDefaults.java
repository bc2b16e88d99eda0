package org.tmatesoft.translator.config;

/**
 * Where a group's settings are kept when nothing else is said: the section and its subsection.
 */
public final class GroupDefaults {

    public static final String DEFAULT_SOURCE = "auth";
    public static final String DEFAULT_TARGET = "default";

    private GroupDefaults() {
    }
}
