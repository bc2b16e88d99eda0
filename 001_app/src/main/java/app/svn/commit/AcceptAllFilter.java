/*
 * Accepts every change, so a CommitEditor using it never skips a revision whose tree matches that
 * of its single parent.
 */
package app.svn.commit;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.BranchRef;
import app.svn.commit.ChangeInfo;
import app.commit.Ancestor;

import java.util.List;

class AcceptAllFilter implements ChangeFilter {
  @Override
  public boolean accept(MibeLioRepository context, BranchRef repoBranch, Ancestor branch, ChangeInfo options, List commitIds, boolean isTag, boolean partialMerge) {
    return true;
  }
}
