package app.mibelio.core.tree;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

import app.commit.Revision;
import app.commit.SvnConfigView;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.errors.AppException;

/**
 * The tree of a repository's index, or the entries of a tree once loaded.
 */
public class TreeSnapshot implements Iterable<SvnConfigView> {

    private final List<SvnConfigView> entries = new ArrayList<SvnConfigView>();
    private Revision id;

    /**
     * Reads the entries of a tree (or of a commit's tree), and those of its subtrees when
     * recursive.
     */
    public void load(MibeLioRepository repo, Revision tree, boolean recursive) {
        entries.clear();
        RevWalk revWalk = new RevWalk(repo.getRepository());
        TreeWalk walk = new TreeWalk(repo.getRepository());
        try {
            id = Revision.wrap(revWalk.parseTree(tree.getId()));
            walk.addTree(id.getId());
            walk.setRecursive(recursive);
            while (walk.next()) {
                entries.add(ObjectSource.entryView(walk.getPathString(), walk.getFileMode(0), walk.getObjectId(0)));
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            walk.release();
            revWalk.release();
        }
    }

    public int getEntryCount() {
        return entries.size();
    }

    /**
     * The tree loaded last.
     */
    public Revision getId() {
        return id;
    }

    /**
     * Leaves out the entries at path.
     */
    public void exclude(String path) {
        entries.removeIf(entry -> entry.getPath().equals(path));
    }

    public Iterator<SvnConfigView> iterator() {
        return entries.iterator();
    }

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
