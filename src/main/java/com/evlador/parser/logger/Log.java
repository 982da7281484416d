/*
 * Routes the program's log messages through one java.util.logging logger named "com.evlador", held
 * by an eagerly created singleton; every static method fetches that instance and forwards to the
 * logger at the matching level.
 */
package com.evlador.parser.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {
    private final Logger logger = Logger.getLogger("com.evlador");
    private static final Log INSTANCE = new Log();

    private Log() {
    }

    public static Log getInstance() {
        return INSTANCE;
    }

    public static void info(String message) {
        getInstance().logger.info(message);
    }

    public static void warning(String message) {
        getInstance().logger.warning(message);
    }

    public static void error(String message) {
        getInstance().logger.severe(message);
    }

    public static void error(String message, Throwable throwable) {
        getInstance().logger.log(Level.SEVERE, message, throwable);
    }

    /**
     * Builds the message from the throwable's own toString and still attaches the throwable, so
     * its stack trace is logged; the warning overload below follows the same pattern.
     */
    public static void error(Throwable throwable) {
        error("Error caught: " + throwable, throwable);
    }

    public static void warning(Throwable throwable) {
        warning("Error caught: " + throwable, throwable);
    }

    public static void warning(String message, Throwable throwable) {
        getInstance().logger.log(Level.WARNING, message, throwable);
    }
}
