// Stand-in for the SVN client library: the result of a commit.
package org.tmatesoft.svn.core;

import java.util.Date;

/**
 * Holds no error message, unlike SVNKit, whose commit info can carry one.
 */
public class SVNCommitInfo {

    private final long newRevision;
    private final String author;
    private final Date date;

    public SVNCommitInfo(long newRevision, String author, Date date) {
        this.newRevision = newRevision;
        this.author = author;
        this.date = date;
    }

    public long getNewRevision() {
        return newRevision;
    }

    public String getAuthor() {
        return author;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public String toString() {
        return "r" + newRevision + " by " + author + " at " + date;
    }
}
