package app.commit;

import app.mibelio.core.NodeContent;

import java.util.Collection;

/**
 * Operations over a set of nodes keyed by Revision, with a stack of pending nodes and an attached
 * NodeContent context.
 */
public interface WorkingState {

    Revision getRewritten(Revision commit);

    Revision getNewParent(Revision root);

    boolean hasRelation(Revision commit, Revision related);

    void setRewritten(Revision commit, Revision rewritten);

    void setNewParent(Revision root, Revision parent);

    void addRelation(Revision commit, Revision related);

    boolean isVisited(Revision commit);

    void markVisited(Revision commit);

    void popPending();

    Revision currentNode();

    void pushPending(Revision commit);

    void reset();

    void setLocked(boolean locked);

    void clearPending();

    boolean hasPending();

    boolean isLocked();

    NodeContent getContext();

    void setContext(NodeContent context);

    /**
     * Raw Collection, so the element type is not fixed by this interface.
     */
    Collection getPendingNodes();
}
