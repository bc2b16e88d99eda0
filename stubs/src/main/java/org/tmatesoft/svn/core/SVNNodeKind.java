// Stand-in for the SVN client library: the kind of a node.
package org.tmatesoft.svn.core;

public enum SVNNodeKind {
    NONE, FILE, DIR, UNKNOWN;

    /** Reads the kind words of Subversion's XML output ("file", "dir", "none"). */
    public static SVNNodeKind parseKind(String kind) {
        if ("file".equals(kind)) {
            return FILE;
        }
        if ("dir".equals(kind)) {
            return DIR;
        }
        return "none".equals(kind) ? NONE : UNKNOWN;
    }
}
