/*
 * Presents another TreeSource re-rooted at prefix, with each entry changed by the walker's checks.
 * Listing path reads the source at prefix joined with path, copies each entry and runs the checks
 * on it. With cached set, each result is kept until reset; otherwise every call reads and checks
 * again.
 */
package app.mibelio.core.tree;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import app.commit.NodeType;
import app.commit.SvnConfigView;
import app.mibelio.core.PathUtil;

/**
 * A tree as SVN is to see it: the entries of another source, under prefix, each passed through a
 * walker's checks. Entries a check turns MISSING are left out.
 */
public class TreeComparison implements TreeSource {

    private final TreeSource source;
    private final TreeWalker walker;
    private final String prefix;
    private final boolean cached;
    private final Map<String, Map<String, SvnConfigView>> directories = new HashMap<String, Map<String, SvnConfigView>>();

    public TreeComparison(TreeSource source, TreeWalker walker, String prefix, boolean cached) {
        this.source = source;
        this.walker = walker;
        this.prefix = prefix;
        this.cached = cached;
    }

    public Map<String, SvnConfigView> list(String path) {
        Map<String, SvnConfigView> entries = directories.get(path);
        if (entries != null) {
            return entries;
        }
        String sourcePath = PathUtil.join(prefix, path);
        entries = new TreeMap<String, SvnConfigView>();
        for (Map.Entry<String, SvnConfigView> entry : source.list(sourcePath).entrySet()) {
            // Copied because the checks change the view, and a source such as ObjectSource hands
            // out the views it caches.
            SvnConfigView view = entry.getValue().copy();
            // The checks get the full path in the source, not the name shown here.
            walker.check(source, PathUtil.join(sourcePath, entry.getKey()), view);
            if (view.getState() != NodeType.MISSING) {
                entries.put(entry.getKey(), view);
            }
        }
        if (cached) {
            directories.put(path, entries);
        }
        return entries;
    }

    public void reset() {
        directories.clear();
        // Resets the source too, so a cached listing in either layer cannot outlive the other.
        source.reset();
    }
}
