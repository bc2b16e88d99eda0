package app.mibelio.core.tree.visit;

/**
 * The state a walk starts a branch in.
 */
public enum NodeState {
    DEFAULT
}
