package app.mibelio.core;

/**
 * Preconditions that hand the checked value back; the checks themselves are AppLogger's.
 */
public final class Checks {

    private Checks() {
    }

    public static Object checkNotNull(Object value) {
        AppLogger.checkNotNull(value);
        return value;
    }

    public static void checkState(boolean condition) {
        AppLogger.check(condition);
    }
}
