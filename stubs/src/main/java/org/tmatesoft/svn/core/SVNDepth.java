// Stand-in for the SVN client library: operation and report depths.
package org.tmatesoft.svn.core;

public enum SVNDepth {
    UNKNOWN("unknown"), EXCLUDE("exclude"), EMPTY("empty"), FILES("files"),
    IMMEDIATES("immediates"), INFINITY("infinity");

    private final String name;

    SVNDepth(String name) {
        this.name = name;
    }

    /** The word the command-line tools use for this depth. */
    public String getName() {
        return name;
    }
}
