package app.mibelio.core;

import java.util.Collection;

import app.commit.Ancestor;

/**
 * Finds the remote, and the binding inside it, that an SVN location belongs to.
 */
public interface SvnEntryLocator {

    /**
     * The first of the remotes that holds the location, or null.
     */
    BranchInfo findBranch(Collection<BranchInfo> remotes);

    /**
     * The binding of the remote that holds the location, or null.
     */
    Ancestor locateIn(BranchInfo branch);
}
