package org.tmatesoft.translator.command;

import app.commit.RevisionRange;

/**
 * How one location fetches: the SVN revisions already mirrored, and whether the caller already
 * holds the repository lock.
 */
public class FetchOptions {

    private final RevisionRange range;
    private final boolean write;
    private final int depth;

    public FetchOptions(RevisionRange range, boolean write, int depth) {
        this.range = range;
        this.write = write;
        this.depth = depth;
    }

    public RevisionRange getRange() {
        return range;
    }

    public boolean isWrite() {
        return write;
    }

    @Override
    public String toString() {
        return "fetch " + range + (write ? " locked" : "") + " depth " + depth;
    }
}
