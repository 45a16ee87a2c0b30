// Stand-in for the vendor SDK's driver logger (com.simba.support): an ILogger that writes through
// java.util.logging.
package com.simba.support;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaLogger implements ILogger {
    private final Logger m_logger;

    public JavaLogger(String name) {
        m_logger = Logger.getLogger(name);
    }

    private void log(Level level, String packageName, String className, String methodName, String message) {
        if (m_logger.isLoggable(level)) {
            m_logger.logp(level, packageName + "." + className, methodName, message);
        }
    }

    @Override
    public void logFunctionEntrance(String packageName, String className, String methodName) {
        log(Level.FINEST, packageName, className, methodName, "entering");
    }

    @Override
    public void logDebug(String packageName, String className, String methodName, String message) {
        log(Level.FINE, packageName, className, methodName, message);
    }

    @Override
    public void logInfo(String packageName, String className, String methodName, String message) {
        log(Level.INFO, packageName, className, methodName, message);
    }

    @Override
    public void logError(String packageName, String className, String methodName, String message) {
        log(Level.SEVERE, packageName, className, methodName, message);
    }

    @Override
    public void logTrace(String packageName, String className, String methodName, String message) {
        log(Level.FINER, packageName, className, methodName, message);
    }
}
