/*
 * Wraps the SDK S3 client so that listing, downloading and metadata calls can survive expiring
 * temporary credentials. Each of the three calls runs in a retry loop. An AmazonS3Exception whose
 * error code contains "expiredtoken" triggers refreshCredentials, which fetches new session
 * credentials from the account API and replaces the inner client before the call is tried again.
 * The host, token, proxy settings and ClientConfiguration are kept so the replacement client can
 * be built the same way.
 */
package com.alvetor.jdbc.common.alvetor;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.S3Object;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Wrapper around AmazonS3Client that refreshes expired credentials and retries.
 */
public class QAmazonS3Client {
    private Map<String, String> m_proxySettings;
    private AmazonS3Client amazonS3Client;
    private ILogger logger;
    /**
     * Reused when refreshCredentials builds a new SDK client, so timeouts, retries and proxy
     * settings carry over.
     */
    ClientConfiguration cc;
    private String m_host;
    private String m_apiToken;

    public QAmazonS3Client(AWSCredentials credentials, ILogger logger, ClientConfiguration cc, String host, String apiToken, Map<String, String> proxySettings) {
        this.logger = logger;
        this.cc = cc;
        this.amazonS3Client = new AmazonS3Client(credentials, cc);
        this.m_host = host;
        this.m_apiToken = apiToken;
        this.m_proxySettings = proxySettings;
    }

    /**
     * Fetch and parse failures are logged and swallowed, leaving the current client in place; the
     * caller's next attempt then uses the old credentials.
     */
    private void refreshCredentials() {
        String iamApi = "api/v1.2/accounts/get_creds";
        try {
            String resultStringFromIAM = QUtilities.get(iamApi, m_host, m_apiToken, m_proxySettings);

            JSONParser parser = new JSONParser();
            Object object = parser.parse(resultStringFromIAM);

            // Errors reported by the API are handled before the credential fields are read.
            QUtilities.HandleError(object, logger);

            if (object instanceof JSONObject) {
                JSONObject jsonAwsObject = (JSONObject) object;

                String awsAccessKey = (String)jsonAwsObject.get("storage_access_key");
                String awsSecretKey = (String)jsonAwsObject.get("storage_secret_key");
                String session_token = (String)jsonAwsObject.get("session_token");

                logger.logInfo("AlvetorJDBC","QAmazonS3Client","refreshCredentials", "fetched refreshed credentials");

                BasicSessionCredentials credentials = new BasicSessionCredentials(awsAccessKey, awsSecretKey, session_token);
                // Replaces the inner client, so later attempts in any of the retry loops below use
                // the new credentials.
                amazonS3Client = new AmazonS3Client(credentials, cc);
            }

        } catch (IOException | ErrorException | ParseException e) {
            logger.logError("Alvetor", "QAmazonS3Client", "refreshCredentials", e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()).replaceAll(", ", "\n"));
        }
    }

    public ObjectListing listObjects(ListObjectsRequest listObjectsRequest) throws AmazonClientException {
        ObjectListing objectListing;
        // Because a failure rethrows only once tries exceeds maxTries, a call is attempted at most
        // 6 times: the first try plus 5 retries.
        final int maxTries = 5;
        int tries = 0;
        while(true) {
            try {
                objectListing = amazonS3Client.listObjects(listObjectsRequest);
                break;
            } catch (AmazonS3Exception e) {
                tries++;
                if (tries > maxTries) {
                    throw e;
                } else if (e.getErrorCode().toLowerCase().contains("expiredtoken")) {
                    logger.logInfo("Alvetor","QAmazonS3Client","listObjects", "Retry Count " + tries);
                    refreshCredentials();
                }
            }
        }
        return objectListing;
    }

    public S3Object getObject(GetObjectRequest getObjectRequest) throws AmazonClientException {
        final int maxTries = 5;
        int tries = 0;
        while(true) {
            try {
                // Returns on the first success; the retry rules match those of listObjects.
                return amazonS3Client.getObject(getObjectRequest);
            } catch (AmazonS3Exception e) {
                tries++;
                if (tries > maxTries) {
                    throw e;
                } else if (e.getErrorCode().toLowerCase().contains("expiredtoken")) {
                    logger.logInfo("Alvetor","QAmazonS3Client","getObject", "Retry Count " + tries);
                    refreshCredentials();
                }
            }
        }
    }

    public ObjectMetadata getObjectMetadata(String bucketName, String key) throws AmazonClientException {
        ObjectMetadata objectMetadata;
        final int maxTries = 5;
        int tries = 0;
        while(true) {
            try {
                // Same retry and refresh rules as listObjects.
                objectMetadata = amazonS3Client.getObjectMetadata(bucketName, key);
                break;
            } catch (AmazonS3Exception e) {
                tries++;
                if (tries > maxTries) {
                    throw e;
                } else if (e.getErrorCode().toLowerCase().contains("expiredtoken")) {
                    logger.logInfo("Alvetor","QAmazonS3Client","getObjectMetadata", "Retry Count " + tries);
                    refreshCredentials();
                }
            }
        }
        return objectMetadata;
    }
}
