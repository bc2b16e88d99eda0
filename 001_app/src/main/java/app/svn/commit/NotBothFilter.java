/*
 * Answers false only for a change that is both a tag and a partial merge, so CommitEditor can skip
 * an unchanged-tree commit only in that case.
 */
package app.svn.commit;

import app.mibelio.core.MibeLioRepository;
import app.mibelio.core.BranchRef;
import app.svn.commit.ChangeInfo;
import app.commit.Ancestor;

import java.util.List;

class NotBothFilter implements ChangeFilter {
  @Override
  public boolean accept(MibeLioRepository context, BranchRef repoBranch, Ancestor branch, ChangeInfo options, List commitIds, boolean isTag, boolean partialMerge) {
    return !(partialMerge && isTag);
  }
}
