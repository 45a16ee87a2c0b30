/*
 * Wraps a Google Cloud Storage client that authenticates with impersonated credentials and uses
 * fixed retry and HTTP timeout settings. It lists objects under a prefix, opens read channels and
 * looks up object sizes. When listing or opening a reader throws a StorageException, the
 * impersonated token is refreshed and the client rebuilt before the next try. Because
 * refreshCredentials replaces m_googleStorage, every later call goes through the rebuilt client.
 */
package com.alvetor.jdbc.common.alvetor;

import com.google.api.gax.paging.Page;
import com.google.api.gax.retrying.RetrySettings;
import com.google.auth.oauth2.ImpersonatedCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.ReadChannel;
import com.google.cloud.http.HttpTransportOptions;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.simba.support.ILogger;

import java.io.IOException;
import java.util.Arrays;

import org.threeten.bp.Duration;

public class QGoogleStorageClient {

    private ILogger logger;

    private Storage m_googleStorage;
    private ImpersonatedCredentials m_targetCredentials;
    private ServiceAccountCredentials m_creds;
    private String m_projectId;

    public QGoogleStorageClient(ILogger logger, ImpersonatedCredentials target, ServiceAccountCredentials creds, String projectId){
        this.logger = logger;
        m_targetCredentials = target;
        m_creds = creds;
        m_projectId = projectId;
        // Retry delays start at 1 s and double on each retry, capped at 256 s (1, 2, 4 … 128,
        // 256). There are at most 10 attempts within 4,000,000 ms in total, and each RPC timeout
        // stays at 180 s because its multiplier is 1.0.
        RetrySettings retrySettings = RetrySettings.newBuilder()
                .setMaxAttempts(10)
                .setMaxRetryDelay(Duration.ofMillis(256000L))
                .setTotalTimeout(Duration.ofMillis(4000000L))
                .setInitialRetryDelay(Duration.ofMillis(1000L))
                .setRetryDelayMultiplier(2.0)
                .setInitialRpcTimeout(Duration.ofMillis(180000L))
                .setRpcTimeoutMultiplier(1.0)
                .setMaxRpcTimeout(Duration.ofMillis(180000L)).build();

        // Both timeouts are in milliseconds: 10 s to connect and 100 s to read.
        HttpTransportOptions transportOptions = HttpTransportOptions.newBuilder()
                .setConnectTimeout(10000)
                .setReadTimeout(100000)
                .build();
        m_googleStorage = StorageOptions.newBuilder()
                .setCredentials(m_targetCredentials)
                .setTransportOptions(transportOptions)
                .setRetrySettings(retrySettings)
                .setProjectId(m_projectId)
                .build().getService();
    }

    private void refreshCredentials() {
        try {
            // The token is refreshed before the client is rebuilt. If the refresh throws, the
            // rebuild is skipped and the old client stays in place for the caller's next try.
            m_targetCredentials.refreshAccessToken();
            RetrySettings retrySettings = RetrySettings.newBuilder()
                    .setMaxAttempts(10)
                    .setMaxRetryDelay(Duration.ofMillis(256000L))
                    .setTotalTimeout(Duration.ofMillis(4000000L))
                    .setInitialRetryDelay(Duration.ofMillis(1000L))
                    .setRetryDelayMultiplier(2.0)
                    .setInitialRpcTimeout(Duration.ofMillis(180000L))
                    .setRpcTimeoutMultiplier(1.0)
                    .setMaxRpcTimeout(Duration.ofMillis(180000L)).build();

            HttpTransportOptions transportOptions = HttpTransportOptions.newBuilder()
                    .setConnectTimeout(10000)
                    .setReadTimeout(100000)
                    .build();
            // Settings match the constructor's, so a refreshed client behaves the same except for
            // its new token.
            m_googleStorage = StorageOptions.newBuilder()
                    .setCredentials(m_targetCredentials)
                    .setTransportOptions(transportOptions)
                    .setRetrySettings(retrySettings)
                    .setProjectId(m_projectId)
                    .build()
                    .getService();
        } catch (IOException e) {
            // Formats the stack trace one frame per line; the failure is only logged, not
            // rethrown.
            logger.logError("Alvetor", "QGoogleStorageClient",  "refreshCredentials", e.getMessage() + "\n" +
                    Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
        }
    }

    public Page<Blob> listObjects(String bucket, String object) throws StorageException {
        Page<Blob> blobs;
        int tries = 0;
        int maxTries = 5;

        while (true) {
            try {
                // Returns the first page of objects whose names start with the prefix; callers use
                // iterateAll to fetch the following pages.
                blobs = m_googleStorage.list(bucket, Storage.BlobListOption.prefix(object));
                break;
            } catch (StorageException e) {
                // Counts failures. With maxTries at 5, the sixth failure rethrows, so there are at
                // most six attempts and five refreshes.
                ++tries;
                if (tries > maxTries) throw e;
                else refreshCredentials();
            }
        }
        return blobs;
    }

    public ReadChannel getObject(String bucket, String object) throws StorageException {

        int tries = 0;
        int maxTries = 5;
        ReadChannel reader;

        while (true) {

            try {
                reader = m_googleStorage.reader(bucket, object);
                break;
            } catch (StorageException e) {
                // Same bound as listObjects: at most six attempts before the exception reaches the
                // caller.
                ++tries;
                if (tries > maxTries) throw e;
                else refreshCredentials();
            }
        }

        return reader;
    }

    public long getSize(String bucket, String object) {
        // Requests every blob field, not just the size.
        Blob blob = this.m_googleStorage.get(bucket, object, Storage.BlobGetOption.fields(Storage.BlobField.values()));
        // A missing object has no bytes to read.
        return null == blob ? 0 : blob.getSize();

    }

}
