/*
 * Sets up the shared query interface to send SQL commands to an Arya cluster and to read result
 * schemas from its qlog. It sets the command URL and the interface type, and reports itself as a
 * Presto-type interface. It also holds a separate Hive interface built with the same token, label,
 * database and options but with no host.
 */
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
 * Provides support to the communication layer of Arya cluster.
 */
public class QAryaInterface extends QInterface {

    protected QHiveInterface hive_interface;
    boolean acidEnabled = false;

    public QAryaInterface(String host, String apiToken, String label, String database, int chunkSize, boolean enableAcid, final Map<String, String> proxySettings, ILogger log, boolean enableStreaming, boolean isForcedInlineFalse, boolean skipParsing) throws ParseException, IOException, ErrorException {
        super(host, apiToken, label, database, chunkSize, proxySettings, log, enableStreaming, isForcedInlineFalse, skipParsing);
        this.SetBaseUrl("api/v1.2/commands?command_type=SqlCommand&command_source=ODBC");
        this.m_interfaceType = InterfaceType.Arya;
        acidEnabled = enableAcid;
        // The host passed here is null; the other settings are taken from this constructor's
        // arguments.
        hive_interface = new QHiveInterface(null, apiToken, label, database, chunkSize, enableAcid, proxySettings, log, enableStreaming, isForcedInlineFalse, skipParsing);
    }

    @Override
    public boolean isPrestoTypeInterface() {
        return true;
    }

    public QHiveInterface getHiveInterface() {
        return hive_interface;
    }

    @Override
    protected String MakeQueryString(String query, boolean isMetadataQuery, boolean DDLOrDMLQuery) {
        // Builds the request body by hand: database "sales" and query "select 1" give {"query":
        // "use sales;\nselect 1"}, where \n is an escaped newline inside the JSON string. Only the
        // database name goes through escapeJson; the query is appended as given, and the metadata
        // and DDL/DML flags are not used.
        StringBuilder sqlQueryBuilder = new StringBuilder("{\"query\": \"");
        if (this.m_database != null && !this.m_database.isEmpty()) {
            sqlQueryBuilder.append("use " + escapeJson(this.m_database) + ";\\n");
        }

        sqlQueryBuilder.append(query + "\"}");

        return sqlQueryBuilder.toString();
    }

    @Override
    protected JSONArray parseQlog(JSONObject qlog) throws ErrorException, ParseException {
        JSONArray schema = null;

        // The schema is the value of the first key in the qlog
        schema = (JSONArray)qlog.get(qlog.keySet().iterator().next());
        // A null value under that key becomes a QLOG_PARSE_FAILURE error that carries the whole
        // qlog text.
        if (schema == null) {throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QLOG_PARSE_FAILURE.name(), qlog.toString());}

        return schema;
    }
}
