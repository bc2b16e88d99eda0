/*
 * Supplies the walker for each nested tree met during a join check, so a subtree is walked with
 * the same repository, branch, ancestor, revision and options as the tree above it.
 */
package app.commit;

import app.mibelio.core.BranchRef;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.tree.TreeWalker;
import app.mibelio.core.tree.TreeWalkerFactory;
import app.mibelio.core.tree.node.NodeDescriptor;

/**
 * The last step of a join check's walker: nested trees are walked with the same checks.
 */
class TreeFilter implements TreeWalkerFactory {

    private final MibeLioRepository repo;
    private final BranchRef branch;
    private final Ancestor ancestor;
    private final long revision;
    private final Options options;

    TreeFilter(MibeLioRepository repo, BranchRef branch, Ancestor ancestor, long revision, Options options) {
        this.repo = repo;
        this.branch = branch;
        this.ancestor = ancestor;
        this.revision = revision;
        this.options = options;
    }

    /**
     * The descriptor is not consulted: every nested tree gets a fresh walker built from the five
     * values held since construction.
     */
    public TreeWalker create(NodeDescriptor descriptor) {
        return DetachedJoin.createTreeWalker(repo, branch, ancestor, revision, options);
    }
}
