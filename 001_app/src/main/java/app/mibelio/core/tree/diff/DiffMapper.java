package app.mibelio.core.tree.diff;

import java.util.Map;

import app.commit.ChangeContext;
import app.mibelio.core.PathUtil;
import app.mibelio.core.tree.TreeDiff;

/**
 * A diff whose first source is read, at each copy destination, from the copy's source path, so a
 * copied entry is compared with what it was copied from. Copy destinations are always reported.
 */
public class DiffMapper extends TreeDiff {

    private final Map copies;

    /**
     * copies maps destination paths to source paths.
     */
    public DiffMapper(Map copies) {
        this.copies = copies;
    }

    @Override
    protected String mapPath(int side, String path, String sidePath) {
        if (side == 0 && copies.containsKey(path)) {
            return (String) copies.get(path);
        }
        return sidePath;
    }

    @Override
    protected boolean accepts(ChangeContext context) {
        return copies.containsKey(context.getPath()) || super.accepts(context);
    }

    /**
     * The copy source of path, or null when path is no copy destination.
     */
    public String getCopySource(String path) {
        return (String) copies.get(path);
    }

    /**
     * Whether path lies inside a copied directory (or is one).
     */
    public boolean isCopied(String path) {
        for (String prefix : PathUtil.split(path, 1, true)) {
            if (copies.containsKey(prefix)) {
                return true;
            }
        }
        return false;
    }
}
