package core.sync.engine.api.model;

/**
 * How a push talks to the SVN server: HTTP for http and https URLs, the standard way otherwise.
 */
public enum ConnectionMode {
    STANDARD,
    HTTP
}
