package app.commit;

import app.mibelio.core.MibeLioRepository;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A rewrite plan over a repository's commits: the traversal state, plus the revisions it was told
 * to accept.
 */
public class BaseCommitFilter extends TraversalState {

    protected final MibeLioRepository repository;

    protected final Collection acceptedRevisions = new ArrayList();

    public BaseCommitFilter(MibeLioRepository repository) {
        this.repository = repository;
    }

    public BaseCommitFilter(MibeLioRepository repository, Revision from, Revision to, Collection refs) {
        super(from, to, refs);
        this.repository = repository;
    }

    /**
     * Accepts a revision the plan already maps or has visited.
     */
    public boolean acceptRef(Revision revision) {
        return getRewritten(revision) != null || isVisited(revision);
    }
}
