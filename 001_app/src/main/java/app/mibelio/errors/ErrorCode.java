package app.mibelio.errors;

/**
 * Why a join or history check failed.
 */
public enum ErrorCode {
    ISSUE4129,
    MAYBE_ISSUE4129,
    DETACHED_JOIN_CONSISTENCY_CHECK
}
