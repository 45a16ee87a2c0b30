package com.alvetor.jdbc.common.alvetor;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class QAzureStorageClient extends QCloudStorageClient {

    private CloudBlobClient m_azureClient = null;
    private static final Pattern m_azurePattern = Pattern.compile("^wasb://(.*)@.*.blob.core.windows.net(?:/(.+))?$");

    @Override
    public JSONArray getResultLocations() {
        JSONArray result = new JSONArray();
        result.add("wasb://" + getDefaultLocation() + getResultLocation());
        result.add("wasb://" + getDefaultLocation() + getResultLocation() + ".dir");
        return result;
    }

    @Override
    public void initClient(String host, String apiToken, final ILogger log, final Map<String, String> proxySettings) throws IOException, ErrorException, ParseException {
        String response = QUtilities.get("api/v1.2/accounts/creds", host, apiToken, proxySettings);

        JSONParser parser = new JSONParser();
        Object resultObject = parser.parse(response);
        QUtilities.HandleError(resultObject, log);

        if(resultObject instanceof JSONObject) {
            JSONObject obj = (JSONObject) resultObject;
            obj = (JSONObject) obj.get("storage_config");
            String accountName = (String) obj.get("account_name");
            String accessKey = (String) obj.get("access_key");
            log.logInfo("AlvetorJDBC", "QAzureStorageClient", "initClient", "basic credentials account name: " + accountName);

            String storageConnectionString = "DefaultEndpointsProtocol=https;AccountName="
                    + accountName + ";AccountKey=" + accessKey +";EndpointSuffix=core.windows.net";
            try {
                CloudStorageAccount storageAccount = CloudStorageAccount.parse(storageConnectionString);
                m_azureClient = storageAccount.createCloudBlobClient();
                m_azureClient.getDefaultRequestOptions().setTimeoutIntervalInMs(Integer.MAX_VALUE);
                m_azureClient.getDefaultRequestOptions().setMaximumExecutionTimeInMs(Integer.MAX_VALUE);

                if (proxySettings!=null) {
                    System.setProperty("https.proxyHost", proxySettings.get("proxyhost"));
                    System.setProperty("https.proxyPort", proxySettings.get("proxyport"));
                    System.setProperty("http.proxyHost", proxySettings.get("proxyhost"));
                    System.setProperty("http.proxyPort", proxySettings.get("proxyport"));

                    // Allow Basic authentication for proxy tunneling
                    System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

                    final String proxyUser = proxySettings.get("proxyusername");
                    final String proxyPassword = proxySettings.get("proxypassword");

                    Authenticator.setDefault(new Authenticator() {
                        @Override
                        protected PasswordAuthentication getPasswordAuthentication() {
                            return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
                        }
                    });
                }

            } catch (InvalidKeyException | URISyntaxException e) {
                ErrorException ex =  ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.getMessage() + e.toString());
                ex.initCause(e);
                throw ex;
            }
        }
        initDefaultLocation(host, apiToken, log, proxySettings);
    }

    @Override
    public void waitForQueryToFinishAndFetchResultsHelper(QResult result, QQuery queryObj, JSONArray resultLocation, final ILogger log) throws IOException, ErrorException {

        switch (resultLocation.size()) {
        case 1:
            result.setClient(m_azureClient);

            String azureURL = (String) resultLocation.get(0);
            Matcher m = m_azurePattern.matcher(azureURL);
            String container = ""; String blob = "";
            if(m.matches()) {
                container = m.group(1);
                blob = m.group(2);
            }

            try {
                CloudBlobContainer blobContainer = m_azureClient.getContainerReference(container);

                for (ListBlobItem blobItem : blobContainer.listBlobs(blob, true)) {
                    CloudBlockBlob blockBlob = blobContainer.getBlockBlobReference(((CloudBlockBlob) blobItem).getName());

                    // Let's download attributes
                    blockBlob.downloadAttributes();
                    result.addAzureFile(container, blockBlob.getName(), blockBlob);
                }
            } catch (StorageException | URISyntaxException e) {
                ErrorException ex =  ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.getMessage() + e.toString());
                ex.initCause(e);
                throw ex;
            }
            break;

        case 2:
            result.setClient(m_azureClient);

            result.setDelimiter('\u0001');

            azureURL = (String) resultLocation.get(1);
            m = m_azurePattern.matcher(azureURL);
            container = ""; blob = "";
            if(m.matches()) {
                container = m.group(1);
                blob = m.group(2);
            }

            try {
                CloudBlobContainer blobContainer = m_azureClient.getContainerReference(container);
                HashSet<String> files = new HashSet<>();
                boolean isListingDoneAfterQueryFinished = false;

                do {
                    for (ListBlobItem blobItem : blobContainer.listBlobs(blob, true)) {
                        if (!files.add(((CloudBlockBlob) blobItem).getName())) {
                            continue;
                        }
                        CloudBlockBlob blockBlob = blobContainer.getBlockBlobReference(((CloudBlockBlob) blobItem).getName());

                        // Let's download attributes
                        blockBlob.downloadAttributes();
                        long fileSize = blockBlob.getProperties().getLength();
                        log.logInfo("AlvetorJDBC", "QAzureStorageClient", "waitForQueryToFinishAndFetchResultsHelper", "File: "+container+'/'+blockBlob.getName()+" size: "+fileSize);
                        result.addAzureFile(container, blockBlob.getName(), blockBlob, fileSize);
                    }

                    // List once more after the query completes, so no file written at the end is missed.
                    if (queryObj.getQueryStatus() != QQuery.QueryStatus.Running) {
                        if (queryObj.getQueryStatus() != QQuery.QueryStatus.Completed || isListingDoneAfterQueryFinished) {
                            break;
                        }
                        isListingDoneAfterQueryFinished = true;
                    }
                } while (result.isStreamingEnabled() && !result.isSqlFetchDone());
            } catch (StorageException | URISyntaxException e) {
                ErrorException ex =  ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.getMessage() + e.toString());
                ex.initCause(e);
                throw ex;
            }
            break;

        default:
            break;
        }
        if (!result.isStreamingEnabled()) {
            result.getNextChunk();
        }
    }
}
