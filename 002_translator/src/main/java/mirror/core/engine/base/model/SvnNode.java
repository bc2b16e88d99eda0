package mirror.core.engine.base.model;

import app.commit.Ancestor;

/**
 * A binding of an SVN branch path to its Git ref, as the commit executor reads it: its id is the
 * SVN path, its location the path at the latest revision.
 */
public class SvnNode extends Ancestor {

    public SvnNode(Ancestor binding) {
        super(binding.toString());
    }

    public String getId() {
        return getPath();
    }

    public NodeLocation getLocation() {
        return new NodeLocation(this, -1);
    }
}
