package app.mibelio.core.tree.visit;

import java.util.Set;

import app.commit.Ancestor;

/**
 * Tells a tree walk, per branch and revision, which paths already exist on the SVN side.
 */
public abstract class TreeVisitor {

    /**
     * Knows of no path on the SVN side.
     */
    public static final TreeVisitor DEFAULT = new TreeVisitor() {
        public void onStart() {
        }

        public NodeState getDefaultState(Ancestor branch, long revision) {
            return NodeState.DEFAULT;
        }

        public Set listFixedPaths(Ancestor branch, long revision) {
            return java.util.Collections.emptySet();
        }

        public void onEnd() {
        }
    };

    public abstract void onStart();

    public abstract NodeState getDefaultState(Ancestor branch, long revision);

    /**
     * Paths of the branch that exist at the revision, relative to the branch.
     */
    public abstract Set listFixedPaths(Ancestor branch, long revision);

    public abstract void onEnd();
}
