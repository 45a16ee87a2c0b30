// Stand-in for the vendor SDK's LogUtilities (com.simba.support): logs through an ILogger, naming the
// calling class and method.
package com.simba.support;

import java.util.Arrays;

public final class LogUtilities {
    private LogUtilities() {
    }

    private static StackTraceElement caller() {
        return new Throwable().getStackTrace()[2];
    }

    private static String className(StackTraceElement e) {
        return e.getClassName().substring(e.getClassName().lastIndexOf('.') + 1);
    }

    private static String packageName(StackTraceElement e) {
        int dot = e.getClassName().lastIndexOf('.');
        return dot < 0 ? "" : e.getClassName().substring(0, dot);
    }

    public static void logFunctionEntrance(ILogger log, Object... arguments) {
        if (log != null) {
            StackTraceElement c = caller();
            log.logFunctionEntrance(packageName(c), className(c), c.getMethodName() + Arrays.deepToString(arguments));
        }
    }

    public static void logInfo(String message, ILogger log) {
        if (log != null) {
            StackTraceElement c = caller();
            log.logInfo(packageName(c), className(c), c.getMethodName(), message);
        }
    }

    public static void logTrace(String message, ILogger log) {
        if (log != null) {
            StackTraceElement c = caller();
            log.logTrace(packageName(c), className(c), c.getMethodName(), message);
        }
    }

    public static void logError(String message, ILogger log) {
        if (log != null) {
            StackTraceElement c = caller();
            log.logError(packageName(c), className(c), c.getMethodName(), message);
        }
    }

    public static void logError(Throwable e, ILogger log) {
        if (log != null) {
            StackTraceElement c = caller();
            log.logError(packageName(c), className(c), c.getMethodName(), String.valueOf(e));
        }
    }
}
