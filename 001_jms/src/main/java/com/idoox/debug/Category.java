/*
 * Wraps the java.util.logging logger of the given name; getCategory builds a new wrapper per call,
 * error logs at SEVERE and info at INFO, each passing the throwable along.
 */
package com.idoox.debug;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Log category, writing through java.util.logging under the category's name.
 */
public class Category {
    private final Logger logger;

    private Category(String name) {
        logger = Logger.getLogger(name);
    }

    public static Category getCategory(String name) {
        return new Category(name);
    }

    public void error(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    public void info(String message, Throwable t) {
        logger.log(Level.INFO, message, t);
    }
}
