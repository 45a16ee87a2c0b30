package com.alvetor.jdbc;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The service's column types and how result chunks treat their last row.
 */
public final class Alvetor {
    /**
     * DeleteLastRow leaves the text after the last newline (an unfinished row of a byte range)
     * unconsumed, so the next range starts at it.
     */
    public enum DeleteRow {
        DeleteNone,
        DeleteLastRow
    }

    private static final Pattern DECIMAL = Pattern.compile("\\w+\\s*\\(\\s*(\\d+)\\s*(?:,\\s*(\\d+)\\s*)?\\)");

    private Alvetor() {
    }

    /**
     * Maps a service type name such as "varchar(10)", "decimal(10,2)" or "timestamp with time zone"
     * to the SQL type name of TypeUtilities. Small integer types read as SQL_INTEGER; the time zone
     * forms share the name of their plain type. Unknown types (array, map, ...) read as SQL_VARCHAR.
     */
    public static String getSQLDataTypeFromAlvetorDataType(String type) {
        if (type == null) {
            return "SQL_VARCHAR";
        }
        // "timestamp(3) with time zone" -> "timestamp with time zone"
        String base = type.toLowerCase(Locale.ROOT).replaceAll("\\(.*?\\)", "").trim();
        switch (base) {
            case "tinyint":
            case "smallint":
            case "int":
            case "integer":
                return "SQL_INTEGER";
            case "bigint":
                return "SQL_BIGINT";
            case "float":
            case "real":
                return "SQL_REAL";
            case "double":
            case "double precision":
                return "SQL_DOUBLE";
            case "decimal":
            case "numeric":
                return "SQL_DECIMAL";
            case "boolean":
                return "SQL_BOOLEAN";
            case "date":
                return "SQL_TYPE_DATE";
            case "time":
            case "time with time zone":
                return "SQL_TYPE_TIME";
            case "timestamp":
            case "timestamp with time zone":
                return "SQL_TYPE_TIMESTAMP";
            case "binary":
                return "SQL_BINARY";
            case "varbinary":
                return "SQL_VARBINARY";
            default:
                return "SQL_VARCHAR";
        }
    }

    /** p of "decimal(p,s)"; a bare "decimal" is decimal(10,0), the service's default. */
    public static int getPrecision(String type) {
        Matcher m = DECIMAL.matcher(type.trim());
        return m.matches() ? Integer.parseInt(m.group(1)) : 10;
    }

    /** s of "decimal(p,s)"; 0 when absent. */
    public static int getScale(String type) {
        Matcher m = DECIMAL.matcher(type.trim());
        return m.matches() && m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
    }
}
