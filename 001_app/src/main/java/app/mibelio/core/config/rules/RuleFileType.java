package app.mibelio.core.config.rules;

/**
 * The kinds of Git rule files a push reads.
 */
public enum RuleFileType {
    GIT_ATTRIBUTES,
    GIT_IGNORE
}
