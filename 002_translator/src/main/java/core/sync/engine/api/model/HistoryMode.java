package core.sync.engine.api.model;

/**
 * Which Git history a push sends: DEFAULT sends the commits not yet in SVN.
 */
public enum HistoryMode {
    DEFAULT
}
