package app.commit;

import java.util.Collection;

import app.mibelio.core.MibeLioRepository;

public class ExtendedCommitFilter extends BaseCommitFilter {

    public ExtendedCommitFilter(MibeLioRepository repository) {
        super(repository);
    }

    public ExtendedCommitFilter(MibeLioRepository repository, Revision from, Revision to, Collection refs) {
        super(repository, from, to, refs);
    }

    /**
     * Besides the base rule, accepts any revision that the repository's index knows and records it in
     * acceptedRevisions. Without a repository only the base rule applies.
     */
    @Override
    public boolean acceptRef(Revision revision) {
        if (super.acceptRef(revision))
            return true;

        if (repository == null)
            return false;

        if (repository.getObjectCreator().find(revision) == null)
            return false;

        acceptedRevisions.add(revision);
        return true;
    }
}
