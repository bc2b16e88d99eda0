/*
 * Lists the directories of a Git tree lazily, one level per call, and keeps each listing by path
 * until reset. A nested path is found by first listing its parent, recursively up to the root, so
 * reading "a/b" also caches "" and "a". The root comes from resolving the revision. entryView
 * turns each entry into an SvnConfigView, and TreeSnapshot uses it too.
 */
package app.mibelio.core.tree;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.treewalk.TreeWalk;

import app.commit.NodeType;
import app.commit.Revision;
import app.commit.SvnConfigView;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.PathUtil;
import app.mibelio.errors.AppException;

/**
 * A tree read from a repository's object database. The revision may name a tree or a commit.
 */
public class ObjectSource implements TreeSource {

    private final MibeLioRepository repo;
    private final Revision tree;
    /**
     * Keyed by directory path, with "" for the root; empty listings for missing or non-directory
     * paths are cached as well.
     */
    private final Map<String, Map<String, SvnConfigView>> directories = new HashMap<String, Map<String, SvnConfigView>>();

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

    public Map<String, SvnConfigView> list(String path) {
        Map<String, SvnConfigView> entries = directories.get(path);
        if (entries == null) {
            entries = read(path);
            directories.put(path, entries);
        }
        return entries;
    }

    /**
     * The revision stays fixed; only the cached listings are dropped, so the next list reads the
     * object database again.
     */
    public void reset() {
        directories.clear();
    }

    private Map<String, SvnConfigView> read(String path) {
        ObjectId id;
        if (path.length() == 0) {
            id = rootTree();
        } else {
            // Goes through list, not a direct read, so the parent's listing is reused and cached.
            SvnConfigView entry = list(PathUtil.parent(path)).get(PathUtil.lastSegment(path));
            // A missing name, or a file, symlink or gitlink, lists as empty, as TreeSource
            // requires.
            if (entry == null || entry.getState() != NodeType.TREE) {
                return Collections.emptyMap();
            }
            id = entry.getCommit().getId();
        }
        // Sorts by plain string order rather than Git's tree order, in which a directory sorts as
        // if its name ended in '/'.
        Map<String, SvnConfigView> entries = new TreeMap<String, SvnConfigView>();
        TreeWalk walk = new TreeWalk(repo.getRepository());
        try {
            walk.addTree(id);
            // Non-recursive, so only direct children are read and getNameString is each entry's
            // own name.
            walk.setRecursive(false);
            while (walk.next()) {
                entries.put(walk.getNameString(), entryView(walk.getNameString(), walk.getFileMode(0), walk.getObjectId(0)));
            }
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            walk.release();
        }
        return entries;
    }

    private ObjectId rootTree() {
        RevWalk walk = new RevWalk(repo.getRepository());
        try {
            // parseTree peels a commit to its tree, so a commit id works here as well as a tree
            // id.
            return walk.parseTree(tree.getId()).getId();
        } catch (IOException e) {
            throw AppException.wrap(e);
        } finally {
            walk.release();
        }
    }

    /**
     * The view of one tree entry: its name, object, node type, and the executable bit as active.
     */
    static SvnConfigView entryView(String name, FileMode mode, ObjectId id) {
        // Copied so that each entry gets its own view, which callers may change.
        SvnConfigView view = SvnConfigView.DEFAULT.copy();
        view.setPath(name);
        view.setCommit(Revision.wrap(id));
        view.setActive(mode == FileMode.EXECUTABLE_FILE);
        if (mode == FileMode.TREE) {
            view.setState(NodeType.TREE);
        } else if (mode == FileMode.SYMLINK) {
            view.setState(NodeType.SYMLINK);
        } else if (mode == FileMode.GITLINK) {
            view.setState(NodeType.GITLINK);
        } else {
            // Regular files and any other mode end up as FILE.
            view.setState(NodeType.FILE);
        }
        return view;
    }
}
