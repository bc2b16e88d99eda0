package org.tmatesoft.translator.commit;

import java.util.Set;

/**
 * The changes one SVN commit carries: a main change and the deletions sent with it.
 */
public class CommitItem {

    private final CommitExecutor executor;
    private final PathChange mainChange;
    private Set mergedChanges;

    public CommitItem(CommitExecutor executor, PathChange mainChange) {
        this.executor = executor;
        this.mainChange = mainChange;
    }

    public PathChange getMainChange() {
        return mainChange;
    }

    public Set getMergedChanges() {
        return mergedChanges;
    }

    public void setMergedChanges(Set mergedChanges) {
        this.mergedChanges = mergedChanges;
    }
}
