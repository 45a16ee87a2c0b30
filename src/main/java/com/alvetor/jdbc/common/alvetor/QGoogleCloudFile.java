package com.alvetor.jdbc.common.alvetor;

import com.google.cloud.ReadChannel;
import com.alvetor.jdbc.Alvetor;
import com.simba.support.ILogger;

import java.io.IOException;
import java.nio.ByteBuffer;

public class QGoogleCloudFile extends QFile {

    private String m_bucket;
    private String m_object;

    private QGoogleStorageClient m_googleStorage;

    public QGoogleCloudFile(String bucket, String object, long fileSize, int chunkSize, int noOfColumns, char delimiter,
                          QGoogleStorageClient storage, ILogger log)
    {
        super(fileSize, chunkSize, noOfColumns, delimiter, log);
        m_object = object;
        m_bucket = bucket;
        m_googleStorage = storage;
    }

    /**
     * Reads the next chunk of data from this googleCloud file.
     *
     * @param streamingEnabled If streaming enabled for connection
     * @return The result set object that contains (a part of) the data of the file in parsed format.
     * @throws IOException
     */
    @Override
    public ResultSet getChunk(boolean streamingEnabled) throws IOException {
        m_log.logFunctionEntrance("AlvetorJDBC", "QGoogleCloudFile", "getChunk");
        ResultSet resultSet;

        // Null means there is no chunk left: the file is empty or the offset is at or past its
        // last byte.
        if(m_fileSize == 0  || m_fileOffset >= m_fileSize -1)
        {
            return null;
        }

        resultSet = new ResultSet(m_log);
        resultSet.SetDelimiter(m_delimiter);

        m_currentChunkSize = getChunkSize(streamingEnabled);

        // The end offset is inclusive, so offset 0 with a chunk size of 1000 gives 999.
        long fileEndOffset = m_fileOffset + m_currentChunkSize - 1;

        // Adjust EndOffset to not read past end of the file
        if (fileEndOffset >= m_fileSize)
        {
            fileEndOffset = m_fileSize - 1;
        }

        long start = System.currentTimeMillis();
        // A new channel is opened for every chunk, positioned with seek and closed once read, so
        // no read state carries over between calls.
        ReadChannel reader = m_googleStorage.getObject(m_bucket, m_object);

        // The inclusive range needs end - start + 1 bytes; 0..999 gives 1000. The chunk must fit
        // in an int.
        ByteBuffer bytes = ByteBuffer.allocate((int)(fileEndOffset - m_fileOffset + 1));

        reader.seek(m_fileOffset);
        int noOfBytesRead = reader.read(bytes);
        reader.close();
        long timeTaken = System.currentTimeMillis() - start;

        m_log.logInfo("AlvetorJDBC", "QGoogleCloudFile", "getChunk", "File start offset is " + m_fileOffset + ", end is " + fileEndOffset + "ns");
        m_log.logInfo("AlvetorJDBC", "QGoogleCloudFile", "getChunk", "Time Taken for reading " + noOfBytesRead+ " bytes is " + timeTaken + "ns");

        // The offset advances by the count AddRows returns, not by noOfBytesRead, so bytes it does
        // not count are read again by the next call.
        m_fileOffset += resultSet.AddRows(bytes.array(),
                Alvetor.DeleteRow.DeleteLastRow, m_noOfColumns);

        m_log.logInfo("AlvetorJDBC",  "QGoogleCloudFile",  "getChunk",  "File " + m_bucket +"/"+ m_object + " File Offset: " + m_fileOffset + " file size " + m_fileSize);
        return resultSet;
    }
}
