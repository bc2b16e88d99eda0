/*
 * Pairs a remote's BranchInfo with one Ancestor binding, as a value fixed by the constructor and
 * read through its two getters.
 */
package app.mibelio.core;

import app.commit.Ancestor;

/**
 * A remote together with one of its bindings.
 */
public class RemoteEntry {

    private final BranchInfo branch;
    private final Ancestor ancestor;

    public RemoteEntry(BranchInfo branch, Ancestor ancestor) {
        this.branch = branch;
        this.ancestor = ancestor;
    }

    public BranchInfo getBranch() {
        return branch;
    }

    public Ancestor getAncestor() {
        return ancestor;
    }
}
