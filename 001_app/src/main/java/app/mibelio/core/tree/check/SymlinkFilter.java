/*
 * Sets svn:special to "*" on entries whose state is SYMLINK and leaves every other entry,
 * including its content and state, as the walker has it; AttributeFilter sets the same property
 * the same way.
 */
package app.mibelio.core.tree.check;

import org.tmatesoft.svn.core.SVNPropertyValue;

import app.commit.Ancestor;
import app.commit.NodeType;
import app.commit.SvnConfigView;
import app.mibelio.core.BranchRef;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.tree.TreeWalker;

/**
 * Sends symbolic links as SVN special files: svn:special set, the text "link target".
 */
public class SymlinkFilter implements EntryCheck {

    private final MibeLioRepository repo;
    private final BranchRef branch;
    private final Ancestor target;

    public SymlinkFilter(MibeLioRepository repo, BranchRef branch, Ancestor target) {
        this.repo = repo;
        this.branch = branch;
        this.target = target;
    }

    public void apply(TreeWalker walker, String path, SvnConfigView view) {
        if (view.getState() == NodeType.SYMLINK) {
            view.setProperty("svn:special", SVNPropertyValue.create("*"));
        }
    }
}
