package app.mibelio.core;

import app.commit.RefName;
import app.commit.Revision;

/**
 * What a ref holds: an object id, or, for a symbolic ref, the name of another ref.
 */
public class NodeContent {

    /**
     * Neither a commit nor a ref.
     */
    public static final NodeContent EMPTY = new NodeContent((RefName) null);

    private final RefName ref;
    private final Revision id;

    public NodeContent(RefName ref) {
        this.ref = ref;
        this.id = null;
    }

    public NodeContent(Revision id) {
        this.ref = null;
        this.id = id;
    }

    public boolean hasId() {
        return id != null;
    }

    public Revision getId() {
        return id;
    }

    public boolean isRevision() {
        return hasId();
    }

    public Revision getRevision() {
        return id;
    }

    /**
     * A commit or a ref: anything but EMPTY.
     */
    public boolean isValid() {
        return hasId() || isSymbolic();
    }

    public boolean isSymbolic() {
        return ref != null;
    }

    public RefName getTarget() {
        return ref;
    }

    public RefName getRef() {
        return ref;
    }

    @Override
    public String toString() {
        return hasId() ? id.toString() : String.valueOf(ref);
    }
}
