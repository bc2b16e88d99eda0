package app.mibelio.core.tree;

import java.io.IOException;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;

import app.commit.Revision;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.errors.AppException;

/**
 * The tree of a repository's index.
 */
public class TreeSnapshot {

    /**
     * Writes the index as a tree and returns its id.
     */
    public Revision snapshot(MibeLioRepository repo) {
        Repository git = repo.getRepository();
        ObjectInserter inserter = git.newObjectInserter();
        try {
            DirCache index = git.readDirCache();
            Revision tree = Revision.wrap(index.writeTree(inserter));
            inserter.flush();
            return tree;
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            inserter.release();
        }
    }
}
