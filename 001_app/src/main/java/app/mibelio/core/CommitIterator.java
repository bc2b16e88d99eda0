package app.mibelio.core;

import java.io.IOException;
import java.util.Iterator;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;

import app.mibelio.core.walk.RevisionIterator;
import app.mibelio.errors.AppException;

/**
 * The commits reachable from one commit, newest first, as the walk orders them.
 */
public class CommitIterator implements RevisionIterator {

    private final Iterator<RevCommit> commits;

    public CommitIterator(RevWalk walk, RevCommit start) {
        this(walk, start, null);
    }

    /**
     * Stops at end: the commits reachable from start and not from end.
     */
    public CommitIterator(RevWalk walk, RevCommit start, RevCommit end) {
        try {
            walk.markStart(walk.parseCommit(start));
            if (end != null) {
                walk.markUninteresting(walk.parseCommit(end));
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        }
        this.commits = walk.iterator();
    }

    @Override
    public boolean hasNext() {
        return commits.hasNext();
    }

    @Override
    public RevCommit next() {
        return commits.next();
    }
}
