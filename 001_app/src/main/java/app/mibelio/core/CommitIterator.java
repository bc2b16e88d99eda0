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
        try {
            walk.markStart(walk.parseCommit(start));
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
