/*
 * Hands out log4j loggers named after the given class through Logger.getLogger.
 */
package com.torlelin.logging;

import org.apache.log4j.Logger;

public final class LoggerProvider {

    private LoggerProvider() {
    }

    public static Logger getLogger(Class<?> clazz) {
        return Logger.getLogger(clazz);
    }
}
