package app.mibelio.core;

import app.commit.Ancestor;
import app.commit.RefName;
import app.commit.TransportType;

/**
 * Which SVN-side ref a local ref follows, and through which remote.
 */
public interface TagResolver {

    /**
     * The followed ref, or null when there is none or the mapping is disabled.
     */
    RefName findTarget(RefName ref);

    void disable(RefName ref);

    void enable(RefName ref);

    TransportType getMapping(RefName ref);

    void clear(RefName ref);

    void set(RefName ref, TransportType transport, RefName target);

    void setNode(RefName ref, TransportType transport, Ancestor binding);
}
