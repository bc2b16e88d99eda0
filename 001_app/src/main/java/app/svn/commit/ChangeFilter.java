package app.svn.commit;

import app.commit.Ancestor;
import app.mibelio.core.BranchRef;
import app.mibelio.core.MibeLioRepository;

import java.util.List;

/**
 * Decides whether a revision that leaves a branch's tree unchanged still gets a commit.
 */
public interface ChangeFilter {

    ChangeFilter ACCEPT_ALL = new AcceptAllFilter();

    /**
     * Skips unchanged trees except the partial merges under the tags root.
     */
    ChangeFilter DEFAULT = new NotBothFilter();

    boolean accept(MibeLioRepository context, BranchRef repoBranch, Ancestor branch, ChangeInfo options,
            List commitIds, boolean isTag, boolean partialMerge);
}
