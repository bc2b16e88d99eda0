/*
 * Gives the whole engine one logger named "app.mibelio" behind a single shared instance, plus
 * static assertions that all end in check(boolean, String), which throws when the condition is
 * false.
 */
package app.mibelio.core;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The engine's log and its assertions. A failed assertion throws IllegalStateException.
 */
public final class AppLogger {

    private static final AppLogger INSTANCE = new AppLogger(Logger.getLogger("app.mibelio"));

    private final Logger logger;

    private AppLogger(Logger logger) {
        this.logger = logger;
    }

    public static AppLogger get() {
        return INSTANCE;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void debug(String message) {
        // Logged at the fine level, which java.util.logging drops unless the logger or its
        // handlers are set below the default info level.
        logger.fine(message);
    }

    /**
     * Same level as info; the two differ only in name.
     */
    public void log(String message) {
        logger.info(message);
    }

    /**
     * The journal of what an operation received, for diagnosing a failed fetch.
     */
    public static OperationLogger operation() {
        return OperationLogger.INSTANCE;
    }

    public void warn(String message) {
        logger.warning(message);
    }

    public void warn(String message, Throwable e) {
        logger.log(Level.WARNING, message, e);
    }

    public void error(String message, Throwable e) {
        logger.log(Level.SEVERE, message, e);
    }

    public static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }

    public static void check(boolean condition) {
        check(condition, "Assertion failed");
    }

    public static void check(Object value) {
        check(value != null, "Unexpected null value");
    }

    public static void checkNotNull(Object value) {
        check(value);
    }

    /**
     * Takes the actual value first; checkEquals(3, 5) calls check(5, 3) and throws with "Expected
     * 3 but found 5".
     */
    public static void check(long actual, long expected) {
        check(actual == expected, "Expected " + expected + " but found " + actual);
    }

    public static void checkEquals(long expected, long actual) {
        check(actual, expected);
    }

    /**
     * Returns its argument so a checked value can be assigned in the same expression.
     */
    public static <T> T requireNonNull(T value) {
        check(value);
        return value;
    }
}
