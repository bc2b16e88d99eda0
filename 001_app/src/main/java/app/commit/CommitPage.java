package app.commit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.mibelio.core.Checks;
import org.eclipse.jgit.revwalk.RevCommit;

/**
 * A page may hold one commit more than limit; that extra entry is what hasExtra and lastCommit
 * report on.
 */
public final class CommitPage
{
    final List commits;
    final int limit;

    final RevCommit oldest;
    final RevCommit newest;

    final long baseRevision;
    final boolean complete;
    final long nextRevision;

    final WorkingState state;

    CommitPage(List commits,
               int limit,
               RevCommit oldest,
               RevCommit newest,
               long baseRevision,
               boolean complete,
               long nextRevision,
               WorkingState state)
    {
        this.baseRevision = baseRevision;
        this.nextRevision = nextRevision;
        this.limit = limit;
        this.state = state;

        // Copied then wrapped, so later changes to the caller's list do not show and the page
        // cannot be modified.
        this.commits = Collections.unmodifiableList( new ArrayList( commits ));
        this.oldest = oldest;
        this.newest = newest;
        this.complete = complete;
    }

    /**
     * @return the last commit of this page; the page must hold more commits than the limit
     */
    public RevCommit lastCommit() {
        Checks.checkState( hasExtra() );
        // With more than limit commits this is the one past the limit, e.g. index 50 for limit 50
        // and 51 commits.
        return (RevCommit) this.commits.get( this.commits.size() - 1 );
    }

    /**
     * @return true if there are more commits on this page, than limit requested
     */
    public boolean hasExtra() {
        return commits.size() > this.limit;
    }

    /**
     * @return true if this page contains next revision number to start with
     */
    public boolean hasNextRevision() {
        // -1 marks a page with no next revision to continue from.
        return this.nextRevision != -1L;
    }
}
