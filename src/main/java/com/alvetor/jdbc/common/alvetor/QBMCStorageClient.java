package com.alvetor.jdbc.common.alvetor;

import com.google.common.base.Supplier;
import com.oracle.bmc.ClientConfiguration;
import com.oracle.bmc.Region;
import com.oracle.bmc.auth.AuthenticationDetailsProvider;
import com.oracle.bmc.auth.SimpleAuthenticationDetailsProvider;
import com.oracle.bmc.objectstorage.ObjectStorageClient;
import com.oracle.bmc.objectstorage.model.ListObjects;
import com.oracle.bmc.objectstorage.model.ObjectSummary;
import com.oracle.bmc.objectstorage.requests.GetObjectRequest;
import com.oracle.bmc.objectstorage.requests.ListObjectsRequest;
import com.oracle.bmc.objectstorage.responses.GetObjectResponse;
import com.oracle.bmc.objectstorage.responses.ListObjectsResponse;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class QBMCStorageClient extends QCloudStorageClient {

    private ObjectStorageClient m_bmcClient = null;
    private AuthenticationDetailsProvider m_provider = null;
    private static final Pattern m_bmcPattern = Pattern.compile("^oraclebmc://(.*)@(.*?)(?:/(.+))?$");

    @Override
    public JSONArray getResultLocations() {
        JSONArray result = new JSONArray();
        result.add("oraclebmc://" + getDefaultLocation() + getResultLocation());
        result.add("oraclebmc://" + getDefaultLocation() + getResultLocation() + ".dir");
        return result;
    }

    @Override
    public void initClient(String host, String apiToken, final ILogger log, final Map<String, String> proxySettings) throws IOException, ErrorException, ParseException {
        String response = QUtilities.get("api/v1.2/accounts/creds", host, apiToken, proxySettings);

        JSONParser parser = new JSONParser();
        Object resultObject = parser.parse(response);

        QUtilities.HandleError(resultObject, log);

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

        if (resultObject instanceof JSONObject) {
            JSONObject obj = (JSONObject) resultObject;
            obj = (JSONObject) obj.get("storage_config");
            String tenantId = (String) obj.get("tenant_id");
            String userId = (String) obj.get("user_id");
            String keyFingerPrint = (String) obj.get("key_finger_print");
            String apiPrivateRSAKey = (String) obj.get("api_private_rsa_key");

            log.logInfo("AlvetorJDBC", "QBMCStorageClient", "initClient", "basic credentials tenant ID: " + tenantId + " user ID " + userId +
                    " key finger print " + keyFingerPrint);

            Supplier<InputStream> supplier = buildApiPrivateRSAKeySupplier(apiPrivateRSAKey);

            this.m_provider = SimpleAuthenticationDetailsProvider.builder()
                    .tenantId(tenantId)
                    .userId(userId)
                    .fingerprint(keyFingerPrint)
                    .privateKeySupplier(supplier)
                    .build();

            ClientConfiguration.ClientConfigurationBuilder configBuilder = ClientConfiguration.builder();
            configBuilder.readTimeoutMillis(Integer.MAX_VALUE);

            this.m_bmcClient = new ObjectStorageClient(this.m_provider, configBuilder.build());
            this.m_bmcClient.setRegion(Region.US_PHOENIX_1);
        }
        initDefaultLocation(host, apiToken, log, proxySettings);
    }

    @Override
    public void waitForQueryToFinishAndFetchResultsHelper(QResult result, QQuery queryObj, JSONArray resultLocation, final ILogger log) throws IOException, ErrorException {

        switch (resultLocation.size()) {
            case 1:
                result.setClient(m_bmcClient);

                String bmcURL = (String)resultLocation.get(0);
                Matcher m = m_bmcPattern.matcher(bmcURL);
                String bucket = ""; String namespace = ""; String object = "";

                if(m.matches()) {
                    bucket = m.group(1);
                    namespace = m.group(2);
                    object = m.group(3);
                }

                ListObjectsRequest.Builder listObjectsRequestBuilder = ListObjectsRequest.builder()
                        .bucketName(bucket)
                        .namespaceName(namespace)
                        .prefix(object);
                ListObjectsResponse listObjectsResponse = this.m_bmcClient.listObjects(listObjectsRequestBuilder.build());
                ListObjects listObjects = listObjectsResponse.getListObjects();

                for(ObjectSummary objectSummary : listObjects.getObjects()) {
                    GetObjectRequest.Builder objectRequestBuilder = GetObjectRequest.builder()
                            .bucketName(bucket)
                            .namespaceName(namespace)
                            .objectName(objectSummary.getName());

                    GetObjectResponse objectResponse = this.m_bmcClient.getObject(objectRequestBuilder.build());
                    result.addBMCFile(bucket, namespace, objectSummary.getName(), objectResponse);
                }
                break;

            case 2:
                result.setClient(m_bmcClient);

                result.setDelimiter('\u0001');

                bmcURL = (String)resultLocation.get(1);
                m = m_bmcPattern.matcher(bmcURL);
                bucket = ""; namespace = ""; object = "";

                if(m.matches()) {
                    bucket = m.group(1);
                    namespace = m.group(2);
                    object = m.group(3);
                }

                listObjectsRequestBuilder = ListObjectsRequest.builder()
                        .bucketName(bucket)
                        .namespaceName(namespace)
                        .prefix(object);
                HashSet<String> files = new HashSet<>();
                boolean isListingDoneAfterQueryFinished = false;

                do {
                    listObjectsResponse = this.m_bmcClient.listObjects(listObjectsRequestBuilder.build());
                    listObjects = listObjectsResponse.getListObjects();

                    for(ObjectSummary objectSummary : listObjects.getObjects()) {
                        if (!files.add(objectSummary.getName())) {
                            continue;
                        }
                        GetObjectRequest.Builder objectRequestBuilder = GetObjectRequest.builder()
                                .bucketName(bucket)
                                .namespaceName(namespace)
                                .objectName(objectSummary.getName());

                        GetObjectResponse objectResponse = this.m_bmcClient.getObject(objectRequestBuilder.build());
                        long fileSize = objectResponse.getContentLength();
                        log.logInfo("AlvetorJDBC", "QBMCStorageClient", "waitForQueryToFinishAndFetchResultsHelper", "File: "+bucket+'/'+objectSummary.getName()+" size: "+fileSize);
                        result.addBMCFile(bucket, namespace, objectSummary.getName(), objectResponse, fileSize);
                    }

                    // List once more after the query completes, so no file written at the end is missed.
                    if (queryObj.getQueryStatus() != QQuery.QueryStatus.Running) {
                        if (queryObj.getQueryStatus() != QQuery.QueryStatus.Completed || isListingDoneAfterQueryFinished) {
                            break;
                        }
                        isListingDoneAfterQueryFinished = true;
                    }
                } while (result.isStreamingEnabled() && !result.isSqlFetchDone());
                break;

            default:
                break;
        }
        if (!result.isStreamingEnabled()) {
            result.getNextChunk();
        }
    }

    private Supplier<InputStream> buildApiPrivateRSAKeySupplier(String apiPrivateRSAKey) {
        // The SDK reads the key more than once, so each call gives a fresh stream.
        return new Supplier<InputStream>() {
            @Override
            public InputStream get() {
                return new ByteArrayInputStream(apiPrivateRSAKey.getBytes(StandardCharsets.UTF_8));
            }
        };
    }
}
