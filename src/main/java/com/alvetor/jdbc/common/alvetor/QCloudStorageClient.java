/*
 * Base for the storage back ends: it keeps the default and result location strings that
 * getResultLocations builds URLs from, and wraps the abstract listing helper with timing.
 * initDefaultLocation fills the default location from the account reply. Both location fields stay
 * null until they are set.
 */
package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QResultForStats;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public abstract class QCloudStorageClient {

    private String m_defaultLocation;
    private String m_resultLocation;

    public abstract void initClient(String host, String apiToken, ILogger log, Map<String, String> proxySettings) throws IOException, ErrorException, ParseException;

    public abstract void waitForQueryToFinishAndFetchResultsHelper(QResult result, QQuery queryObj, JSONArray resultLocation, ILogger log) throws IOException, ErrorException;

    /**
     * Elapsed time is measured with System.nanoTime around the whole helper call, so it includes
     * any waiting and fetching the helper does. It is recorded, in nanoseconds, only when the
     * result collects stats.
     */
    public void collectFileListingLatencyAndCallHelper(QResult result, QQuery queryObj, JSONArray resultLocation, ILogger log) throws IOException, ErrorException {
        LogUtilities.logFunctionEntrance(log);
        long start = System.nanoTime();
        waitForQueryToFinishAndFetchResultsHelper(result, queryObj, resultLocation, log);
        long end = System.nanoTime();
        long fileListingLatency = end - start;
        //Set the file listing latency for stats
        if(result instanceof QResultForStats) {
            ((QResultForStats) result).getQStatsQueryDetails().setCloudFileListingLatency(fileListingLatency);
        }
    }

    /**
     * Sets the default location from "defloc" in the api/v1.2/account reply.
     */
    protected void initDefaultLocation(String host, String apiToken, ILogger log, Map<String, String> proxySettings) throws IOException, ErrorException, ParseException {
        // HandleError runs on the parsed reply before it is read. A reply that is not a JSON
        // object leaves the default location unchanged, and a missing defloc key sets it to null.
        Object resultObject = new JSONParser().parse(QUtilities.get("api/v1.2/account", host, apiToken, proxySettings));
        QUtilities.HandleError(resultObject, log);
        if (resultObject instanceof JSONObject) {
            setDefaultLocation((String) ((JSONObject) resultObject).get("defloc"));
        }
    }

    public String getDefaultLocation() {
        return this.m_defaultLocation;
    }

    public String getResultLocation() {
        return this.m_resultLocation;
    }

    public abstract JSONArray getResultLocations() throws ErrorException;

    public void setDefaultLocation(String in_defaultLocation) {
        this.m_defaultLocation = in_defaultLocation;
    }

    public void setResultLocation(String in_resultLocation) {
        this.m_resultLocation = in_resultLocation;
    }
}
