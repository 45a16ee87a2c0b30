package com.alvetor.jdbc.common.alvetor;

import com.google.api.gax.paging.Page;
import com.google.auth.oauth2.ImpersonatedCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.Blob;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class QGoogleCloudStorageClient extends QCloudStorageClient {

    private static final Pattern m_gcsPattern  = Pattern.compile("^gs://([^/]+)(?:/(.+))?$");

    private QGoogleStorageClient m_gcsClient;
    private ImpersonatedCredentials m_targetCredentials = null;

    private ServiceAccountCredentials m_creds = null;

    private String m_projectId = null;

    /**
     *
     * @return Prefix path representing the conventional location at which the results for a query are stored
     */
    @Override
    public JSONArray getResultLocations() {
        JSONArray result = new JSONArray();
        result.add("gs://" + getDefaultLocation() + getResultLocation());
        result.add("gs://" + getDefaultLocation() + getResultLocation() + ".dir/");
        return result;
    }

    /**
     * Initialize the google cloud storage client with service account private credentials and impersonate
     * service account of that project
     * @param host
     * @param apiToken
     * @param log
     * @param proxySettings
     * @throws IOException
     * @throws ErrorException
     * @throws ParseException
     */
    @Override
    public void initClient(String host, String apiToken, ILogger log, Map<String, String> proxySettings) throws IOException,
            ErrorException, ParseException {
        String response = QUtilities.get("api/v1.2/accounts/creds", host, apiToken, proxySettings);
        JSONParser parser = new JSONParser();
        Object resultObject = parser.parse(response);
        QUtilities.HandleError(resultObject, log);
        if (resultObject instanceof JSONObject) {
            JSONObject obj = (JSONObject) resultObject;

            obj = (JSONObject)obj.get("compute_config");

            String clientId = (String) obj.get("qsa_client_id");
            String clientEmail = (String) obj.get("qsa_client_email");
            String privateKeyString = (String) obj.get("qsa_private_key");
            String privateKeyId = (String) obj.get("qsa_private_key_id");
            m_projectId = (String) obj.get("customer_project_id");
            String compClientEmail = (String) obj.get("comp_client_email");

            m_creds = ServiceAccountCredentials.fromPkcs8(clientId,clientEmail,privateKeyString,
                    privateKeyId, (Collection<String>) null);
            m_targetCredentials = ImpersonatedCredentials.create(m_creds, compClientEmail, null,
                    Arrays.asList("https://www.googleapis.com/auth/devstorage.read_only"), 3599); // Lifetime in seconds, just under one hour

            m_gcsClient = new QGoogleStorageClient(log, m_targetCredentials, m_creds, m_projectId);
            if (proxySettings != null) {
                System.setProperty("https.proxyHost", proxySettings.get("proxyhost"));
                System.setProperty("https.proxyPort", proxySettings.get("proxyport"));
                System.setProperty("http.proxyHost", proxySettings.get("proxyhost"));
                System.setProperty("http.proxyPort", proxySettings.get("proxyport"));
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
                final String proxyUser = proxySettings.get("proxyusername");
                final String proxyPassword = proxySettings.get("proxypassword");
                Authenticator.setDefault(
                        new Authenticator() {
                            @Override
                            protected PasswordAuthentication getPasswordAuthentication() {
                                return new PasswordAuthentication(proxyUser, proxyPassword
                                        .toCharArray());
                            }
                        }
                );
            }
        }

        // call /api/v1.2/account for default location
        response = QUtilities.get("api/v1.2/account", host, apiToken, proxySettings);
        resultObject = parser.parse(response);
        QUtilities.HandleError(resultObject, log);
        if (resultObject instanceof JSONObject){
            JSONObject obj = (JSONObject)resultObject;
            String defaultLocation = (String)obj.get("defloc");
            setDefaultLocation(defaultLocation);
        }
    }

    @Override
    public void waitForQueryToFinishAndFetchResultsHelper(QResult result, QQuery queryObj, JSONArray resultLocation, ILogger log)
    {

        log.logFunctionEntrance("AlvetorJDBC", "QGoogleCloudStorageClient",  "waitForQueryToFinishAndFetchResultsHelper");
        boolean isListingDoneAfterQueryFinished = false;

        String bucket, object, gcsURL;
        Matcher m;

        switch (resultLocation.size())
        {
            case 1:
            {
                result.setClient(m_gcsClient);
                gcsURL = (String)resultLocation.get(0);
                m = m_gcsPattern.matcher(gcsURL);
                bucket = "";
                object = "";
                if (m.matches()) {
                    bucket = m.group(1);
                    object = m.group(2);
                }
                result.addGoogleCloudFile(bucket, object);
                break;
            }
            case 2:
            {
                result.setClient(m_gcsClient);
                result.setDelimiter('\u0001');  // use Hive delimiter
                gcsURL = (String)resultLocation.get(1);
                m = m_gcsPattern.matcher(gcsURL);
                bucket = "";
                object = "";
                result.setFileListingStatus(false);
                if (m.matches()) {
                    bucket = m.group(1);
                    object = m.group(2);
                }

                HashSet<String> files = new HashSet<>();
                Page<Blob> blobs = null;

                do
                {
                    blobs = m_gcsClient.listObjects(bucket, object);
                    long fileSize;
                    String file;

                    for (Blob blob : blobs.iterateAll()) {

                        fileSize = blob.getSize();
                        file = blob.getName();
                        // Skip folder entries
                        if (file.charAt(file.length() - 1) == '/')
                        {
                            continue;
                        }
                        if (files.add(file))
                        {
                            result.addGoogleCloudFile(bucket, file, fileSize);
                            log.logInfo("AlvetorJDBC", "QGoogleCloudStorageClient", "waitForQueryToFinishAndFetchResultsHelper", "File: " + bucket + "/" + file + " size: " + fileSize);
                        }
                    }

                    // Check if query is finished
                    if(queryObj.getQueryStatus() != QQuery.QueryStatus.Running)
                    {
                        if (queryObj.getQueryStatus() == QQuery.QueryStatus.Completed) {
                            if(!isListingDoneAfterQueryFinished) {
                                // Listing was running even after query finished. We need to list one more
                                // time after query has finished to make sure we didn't miss any files
                                isListingDoneAfterQueryFinished = true;
                            } else {
                                break;
                            }
                        } else {
                            break;
                        }
                    }


                    // Keep listing while streaming is enabled and the SQL fetch is not done
                } while (result.isStreamingEnabled() && !result.isSqlFetchDone());
                log.logInfo("AlvetorJDBC", "QGoogleCloudStorageClient", "waitForQueryToFinishAndFetchResultsHelper", "File Listing Done and status of query is " + queryObj.getQueryStatus());
                result.setFileListingStatus(true);
                break;
            }
        }
    }

}
