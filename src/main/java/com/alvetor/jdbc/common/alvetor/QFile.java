/*
 * Base for a result file read in chunks: it holds the size, the read offset that getChunk
 * implementations advance, the delimiter and the chunk-size policy.
 */
package com.alvetor.jdbc.common.alvetor;

import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;

public abstract class QFile {
    protected long m_fileSize;
    protected int m_chunkSize;
    protected int m_noOfColumns;
    protected ILogger m_log = null;
    protected long m_fileOffset = 0;
    protected char m_delimiter = '\t';
    private final int stepSize = 5 * 1024 * 1024;
    private final int thresholdSize = 20 * 1024 * 1024;
    protected int m_currentChunkSize = 0;
    protected QFile(long fileSize, int chunkSize, int noOfColumns, char delimiter, ILogger log) {
        this.m_fileSize = fileSize;
        this.m_chunkSize = chunkSize;
        this.m_noOfColumns = noOfColumns;
        this.m_delimiter = delimiter;
        this.m_log = log;
    }

    public abstract ResultSet getChunk(boolean streamingEnabled) throws IOException, ErrorException;

    public void setDelimiter(char delimiter) {
        this.m_delimiter = delimiter;
    }

    /**
     * With streaming, the size grows by 5 MiB per call, capped at m_chunkSize, and jumps to
     * m_chunkSize once it reaches 20 MiB: a 64 MiB limit gives 5, 10, 15, then 64.
     */
    protected int getChunkSize(boolean streamingEnabled) {
        if (!streamingEnabled) {
            return m_chunkSize;
        }
        m_currentChunkSize += stepSize;
        m_currentChunkSize = Math.min(m_chunkSize, m_currentChunkSize);
        if (m_currentChunkSize >= thresholdSize) {
            m_currentChunkSize = m_chunkSize;
        }
        return m_currentChunkSize;
    }
}
