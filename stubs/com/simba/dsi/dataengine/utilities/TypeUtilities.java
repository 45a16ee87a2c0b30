// Stand-in for the vendor SDK's TypeUtilities (com.simba.dsi.dataengine.utilities): java.sql.Types
// codes, their "SQL_..." names and the type family predicates.
package com.simba.dsi.dataengine.utilities;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TypeUtilities {
    /** ODBC verbose type shared by the date, time and timestamp types. */
    private static final short SQL_DATETIME = 9;
    private static final Map<String, Integer> TYPES = new LinkedHashMap<>();

    static {
        TYPES.put("SQL_CHAR", Types.CHAR);
        TYPES.put("SQL_VARCHAR", Types.VARCHAR);
        TYPES.put("SQL_LONGVARCHAR", Types.LONGVARCHAR);
        TYPES.put("SQL_TINYINT", Types.TINYINT);
        TYPES.put("SQL_SMALLINT", Types.SMALLINT);
        TYPES.put("SQL_INTEGER", Types.INTEGER);
        TYPES.put("SQL_BIGINT", Types.BIGINT);
        TYPES.put("SQL_REAL", Types.REAL);
        TYPES.put("SQL_FLOAT", Types.FLOAT);
        TYPES.put("SQL_DOUBLE", Types.DOUBLE);
        TYPES.put("SQL_DECIMAL", Types.DECIMAL);
        TYPES.put("SQL_NUMERIC", Types.NUMERIC);
        TYPES.put("SQL_BIT", Types.BIT);
        TYPES.put("SQL_BOOLEAN", Types.BOOLEAN);
        TYPES.put("SQL_TYPE_DATE", Types.DATE);
        TYPES.put("SQL_TYPE_TIME", Types.TIME);
        TYPES.put("SQL_TYPE_TIMESTAMP", Types.TIMESTAMP);
        TYPES.put("SQL_TYPE_TIME_WITH_TIMEZONE", Types.TIME_WITH_TIMEZONE);
        TYPES.put("SQL_TYPE_TIMESTAMP_WITH_TIMEZONE", Types.TIMESTAMP_WITH_TIMEZONE);
        TYPES.put("SQL_BINARY", Types.BINARY);
        TYPES.put("SQL_VARBINARY", Types.VARBINARY);
        TYPES.put("SQL_LONGVARBINARY", Types.LONGVARBINARY);
    }

    private TypeUtilities() {
    }

    /** The java.sql.Types code of a "SQL_..." name; IllegalArgumentException for other names. */
    public static int getTypeForSqlTypeString(String name) {
        Integer type = TYPES.get(name);
        if (type == null) {
            throw new IllegalArgumentException("Unknown SQL type name: " + name);
        }
        return type;
    }

    /** The "SQL_..." name of a java.sql.Types code, or "SQL_UNKNOWN(code)". */
    public static String sqlTypeToString(int type) {
        for (Map.Entry<String, Integer> e : TYPES.entrySet()) {
            if (e.getValue() == type) {
                return e.getKey();
            }
        }
        return "SQL_UNKNOWN(" + type + ")";
    }

    public static boolean isIntegerType(int type) {
        return type == Types.TINYINT || type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT;
    }

    public static boolean isExactNumericType(int type) {
        return type == Types.DECIMAL || type == Types.NUMERIC;
    }

    public static boolean isApproximateNumericType(int type) {
        return type == Types.REAL || type == Types.FLOAT || type == Types.DOUBLE;
    }

    /** Date, time and timestamp without time zone. */
    public static boolean isDateTimeType(int type) {
        return type == Types.DATE || type == Types.TIME || type == Types.TIMESTAMP;
    }

    public static boolean isTimeType(int type) {
        return type == Types.TIME || type == Types.TIME_WITH_TIMEZONE;
    }

    public static boolean isCharacterType(int type) {
        return type == Types.CHAR || type == Types.VARCHAR || type == Types.LONGVARCHAR
            || type == Types.NCHAR || type == Types.NVARCHAR || type == Types.LONGNVARCHAR;
    }

    public static boolean isBinaryType(int type) {
        return type == Types.BINARY || type == Types.VARBINARY || type == Types.LONGVARBINARY;
    }

    public static boolean isCharacterOrBinaryType(int type) {
        return isCharacterType(type) || isBinaryType(type);
    }

    /** SQL_DATETIME (9) for date, time and timestamp; any other type is its own verbose type. */
    public static short getVerboseTypeFromConciseType(int type) {
        return isDateTimeType(type) ? SQL_DATETIME : (short) type;
    }

    /** The datetime subcode: 1 date, 2 time, 3 timestamp, 0 for other types. */
    public static short getIntervalCodeFromConciseType(int type) {
        switch (type) {
            case Types.DATE:
                return 1;
            case Types.TIME:
                return 2;
            case Types.TIMESTAMP:
                return 3;
            default:
                return 0;
        }
    }
}
