/*
 * Sends operation messages through one shared instance to the java.util.logging logger
 * "app.mibelio.operation"; warn logs at WARNING level.
 */
package app.mibelio.core;

import java.util.logging.Logger;

/**
 * The journal of what an operation received.
 */
public final class OperationLogger {

    static final OperationLogger INSTANCE = new OperationLogger(Logger.getLogger("app.mibelio.operation"));

    private final Logger logger;

    private OperationLogger(Logger logger) {
        this.logger = logger;
    }

    public void info(String message) {
        logger.info(message);
    }

    public void warn(String message) {
        logger.warning(message);
    }
}
