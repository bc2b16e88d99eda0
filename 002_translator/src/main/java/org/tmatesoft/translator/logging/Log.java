/*
 * One shared logger formats messages with String.format: info at INFO, error at SEVERE with the
 * exception's message, log at WARNING with a given message.
 */
package org.tmatesoft.translator.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The program's log, over java.util.logging.
 */
public final class Log {

    private static final Log INSTANCE = new Log(Logger.getLogger("org.tmatesoft.translator"));

    private final Logger logger;

    private Log(Logger logger) {
        this.logger = logger;
    }

    public static Log get() {
        return INSTANCE;
    }

    public void info(String format, Object... args) {
        logger.info(String.format(format, args));
    }

    /**
     * A null exception message is logged as the text "null".
     */
    public void error(Throwable e) {
        logger.log(Level.SEVERE, String.valueOf(e.getMessage()), e);
    }

    public void log(Throwable e, String message) {
        logger.log(Level.WARNING, message, e);
    }
}
