// Stand-in for the vendor SDK's DSITypeUtilities (com.simba.dsi.dataengine.utilities): hands out a
// character value in slices for callers that read long values in parts.
package com.simba.dsi.dataengine.utilities;

import java.sql.Types;

public final class DSITypeUtilities {
    private DSITypeUtilities() {
    }

    /**
     * Puts into data the part of value starting at offset, at most maxSize characters long (-1: all
     * the rest); a null value becomes a VARCHAR NULL. Returns true when characters remain after it.
     */
    public static boolean outputVarCharStringData(String value, DataWrapper data, long offset, long maxSize) {
        if (value == null) {
            data.setNull(Types.VARCHAR);
            return false;
        }
        int start = (int) Math.min(Math.max(offset, 0), value.length());
        int end = maxSize < 0 ? value.length() : (int) Math.min(value.length(), start + maxSize);
        data.setVarChar(value.substring(start, end));
        return end < value.length();
    }
}
