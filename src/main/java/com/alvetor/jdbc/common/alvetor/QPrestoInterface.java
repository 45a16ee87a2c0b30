/*
 * Sends Presto metadata queries through the inherited command machinery and turns the returned
 * rows into catalog, schema, table and column objects. Each metadata method builds a SQL string
 * over the system.jdbc tables (or SHOW CATALOGS), runs it through submitQueryAndFetchResult, and
 * walks the rows by reading byte offsets from the result set's per-row index arrays. Catalogs, all
 * schemas and all tables are cached in inherited lists that are filled only while empty, so later
 * calls return the same list without a new query. Per-catalog schemas use a separate list keyed by
 * the last catalog read. When a database name is configured, it narrows the schema queries and is
 * also checked against their result, raising a not-found error if it is absent.
 */
package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.common.core.ULCoreUtils;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QResultForStats;
import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

/**
 * Presto command interface. Metadata is read from the system.jdbc tables and cached in the
 * inherited lists, and the schemas of one catalog in their own list.
 */
public class QPrestoInterface extends QInterface {

    /**
     * Catalog name given at construction. When it is non-empty, it narrows SHOW CATALOGS to a LIKE
     * pattern, so only matching catalogs are ever cached.
     */
    private String m_providedCatalog;
    /**
     * Name of the catalog whose schemas m_catalogSchemas holds. Empty means nothing is cached, and
     * it is set only at the end of a successful getSchemasForCatalog.
     */
    private String m_lastCatalog = "";
    /**
     * Schemas of m_lastCatalog, kept apart from m_schemas, the list of all schemas GetSchemas
     * caches.
     */
    private final ArrayList<QSchema> m_catalogSchemas = new ArrayList<>();

    /**
     * Passes the connection settings to the base class, then points requests at the Presto command
     * endpoint and marks the interface type. catalogName may be null or empty, which leaves
     * catalog listing unfiltered.
     */
    public QPrestoInterface(String host, String apiToken, String label, String database, int chunkSize,
            Map<String, String> proxySettings, ILogger log, boolean enableStreaming, boolean isForcedInlineFalse,
            boolean skipParsing, String catalogName)  throws ParseException, IOException, ErrorException {
        super(host, apiToken, label, database, chunkSize, proxySettings, log, enableStreaming, isForcedInlineFalse,
            skipParsing);
        SetBaseUrl("api/v1.2/commands?command_type=PrestoCommand&command_source=ODBC");
        m_interfaceType = InterfaceType.Presto;
        m_providedCatalog = catalogName;
    }

    @Override
    public boolean isPrestoTypeInterface() {
        return true;
    }

    /**
     * Builds the JSON command body by concatenation, prepending a use statement for the configured
     * database and, for row-returning queries with streaming on, two session settings. Each prefix
     * ends in a backslash-n escape so the statements stay inside one JSON string. With database
     * sales, no streaming and query select 1, the body is {"query": "use sales;\nselect 1"}.
     */
    @Override
    protected String MakeQueryString(String in_query, boolean isMetadataQuery, boolean DDLOrDMLQuery) {
        // Every backtick is removed, so backtick-quoted identifiers reach Presto unquoted.
        in_query = in_query.replaceAll("`", "");
        String query = "{\"query\": \"";
        if (null != m_database && !m_database.isEmpty()) {
            query += "use " + escapeJson(m_database) + ";\\n";
        }
        // DDL and DML statements get only the use prefix. The session settings are added just for
        // other queries, and only when streaming is enabled.
        if (!DDLOrDMLQuery && isStreamingEnabled()) {
            query += "set session hive.alvetor_enable_output_filesize_stepped = true;\\n";
            query += "set session auto_retry = false;\\n";
        }
        query += in_query + "\"}";
        return query;
    }

    /**
     * Takes the value stored under the object's first key, whatever that key is called. If that
     * value is null, QLOG_PARSE_FAILURE is raised with the object's text.
     */
    @Override
    protected JSONArray parseQlog(JSONObject schema) throws ErrorException{
        JSONArray schemaArray = (JSONArray) schema.get(schema.keySet().iterator().next());
        if (null == schemaArray) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QLOG_PARSE_FAILURE.name(), schema.toString());
        }
        return schemaArray;
    }

    public String getProvidedCatalog(){
        return m_providedCatalog;
    }

    @Override
    public ArrayList<String> getCatalogs(QStats qStats) throws ErrorException, IOException, ParseException, InterruptedException {

        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "getCatalogs");

        // The catalog query runs only while the cache is empty, so a query that returned no rows
        // is sent again on the next call.
        if (m_catalogs.isEmpty()) {

            //Step 1) Form query.
            String query = "SHOW CATALOGS";
            // With catalog hive the query becomes SHOW CATALOGS like 'hive'. Quotes in the name
            // are doubled so it stays one literal, while % or _ in it still act as LIKE wildcards.
            if(ULCoreUtils.checkNotNullNotEmpty(m_providedCatalog)){
                query += " like '"+escapeLiteral(m_providedCatalog)+"'";
            }

            //Step 2) Submit query
            QResult result = submitQueryAndFetchResult(query, qStats);

            //Step 3) Process result
            int rowIndex = result.next();
            // result.next returns the index of the next row, or -1 once the rows run out.
            while (rowIndex != -1) {

                ResultSet resultSet = result.getResultSet();
                byte[] data = resultSet.m_rowData;
                // A row's entry holds start and end byte offsets into the shared data buffer, two
                // per column, so column i spans entries 2i and 2i+1.
                int[] colIndexes = resultSet.m_rowIndexes[rowIndex];

                // Every column of every row is taken as a catalog name, stepping over offset
                // pairs. For example, offsets {0, 4} over bytes beginning "hive" yield one name,
                // hive.
                for (int colIndex = 0; colIndex < colIndexes.length; colIndex = colIndex + 2) {

                    int startIndex = colIndexes[colIndex];
                    int endIndex = colIndexes[colIndex+1];

                    String catalog = new String(data, startIndex, endIndex - startIndex, StandardCharsets.UTF_8);
                    m_catalogs.add(catalog);
                }

                rowIndex = result.next();
            }
        }

        return m_catalogs;
    }

    @Override
    public ArrayList<QSchema> GetSchemas(QStats qStats) throws ErrorException, IOException, ParseException, InterruptedException {

        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetSchemas");

        // Filled once per interface. When a database is set, the list holds only schemas matching
        // it, and that narrowed list is what later calls return.
        if (m_schemas.isEmpty()) {

            //Step 1) Form query.
            String query = "";
            // The database name is used as a LIKE pattern, so it matches schemas of that name in
            // every catalog.
            if (null != m_database && !m_database.isEmpty()){
                query = "SELECT TABLE_SCHEM , table_catalog FROM system.jdbc.schemas  where TABLE_SCHEM LIKE '" + escapeLiteral(m_database) + "' order by TABLE_SCHEM";
            } else {
                query = "SELECT TABLE_SCHEM , table_catalog FROM system.jdbc.schemas ORDER BY TABLE_SCHEM";
            }


            //Step 2) Submit query
            QResult result = submitQueryAndFetchResult(query, qStats);

            //Step 3) Process result
            int rowIndex = result.next();
            while (rowIndex != -1) {

                ResultSet resultSet = result.getResultSet();
                byte[] data = resultSet.m_rowData;
                int[] colIndexes = resultSet.m_rowIndexes[rowIndex];

                String schemaName = getIthColumn(data, colIndexes, 0);
                String catalogName = getIthColumn(data, colIndexes, 1);

                QSchema schema = new QSchema(schemaName, catalogName);
                m_schemas.add(schema);

                rowIndex = result.next();
            }
        }

        //Throw database not found.
        if (null != m_database && !m_database.isEmpty()) {
            boolean databaseExists = false;

            Iterator<QSchema> iter = m_schemas.iterator();
            while (iter.hasNext()) {
                QSchema schema = iter.next();
                if (schema.getSchemaName().equalsIgnoreCase(m_database)) {
                    databaseExists = true;
                }
            }

            if(!databaseExists){
                throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.DATABASE_NOT_FOUND.name(), m_database);
            }
        }

        return m_schemas;
    }

    @Override
    public ArrayList<QSchema> getSchemasForCatalog(String catalogName, QStats qStats) throws ErrorException, IOException, ParseException, InterruptedException {

        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "getSchemasForCatalog");

        // this check to avoid resubmission of query.
        if (m_lastCatalog.equalsIgnoreCase(catalogName)) {
            // The same list object is returned on every call and is cleared and refilled when
            // another catalog is asked for, so a caller keeping an earlier result sees its
            // contents change.
            return m_catalogSchemas;
        } else {
            // The catalog is recorded only once its schemas are read, so a failed read is not
            // taken for a cached one.
            m_lastCatalog = "";
        }

        // Schemas of the previous catalog are discarded here.
        if (!m_catalogSchemas.isEmpty()) {
            m_catalogSchemas.clear();
        }

        //Step 1) Form query.
        String query = "";
        if (null != m_database && !m_database.isEmpty()){
            // Both names are matched with LIKE after their quotes are doubled. Catalog hive with
            // database sales reads only hive's schemas named like sales.
            query = "SELECT TABLE_SCHEM FROM system.jdbc.schemas where TABLE_CATALOG LIKE '" + escapeLiteral(catalogName) + "' and TABLE_SCHEM LIKE '" + escapeLiteral(m_database) + "' order by TABLE_SCHEM";
        } else {
            query = "SELECT TABLE_SCHEM FROM system.jdbc.schemas where TABLE_CATALOG LIKE '" + escapeLiteral(catalogName) + "' order by TABLE_SCHEM";
        }


        //Step 2) Submit query
        QResult result = submitQueryAndFetchResult(query, qStats);

        //Step 3) Process result
        int rowIndex = result.next();
        while (rowIndex != -1) {

            ResultSet resultSet = result.getResultSet();
            byte[] data = resultSet.m_rowData;
            int[] colIndexes = resultSet.m_rowIndexes[rowIndex];

            // Each offset pair in the row becomes a schema tagged with the requested catalog name
            // as passed in, not as stored by the server.
            for (int colIndex = 0; colIndex < colIndexes.length; colIndex = colIndex + 2) {

                int startIndex = colIndexes[colIndex];
                int endIndex = colIndexes[colIndex+1];

                String schemaName = new String(data, startIndex, endIndex - startIndex, StandardCharsets.UTF_8);
                QSchema schema = new QSchema(schemaName, catalogName);
                m_catalogSchemas.add(schema);
            }

            rowIndex = result.next();
        }

        //Throw database not found.
        if (null != m_database && !m_database.isEmpty()) {
            // If the database is missing, the error is thrown before m_lastCatalog is set. The
            // next call for the same catalog therefore queries again, while the rows just read
            // remain in m_catalogSchemas until then.
            boolean databaseExists = false;

            Iterator<QSchema> iter = m_catalogSchemas.iterator();
            while (iter.hasNext()) {
                QSchema schema = iter.next();
                if (schema.getSchemaName().equalsIgnoreCase(m_database)) {
                    databaseExists = true;
                }
            }

            if(!databaseExists){
                throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.DATABASE_NOT_FOUND.name(), m_database);
            }
        }

        // Recorded only after rows are read and the existence check passes, which makes the next
        // identical request a cache hit.
        m_lastCatalog = catalogName;
        return m_catalogSchemas;
    }

    /**
     * Appends to the caller's list instead of returning one, and caches nothing. Null or empty
     * schema and catalog names become %, so they match every value through LIKE.
     */
    @Override
    public void GetTablesForSchema(QSchema schema, ArrayList<QTable> tables, QStats qStats)
            throws IOException, ParseException, ErrorException, InterruptedException, NullPointerException {

        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetTablesForSchema");

        //Step 1) Form query.
        String schemaName = schema.getSchemaName();
        if (!ULCoreUtils.checkNotNullNotEmpty(schemaName)) {
            schemaName = "%";
        }

        String catalogName = schema.getCatalogName();
        if (!ULCoreUtils.checkNotNullNotEmpty(catalogName)) {
            catalogName = "%";
        }

        // A schema with catalog hive and no schema name yields TABLE_CAT LIKE 'hive' and
        // TABLE_SCHEM LIKE '%', listing all of hive's tables.
        String query = "SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME FROM system.jdbc.tables where TABLE_CAT LIKE '" + escapeLiteral(catalogName) + "' and TABLE_SCHEM LIKE '" +
                escapeLiteral(schemaName) + "' order by TABLE_CAT, TABLE_SCHEM, TABLE_NAME";


        //Step 2) Submit query
        QResult result = submitQueryAndFetchResult(query, qStats);

        //Step 3) Process result
        int rowIndex = result.next();
        QTable table = null;
        while (rowIndex != -1) {

            ResultSet resultSet = result.getResultSet();

            byte[] data = resultSet.m_rowData;
            int[] colIndexes = resultSet.m_rowIndexes[rowIndex];

            String itCatalogName = getIthColumn(data, colIndexes, 0);
            String itSchemaName = getIthColumn(data, colIndexes, 1);
            String itTableName = getIthColumn(data, colIndexes, 2);

            // The QTable constructor takes schema, table and catalog in that order, which differs
            // from the column order of the query.
            table = new QTable(itSchemaName, itTableName, itCatalogName);
            tables.add(table);

            rowIndex = result.next();
        }

    }

    @Override
    public ArrayList<QTable> GetAllTables(QStats qStats) throws ErrorException, IOException,
            ParseException, InterruptedException {

        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetAllTables");

        // m_tables is shared with GetAllColumns. If that method filled it first, this returns
        // those tables with their columns already attached.
        if (m_tables.isEmpty()) {

            //Step 1) Form query.
            String query = "SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME FROM system.jdbc.tables order by TABLE_CAT, TABLE_SCHEM, TABLE_NAME";

            //Step 2) Submit query
            QResult result = submitQueryAndFetchResult(query, qStats);

            //Step 3) Process result
            int rowIndex = result.next();
            QTable table = null;
            while (rowIndex != -1) {

                ResultSet resultSet = result.getResultSet();

                byte[] data = resultSet.m_rowData;
                int[] colIndexes = resultSet.m_rowIndexes[rowIndex];

                String itCatalogName = getIthColumn(data, colIndexes, 0);
                String itSchemaName = getIthColumn(data, colIndexes, 1);
                String itTableName = getIthColumn(data, colIndexes, 2);

                table = new QTable(itSchemaName, itTableName, itCatalogName);
                m_tables.add(table);

                rowIndex = result.next();
            }
        }

        return m_tables;
    }

    /**
     * Reads the columns of one table name across every catalog and schema that match the given
     * ones, and returns new QTable objects, one per distinct catalog, schema and table. Missing
     * catalog or schema names become %, but the table name is compared with = and so must match
     * exactly.
     */
    @Override
    public ArrayList<QTable> GetColumnsForTable(QTable table, QStats qStats)
            throws InterruptedException, ErrorException, ParseException, IOException {

        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetColumnsForTable");

        ArrayList<QTable> tables = new ArrayList<QTable>();

        //Step 1) Form query.
        String catalogName = table.getCatalogName();
        if (!ULCoreUtils.checkNotNullNotEmpty(catalogName)) {
            catalogName = "%";
        }

        String schemaName = table.getSchemaName();
        if (!ULCoreUtils.checkNotNullNotEmpty(schemaName)) {
            schemaName = "%";
        }

        String tableName = table.getTableName();

        String query = "SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, TYPE_NAME FROM system.jdbc.columns  where TABLE_CAT LIKE '" +
                escapeLiteral(catalogName) + "' and TABLE_SCHEM LIKE '" + escapeLiteral(schemaName) + "' and TABLE_NAME = '" + escapeLiteral(tableName) + "' order by " +
                " TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, TYPE_NAME";


        //Step 2) Submit query
        QResult result = submitQueryAndFetchResult(query, qStats);

        //Step 3) Process result
        int rowIndex = result.next();
        // The name variables are reused as the key of the table being built. They start empty so
        // that the first row normally opens a new table.
        catalogName = "";schemaName = "";tableName = "";
        while (rowIndex != -1) {

            ResultSet resultSet = result.getResultSet();

            byte[] data = resultSet.m_rowData;
            int[] colIndexes = resultSet.m_rowIndexes[rowIndex];

            String itCatalogName = getIthColumn(data, colIndexes, 0);
            String itSchemaName = getIthColumn(data, colIndexes, 1);
            String itTableName = getIthColumn(data, colIndexes, 2);
            String columnName = getIthColumn(data, colIndexes, 3);
            String columnType = getIthColumn(data, colIndexes, 4);

            // The ORDER BY keeps all rows of one table together, so comparing with the previous
            // row's names is enough to group them. Rows hive.s.t, hive.s.t and hive.s.u give two
            // tables, with two columns and one column.
            if ((catalogName.compareTo(itCatalogName) == 0) && (schemaName.compareTo(itSchemaName) == 0) &&
                    (tableName.compareTo(itTableName) == 0)) {

                table.AddColumn(columnName, columnType);

            } else {

                // From here on, table refers to the newly built object, and later rows with the
                // same names add their columns to it.
                table = new QTable(itSchemaName, itTableName, itCatalogName);
                table.AddColumn(columnName, columnType);
                tables.add(table);

                schemaName = itSchemaName;
                tableName = itTableName;
                catalogName = itCatalogName;

            }

            rowIndex = result.next();
        }

        return tables;

    }

    /**
     * Shares m_tables with GetAllTables. If the first cached table has columns, the list is taken
     * as already built here and returned. Otherwise the column-less list from GetAllTables is
     * cleared and rebuilt with columns.
     */
    @Override
    public ArrayList<QTable> GetAllColumns(QStats qStats) throws IOException, ParseException, ErrorException, InterruptedException {

        m_log.logFunctionEntrance("AlvetorJDBC", "QPrestoInterface", "GetAllColumns");

        if (!m_tables.isEmpty()){
            if (m_tables.get(0).getColumns().size() != 0) {
                return m_tables;
            } else {
                m_tables.clear();

            }
        }

        //Step 1) Form query.
        String query = "SELECT TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, TYPE_NAME FROM system.jdbc.columns order by " +
                " TABLE_CAT, TABLE_SCHEM, TABLE_NAME, COLUMN_NAME, TYPE_NAME";


        //Step 2) Submit query
        QResult result = submitQueryAndFetchResult(query, qStats);

        //Step 3) Process result
        int rowIndex = result.next();
        // Grouping follows the same previous-row comparison as GetColumnsForTable, appending each
        // new table to the shared cache instead of a local list.
        String catalogName = "", schemaName = "", tableName = "";
        QTable table = null;
        while (rowIndex != -1) {

            ResultSet resultSet = result.getResultSet();

            byte[] data = resultSet.m_rowData;
            int[] colIndexes = resultSet.m_rowIndexes[rowIndex];

            String itCatalogName = getIthColumn(data, colIndexes, 0);
            String itSchemaName = getIthColumn(data, colIndexes, 1);
            String itTableName = getIthColumn(data, colIndexes, 2);
            String columnName = getIthColumn(data, colIndexes, 3);
            String columnType = getIthColumn(data, colIndexes, 4);

            if ((catalogName.compareTo(itCatalogName) == 0) && (schemaName.compareTo(itSchemaName) == 0) &&
                    (tableName.compareTo(itTableName) == 0)) {

                table.AddColumn(columnName, columnType);

            } else {

                table = new QTable(itSchemaName, itTableName, itCatalogName);
                table.AddColumn(columnName, columnType);
                m_tables.add(table);

                schemaName = itSchemaName;
                tableName = itTableName;
                catalogName = itCatalogName;

            }

            rowIndex = result.next();
        }

        return m_tables;
    }

    /**
     * Every metadata method in this class runs its query through here, so the query text always
     * reaches the debug log. When stats are sent, the result is a QResultForStats that receives
     * qStats; otherwise it is a plain QResult of the configured chunk size.
     */
    private QResult submitQueryAndFetchResult(String query, QStats qStats)
            throws InterruptedException, ParseException, ErrorException, IOException {
        m_log.logDebug("Alvetor", "QPrestoInterface", "submitQueryAndFetchResult", "submitted query " + query);
        QQuery queryObj = new QQuery(this, m_log);
        queryObj.setDirectExecute(true);
        QResult result;
        if (isSendStats()) {
            result = new QResultForStats(getChunkSize(), m_log, qStats);
        } else {
            result = new QResult(getChunkSize(), m_log);
        }
        queryObj.ExecuteQuery(query, false, result, null);
        return result;
    }

    /**
     * Decodes column index as UTF-8 from the offsets at 2*index and 2*index+1. For index 2 and
     * offsets {0,4,4,9,9,14}, it reads bytes 9 up to 14. An index beyond the row's columns throws
     * ArrayIndexOutOfBoundsException.
     */
    private String getIthColumn(byte[] data, int[] colIndexes, int index) {
        return new String(data, colIndexes[2*index], colIndexes[2*index+1] - colIndexes[2*index],
            StandardCharsets.UTF_8);
    }

    // Doubles single quotes so a value can be placed inside a SQL string literal; null stays null.
    private static String escapeLiteral(String value) {
        // O'Brien becomes O''Brien, which SQL reads back as O'Brien inside quotes.
        return value == null ? null : value.replace("'", "''");
    }

}
