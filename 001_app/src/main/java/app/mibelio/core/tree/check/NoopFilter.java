package app.mibelio.core.tree.check;

import app.commit.SvnConfigView;
import app.mibelio.core.tree.TreeWalker;

/**
 * The first step of every walker; leaves entries as they are.
 */
public class NoopFilter implements EntryCheck {

    public void apply(TreeWalker walker, String path, SvnConfigView view) {
    }
}
