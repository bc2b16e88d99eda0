/*
 * Sets svn:executable to "*" on file entries whose view reports isActive, and svn:special to "*"
 * on symbolic links; every other entry passes unchanged.
 */
package app.mibelio.core.tree.check;

import org.tmatesoft.svn.core.SVNPropertyValue;

import app.commit.NodeType;
import app.commit.SvnConfigView;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.tree.TreeWalker;

/**
 * Gives executable files svn:executable and symbolic links svn:special.
 */
public class AttributeFilter implements EntryCheck {

    private final MibeLioRepository repo;

    public AttributeFilter(MibeLioRepository repo) {
        this.repo = repo;
    }

    public void apply(TreeWalker walker, String path, SvnConfigView view) {
        // A file that is not active gets no property; the FILE state alone is not enough.
        if (view.getState() == NodeType.FILE && view.isActive()) {
            view.setProperty("svn:executable", SVNPropertyValue.create("*"));
        } else if (view.getState() == NodeType.SYMLINK) {
            view.setProperty("svn:special", SVNPropertyValue.create("*"));
        }
    }
}
