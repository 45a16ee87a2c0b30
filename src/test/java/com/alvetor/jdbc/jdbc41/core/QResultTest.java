/*
 * Builds a QResult with one column per entry of TYPES, loads tab-separated, newline-ended text
 * rows into it and checks what getData gives back for each type, including the NULL markers,
 * varchar read in slices and conversion errors. The last test checks how Alvetor maps type names
 * to SQL type names, precision and scale.
 */
package com.alvetor.jdbc.jdbc41.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvetor.jdbc.Alvetor;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.support.JavaLogger;
import com.simba.support.exceptions.ErrorException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import org.junit.jupiter.api.Test;

class QResultTest {
    /**
     * Column i of every result built here is named c<i> and has type TYPES[i]. The tests address
     * columns by these indexes, so reordering this array changes what they read.
     */
    private static final String[] TYPES = {"varchar(10)", "smallint", "bigint", "double", "float", "boolean",
        "decimal(5,2)", "date", "time", "timestamp", "timestamp with time zone", "time with time zone", "array<int>"};

    /**
     * All columns are declared before any rows are added. The later tests feed rows with fewer
     * fields than TYPES has, down to a single field, and still read them.
     */
    private static QResult result(String rows) throws Exception {
        QResult r = new QResult(1024, new JavaLogger("test"));
        for (int i = 0; i < TYPES.length; i++) {
            r.addColumn("c" + i, TYPES[i], null);
        }
        r.addRows(rows, Alvetor.DeleteRow.DeleteNone);
        return r;
    }

    /**
     * Offset 0 with max size -1 asks for the whole value. The wrapper's raw object is returned, so
     * a NULL comes back as null.
     */
    private static Object get(QResult r, int column) throws ErrorException {
        DataWrapper data = new DataWrapper();
        r.getData(column, 0, -1, data);
        return data.getObject();
    }

    @Test
    void readsEachTypeAndNulls() throws Exception {
        // The second row mixes the markers null, \N and NULL, and each is expected to read as NULL
        // for every type.
        QResult r = result("abc\t-7\t12345678901234567890\t2.5\t1.25\tTRUE\t3.14159\t2020-01-02\t03:04:05\t"
            + "2020-01-02 03:04:05.123456789\t2020-01-02 03:04:05.678 UTC\t01:02:03.004 +01:00\t[1,2]\n"
            + "null\t\\N\tNULL\t\\N\tnull\t\\N\tnull\t\\N\tnull\t\\N\tnull\t\\N\t\\N\n");
        assertTrue(r.moveToNextRow());
        // decimal(5,2) keeps scale 2, so 3.14159 reads as 3.14, which BigDecimal.equals needs.
        // 1577934245678 ms is 2020-01-02 03:04:05.678 UTC, and 01:02:03.004 +01:00 is 00:02:03.004
        // UTC, which is 123004 ms.
        Object[] expected = {"abc", -7L, new BigInteger("12345678901234567890"), 2.5, 1.25f, true,
            new BigDecimal("3.14"), Date.valueOf("2020-01-02"), Time.valueOf("03:04:05"),
            Timestamp.valueOf("2020-01-02 03:04:05.123456789"), new Timestamp(1577934245678L),
            new Time(123004), "[1,2]"};
        for (int i = 0; i < TYPES.length; i++) {
            assertEquals(expected[i], get(r, i), TYPES[i]);
        }
        assertTrue(r.moveToNextRow());
        for (int i = 0; i < TYPES.length; i++) {
            assertNull(get(r, i), TYPES[i]);
        }
        // Only two rows were loaded, so a third move returns false.
        assertFalse(r.moveToNextRow());
    }

    @Test
    void varcharIsReadInSlices() throws Exception {
        QResult r = result("abcdef\n");
        r.moveToNextRow();
        DataWrapper data = new DataWrapper();
        // Offset 1 with size 3 gives bcd, and the call returns true because ef still follows.
        assertTrue(r.getData(0, 1, 3, data));
        assertEquals("bcd", data.getVarChar());
        // From offset 4 only two characters are left, so the slice is short and false says nothing
        // remains.
        assertFalse(r.getData(0, 4, 3, data));
        assertEquals("ef", data.getVarChar());
    }

    @Test
    void badTextIsAConversionError() throws Exception {
        // Only the first eight columns get text. The checked ones are double (not a number),
        // boolean (yes) and date (month 13).
        QResult r = result("x\t1\t2\tnot a number\t1\tyes\t1\t2020-13-01\n");
        r.moveToNextRow();
        for (int column : new int[]{3, 5, 7}) {
            ErrorException e = assertThrows(ErrorException.class, () -> get(r, column));
            assertEquals("ConversionError", e.getMessageKey());
        }
    }

    @Test
    void mapsServiceTypes() {
        // Per these expectations, case and length arguments do not change the mapping, tinyint
        // widens to SQL_INTEGER, and map falls back to SQL_VARCHAR.
        String[][] cases = {{"STRING", "SQL_VARCHAR"}, {"char(3)", "SQL_VARCHAR"}, {"int", "SQL_INTEGER"},
            {"tinyint", "SQL_INTEGER"}, {"real", "SQL_REAL"}, {"decimal(38,10)", "SQL_DECIMAL"},
            {"timestamp(3) with time zone", "SQL_TYPE_TIMESTAMP"}, {"varbinary", "SQL_VARBINARY"},
            {"map<string,int>", "SQL_VARCHAR"}};
        for (String[] c : cases) {
            assertEquals(c[1], Alvetor.getSQLDataTypeFromAlvetorDataType(c[0]), c[0]);
        }
        // Precision and scale come from the parenthesized arguments, with a space after the comma
        // allowed. A decimal without arguments has scale 0.
        assertEquals(38, Alvetor.getPrecision("decimal(38, 10)"));
        assertEquals(10, Alvetor.getScale("decimal(38, 10)"));
        assertEquals(0, Alvetor.getScale("decimal"));
        assertEquals(Types.VARBINARY, com.simba.dsi.dataengine.utilities.TypeUtilities.getTypeForSqlTypeString("SQL_VARBINARY"));
    }
}
