package app.svn.commit;

import app.commit.Revision;

import java.util.ArrayList;
import java.util.List;

/**
 * How the parents of a fetched commit are chosen from the branch's previous head (base), the
 * commit it was copied from (ancestor) and the merged commits.
 */
public enum UpdateMode {

    /**
     * The base, or else the ancestor; merged commits follow.
     */
    FULL,

    /**
     * The base and the ancestor both, as a replaced branch has them; merged commits follow.
     */
    INCREMENTAL;

    public List selectParents(Revision base, Revision ancestor, List parents) {
        List result = new ArrayList();
        if (base != null) {
            result.add(base);
        }
        if (ancestor != null && (base == null || this == INCREMENTAL && !ancestor.equals(base))) {
            result.add(ancestor);
        }
        for (Object parent : parents) {
            if (!result.contains(parent)) {
                result.add(parent);
            }
        }
        return result;
    }
}
