// Stand-in for the vendor SDK's logger interface (com.simba.support): the members the driver calls.
package com.simba.support;

public interface ILogger {
    void logFunctionEntrance(String packageName, String className, String methodName);

    void logDebug(String packageName, String className, String methodName, String message);

    void logInfo(String packageName, String className, String methodName, String message);

    void logError(String packageName, String className, String methodName, String message);

    void logTrace(String packageName, String className, String methodName, String message);
}
