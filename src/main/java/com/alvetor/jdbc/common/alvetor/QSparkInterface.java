package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Runs SQL as Spark commands against the Spark application named by in_appId.
 */
public class QSparkInterface extends QInterface {

  private String m_appId;

  /**
   * Constructor
   *
   * @param in_host Hostname endpoint of api
   * @param in_apiToken Customer's api token
   * @param in_label Use this label to assign query to a particular cluster
   * @param in_database Use this as the default database
   * @param in_chunkSize Read table data in batches of this many rows at a time
   * @param in_appId Spark application ID using which queries can be executed
   */

  public QSparkInterface(String in_host, String in_apiToken, String in_label,
      String in_database, int in_chunkSize, String in_appId, Map<String, String> in_proxySettings,
      ILogger in_log, boolean in_enableStreaming, boolean in_isForcedInlineFalse,
      boolean in_setSkipParsing) throws ParseException, IOException, ErrorException {
    super(in_host, in_apiToken, in_label, in_database, in_chunkSize, in_proxySettings, in_log,
        in_enableStreaming, in_isForcedInlineFalse, in_setSkipParsing);
    m_appId = in_appId;
    // Every command is posted to this URL, tagged with the app id.
    SetBaseUrl("api/v1.2/commands?command_type=SparkCommand&command_source=ODBC&language=sql"
        + "&app_id=" + m_appId);
    m_interfaceType = InterfaceType.Spark;
  }

  @Override
  public boolean isPrestoTypeInterface() {
    return false;
  }

  @Override
  protected String MakeQueryString(String in_query, boolean isMetadataQuery,
      boolean DDLorDMLQuery) {
    // Builds the JSON body. For database "sales" and query "select 1" the body is {"sql": "use
    // sales;\nselect 1"}, where the escaped \n is read as a newline by the JSON parser. in_query
    // is placed inside the JSON string as given.
    String query = "{\"sql\": \"";
    if (m_database != null && !m_database.isEmpty()) {
      query += "use " + escapeJson(m_database) + ";\\n";
    }
    query += in_query + "\"}";
    return query;
  }

  @Override
  protected JSONArray parseQlog(JSONObject schema) throws ErrorException, ParseException {
    // The schema is the value of the first key. An empty object throws NoSuchElementException, and
    // a value that is not an array throws ClassCastException.
    JSONArray schemaArray = (JSONArray) schema.get(schema.keySet().iterator().next());

    if (null == schemaArray) {
      throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QLOG_PARSE_FAILURE.name(),
          schema.toString());
    }

    return schemaArray;
  }
}
