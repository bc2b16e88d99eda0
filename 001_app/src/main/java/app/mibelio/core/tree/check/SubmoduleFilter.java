package app.mibelio.core.tree.check;

import app.commit.NodeType;
import app.commit.SvnConfigView;
import app.mibelio.core.tree.TreeWalker;

/**
 * Submodule links have no SVN counterpart as nodes: they are left out of the tree sent.
 */
public class SubmoduleFilter implements EntryCheck {

    public void apply(TreeWalker walker, String path, SvnConfigView view) {
        if (view.getState() == NodeType.GITLINK) {
            view.setState(NodeType.MISSING);
            view.setCommit(null);
        }
    }
}
