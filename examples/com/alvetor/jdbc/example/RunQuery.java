/*
 * Command-line runner that connects to the service and then prints either a metadata listing or
 * the results of one statement. main first splits the arguments after the first into Key=Value
 * connection properties and "?=" parameter sets. It then opens a ULConnection, gets a ULDataEngine
 * from it, and uses the first argument to pick a listing branch or to fall through to prepare and
 * execute. print walks an IMetadataSource row by row and then ends the process. All output is
 * tab-separated with one line per row, and each query result starts with a header line of column
 * names.
 */
package com.alvetor.jdbc.example;

import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.core.ULConnection;
import com.alvetor.jdbc.common.core.ULDataEngine;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.dataengine.ULQueryExecutor;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.interfaces.IRowCountResult;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.ExecutionContext;
import com.simba.dsi.dataengine.utilities.ExecutionContexts;
import com.simba.dsi.dataengine.utilities.ExecutionResult;
import com.simba.dsi.dataengine.utilities.MetadataColumn;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.MetadataSourceID;
import com.simba.dsi.dataengine.utilities.ParameterInputValue;
import com.simba.dsi.dataengine.utilities.ParameterMetadata;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Does what the SDK's JDBC layer would do with the driver: connects, runs one statement and prints
 * its rows or row count, or prints a metadata listing.
 * Arguments: the SQL or one of catalogs, schemas, columns, tables; then Key=Value connection
 * properties; then "?=v1,v2" once per parameter set.
 */
public class RunQuery {
    public static void main(String[] args) throws Exception {
        Map<String, String> properties = new LinkedHashMap<>();
        ExecutionContexts contexts = new ExecutionContexts();
        // The loop starts at 1 because args[0] holds the SQL or listing keyword, which the switch
        // reads later.
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("?=")) {
                ArrayList<ParameterInputValue> inputs = new ArrayList<>();
                // The limit of -1 keeps trailing empty strings, so "?=a," gives the two values "a"
                // and "", and "?=" gives one empty value.
                for (String value : args[i].substring(2).split(",", -1)) {
                    DataWrapper data = new DataWrapper();
                    data.setVarChar(value);
                    // inputs.size() is read before the add, so the first value of a set is
                    // parameter 1, the second is 2, and so on.
                    inputs.add(new ParameterInputValue(new ParameterMetadata(inputs.size() + 1,
                            com.simba.dsi.dataengine.utilities.ParameterType.INPUT, java.sql.Types.VARCHAR), data, false));
                }
                // Each "?=" argument becomes one execution context, kept in argument order, and
                // the executor later runs all of them.
                contexts.addContext(new ExecutionContext(inputs));
            } else {
                // The limit of 2 lets a value hold '=': "Key=a=b" gives key "Key" and value "a=b".
                // An argument with no '=' yields a one-element array, and pair[1] then throws
                // ArrayIndexOutOfBoundsException.
                String[] pair = args[i].split("=", 2);
                // A repeated key replaces the earlier value.
                properties.put(pair[0], pair[1]);
            }
        }
        ULConnection connection = new ULDriver().createConnection();
        connection.connect(properties);
        ULDataEngine engine = connection.createDataEngine();
        // The map stays empty, so every listing is unrestricted.
        Map<MetadataSourceColumnTag, String> restrictions = new EnumMap<>(MetadataSourceColumnTag.class);
        switch (args[0]) {
            case "catalogs":
                // print calls System.exit, so the return only ends the branch if print throws
                // before that point.
                print(engine.makeNewMetadataSource(MetadataSourceID.CATALOG_ONLY, restrictions), MetadataSourceColumnTag.CATALOG_NAME);
                return;
            case "schemas":
                print(engine.makeNewMetadataSource(MetadataSourceID.SCHEMA_ONLY, restrictions), MetadataSourceColumnTag.SCHEMA_NAME);
                return;
            case "columns":
                print(engine.makeNewMetadataSource(MetadataSourceID.COLUMNS, restrictions), MetadataSourceColumnTag.SCHEMA_NAME,
                        MetadataSourceColumnTag.TABLE_NAME, MetadataSourceColumnTag.COLUMN_NAME, MetadataSourceColumnTag.DATA_TYPE_NAME);
                return;
            case "tables":
                QInterface queryInterface = engine.getInterface();
                // Tables are gathered one schema at a time; unlike the other listings, this branch
                // returns without calling System.exit.
                for (QSchema schema : queryInterface.GetSchemas(null)) {
                    ArrayList<QTable> tables = new ArrayList<>();
                    // The call fills the list passed in instead of returning one.
                    queryInterface.GetTablesForSchema(schema, tables, null);
                    for (QTable table : tables) {
                        System.out.println(table.getSchemaName() + "\t" + table.getTableName());
                    }
                }
                return;
            default:
        }
        // Any first argument that is not a listing keyword is taken as SQL text.
        ULQueryExecutor executor = engine.prepare(args[0]);
        executor.execute(contexts, null);
        Iterator<ExecutionResult> results = executor.getResults().getResultItr();
        while (results.hasNext()) {
            Object result = results.next().getResult();
            // A row-count result prints its count, and the loop moves on to the next result.
            if (result instanceof IRowCountResult) {
                System.out.println("rows: " + ((IRowCountResult) result).getRowCount());
                continue;
            }
            // Every other result is cast to QResult, so a result of a different type throws
            // ClassCastException here.
            QResult rows = (QResult) result;
            StringBuilder line = new StringBuilder();
            for (MetadataColumn column : rows.getSelectColumns()) {
                // The tab is skipped while the line is still empty; if the first column name is
                // "", the second name also gets no tab before it.
                line.append(line.length() == 0 ? "" : "\t").append(column.getName());
            }
            System.out.println(line);
            // One DataWrapper is reused for every cell of every row.
            DataWrapper data = new DataWrapper();
            while (rows.moveToNextRow()) {
                line.setLength(0);
                for (int i = 0; i < rows.getSelectColumns().size(); i++) {
                    rows.getData(i, 0, -1, data);
                    // The row loop tests i == 0 rather than the line length, so empty cells still
                    // keep their tab and columns stay aligned.
                    line.append(i == 0 ? "" : "\t").append(data.getObject());
                }
                System.out.println(line);
            }
            // Each result is closed once its rows are printed, before the next result is read.
            rows.close();
        }
        // The process ends with status 0 once every result has been printed.
        System.exit(0);
    }

    private static void print(IMetadataSource source, MetadataSourceColumnTag... tags) throws Exception {
        DataWrapper data = new DataWrapper();
        while (source.moveToNextRow()) {
            StringBuilder line = new StringBuilder();
            for (MetadataSourceColumnTag tag : tags) {
                source.getMetadata(tag, 0, -1, data);
                line.append(line.length() == 0 ? "" : "\t").append(data.getObject());
            }
            System.out.println(line);
        }
        source.close();
        // The process ends here, so a caller's code after print is never reached.
        System.exit(0);
    }
}
