package com.alvetor.jdbc.common.core;

/**
 * Small helpers shared by the driver's classes.
 */
public final class ULCoreUtils {
    private ULCoreUtils() {
    }

    /**
     * True when the value holds at least one character.
     */
    public static boolean checkNotNullNotEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
