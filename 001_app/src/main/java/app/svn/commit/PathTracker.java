package app.svn.commit;

import app.commit.Ancestor;

import java.util.ArrayList;
import java.util.List;

/**
 * The specs registered for an edit: a path is left out when one of them leaves it out.
 */
public class PathTracker extends PathSpec {

    private final List<PathSpec> specs = new ArrayList<PathSpec>();

    public void add(PathSpec spec) {
        specs.add(spec);
    }

    public boolean isVisible(PathSpec spec) {
        return specs.contains(spec);
    }

    @Override
    public boolean acceptPath(Ancestor branch, String path, boolean file) {
        for (PathSpec spec : specs) {
            if (spec.matches(branch, path, file)) {
                return false;
            }
        }
        return true;
    }

    public void enterSkipped() {
        enter();
    }

    public void leaveSkipped() {
        leave();
    }
}
