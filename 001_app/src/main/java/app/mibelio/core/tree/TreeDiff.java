package app.mibelio.core.tree;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import app.commit.ChangeContext;
import app.commit.TreeDiffListener;
import app.commit.DiffFilter;
import app.commit.NodeType;
import app.commit.SvnConfigView;
import app.mibelio.core.PathUtil;

/**
 * Compares the trees of its sources path by path, depth first and in name order. For each path the
 * filter accepts, the listeners get enterEntry, then, after the entries below it, leaveEntry.
 * A directory is entered when the filter accepts it, or, in a recursive diff, when the filter does
 * not skip it.
 */
public class TreeDiff {

    private final List<TreeSource> sources = new ArrayList<TreeSource>();
    private final List<TreeDiffListener> listeners = new ArrayList<TreeDiffListener>();
    private DiffFilter filter = DiffFilter.ACCEPT_ALL_FILTER;
    private boolean recursive = true;

    /**
     * Forgets the sources and listeners of an earlier diff.
     */
    public void prepare() {
        sources.clear();
        listeners.clear();
    }

    public void addSource(TreeSource source) {
        sources.add(source);
    }

    public void setFilter(DiffFilter filter) {
        this.filter = filter;
    }

    public void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    public void addListener(TreeDiffListener listener) {
        listeners.add(listener);
    }

    public void run() {
        String[] roots = new String[sources.size()];
        java.util.Arrays.fill(roots, "");
        walk("", roots);
    }

    /**
     * Where source number side reads the entry shown at path, given where it read the parent
     * directory; the same place by default.
     */
    protected String mapPath(int side, String path, String sidePath) {
        return sidePath;
    }

    /**
     * Whether the row is reported; the filter decides by default.
     */
    protected boolean accepts(ChangeContext context) {
        return filter.accepts(context);
    }

    private void walk(String directory, String[] sideDirectories) {
        List<Map<String, SvnConfigView>> listings = new ArrayList<Map<String, SvnConfigView>>();
        TreeSet<String> names = new TreeSet<String>();
        for (int side = 0; side < sources.size(); side++) {
            Map<String, SvnConfigView> listing = sources.get(side).list(sideDirectories[side]);
            listings.add(listing);
            names.addAll(listing.keySet());
        }
        for (String name : names) {
            String path = PathUtil.join(directory, name);
            SvnConfigView[] entries = new SvnConfigView[sources.size()];
            String[] sidePaths = new String[sources.size()];
            boolean isDirectory = false;
            for (int side = 0; side < sources.size(); side++) {
                sidePaths[side] = mapPath(side, path, PathUtil.join(sideDirectories[side], name));
                SvnConfigView entry = sidePaths[side].equals(PathUtil.join(sideDirectories[side], name))
                        ? listings.get(side).get(name)
                        : sources.get(side).list(PathUtil.parent(sidePaths[side])).get(PathUtil.lastSegment(sidePaths[side]));
                entries[side] = entry != null ? entry : missing(name);
                isDirectory |= entries[side].getState() == NodeType.TREE;
            }
            ChangeContext context = new ChangeContext(path, entries);
            boolean accepted = accepts(context);
            if (accepted) {
                for (TreeDiffListener listener : listeners) {
                    listener.enterEntry(context);
                }
            }
            if (isDirectory && (accepted || (recursive && !filter.skips(context)))) {
                walk(path, sidePaths);
            }
            if (accepted) {
                for (TreeDiffListener listener : listeners) {
                    listener.leaveEntry(context);
                }
            }
        }
    }

    private static SvnConfigView missing(String name) {
        SvnConfigView view = SvnConfigView.DEFAULT.copy();
        view.setPath(name);
        view.setState(NodeType.MISSING);
        return view;
    }
}
