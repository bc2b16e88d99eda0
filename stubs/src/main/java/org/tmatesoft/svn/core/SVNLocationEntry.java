// Stand-in for the SVN client library: where a node was in a given revision.
package org.tmatesoft.svn.core;

public class SVNLocationEntry {

    private final long revision;
    private final String path;

    public SVNLocationEntry(long revision, String path) {
        this.revision = revision;
        this.path = path;
    }

    public long getRevision() {
        return revision;
    }

    /** The absolute repository path. */
    public String getPath() {
        return path;
    }
}
