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

public class QHiveInterface extends QInterface {

    boolean acidEnabled = false;

    public QHiveInterface(String host, String apiToken, String label, String database, int chunkSize,
                          boolean acidEnabled, Map<String, String> proxySettings, ILogger log,
                          boolean enableStreaming, boolean isForcedInlineFalse, boolean skipParsing)
            throws ParseException, IOException, ErrorException {
        super(host, apiToken, label, database, chunkSize, proxySettings, log, enableStreaming,
                isForcedInlineFalse, skipParsing);
        // Tags every command sent through this interface as a Hive command.
        SetBaseUrl("api/v1.2/commands?command_type=HiveCommand&command_source=ODBC");
        m_interfaceType = InterfaceType.Hive;
        this.acidEnabled = acidEnabled;
    }

    /**
     * Checks if one of the connection types are prestoQuery.
     *
     * @return false.
     */
    @Override
    public boolean isPrestoTypeInterface() {
        return false;
    }

    /**
     * Makes the query string which will be sent to QDS for execution
     *
     * @param in_query        The query string given by the user
     * @param isMetadataQuery If the query being executed is a metadata query or not
     * @param DDLOrDMLQuery   If the query being executed is a DDL or DML statement
     * @return The query string which will be sent to QDS
     */
    @Override
    protected String MakeQueryString(String in_query, boolean isMetadataQuery, boolean DDLOrDMLQuery) {
        // The JSON body is built by hand. Statements are separated by a literal backslash-n, which
        // the JSON parser turns into a newline, so the body stays one JSON string.
        StringBuilder query = new StringBuilder("{ \"query\": \"");

        // Keeps the header line out of the output so the result holds only data rows.
        query.append("set hive.cli.print.header=false;\\n");

        query.append("set hive.resultset.use.unique.column.names=false; \\n");

        // The transaction settings are prepended only for DDL or DML statements, and only when
        // ACID is enabled for the connection.
        if(DDLOrDMLQuery && acidEnabled)
        {
            query.append("set hive.support.concurrency=true;\\n");
            query.append("set hive.enforce.bucketing=true;\\n");
            query.append("set hive.exec.dynamic.partition.mode=nonstrict;\\n");
            query.append("set hive.txn.manager=org.apache.hadoop.hive.ql.lockmgr.DbTxnManager;\\n");
            query.append("set datanucleus.connectionPoolingType=BONECP;\\n");
        }

        if (m_database != null && !m_database.isEmpty()) {
            query.append("use ");
            query.append(escapeJson(m_database));
            query.append(";\\n");
        }

        // This comes after the connection database, so its "use" takes effect. Clearing the flag
        // limits it to this one query.
        if (tempDatabaseSet && !temp_database.isEmpty()) {
            query.append("use " + escapeJson(temp_database) + ";\\n");
            tempDatabaseSet = false;
        }

        query.append(in_query + "\"");
        query.append('}');
        return query.toString();
    }

    /**
     * Parse the json object received from API to get schema object to be used for building ResultSet object
     *
     * @param schema schema object received from API
     * @return schema JSONArray
     * @throws ErrorException
     * @throws ParseException
     */
    @Override
    protected JSONArray parseQlog(JSONObject schema)
            throws ErrorException, ParseException {
        // Takes the value under the first key. JSONObject is a HashMap, so with several keys the
        // choice is not defined. An empty object makes next() throw NoSuchElementException.
        JSONArray schemaArray = (JSONArray)schema.get(schema.keySet().iterator().next());
        if (schemaArray == null) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QLOG_PARSE_FAILURE.name(), schema.toString());
        }
        return schemaArray;
    }
}
