package app.svn.commit;

/**
 * Where a tree builder stands: the node it builds and how many entries it changed.
 */
public final class EditorStatus {

    private final String node;
    private final int changes;

    public EditorStatus(String node, int changes) {
        this.node = node;
        this.changes = changes;
    }

    public String getNode() {
        return node;
    }

    public int getChanges() {
        return changes;
    }
}
