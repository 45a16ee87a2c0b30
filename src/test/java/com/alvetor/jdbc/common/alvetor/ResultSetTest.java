/*
 * Checks how ResultSet.AddRows splits UTF-8 bytes into rows of column offsets, with byte 1 between
 * columns and a newline between rows, under two DeleteRow modes.
 */
package com.alvetor.jdbc.common.alvetor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvetor.jdbc.Alvetor.DeleteRow;

import java.nio.charset.StandardCharsets;
import org.junit.jupiter.api.Test;

class ResultSetTest {
    private static ResultSet split(String text, DeleteRow deleteRow, int columns, int consumed) {
        ResultSet rs = new ResultSet(null);
        rs.SetDelimiter('\001');
        // AddRows returns how many bytes it used; the rest stays for a later call.
        assertEquals(consumed, rs.AddRows(text.getBytes(StandardCharsets.UTF_8), deleteRow, columns));
        return rs;
    }

    @Test
    void deleteLastRowLeavesTheUnfinishedRowForTheNextRange() {
        // Bytes: a0 b1 sep2 c3 nl4 d5 sep6 nl7 e8 sep9 f10; row 0 spans 0-2 and 3-4, row 1 spans
        // 5-6 and 7-7 (empty), so 8 bytes are used and "e,f" waits.
        ResultSet rs = split("ab\001c\nd\001\ne\001f", DeleteRow.DeleteLastRow, 2, 8);
        assertEquals(2, rs.m_rowIndexes.length);
        assertArrayEquals(new int[]{0, 2, 3, 4}, rs.m_rowIndexes[0]);
        assertArrayEquals(new int[]{5, 6, 7, 7}, rs.m_rowIndexes[1]);
        // Without a newline there is no finished row, so no bytes are used.
        assertEquals(0, split("no newline", DeleteRow.DeleteLastRow, 1, 0).m_rowIndexes.length);
    }

    @Test
    void deleteNoneKeepsTheLastRowAndPadsShortRows() {
        // Bytes: a0 sep1 b2 sep3 c4 nl5 d6 nl7; row 1 has one column, so its second is empty at 7.
        ResultSet rs = split("a\001b\001c\nd\n", DeleteRow.DeleteNone, 2, 8);
        assertEquals(2, rs.m_rowIndexes.length);
        // the last column keeps extra delimiters; a missing column is empty
        assertArrayEquals(new int[]{0, 1, 2, 5}, rs.m_rowIndexes[0]);
        assertArrayEquals(new int[]{6, 7, 7, 7}, rs.m_rowIndexes[1]);
        // "x\ny" keeps the unfinished "y" as a second row, so all 3 bytes are used.
        assertEquals(2, split("x\ny", DeleteRow.DeleteNone, 1, 3).m_rowIndexes.length);
    }
}
