// Stand-in for the vendor SDK's Nullable (com.simba.dsi.dataengine.utilities): whether a column takes
// NULLs; the ordinals are the JDBC/ODBC codes (0 no nulls, 1 nullable, 2 unknown).
package com.simba.dsi.dataengine.utilities;

public enum Nullable {
    NO_NULLS,
    NULLABLE,
    UNKNOWN
}
