package app.mibelio.core.filter;

import app.mibelio.core.PathUtil;

/**
 * The paths of a branch a commit may send: those not below one of the excluded paths.
 */
public class PathFilter {

    /**
     * Excludes nothing.
     */
    public static final PathFilter DEFAULT = new PathFilter(new String[0]);

    private final String[] excluded;

    public PathFilter(String[] excluded) {
        this.excluded = excluded;
    }

    public boolean accepts(String path) {
        for (String prefix : excluded) {
            if (PathUtil.isPrefix(path, prefix, false)) {
                return false;
            }
        }
        return true;
    }
}
