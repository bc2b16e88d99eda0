package app.mibelio.core;

import app.commit.Ancestor;
import app.commit.RefName;

/**
 * Names the refs that keep a branch's earlier heads: the branch ref with "@revision" appended.
 */
public class TreeFactory {

    public static final TreeFactory DEFAULT_FACTORY = new TreeFactory();

    public RefName createRefName(RefFilter layout, Ancestor branch, long revision) {
        return new RefName(branch.getRef().getName() + "@" + revision);
    }
}
