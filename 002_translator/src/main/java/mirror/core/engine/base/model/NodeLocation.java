package mirror.core.engine.base.model;

/**
 * A branch binding at an SVN revision; -1 stands for the latest one.
 */
public class NodeLocation {

    private final SvnNode node;
    private final long revision;

    public NodeLocation(SvnNode node, long revision) {
        this.node = node;
        this.revision = revision;
    }

    public SvnNode getNode() {
        return node;
    }

    public String getPath() {
        return node.getPath();
    }

    public long getRevision() {
        return revision;
    }
}
