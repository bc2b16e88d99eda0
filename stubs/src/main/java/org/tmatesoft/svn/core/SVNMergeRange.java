// Stand-in for the SVN client library: one revision range of svn:mergeinfo.
package org.tmatesoft.svn.core;

/**
 * Revisions start (exclusive) to end (inclusive): "11-20" in svn:mergeinfo is start 10, end 20.
 */
public class SVNMergeRange {

    private final long startRevision;
    private final long endRevision;
    private final boolean inheritable;

    public SVNMergeRange(long startRevision, long endRevision, boolean inheritable) {
        this.startRevision = startRevision;
        this.endRevision = endRevision;
        this.inheritable = inheritable;
    }

    public long getStartRevision() {
        return startRevision;
    }

    public long getEndRevision() {
        return endRevision;
    }

    public boolean isInheritable() {
        return inheritable;
    }

    @Override
    public String toString() {
        String range = endRevision == startRevision + 1 ? String.valueOf(endRevision)
                : (startRevision + 1) + "-" + endRevision;
        return inheritable ? range : range + "*";
    }
}
