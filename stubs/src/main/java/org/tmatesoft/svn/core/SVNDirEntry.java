// Stand-in for the SVN client library: a node as listed by info or a directory listing.
package org.tmatesoft.svn.core;

import java.util.Date;

public class SVNDirEntry {

    private final SVNURL url;
    private final String relativePath;
    private final SVNNodeKind kind;
    private final long size;
    private final long revision;
    private final Date date;
    private final String author;

    /**
     * @param relativePath the path below the listed directory (the name for a direct child)
     * @param revision     the revision in which the node last changed
     */
    public SVNDirEntry(SVNURL url, String relativePath, SVNNodeKind kind, long size, long revision,
                       Date date, String author) {
        this.url = url;
        this.relativePath = relativePath;
        this.kind = kind;
        this.size = size;
        this.revision = revision;
        this.date = date;
        this.author = author;
    }

    public SVNURL getURL() {
        return url;
    }

    public String getName() {
        int slash = relativePath.lastIndexOf('/');
        return slash < 0 ? relativePath : relativePath.substring(slash + 1);
    }

    public String getRelativePath() {
        return relativePath;
    }

    public SVNNodeKind getKind() {
        return kind;
    }

    /** The file size in bytes, or -1 for a directory. */
    public long getSize() {
        return size;
    }

    public long getRevision() {
        return revision;
    }

    public Date getDate() {
        return date;
    }

    public String getAuthor() {
        return author;
    }

    @Override
    public String toString() {
        return relativePath + " (" + kind + ", r" + revision + ")";
    }
}
