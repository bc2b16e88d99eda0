package app.mibelio.core.send;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.commit.Monitor;
import app.commit.RefName;
import app.commit.SvnCommitPusher;
import app.mibelio.core.AppLogger;
import app.mibelio.core.CommitAccess;
import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.PushTarget;
import app.mibelio.errors.AppException;

/**
 * Sends the local commits of each branch through the pusher the target prepares for it. A depth
 * set for a branch is the pusher's limit: that many of its newest commits stay unsent.
 */
public class CommitSender {

    private final MibeLioRepository repo;
    private final List branches;
    private final Map depths;
    private boolean ignoreLocalCommit;

    public CommitSender(MibeLioRepository repo, List branches, Map depths) {
        this.repo = repo;
        this.branches = branches;
        this.depths = depths;
    }

    /**
     * With this set, a branch with no commit fetched from SVN is left out instead of sent.
     */
    public void setIgnoreLocalCommit(boolean ignoreLocalCommit) {
        this.ignoreLocalCommit = ignoreLocalCommit;
    }

    /**
     * With failFast a failure ends the push; otherwise it goes into failed under the branch and
     * the other branches are sent. createRemote is already the pushers' merge setting.
     */
    public void send(PushTarget target, boolean failFast, boolean createRemote, Monitor monitor, Map failed) {
        for (Iterator i = branches.iterator(); i.hasNext();) {
            RefName branch = (RefName) i.next();
            if (ignoreLocalCommit && isLocalOnly(branch)) {
                AppLogger.get().warn("Not pushing " + branch + ": none of its commits came from SVN");
                continue;
            }
            SvnCommitPusher pusher = target.prepareBranch(branch);
            if (depths.containsKey(branch)) {
                pusher.setLimit(((Integer) depths.get(branch)).intValue());
            }
            try {
                pusher.run(monitor);
            } catch (AppException e) {
                if (failFast) {
                    throw e;
                }
                failed.put(branch, e);
                AppLogger.get().warn("Unable to push " + branch + ": " + e.getMessage() + "; continuing with other branches (if any)", e);
            }
        }
    }

    private boolean isLocalOnly(RefName branch) {
        CommitAccess access = repo.forRef(branch);
        access.refresh();
        return access.isLocalOnly();
    }
}
