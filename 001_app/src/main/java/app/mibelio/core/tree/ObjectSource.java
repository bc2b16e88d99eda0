package app.mibelio.core.tree;

import app.commit.Revision;
import app.mibelio.core.MibeLioRepository;

/**
 * A tree read from a repository's object database.
 */
public class ObjectSource {

    private final MibeLioRepository repo;
    private final Revision tree;

    public ObjectSource(MibeLioRepository repo, Revision tree) {
        this.repo = repo;
        this.tree = tree;
    }

    MibeLioRepository getRepository() {
        return repo;
    }

    Revision getTree() {
        return tree;
    }
}
