package app.mibelio.core.submodule;

import app.commit.Revision;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.errors.AppException;

import java.io.IOException;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.ObjectInserter;

/**
 * The tree of a branch node for which no tree was built: an empty tree.
 */
public class SubmoduleState {

    public Revision computeTree(MibeLioRepository repo) {
        ObjectInserter inserter = repo.getRepository().newObjectInserter();
        try {
            Revision tree = Revision.wrap(DirCache.newInCore().writeTree(inserter));
            inserter.flush();
            return tree;
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            inserter.release();
        }
    }
}
