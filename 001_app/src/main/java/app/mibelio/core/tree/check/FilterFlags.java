package app.mibelio.core.tree.check;

/**
 * The order a tree walker lists entries in.
 */
public enum FilterFlags {
    /**
     * By name.
     */
    DEFAULT
}
