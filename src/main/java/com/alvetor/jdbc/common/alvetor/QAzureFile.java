/*
 * Reads an Azure block blob and turns it into a ResultSet of delimited rows on each getChunk call.
 * Each call downloads the blob from its start in full, parses it with AddRows, and advances the
 * file offset by the count AddRows returns. The offset only decides whether a later call returns
 * data. Storage and URI errors are rethrown as ErrorException.
 */
package com.alvetor.jdbc.common.alvetor;

import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.alvetor.jdbc.Alvetor;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

/**
 * Class defining Azure File
 */
public class QAzureFile extends QFile {
    private String m_blob;
    private String m_container;
    private CloudBlobClient m_azureClient = null;

    public QAzureFile(String container, String blob, long fileSize, int chunkSize, int noOfColumns, char delimiter, CloudBlobClient azureClient, ILogger log) {
        super(fileSize, chunkSize, noOfColumns, delimiter, log);
        this.m_blob = blob;
        this.m_container = container;
        this.m_azureClient = azureClient;
    }

    @Override
    public ResultSet getChunk(boolean streamingEnabled) throws IOException, ErrorException {
        // An empty blob yields no chunk; null means this file has no more rows.
        if (m_fileSize == 0) {
            return null;
        }

        // Stops once the offset reaches fileSize - 1, the same test the S3 reader uses.
        if (m_fileOffset >= m_fileSize - 1) {
            return null;
        }

        ResultSet rs = new ResultSet(m_log);

        rs.SetDelimiter(m_delimiter);

        long t_start = System.nanoTime();
        try {
            CloudBlobContainer blobContainer = m_azureClient.getContainerReference(m_container);
            CloudBlockBlob blob = blobContainer.getBlockBlobReference(m_blob);
            // downloadAttributes fills in the blob properties, so that getLength below reports the
            // blob's actual size.
            blob.downloadAttributes();

            InputStream objectStream = blob.openInputStream();
            long noOfBytesDownloaded = blob.getProperties().getLength();
            // The buffer holds the whole blob, because no range is requested.
            byte[] data = new byte[(int) noOfBytesDownloaded];

            int noOfCompleteBytesRead = 0;
            int noOfBytesRead;

            // A single read may return fewer bytes than asked, so keep reading until the buffer is
            // full or the stream ends.
            while (noOfCompleteBytesRead < noOfBytesDownloaded) {
                noOfBytesRead = objectStream.read(data, noOfCompleteBytesRead, (int)(noOfBytesDownloaded - noOfCompleteBytesRead));
                if (noOfBytesRead <= 0) {
                    break;
                }
                noOfCompleteBytesRead += noOfBytesRead;
            }
            blob.openInputStream().close();
            objectStream.close();

            long t_end = System.nanoTime();
            long elapsedTime = t_end - t_start;

            m_log.logInfo("AlvetorJDBC", "QAzureFile", "getChunk", "Time Taken for downloading " + noOfBytesDownloaded + " bytes is " + elapsedTime + "ns");

            // The offset moves by what AddRows returns, so the checks above end the reads once it
            // reaches the last byte.
            m_fileOffset += rs.AddRows(data, Alvetor.DeleteRow.DeleteLastRow, m_noOfColumns);
            m_log.logInfo("AlvetorJDBC", "QAzureFile", "getChunk", "File " + m_container + "/" + m_blob + " File Offset " + m_fileOffset + " file size " + m_fileSize);

        } catch (StorageException | URISyntaxException e) {
            // The Azure exception is kept as the cause of the driver error.
            ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.getMessage() + e.toString());
            ex.initCause(e);
            throw ex;
        }
        return rs;
    }
}
