package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.Alvetor;
import com.simba.support.ILogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of one chunk of result text: the raw bytes and, per row, the byte offsets of its columns.
 */
public class ResultSet {
    /** The bytes the rows were split from (UTF-8). */
    public byte[] m_rowData = new byte[0];
    /**
     * Per row, start/end offsets into m_rowData for each column: column i spans [2i, 2i+1). For
     * "ab\tc" this is {0, 2, 3, 4}.
     */
    public int[][] m_rowIndexes = new int[0][];
    private byte m_delimiter = '\t';
    private ILogger m_log;

    public ResultSet(ILogger log) {
        m_log = log;
    }

    public void SetDelimiter(char delimiter) {
        m_delimiter = (byte) delimiter;
    }

    /**
     * Replaces the rows with those of data: rows end at '\n', columns at the delimiter. A row with
     * fewer fields gets empty columns; the last column keeps any extra delimiters. With
     * DeleteLastRow the bytes after the last '\n' are not a row.
     *
     * @return the bytes consumed: all of data, or with DeleteLastRow up to and including the last
     * '\n', so the next range of the file starts at the unfinished row.
     */
    public int AddRows(byte[] data, Alvetor.DeleteRow deleteRow, int columnCount) {
        int end = data.length;
        if (deleteRow == Alvetor.DeleteRow.DeleteLastRow) {
            end = 0;
            for (int i = data.length - 1; i >= 0; i--) {
                if (data[i] == '\n') {
                    end = i + 1;
                    break;
                }
            }
        }
        List<int[]> rows = new ArrayList<>();
        int rowStart = 0;
        while (rowStart < end) {
            int rowEnd = rowStart;
            while (rowEnd < end && data[rowEnd] != '\n') {
                rowEnd++;
            }
            rows.add(splitRow(data, rowStart, rowEnd, columnCount));
            rowStart = rowEnd + 1;
        }
        m_rowData = data;
        m_rowIndexes = rows.toArray(new int[0][]);
        if (m_log != null) {
            m_log.logTrace("AlvetorJDBC", "ResultSet", "AddRows", m_rowIndexes.length + " rows in " + end + " bytes");
        }
        return end;
    }

    private int[] splitRow(byte[] data, int rowStart, int rowEnd, int columnCount) {
        int[] indexes = new int[2 * columnCount];
        int column = 0;
        int start = rowStart;
        for (int i = rowStart; i < rowEnd && column < columnCount - 1; i++) {
            if (data[i] == m_delimiter) {
                indexes[2 * column] = start;
                indexes[2 * column + 1] = i;
                column++;
                start = i + 1;
            }
        }
        for (; column < columnCount; column++) {
            indexes[2 * column] = start;
            indexes[2 * column + 1] = rowEnd;
            start = rowEnd;
        }
        return indexes;
    }
}
