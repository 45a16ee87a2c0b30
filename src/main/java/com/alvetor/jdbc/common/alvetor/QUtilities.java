/*
 * Sends HTTP requests to the command service and checks its JSON replies. get, post and put all
 * delegate to send. send opens the connection, through an HTTP proxy when the settings name a
 * host, adds the token and JSON headers, writes any body, and returns the reply text. Because a
 * status of 400 or above is read from the error stream instead of raising, callers parse the text
 * and pass the result to HandleError.
 */
package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * HTTP calls to the command service: the API token travels in the X-AUTH-TOKEN header, and the reply
 * body is returned whatever the status, so that HandleError can report an error reply.
 */
public final class QUtilities {
    private QUtilities() {
    }

    public static String get(String uri, String host, String apiToken, Map<String, String> proxySettings) throws IOException {
        return send("GET", uri, host, apiToken, null, proxySettings);
    }

    public static String post(String uri, String host, String apiToken, String body, Map<String, String> proxySettings) throws IOException {
        return send("POST", uri, host, apiToken, body, proxySettings);
    }

    public static String put(String uri, String host, String apiToken, String body, Map<String, String> proxySettings) throws IOException {
        return send("PUT", uri, host, apiToken, body, proxySettings);
    }

    private static String send(String method, String uri, String host, String apiToken, String body,
                               Map<String, String> proxySettings) throws IOException {
        // The URL is a plain concatenation, so host must carry the scheme and uri must start with
        // its own slash.
        URL url = new URL(host + uri);
        HttpURLConnection connection;
        // The lower-case keys here are the ones ULConnection.connect puts in the map; a map
        // without "proxyhost" means a direct connection.
        if (proxySettings != null && proxySettings.get("proxyhost") != null) {
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.get("proxyhost"),
                    Integer.parseInt(proxySettings.get("proxyport"))));
            connection = (HttpURLConnection) url.openConnection(proxy);
            if (proxySettings.get("proxyusername") != null) {
                // Basic credentials take the form "user:password"; a missing password becomes "",
                // giving "user:".
                String user = proxySettings.get("proxyusername") + ":" + proxySettings.getOrDefault("proxypassword", "");
                connection.setRequestProperty("Proxy-Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
            }
        } else {
            connection = (HttpURLConnection) url.openConnection();
        }
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-AUTH-TOKEN", apiToken);
        connection.setRequestProperty("Accept", "application/json");
        // GET always passes a null body, so only post and put with a non-null body send one and
        // get the JSON content type.
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getResponseCode sends the request and waits for the status. For 400 and above the error
        // body is read, so error replies come back as text instead of as an IOException.
        InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
        // With no stream, for example an error status with no body, the result is "", not null.
        if (in == null) {
            return "";
        }
        try (InputStream reply = in) {
            return new String(reply.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Raises EmptyResponse when there is no reply, and ServerError when the reply is an error object.
     */
    public static void HandleError(Object reply, ILogger log) throws ErrorException {
        // A null reply, such as a failed parse of the reply text, raises EmptyResponse.
        if (reply == null) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.EmptyResponse.name());
        }
        // Only a JSONObject holding an "error" key counts as an error; arrays and other objects
        // return normally.
        if (reply instanceof JSONObject && ((JSONObject) reply).containsKey("error")) {
            String error = String.valueOf(((JSONObject) reply).get("error"));
            log.logError("AlvetorJDBC", "QUtilities", "HandleError", error);
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.ServerError.name(), error);
        }
    }
}
