package app.mibelio.core;

import app.svn.commit.ChangeInfo;

import java.util.Collections;
import java.util.Set;
import java.util.TreeMap;

/**
 * The changed paths of one revision, or of a batch of revisions, each with its change node.
 */
public class PathIndex {

    private final TreeMap<String, EditNode> nodes = new TreeMap<String, EditNode>();
    private long revision = -1;

    public void add(EditNode node) {
        nodes.put(node.getPath(), node);
        revision = Math.max(revision, node.getRevision());
    }

    public Set<String> getPaths() {
        return Collections.unmodifiableSet(nodes.keySet());
    }

    public Set<String> paths() {
        return getPaths();
    }

    public EditNode getNode(String path) {
        return nodes.get(path);
    }

    public EditNode get(String path) {
        return nodes.get(path);
    }

    public EditNode find(String path) {
        return nodes.get(path);
    }

    public boolean isEmpty() {
        return nodes.isEmpty();
    }

    /**
     * The highest revision taken, -1 when empty.
     */
    public long getRevision() {
        return revision;
    }

    /**
     * Takes the paths of an entry unless one of them is already changed here, so that every path
     * keeps a single owner.
     */
    public boolean accept(ChangeInfo entry) {
        for (String path : entry.getPaths().getPaths()) {
            if (nodes.containsKey(path)) {
                return false;
            }
        }
        for (String path : entry.getPaths().getPaths()) {
            add(entry.getPaths().getNode(path));
        }
        revision = Math.max(revision, entry.getRevision());
        return true;
    }
}
