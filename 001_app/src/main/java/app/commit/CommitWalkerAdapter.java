/*
 * Builds tree walkers for a commit operation: each node descriptor's visitor is handed to the
 * owning CommitOperation, which creates the check runner used as the walker.
 */
package app.commit;

import app.mibelio.core.tree.TreeWalker;
import app.mibelio.core.tree.TreeWalkerFactory;
import app.mibelio.core.tree.node.NodeDescriptor;

class CommitWalkerAdapter implements TreeWalkerFactory {

    final CommitOperation owner;

    CommitWalkerAdapter(CommitOperation owner) {
        this.owner = owner;
    }

    public TreeWalker create(NodeDescriptor descriptor) {
        return owner.createCheckRunner(descriptor.getVisitor());
    }
}
