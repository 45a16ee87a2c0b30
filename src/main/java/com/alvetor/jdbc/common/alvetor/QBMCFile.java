/*
 * Downloads one object from Oracle Cloud object storage piece by piece: each getChunk call
 * requests the byte range starting at the current offset, parses the bytes into a ResultSet and
 * moves the offset past the rows kept, returning null once the file is used up.
 */
package com.alvetor.jdbc.common.alvetor;

import com.oracle.bmc.model.Range;
import com.oracle.bmc.objectstorage.ObjectStorageClient;
import com.oracle.bmc.objectstorage.requests.GetObjectRequest;
import com.oracle.bmc.objectstorage.responses.GetObjectResponse;
import com.alvetor.jdbc.Alvetor;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.InputStream;

public class QBMCFile extends QFile {

    private String m_bucket;
    private String m_namespace;
    private String m_object;
    private ObjectStorageClient m_bmcClient = null;

    public QBMCFile(String bucket, String namespace, String object, long fileSize, int chunkSize, int noOfColumns, char delimiter, ObjectStorageClient bmcClient, ILogger log) {
        super(fileSize, chunkSize, noOfColumns, delimiter, log);
        m_bucket = bucket;
        m_namespace = namespace;
        m_object = object;
        m_bmcClient = bmcClient;
    }

    @Override
    public ResultSet getChunk(boolean streamingEnabled) throws IOException, ErrorException {
        // An empty object yields no chunk at all, so no range request is made.
        if (m_fileSize == 0) {
            return null;
        }
        // Offsets are zero-based, so with a 100-byte file an offset of 99 or more ends reading.
        if (m_fileOffset >= m_fileSize - 1)  {
            return null;
        }
        ResultSet resultSet = new ResultSet(this.m_log);
        resultSet.SetDelimiter(m_delimiter);

        // Range ends are inclusive: offset 60 with chunk size 64 and file size 100 gives 123,
        // which is clamped to the last byte, 99.
        long fileEndOffset = m_fileOffset + m_chunkSize - 1;
        if (fileEndOffset >= m_fileSize)
          fileEndOffset = m_fileSize - 1;
        long start = System.nanoTime();

        Range range = new Range(m_fileOffset, fileEndOffset);

        GetObjectRequest.Builder objectRequestBuilder = GetObjectRequest.builder()
                .bucketName(m_bucket)
                .namespaceName(m_namespace)
                .objectName(m_object)
                .range(range);

        GetObjectResponse objectResponse = this.m_bmcClient.getObject(objectRequestBuilder.build());
        InputStream objectStream = objectResponse.getInputStream();
        long noOfBytesDownloaded = objectResponse.getContentLength();
        int noOfCompleteBytesRead = 0;

        // The buffer is sized from the response's content length, the number of bytes the range
        // actually returned.
        byte[] data = new byte[(int) noOfBytesDownloaded];
        // A single read may return fewer bytes than asked for, so reading repeats until the buffer
        // is full or the stream ends.
        while(noOfCompleteBytesRead < noOfBytesDownloaded) {
            int noOfBytesRead = objectStream.read(data, noOfCompleteBytesRead, (int) (noOfBytesDownloaded - noOfCompleteBytesRead));
            if (noOfBytesRead <= 0) {
                break;
            }
            noOfCompleteBytesRead += noOfBytesRead;
        }
        // Timing stops once the stream is closed, so the logged figure covers only the download
        // and not the parsing.
        objectStream.close();
        long end = System.nanoTime();
        long timeTaken = end - start;
        m_log.logInfo("AlvetorJDBC", "QBMCFile", "getChunk", "Time Taken for downloading "+noOfBytesDownloaded+" bytes is " + timeTaken + "ns");
        // Advance the offset by what AddRows consumed; the last row of the chunk is dropped
        this.m_fileOffset += resultSet.AddRows(data, Alvetor.DeleteRow.DeleteLastRow, m_noOfColumns);
        m_log.logInfo("AlvetorJDBC", "QBMCFile", "getChunk", "File " + m_bucket + "/" + m_object + " File Offset " + m_fileOffset + " file size " + m_fileSize);
        return resultSet;
    }
}
