/*
 * Sends one QStats record from its own thread. It waits for the query's polling and listing
 * threads, serializes the stats to JSON with Jackson, PUTs that JSON to the query's
 * send_driver_stats path, and logs the service's reply. The host, API token and proxy settings are
 * read from the stats' QInterface when the sender is built. Every failure is only logged, so
 * reporting stats never raises an error to the driver.
 */
package com.alvetor.jdbc.common.alvetor;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class QStatsSender implements Runnable {

  /**
   * A single ObjectMapper is shared by all senders; Jackson mappers can be used from many threads
   * once configured.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private ILogger log;
  private String endPoint;
  private String apiToken;
  private Map<String, String> proxySettings;
  private QStats qStats;

  public QStatsSender(ILogger in_log, QStats qStats) {
    this.log = in_log;
    this.qStats = qStats;
    QInterface qInterface = qStats.getQInterface();
    this.endPoint = qInterface.getHost();
    // Adds a trailing slash so that the relative command path can be appended to the host.
    if (!endPoint.endsWith("/"))
      this.endPoint = this.endPoint + "/";
    this.apiToken = qInterface.getApiToken();
    this.proxySettings = qInterface.getProxySettings();
  }

  private String prepareJsonRequestString() {
    LogUtilities.logFunctionEntrance(log);
    // On a serialization error the empty string is returned, not null.
    String jsonString = "";
    try {
      jsonString = MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(qStats);
      LogUtilities.logTrace("stats json string: " + jsonString, log);
    } catch (JsonProcessingException e) {
      LogUtilities.logError(e, log);
    }
    return jsonString;
  }

  private String sendStatsToApi() throws IOException, ErrorException {
    LogUtilities.logFunctionEntrance(log);
    String baseURI = "api/v1.2/commands/" + this.qStats.getQueryId() + "/send_driver_stats?data=";

    String jsonString = this.prepareJsonRequestString();
    String response = null;
    // The empty string from a failed serialization passes this check, so the PUT is still made.
    if (null != jsonString)
      response = QUtilities.put(baseURI, this.endPoint, this.apiToken, jsonString, this.proxySettings);

    return response;
  }

  public void run() {

    LogUtilities.logFunctionEntrance(log);
    Thread waitForQueryToFinishTh = qStats.getWaitForQueryToFinishTh();
    Thread listResultTh = qStats.getListResultTh();
    try {
      // Joining first means the stats reflect the finished query and listing. If the thread is
      // interrupted, nothing is sent.
      if (null != waitForQueryToFinishTh)
        waitForQueryToFinishTh.join();
      if (null != listResultTh) {
        listResultTh.join();
      }
    } catch (InterruptedException e) {
      LogUtilities.logError("Sender thread interrupted", log);
      return;
    }
    String responseMessage = null;
    String responseEnqueued = "false";

    try {
      String responseStr = this.sendStatsToApi();
      if (null != responseStr) {
        JSONParser parser = new JSONParser();
        Object response = parser.parse(responseStr);
        if (response instanceof JSONObject) {
          JSONObject obj = (JSONObject) response;
          // A reply counts as accepted only if it has both keys. Any other JSON object is logged
          // as an error, and JSON that is not an object is ignored.
          if (obj.containsKey("message") && obj.containsKey("job_enqueued")) {
            responseMessage = obj.get("message").toString();
            responseEnqueued = obj.get("job_enqueued").toString();
            LogUtilities.logInfo("query id: " + this.qStats.getQueryId() + " job_enqueued: "
                + responseEnqueued + " Message: " + responseMessage, log);
          } else {
            LogUtilities.logError(responseStr, log);
          }
        }
      }
    } catch (ParseException e) {
      LogUtilities.logError(e, log);
    } catch (IOException | ErrorException e) {
      LogUtilities.logError(e.getMessage(), log);
    }
  }
}
