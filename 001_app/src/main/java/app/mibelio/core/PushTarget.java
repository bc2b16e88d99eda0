package app.mibelio.core;

import app.commit.RefName;
import app.commit.SvnCommitPusher;

/**
 * Prepares the pusher that sends one local branch to its SVN branch.
 */
public interface PushTarget {

    SvnCommitPusher prepareBranch(RefName branch);
}
