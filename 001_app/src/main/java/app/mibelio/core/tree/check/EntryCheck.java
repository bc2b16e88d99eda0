package app.mibelio.core.tree.check;

import app.commit.SvnConfigView;
import app.mibelio.core.tree.TreeWalker;

/**
 * One step of a tree walker: adjusts the SVN view of an entry (its properties, or its state).
 */
public interface EntryCheck {

    /**
     * path is the entry's path in its tree; view is the entry as the walker has it so far.
     */
    void apply(TreeWalker walker, String path, SvnConfigView view);
}
