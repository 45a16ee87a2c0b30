/*
 * Builds S3 access from account settings fetched over the API, then gathers the S3 files holding a
 * query's results into a QResult. initClient must run first, because it creates the
 * QAmazonS3Client that the fetch helper hands to the result and uses for listing. Result locations
 * come as a pair: an object path and the same path with ".dir" added. The helper adds one file
 * when it gets a single location. For two locations it lists every object under the ".dir" prefix,
 * listing again while the query runs so that files uploaded later are picked up.
 */
package com.alvetor.jdbc.common.alvetor;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Class to fetch and handle query results for AWS
 */
public class QAWSStorageClient extends QCloudStorageClient {

    private QAmazonS3Client m_awsClient = null;
    private static final Pattern m_s3Pattern = Pattern.compile("^s3://([^/]+)(?:/(.+))?$");

    @Override
    public JSONArray getResultLocations() {
        JSONArray result = new JSONArray();
        // Both entries share the default location plus the result location; the second, with
        // ".dir" added, is the prefix listed when two locations are passed to the helper.
        result.add("s3://" + getDefaultLocation() + getResultLocation());
        result.add("s3://" + getDefaultLocation() + getResultLocation() + ".dir");
        return result;
    }

    @Override
    public void initClient(String host, String apiToken, ILogger log, Map<String, String> proxySettings) throws IOException, ErrorException, ParseException {
        String resultString = QUtilities.get("api/v1.2/account", host, apiToken, proxySettings);

        JSONParser parser = new JSONParser();
        Object object = parser.parse(resultString);

        // Errors reported in the response are handled before any field is read.
        QUtilities.HandleError(object, log);

        // Up to 10 SDK-level retries, 10-second connect and socket timeouts, a pool of up to 500
        // connections, gzip and HTTPS.
        ClientConfiguration cc = new ClientConfiguration().withMaxErrorRetry(10).withConnectionTimeout(10000).withSocketTimeout(10000).withMaxConnections(500)
                .withTcpKeepAlive(true).withGzip(true).withReaper(true).withProtocol(Protocol.HTTPS);

        // When a proxy map is given, proxyhost and proxyport are read from it; username and
        // password are applied only if present.
        if (proxySettings != null) {
            cc.setProxyHost(proxySettings.get("proxyhost"));
            cc.setProxyPort(Integer.valueOf(proxySettings.get("proxyport")));
            if (proxySettings.containsKey("proxyusername")) {
                cc.setProxyUsername(proxySettings.get("proxyusername"));
            }
            if (proxySettings.containsKey("proxypassword")) {
                cc.setProxyPassword(proxySettings.get("proxypassword"));
            }
        }

        try {
            // If the account response is not a JSON object, m_awsClient stays null.
            if (object instanceof JSONObject) {
                JSONObject jsonAwsObject = (JSONObject) object;
                String defaultLocation = (String)jsonAwsObject.get("storage_location");
                setDefaultLocation(defaultLocation);
                String awsAccessKey = (String)jsonAwsObject.get("storage_access_key");
                String awsSecretKey = (String)jsonAwsObject.get("storage_secret_key");

                log.logInfo("AlvetorJDBC", "QAWSStorageClient", "initClient", "storage_location " + defaultLocation);

                // BasicAWSCredentials throws IllegalArgumentException when either key is null,
                // which sends control to the catch block below.
                BasicAWSCredentials credentials = new BasicAWSCredentials(awsAccessKey, awsSecretKey);

                m_awsClient = new QAmazonS3Client(credentials, log, cc, host, apiToken, proxySettings);
            }
        }
        catch (IllegalArgumentException e) {
            // Fallback: fetch temporary credentials, which include a session token, from the
            // credentials endpoint instead.
            String resultstringFromIAM = QUtilities.get("api/v1.2/accounts/get_creds", host, apiToken, proxySettings);
            object = parser.parse(resultstringFromIAM);
            QUtilities.HandleError(object, log);
            if (object instanceof JSONObject) {
                JSONObject jsonAwsObject = (JSONObject) object;

                String awsAccessKey = (String)jsonAwsObject.get("storage_access_key");
                String awsSecretKey = (String)jsonAwsObject.get("storage_secret_key");
                String session_token = (String)jsonAwsObject.get("session_token");

                log.logInfo("AlvetorJDBC","QAWSStorageClient","initClient", "credentials updated from IAM role");

                BasicSessionCredentials credentials = new BasicSessionCredentials(awsAccessKey, awsSecretKey, session_token);
                m_awsClient = new QAmazonS3Client(credentials, log, cc, host, apiToken, proxySettings);
            }
        }
    }

    @Override
    public void waitForQueryToFinishAndFetchResultsHelper(QResult result, QQuery queryObj, JSONArray resultLocation, ILogger log) {
        log.logFunctionEntrance("AlvetorJDBC", "QAWSStorageClient","waitForQueryToFinishAndFetchResultsHelper");
        // Allows exactly one more listing pass after the query is first seen as Completed.
        boolean isListingDoneAfterQueryFinished = false;
        switch (resultLocation.size()) {
            case 1:
                // Single-file result: the object path is used as is and no file size is passed.
                result.setClient(m_awsClient);
                String s3url = (String) resultLocation.get(0);
                Matcher m = m_s3Pattern.matcher(s3url);
                String bucket = "";
                String key = "";
                if (m.matches()) {
                    bucket = m.group(1);
                    // Group 2 is null when the URL has nothing after the bucket; if the URL does
                    // not match, bucket and key stay empty strings.
                    key = m.group(2);
                }
                result.addAWSFile(bucket, key);
                break;

            case 2:
                result.setClient(m_awsClient);
                // Files from a directory result are split on the character with code 1.
                result.setDelimiter((char)1);

                // Index 1 is the ".dir" location, used as the listing prefix.
                s3url = (String) resultLocation.get(1);
                m = m_s3Pattern.matcher(s3url);
                bucket = "";
                key = "";
                if (m.matches()) {
                    bucket = m.group(1);
                    key = m.group(2);
                }

                ListObjectsRequest listObjectsRequest = new ListObjectsRequest();
                listObjectsRequest.setBucketName(bucket);
                listObjectsRequest.setPrefix(key);

                // Listing is marked as in progress; it is set to done only just before the loop
                // below returns.
                result.setFileListingStatus(false);
                // Repeated listings return objects already seen, so this set makes sure each key
                // is added to the result only once.
                HashSet<String> keys = new HashSet<>();

                while(true) {
                    ObjectListing objectListing = m_awsClient.listObjects(listObjectsRequest);
                    for (S3ObjectSummary objectSummary : objectListing.getObjectSummaries()) {
                        long fileSize = objectSummary.getSize();
                        String fileName = objectSummary.getKey();

                        if (keys.add(fileName)) {
                            log.logInfo("AlvetorJDBC", "QAWSStorageClient", "waitForQueryToFinishAndFetchResultsHelper", "Adding File: " + bucket + "/" + objectSummary.getKey() + " size: " + fileSize);
                            result.addAWSFile(bucket, fileName, fileSize);
                        }
                    }
                    // On a truncated page the marker moves the next request on to the following
                    // page.
                    listObjectsRequest.setMarker(objectListing.getNextMarker());

                    if (!objectListing.isTruncated()) {
                        // On the last page, decide whether to list again. While the query is
                        // Running, or on the first pass after it is Completed, a streaming result
                        // whose SQL fetch is not done loops back. Otherwise, including any
                        // non-streaming result, listing ends. Example: streaming and Completed for
                        // the first time sets the flag and continues; the next last page fails the
                        // test and ends the listing.
                        if (QQuery.QueryStatus.Running == queryObj.getQueryStatus() || (QQuery.QueryStatus.Completed == queryObj.getQueryStatus() && !isListingDoneAfterQueryFinished)) {
                            // Flag to retry listing after query finished. An output file could have been
                            // uploaded in between the last listing and query completion.
                            if (QQuery.QueryStatus.Completed == queryObj.getQueryStatus()) {
                                isListingDoneAfterQueryFinished = true;
                            }
                            if (result.isStreamingEnabled() && !result.isSqlFetchDone()) {
                                continue;
                            }
                        }
                        log.logInfo("AlvetorJDBC", "QAWSStorageClient", "waitForQueryToFinishAndFetchResultsHelper", "File Listing Done and status of query is " + queryObj.getQueryStatus());
                        // Tells the result that no more files will be added.
                        result.setFileListingStatus(true);
                        return;
                    }
                }
            default:
                // Any other number of locations adds no files and sets no client on the result.
                return;
        }
    }
}
