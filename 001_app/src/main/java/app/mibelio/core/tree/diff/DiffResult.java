package app.mibelio.core.tree.diff;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import app.commit.ChangeContext;
import app.commit.TreeDiffListener;
import app.commit.NodeType;
import app.commit.Revision;
import app.commit.SvnConfigView;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.tree.TreeDiff;

/**
 * The changed paths of a two-tree diff and, after detectRenames, the files of the second tree that
 * are renames or copies of files of the first: a deleted file whose content reappears under a new
 * path moved there; the same content added beside a kept file is a copy of it.
 */
public class DiffResult implements TreeDiffListener {

    private final MibeLioRepository repo;
    private final SortedSet<String> paths = new TreeSet<String>();
    private final Map<String, Revision> added = new LinkedHashMap<String, Revision>();
    private final Map<String, Revision> deleted = new LinkedHashMap<String, Revision>();
    private final Map<Revision, String> kept = new HashMap<Revision, String>();
    private final HashMap copySources = new HashMap();
    private final HashMap sourceRevisions = new HashMap();
    private TreeDiff diff;
    private boolean done;

    public DiffResult(MibeLioRepository repo) {
        this.repo = repo;
    }

    public void setDiff(TreeDiff diff) {
        this.diff = diff;
        diff.addListener(this);
    }

    /**
     * Pairs added files with deleted (or kept) ones of the same content. Each deleted file is the
     * source of one rename at most; the first added path in diff order takes it.
     */
    public void detectRenames() {
        load();
        for (Map.Entry<String, Revision> entry : added.entrySet()) {
            String source = null;
            for (Iterator<Map.Entry<String, Revision>> it = deleted.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, Revision> candidate = it.next();
                if (candidate.getValue().equals(entry.getValue())) {
                    source = candidate.getKey();
                    it.remove();
                    break;
                }
            }
            if (source == null) {
                source = kept.get(entry.getValue());
            }
            if (source != null) {
                copySources.put(entry.getKey(), source);
                sourceRevisions.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Destination path to source path.
     */
    public HashMap getCopySources() {
        load();
        return copySources;
    }

    /**
     * Destination path to the object it holds.
     */
    public HashMap getSourceRevisions() {
        load();
        return sourceRevisions;
    }

    /**
     * Every path the diff reported.
     */
    public SortedSet getPaths() {
        load();
        return paths;
    }

    private void load() {
        if (!done) {
            done = true;
            diff.run();
        }
    }

    public void enterEntry(ChangeContext context) {
        paths.add(context.getPath());
        SvnConfigView before = context.getEntry(0);
        SvnConfigView after = context.getEntry(context.size() - 1);
        if (isFile(after) && !isFile(before)) {
            added.put(context.getPath(), after.getCommit());
        } else if (isFile(before) && !isFile(after)) {
            deleted.put(context.getPath(), before.getCommit());
        } else if (isFile(before) && isFile(after)) {
            kept.put(before.getCommit(), context.getPath());
        }
    }

    public void leaveEntry(ChangeContext context) {
    }

    private static boolean isFile(SvnConfigView view) {
        return view.getState() == NodeType.FILE || view.getState() == NodeType.SYMLINK;
    }
}
