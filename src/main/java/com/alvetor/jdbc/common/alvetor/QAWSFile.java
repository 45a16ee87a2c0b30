/*
 * Reads one S3 object in successive byte-range chunks and turns each chunk into a ResultSet of
 * delimited rows. Each getChunk call requests the range that starts at the current file offset and
 * reads the whole response body into memory. It then parses the bytes with AddRows and advances
 * the offset by the count AddRows returns. Calls must therefore be made in order, since the offset
 * carries over from one call to the next. S3 service and client failures are rethrown as
 * ErrorException.
 */
package com.alvetor.jdbc.common.alvetor;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.alvetor.jdbc.Alvetor;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Class defining AWS File
 */
public class QAWSFile extends QFile {
    private String m_key;
    private String m_bucket;
    /**
     * Wrapper whose getObject retries and refreshes expired credentials; every download here goes
     * through it.
     */
    private QAmazonS3Client m_awsClient = null;

    public QAWSFile(String bucket, String key, long fileSize, int chunkSize, int noOfColumns, char delimiter, QAmazonS3Client awsClient, ILogger log) {
        super(fileSize, chunkSize, noOfColumns, delimiter, log);
        this.m_bucket = bucket;
        this.m_key = key;
        this.m_awsClient = awsClient;
    }

    @Override
    public ResultSet getChunk(boolean streamingEnabled) throws IOException, ErrorException {
        m_log.logFunctionEntrance("AlvetorJDBC", "QAWSFile", "getChunk");

        // An empty object yields no chunk; null means this file has no more rows.
        if (m_fileSize == 0) {
            return null;
        }

        // Stops once the offset reaches fileSize - 1; with fileSize 100, any offset of 99 or more
        // returns null.
        if (m_fileOffset >= m_fileSize - 1) {
            return null;
        }

        ResultSet rs = new ResultSet(m_log);

        rs.SetDelimiter(m_delimiter);

        m_currentChunkSize = getChunkSize(streamingEnabled);
        // The S3 range end is inclusive, so a chunk of N bytes ends at offset + N - 1, clamped to
        // the last byte: offset 0, chunk 1000 and fileSize 600 give the range 0–599.
        long endOffset = m_fileOffset + m_currentChunkSize - 1;
        if (endOffset >= m_fileSize) {
            endOffset = m_fileSize - 1;
        }
        long t_start = System.nanoTime();

        GetObjectRequest getObjectRequest = new GetObjectRequest(m_bucket, m_key);
        getObjectRequest.setRange(m_fileOffset, endOffset);

        try {
            S3Object s3Object = m_awsClient.getObject(getObjectRequest);
            InputStream objectStream = s3Object.getObjectContent();
            long noOfBytesDownloaded = s3Object.getObjectMetadata().getContentLength();
            // Sized from the response's Content-Length, which for a ranged GET is the length of
            // the range, not of the whole object.
            byte[] data = new byte[(int) noOfBytesDownloaded];

            int noOfCompleteBytesRead = 0;
            int noOfBytesRead;

            // A single read may return fewer bytes than asked, so keep reading until the buffer is
            // full or the stream reports its end.
            while (noOfCompleteBytesRead < noOfBytesDownloaded) {
                noOfBytesRead = objectStream.read(data, noOfCompleteBytesRead, (int)(noOfBytesDownloaded - noOfCompleteBytesRead));
                if (noOfBytesRead <= 0) {
                    break;
                }
                noOfCompleteBytesRead += noOfBytesRead;
            }
            // Closing both the stream and the object releases the underlying HTTP connection.
            objectStream.close();
            s3Object.close();

            long t_end = System.nanoTime();
            long elapsedTime = t_end - t_start;
            m_log.logInfo("AlvetorJDBC", "QAWSFile", "getChunk", "Time Taken for downloading " + noOfBytesDownloaded + " bytes is " + elapsedTime + "ns");

            // The offset moves by what AddRows returns rather than by noOfBytesDownloaded, so the
            // next range starts where parsing stopped.
            m_fileOffset += rs.AddRows(data, Alvetor.DeleteRow.DeleteLastRow, m_noOfColumns);
            m_log.logInfo("AlvetorJDBC", "QAWSFile", "getChunk", "File " + m_bucket + "/" + m_key + " File Offset: " + m_fileOffset + " file size " + m_fileSize);

        } catch (AmazonServiceException ase) {
            // Service errors and client errors are wrapped the same way, and the SDK exception is
            // kept as the cause.
            ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), ase.getMessage() + ase.toString());
            ex.initCause(ase);
            throw ex;
        } catch (AmazonClientException ase) {
            ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), ase.getMessage() + ase.toString());
            ex.initCause(ase);
            throw ex;
        }
        return rs;
    }
}
