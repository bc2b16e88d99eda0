/*
 * Tree visitor that returns the same caller-supplied set of fixed paths for every branch and
 * revision, uses the default node state, and does no work at start or end.
 */
package app.commit;

import java.util.Set;

import app.mibelio.core.tree.visit.NodeState;
import app.mibelio.core.tree.visit.TreeVisitor;

class FixedPathsVisitor extends TreeVisitor
{

  FixedPathsVisitor(CommitOperation commitOperation, Set fixedPaths)
  {
    super();
    this.owner = commitOperation;
    this.fixedPaths = fixedPaths;
  }

  public void onStart()
  {
  }

  public NodeState getDefaultState(Ancestor branch, long revision)
  {
    return NodeState.DEFAULT;
  }

  public Set listFixedPaths(Ancestor branch, long revision)
  {
    return this.fixedPaths;
  }

  public void onEnd()
  {
  }

  final Set fixedPaths;
  final CommitOperation owner;
}
