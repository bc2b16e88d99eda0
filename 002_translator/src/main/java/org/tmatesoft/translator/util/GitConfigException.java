package org.tmatesoft.translator.util;

/**
 * The Git-side configuration is missing, wrong or cannot be written.
 */
public class GitConfigException extends TranslatorException {

    public GitConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public static GitConfigException create(String format, Object... args) {
        return new GitConfigException(String.format(format, args), null);
    }

    public static GitConfigException wrap(Throwable e) {
        if (e instanceof GitConfigException) {
            return (GitConfigException) e;
        }
        return new GitConfigException(e.getMessage(), e);
    }

    /**
     * A new message over the same cause.
     */
    public static GitConfigException wrap(GitConfigException e, String format, Object... args) {
        return new GitConfigException(String.format(format, args), e.getCause() == null ? e : e.getCause());
    }
}
