package app.mibelio.core.tree.node;

import app.mibelio.core.tree.visit.TreeVisitor;

/**
 * A nested tree to walk, with what its walk must know of the SVN side.
 */
public class NodeDescriptor {

    private final String path;
    private final TreeVisitor visitor;

    public NodeDescriptor(String path, TreeVisitor visitor) {
        this.path = path;
        this.visitor = visitor;
    }

    public String getPath() {
        return path;
    }

    public TreeVisitor getVisitor() {
        return visitor;
    }
}
