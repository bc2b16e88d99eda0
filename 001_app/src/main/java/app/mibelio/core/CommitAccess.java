package app.mibelio.core;

import app.commit.Revision;

/**
 * A commit of a repository.
 */
public class CommitAccess {

    private final MibeLioRepository repo;
    private final Revision commit;

    public CommitAccess(MibeLioRepository repo, Revision commit) {
        this.repo = repo;
        this.commit = commit;
    }

    @Override
    public String toString() {
        return commit + " in " + repo.getLocation().getRoot();
    }
}
