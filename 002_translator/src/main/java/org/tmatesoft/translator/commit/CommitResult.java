package org.tmatesoft.translator.commit;

import java.util.List;

/**
 * A change set and the SVN commits it became, in commit order.
 */
public class CommitResult {

    private final ChangeSet changeSet;
    private final List commitInfos;

    public CommitResult(ChangeSet changeSet, List commitInfos) {
        this.changeSet = changeSet;
        this.commitInfos = commitInfos;
    }

    public ChangeSet getChangeSet() {
        return changeSet;
    }

    public List getCommitInfos() {
        return commitInfos;
    }
}
