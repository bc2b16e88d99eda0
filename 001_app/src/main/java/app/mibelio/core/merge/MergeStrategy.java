package app.mibelio.core.merge;

/**
 * How a push commits a Git commit to SVN. DEFAULT, the only one, sends the tree change of the
 * commit against its first parent.
 */
public enum MergeStrategy {
    DEFAULT
}
