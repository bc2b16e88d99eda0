// Stand-in for the SVN client library: one changed path of a log entry.
package org.tmatesoft.svn.core;

public class SVNLogEntryPath {

    public static final char TYPE_ADDED = 'A';
    public static final char TYPE_DELETED = 'D';
    public static final char TYPE_MODIFIED = 'M';
    public static final char TYPE_REPLACED = 'R';

    private final String path;
    private final char type;
    private final String copyPath;
    private final long copyRevision;
    private final SVNNodeKind kind;

    public SVNLogEntryPath(String path, char type, String copyPath, long copyRevision, SVNNodeKind kind) {
        this.path = path;
        this.type = type;
        this.copyPath = copyPath;
        this.copyRevision = copyRevision;
        this.kind = kind;
    }

    /** The absolute repository path, e.g. "/trunk/a.txt". */
    public String getPath() {
        return path;
    }

    public char getType() {
        return type;
    }

    /** The absolute copy-from path, or null when the node was not copied. */
    public String getCopyPath() {
        return copyPath;
    }

    /** The copy-from revision, or -1. */
    public long getCopyRevision() {
        return copyRevision;
    }

    public SVNNodeKind getKind() {
        return kind;
    }

    @Override
    public String toString() {
        return type + " " + path + (copyPath == null ? "" : " (from " + copyPath + ":" + copyRevision + ")");
    }
}
