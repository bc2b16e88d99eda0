package org.tmatesoft.translator.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Failures that are handled where they happen and kept only for debugging, at FINE level.
 */
public final class DebugLog {

    private static final DebugLog INSTANCE = new DebugLog(Logger.getLogger("org.tmatesoft.translator.debug"));

    private final Logger logger;

    private DebugLog(Logger logger) {
        this.logger = logger;
    }

    public static DebugLog getInstance() {
        return INSTANCE;
    }

    public void report(Throwable e, String format, Object... args) {
        logger.log(Level.FINE, String.format(format, args), e);
    }

    public void error(Throwable e) {
        logger.log(Level.FINE, String.valueOf(e.getMessage()), e);
    }
}
