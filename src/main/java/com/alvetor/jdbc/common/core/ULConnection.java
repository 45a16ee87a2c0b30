/*
 * Validates connection properties and builds the QInterface that createDataEngine hands to a
 * ULDataEngine. connect copies the properties into a case-insensitive map and checks the required
 * keys in a fixed order: Endpoint, APIToken, DSI, then ClusterLabel or AppId depending on the DSI,
 * then the proxy pair. The first failed check is raised as an ErrorException. connect then reads
 * the optional settings, creates the Hive, Presto, Spark or Arya interface, and passes it the
 * properties as connection features. createDataEngine must follow a successful connect, because
 * m_interface is set only there.
 */
package com.alvetor.jdbc.common.core;

import com.alvetor.jdbc.common.alvetor.QAryaInterface;
import com.alvetor.jdbc.common.alvetor.QHiveInterface;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QPrestoInterface;
import com.alvetor.jdbc.common.alvetor.QSparkInterface;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.simple.parser.ParseException;

/**
 * A connection to the command service: checks the connection properties and builds the interface
 * that the DSI property names.
 */
public class ULConnection {
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes; it is used when ChunkSize is absent.
     */
    private static final int DEFAULT_CHUNK_SIZE = 64 * 1024 * 1024;

    private final ILogger m_logger;
    /**
     * This stays null until connect succeeds.
     */
    private QInterface m_interface;

    public ULConnection(ILogger logger) {
        m_logger = logger;
    }

    /**
     * Property keys are matched ignoring case.
     */
    public void connect(Map<String, String> properties) throws ErrorException {
        // "endpoint" and "ENDPOINT" both match "Endpoint"; when two keys differ only by case, the
        // one putAll copies later wins.
        Map<String, String> props = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        props.putAll(properties);

        String endpoint = props.get("Endpoint");
        if (!ULCoreUtils.checkNotNullNotEmpty(endpoint)) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.CONN_DEFAULT_PROP_ERR.name(), "Endpoint");
        }
        String apiToken = props.get("APIToken");
        if (!ULCoreUtils.checkNotNullNotEmpty(apiToken)) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.APITokenEmpty.name());
        }
        String dsi = props.get("DSI");
        if (!ULCoreUtils.checkNotNullNotEmpty(dsi)) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.DSIEmpty.name());
        }
        // Lower-casing lets "Hive" or "HIVE" pass the check below and the switch.
        dsi = dsi.toLowerCase();
        if (!dsi.equals("hive") && !dsi.equals("presto") && !dsi.equals("spark") && !dsi.equals("arya")) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.DSI_NOT_FOUND.name(), dsi);
        }
        String label = props.get("ClusterLabel");
        // Spark is the only DSI that may omit ClusterLabel; it needs AppId instead.
        if (!dsi.equals("spark") && !ULCoreUtils.checkNotNullNotEmpty(label)) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.CLUSTER_LABEL_EMPTY.name());
        }
        String appId = props.get("AppId");
        if (dsi.equals("spark") && !ULCoreUtils.checkNotNullNotEmpty(appId)) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.APP_ID_EMPTY.name());
        }

        Map<String, String> proxy = null;
        String proxyHost = props.get("ProxyHost");
        String proxyPort = props.get("ProxyPort");
        // Host and port must come together: a host without a port, or a port without a host,
        // raises ProxyError.
        if (ULCoreUtils.checkNotNullNotEmpty(proxyHost) != ULCoreUtils.checkNotNullNotEmpty(proxyPort)) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.ProxyError.name());
        }
        if (ULCoreUtils.checkNotNullNotEmpty(proxyHost)) {
            // Only digits pass, so "8080" is accepted and "-1" or "80a" are not. The range is not
            // checked, so "99999" passes here and fails later when the socket address is built.
            if (!proxyPort.matches("\\d+")) {
                throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.ProxyPortError.name(), proxyPort);
            }
            proxy = new HashMap<>();
            proxy.put("proxyhost", proxyHost);
            proxy.put("proxyport", proxyPort);
            // Credentials go into the map only when ProxyUsername is set; the password then
            // defaults to "".
            if (props.get("ProxyUsername") != null) {
                proxy.put("proxyusername", props.get("ProxyUsername"));
                proxy.put("proxypassword", props.getOrDefault("ProxyPassword", ""));
            }
        }

        String database = props.get("Database");
        // A non-numeric ChunkSize throws NumberFormatException from parseInt, not an
        // ErrorException.
        int chunkSize = props.containsKey("ChunkSize") ? Integer.parseInt(props.get("ChunkSize")) : DEFAULT_CHUNK_SIZE;
        boolean streaming = isTrue(props, "EnableStreaming");
        boolean forceInlineFalse = isTrue(props, "ForceInlineFalse");
        boolean skipParsing = isTrue(props, "SkipParsing");
        boolean acidEnabled = isTrue(props, "AcidEnabled");
        try {
            // The check above admits only four values, so the default branch is reached only by
            // "arya".
            switch (dsi) {
                case "hive":
                    m_interface = new QHiveInterface(endpoint, apiToken, label, database, chunkSize, acidEnabled, proxy,
                            m_logger, streaming, forceInlineFalse, skipParsing);
                    break;
                case "presto":
                    m_interface = new QPrestoInterface(endpoint, apiToken, label, database, chunkSize, proxy, m_logger,
                            streaming, forceInlineFalse, skipParsing, props.get("Catalog"));
                    break;
                case "spark":
                    m_interface = new QSparkInterface(endpoint, apiToken, label, database, chunkSize, appId, proxy,
                            m_logger, streaming, forceInlineFalse, skipParsing);
                    break;
                default:
                    m_interface = new QAryaInterface(endpoint, apiToken, label, database, chunkSize, acidEnabled, proxy,
                            m_logger, streaming, forceInlineFalse, skipParsing);
            }
        } catch (IOException | ParseException e) {
            // Network or JSON failures while the interface is built are rethrown as
            // ErrorException, with the original exception kept as the cause.
            ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.toString());
            ex.initCause(e);
            throw ex;
        }
        m_interface.setSendStats(isTrue(props, "SendStats"));

        // Features carry every property the caller passed. Because the map is case-insensitive,
        // these removals drop the token and proxy password whatever their case.
        Map<String, Object> features = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        features.putAll(props);
        features.remove("APIToken");
        features.remove("ProxyPassword");
        m_interface.setConnectionFeatures(features);
    }

    private static boolean isTrue(Map<String, String> props, String key) {
        String value = props.get(key);
        // Only "true" in any case, or "1", counts as set; "yes", "on" or a missing key give false.
        return value != null && (value.equalsIgnoreCase("true") || value.equals("1"));
    }

    public ULDataEngine createDataEngine() {
        // Each call builds a new engine, and all of them share the one interface made by connect.
        return new ULDataEngine(m_interface, m_logger);
    }
}
