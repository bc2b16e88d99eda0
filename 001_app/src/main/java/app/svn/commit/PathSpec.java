package app.svn.commit;

import app.commit.Ancestor;

/**
 * A rule on the paths of a branch that a fetch or a push passes on. It also counts how deep the
 * editor is inside a subtree that it skips: while that count is above zero the spec is "empty" and
 * nothing is passed on.
 */
public class PathSpec {

    public static final PathSpec EMPTY = new PathSpec();
    public static final PathSpec PROPERTIES = new PathSpec();
    public static final PathSpec CONTENTS = new PathSpec();
    public static final PathSpec DELETIONS = new PathSpec();
    public static final PathSpec NODES = new PathSpec();
    public static final PathSpec ROOT = new PathSpec();
    public static final PathSpec COPIES = new PathSpec();
    public static final PathSpec HISTORY = new PathSpec();
    public static final PathSpec RENAMES = new PathSpec();
    public static final PathSpec EOL = new PathSpec();
    public static final PathSpec EXTERNALS = new PathSpec();

    /**
     * The spec that leaves out the given paths of a branch and all below them.
     */
    public static PathSpec fromConfig(final String[] excluded) {
        return new PathSpec() {
            @Override
            public boolean acceptPath(Ancestor branch, String path, boolean file) {
                for (String prefix : excluded) {
                    if (app.mibelio.core.PathUtil.isPrefix(path, prefix, false)) {
                        return false;
                    }
                }
                return true;
            }
        };
    }

    private int skipped;

    /**
     * Whether the path of a branch passes this rule; every path does unless a subclass says
     * otherwise.
     */
    public boolean acceptPath(Ancestor branch, String path, boolean file) {
        return true;
    }

    /**
     * Whether the path is to be left out.
     */
    public boolean matches(Ancestor branch, String path, boolean file) {
        return !acceptPath(branch, path, file);
    }

    public boolean isEmpty() {
        return skipped > 0;
    }

    public void enter() {
        skipped++;
    }

    public void leave() {
        skipped--;
    }
}
