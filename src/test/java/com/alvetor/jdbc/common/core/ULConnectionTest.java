/*
 * Exercises the driver end to end against a local command service: connection checks, typed reads,
 * parameters, batches, cancelling, failures, metadata listings, unreachable services and stats.
 * One shared service, started once for the class, holds table emp with one full row and one row
 * that is null apart from its id. Tests that need other data, or must stop the service, start
 * their own. connect merges property pairs over defaults, run executes a prepared query and turns
 * its first result into a count or rows, and listing and ordinals drain metadata sources.
 */
package com.alvetor.jdbc.common.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alvetor.jdbc.common.alvetor.QHiveInterface;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QStats;
import com.alvetor.jdbc.common.dataengine.ULQueryExecutor;
import com.alvetor.jdbc.common.dataengine.metadata.ULColumnsMetadataSource;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.interfaces.IRowCountResult;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.ExecutionContext;
import com.simba.dsi.dataengine.utilities.ExecutionContexts;
import com.simba.dsi.dataengine.utilities.ExecutionResult;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.MetadataSourceID;
import com.simba.dsi.dataengine.utilities.ParameterInputValue;
import com.simba.dsi.dataengine.utilities.ParameterMetadata;
import com.simba.dsi.dataengine.utilities.ParameterType;
import com.simba.dsi.exceptions.OperationCanceledException;
import com.simba.support.exceptions.ErrorException;

import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.CommandService;

/** The jobs of the driver, through ULDriver, ULConnection and ULDataEngine, against the command service stand-in. */
class ULConnectionTest {
    /**
     * Started once, so tables that tests create (b, p, ts, ord, arya_t) stay for the rest of the
     * class run.
     */
    static CommandService service;

    @BeforeAll
    static void start() throws Exception {
        service = CommandService.start(0, "token", "aws");
        service.execute("CREATE TABLE emp (id INT, name VARCHAR(20), salary DECIMAL(8,2), hired DATE, active BOOLEAN)");
        // Row 2 has NULL in every column except id, which selectReadsTypedRowsAndNulls reads back
        // as nulls.
        service.execute("INSERT INTO emp VALUES (1, 'ann', 10.50, '2020-01-02', TRUE), (2, NULL, NULL, NULL, NULL)");
    }

    @AfterAll
    static void stop() {
        service.stop();
    }

    /**
     * Arguments come as name, value pairs that override the defaults, e.g. ("dsi", "presto")
     * replaces "hive"; an odd count throws an ArrayIndexOutOfBoundsException on properties[i + 1].
     */
    static ULDataEngine connect(String... properties) throws ErrorException {
        Map<String, String> props = new HashMap<>(Map.of("endpoint", service.url(), "apitoken", "token",
                "dsi", "hive", "clusterlabel", "default"));
        for (int i = 0; i < properties.length; i += 2) {
            props.put(properties[i], properties[i + 1]);
        }
        ULConnection connection = new ULDriver().createConnection();
        connection.connect(props);
        return connection.createDataEngine();
    }

    /**
     * Each array is one parameter set, and each value becomes a VARCHAR input, e.g. {"1",
     * "o'neil"} gives parameters 1 and 2 of one context.
     */
    static ExecutionContexts contexts(String[]... sets) throws ErrorException {
        ExecutionContexts contexts = new ExecutionContexts();
        for (String[] set : sets) {
            ArrayList<ParameterInputValue> inputs = new ArrayList<>();
            for (String value : set) {
                DataWrapper data = new DataWrapper();
                data.setVarChar(value);
                // inputs.size() + 1 numbers the parameters from 1 in the order given.
                inputs.add(new ParameterInputValue(new ParameterMetadata(inputs.size() + 1, ParameterType.INPUT, Types.VARCHAR),
                        data, false));
            }
            contexts.addContext(new ExecutionContext(inputs));
        }
        return contexts;
    }

    /**
     * Gives [count] for a row-count result, or else one list per row; results after the first are
     * not read.
     */
    static List<Object> run(ULQueryExecutor executor, ExecutionContexts contexts) throws ErrorException {
        executor.execute(contexts, null);
        List<Object> out = new ArrayList<>();
        Iterator<ExecutionResult> results = executor.getResults().getResultItr();
        Object result = results.next().getResult();
        if (result instanceof IRowCountResult) {
            out.add(((IRowCountResult) result).getRowCount());
            return out;
        }
        QResult rows = (QResult) result;
        DataWrapper data = new DataWrapper();
        while (rows.moveToNextRow()) {
            List<Object> row = new ArrayList<>();
            // getSelectColumns().size() gives the column count, so any select list works.
            for (int i = 0; i < rows.getSelectColumns().size(); i++) {
                rows.getData(i, 0, -1, data);
                row.add(data.getObject());
            }
            out.add(row);
        }
        // The result is closed after draining it; statsAreSentWhenTheResultCloses relies on that
        // close.
        rows.close();
        return out;
    }

    static List<Object> run(String sql, String... properties) throws ErrorException {
        // Each call opens a new connection with the given pairs and runs with no parameter sets.
        return run(connect(properties).prepare(sql), new ExecutionContexts());
    }

    @Test
    void connectChecksPropertiesInOrder() {
        // Each case holds the expected message key, then the pairs laid over the defaults;
        // ProxyPortError also sets proxyhost, and ServerError sends a token the service rejects.
        String[][] cases = {
                {"APITokenEmpty", "apitoken", ""},
                {"DSIEmpty", "dsi", ""},
                {"DSI_NOT_FOUND", "dsi", "mysql"},
                {"CLUSTER_LABEL_EMPTY", "clusterlabel", ""},
                {"APP_ID_EMPTY", "dsi", "spark"},
                {"ProxyError", "proxyhost", "127.0.0.1"},
                {"ProxyPortError", "proxyhost", "127.0.0.1", "proxyport", "eighty"},
                {"ServerError", "apitoken", "wrong"},
        };
        for (String[] c : cases) {
            // Drops the key, leaving only the property pairs.
            String[] props = java.util.Arrays.copyOfRange(c, 1, c.length);
            assertEquals(c[0], assertThrows(ErrorException.class, () -> connect(props)).getMessageKey());
        }
    }

    @Test
    void selectReadsTypedRowsAndNulls() throws Exception {
        List<Object> rows = run("select id, name, salary, hired, active from emp order by id");
        // The DECIMAL(8,2) salary keeps its scale as 10.50, and every null column of row 2 reads
        // as null.
        assertEquals("[[1, ann, 10.50, 2020-01-02, true], [2, null, null, null, null]]", rows.toString());
    }

    @Test
    void parametersGivenWholeOrPushedInChunks() throws Exception {
        ULDataEngine engine = connect();
        // The table is created through the driver on the shared service, so p stays for later
        // tests.
        run(engine.prepare("create table p (id int, name string)"), new ExecutionContexts());
        // Two parameter sets insert two rows, and the quote in "o'neil" checks that values are
        // escaped.
        run(engine.prepare("insert into p values (?, ?)"), contexts(new String[] {"1", "o'neil"}, new String[] {"2", "bo"}));
        ULQueryExecutor select = engine.prepare("select name from p where name = ?");
        ParameterMetadata meta = new ParameterMetadata(1, ParameterType.INPUT, Types.VARCHAR);
        // The value is pushed in two chunks, "o'n" and "eil", which must join to "o'neil" for the
        // select to match.
        for (String chunk : new String[] {"o'n", "eil"}) {
            DataWrapper data = new DataWrapper();
            data.setVarChar(chunk);
            select.pushParamData(1, new ParameterInputValue(meta, data, false));
        }
        // This parameter has null data and true as its third argument, so its value comes from the
        // chunks pushed above.
        ArrayList<ParameterInputValue> pushed = new ArrayList<>(List.of(new ParameterInputValue(meta, null, true)));
        ExecutionContexts contexts = new ExecutionContexts();
        contexts.addContext(new ExecutionContext(pushed));
        assertEquals("[[o'neil]]", run(select, contexts).toString());
    }

    @Test
    void queryTextWithQuotesBackslashesAndLineBreaksReachesTheServiceUnchanged() throws Exception {
        // In SQL this is 'a"b', 'c\\d' with two backslashes, CRLF line breaks, and
        // length('e\r\nf'), which is 4.
        String sql = "select 'a\"b' as q, 'c\\\\d' as b,\r\nlength('e\r\nf') as n";
        // appid is given for each dialect because spark fails with APP_ID_EMPTY without it.
        for (String dsi : new String[] {"hive", "spark", "arya"}) {
            // String.valueOf lets the numeric length compare as "4" whatever type it comes back
            // as.
            assertEquals(List.of("a\"b", "c\\\\d", "4"), ((List<?>) run(sql, "dsi", dsi, "appid", "app-1").get(0))
                    .stream().map(String::valueOf).toList());
        }
    }

    @Test
    void batchOfStatementsGivesRowCountAndRuns() throws Exception {
        service.execute("CREATE TABLE b (x INT)");
        // Two statements in one text; run reads only the first result, so the count below proves
        // both inserts ran.
        run("insert into b values (1); insert into b values (2)");
        assertEquals("[[2]]", run("select count(*) from b").toString());
    }

    @Test
    void cancelStopsARunningQuery() throws Exception {
        ULQueryExecutor executor = connect().prepare("select id from emp where id = ?");
        // A 10 s delay keeps the query running long enough to be cancelled.
        service.setRunningDelayMillis(10000);
        try {
            // ErrorException is returned rather than thrown, so the future completes with it and
            // its type can be checked.
            CompletableFuture<Object> running = CompletableFuture.supplyAsync(() -> {
                try {
                    return run(executor, contexts(new String[] {"1"}));
                } catch (ErrorException e) {
                    return e;
                }
            });
            // The 500 ms pause lets the execution reach the service before the cancel.
            Thread.sleep(500);
            executor.cancelExecute();
            assertTrue(running.get(10, TimeUnit.SECONDS) instanceof OperationCanceledException);
        } finally {
            // Reset in finally so later tests on the shared service are not slowed.
            service.setRunningDelayMillis(0);
        }
    }

    @Test
    void failingQueryReportsTheLogAndAryaRetriesCreateInHiveForm() throws Exception {
        ErrorException e = assertThrows(ErrorException.class, () -> run("select nope from missing_table"));
        assertEquals("QUERY_FAILED", e.getMessageKey());
        // The failure message must carry the service's log, which names missing_table.
        assertTrue(e.getMessage().toLowerCase().contains("missing_table"), e.getMessage());
        run("create table arya_t (s string, n int)", "dsi", "arya");
        // A count of 0 shows the arya create made the table.
        assertEquals("[[0]]", run("select count(*) from arya_t").toString());
    }

    static List<String> listing(ULDataEngine engine, MetadataSourceID id, Map<MetadataSourceColumnTag, String> restrictions,
                                MetadataSourceColumnTag tag) throws ErrorException {
        // Reads the single column named by tag from every row of a new metadata source, then
        // closes it.
        IMetadataSource source = engine.makeNewMetadataSource(id, restrictions);
        List<String> out = new ArrayList<>();
        DataWrapper data = new DataWrapper();
        while (source.moveToNextRow()) {
            source.getMetadata(tag, 0, -1, data);
            out.add(String.valueOf(data.getObject()));
        }
        source.close();
        return out;
    }

    @Test
    void metadataListings() throws Exception {
        // An empty EnumMap means no restrictions.
        Map<MetadataSourceColumnTag, String> none = new EnumMap<>(MetadataSourceColumnTag.class);
        ULDataEngine presto = connect("dsi", "presto");
        assertEquals(List.of("hive"), listing(presto, MetadataSourceID.CATALOG_ONLY, none, MetadataSourceColumnTag.CATALOG_NAME));
        assertTrue(listing(presto, MetadataSourceID.CATALOG_SCHEMA_ONLY, Map.of(MetadataSourceColumnTag.CATALOG_NAME, "hive"),
                MetadataSourceColumnTag.SCHEMA_NAME).contains("default"));
        // Sorted because only the set of column names is checked, not their order.
        assertEquals(List.of("active", "hired", "id", "name", "salary"), listing(presto, MetadataSourceID.COLUMNS,
                Map.of(MetadataSourceColumnTag.SCHEMA_NAME, "default", MetadataSourceColumnTag.TABLE_NAME, "emp"),
                MetadataSourceColumnTag.COLUMN_NAME).stream().sorted().toList());

        ULDataEngine arya = connect("dsi", "arya");
        assertTrue(listing(arya, MetadataSourceID.CATALOG_SCHEMA_ONLY, none, MetadataSourceColumnTag.SCHEMA_NAME).contains("default"));
        assertTrue(listing(arya, MetadataSourceID.COLUMNS, none, MetadataSourceColumnTag.COLUMN_NAME).contains("salary"));

        ULDataEngine hive = connect();
        assertTrue(listing(hive, MetadataSourceID.SCHEMA_ONLY, none, MetadataSourceColumnTag.SCHEMA_NAME).contains("default"));
        assertTrue(listing(hive, MetadataSourceID.COLUMNS, none, MetadataSourceColumnTag.COLUMN_NAME).contains("salary"));
        QInterface queryInterface = hive.getInterface();
        ArrayList<QTable> tables = new ArrayList<>();
        // Fills the list with the tables of schema "default", each with its columns.
        queryInterface.GetTablesForSchema(new QSchema("default", ""), tables, null);
        assertTrue(tables.stream().anyMatch(t -> t.getTableName().equals("emp") && t.getColumns().size() == 5));
        assertTrue(queryInterface.GetAllTables(null).stream().anyMatch(t -> t.getTableName().equals("emp")));

        IMetadataSource missing = presto.makeNewMetadataSource(MetadataSourceID.COLUMNS,
                Map.of(MetadataSourceColumnTag.SCHEMA_NAME, "default", MetadataSourceColumnTag.TABLE_NAME, "missing"));
        // A table that does not exist gives no rows, and hasMoreRows stays false after the failed
        // move.
        assertFalse(missing.moveToNextRow());
        assertFalse(missing.hasMoreRows());
    }

    /** "table.column ordinal" for each column row of the tables named, the ordinal read twice. */
    static List<String> ordinals(IMetadataSource source, String... tables) throws ErrorException {
        // The ordinal is read twice per row, and " then " plus the second value is added only when
        // the two reads differ.
        List<String> out = new ArrayList<>();
        DataWrapper data = new DataWrapper();
        while (source.moveToNextRow()) {
            source.getMetadata(MetadataSourceColumnTag.TABLE_NAME, 0, -1, data);
            String table = data.getVarChar();
            source.getMetadata(MetadataSourceColumnTag.COLUMN_NAME, 0, -1, data);
            String column = data.getVarChar();
            source.getMetadata(MetadataSourceColumnTag.ORDINAL_POSITION, 0, -1, data);
            Object first = data.getObject();
            source.getMetadata(MetadataSourceColumnTag.ORDINAL_POSITION, 0, -1, data);
            // Rows of other tables on the shared service are skipped.
            if (List.of(tables).contains(table)) {
                out.add(table + "." + column + " " + first + (first.equals(data.getObject()) ? "" : " then " + data.getObject()));
            }
        }
        return out;
    }

    @Test
    void columnsOfAllTablesWithTheirOrdinalPositions() throws Exception {
        service.execute("CREATE TABLE ord (x INT, y INT)");
        Map<MetadataSourceColumnTag, String> none = new EnumMap<>(MetadataSourceColumnTag.class);
        // Ordinals restart at 1 for each table, e.g. ord.x 1 after emp.active 5.
        assertEquals(List.of("emp.id 1", "emp.name 2", "emp.salary 3", "emp.hired 4", "emp.active 5", "ord.x 1", "ord.y 2"),
                ordinals(connect().makeNewMetadataSource(MetadataSourceID.COLUMNS, none), "emp", "ord"));

        // A table without columns is passed over, and the tables after it are still listed.
        QTable a = new QTable("s", "a", ""), empty = new QTable("s", "empty", ""), b = new QTable("s", "b", "");
        a.AddColumn("x", "int");
        b.AddColumn("y", "int");
        // An anonymous subclass replaces GetAllColumns with tables a, empty and b, so no service
        // is needed.
        QInterface listed = new QHiveInterface(null, null, null, null, 0, false, null, null, false, false, false) {
            @Override
            public ArrayList<QTable> GetAllColumns(QStats qStats) {
                return new ArrayList<>(List.of(a, empty, b));
            }
        };
        // empty contributes no rows, and b.y is still listed with ordinal 1.
        assertEquals(List.of("a.x 1", "b.y 1"), ordinals(new ULColumnsMetadataSource(none, listed, null, null), "a", "b"));
    }

    @Test
    void timeGoesIntoATimestampColumnAfterASubquery() throws Exception {
        // The insert names its columns as s, n, d, out of table order, and fills n from a
        // subquery.
        service.execute("CREATE TABLE ts (n INT, d TIMESTAMP, s VARCHAR(5))");
        ULDataEngine engine = connect();
        run(engine.prepare("insert into ts (s, n, d) values (?, (select max(id) from emp where id > 0), '12:34:56')"),
                contexts(new String[] {"x"}));
        // The time-only literal must be stored with today's date, e.g. 12:34:56 becomes today at
        // 12:34:56.0.
        assertEquals("[[" + LocalDate.now() + " 12:34:56.0]]", run("select d from ts").toString());
    }

    @Test
    void prestoSchemasOfOneCatalogThenAllAndAFailedReadIsNotCached() throws Exception {
        // Its own service, because this test replaces the system_jdbc.schemas view.
        CommandService own = CommandService.start(0, "token", "aws");
        try {
            // Lists schema default in catalog hive and sales in catalog lake.
            own.execute("CREATE OR REPLACE VIEW system_jdbc.schemas AS SELECT * FROM (VALUES ('default', 'hive'),"
                    + " ('sales', 'lake')) AS s(table_schem, table_catalog)");
            Map<MetadataSourceColumnTag, String> none = new EnumMap<>(MetadataSourceColumnTag.class);
            Map<MetadataSourceColumnTag, String> lake = Map.of(MetadataSourceColumnTag.CATALOG_NAME, "lake");
            ULDataEngine presto = connect("endpoint", own.url(), "dsi", "presto");
            // Restricting to catalog lake leaves only sales, while SCHEMA_ONLY below returns both.
            assertEquals(List.of("sales"), listing(presto, MetadataSourceID.CATALOG_SCHEMA_ONLY, lake, MetadataSourceColumnTag.SCHEMA_NAME));
            assertEquals(List.of("default", "sales"), listing(presto, MetadataSourceID.SCHEMA_ONLY, none, MetadataSourceColumnTag.SCHEMA_NAME));
            // Database "default" is not a schema of catalog lake, each time it is asked.
            ULDataEngine inDefault = connect("endpoint", own.url(), "dsi", "presto", "database", "default");
            // Asked twice, and the second time must still fail with DATABASE_NOT_FOUND.
            for (int i = 0; i < 2; i++) {
                assertEquals("DATABASE_NOT_FOUND", assertThrows(ErrorException.class, () -> listing(inDefault,
                        MetadataSourceID.CATALOG_SCHEMA_ONLY, lake, MetadataSourceColumnTag.SCHEMA_NAME)).getMessageKey());
            }
        } finally {
            own.stop();
        }
    }

    @Test
    void unreachableServiceEndsGetAllTablesAndAStreamedReadInsteadOfHanging() throws Exception {
        // Its own service, because it is stopped mid-test.
        CommandService own = CommandService.start(0, "token", "aws");
        own.execute("CREATE TABLE t (id INT)");
        // The delay keeps the streamed command running when the service goes away.
        own.setRunningDelayMillis(10000);
        ULDataEngine engine = connect("endpoint", own.url(), "enablestreaming", "true");
        ULQueryExecutor streamed = engine.prepare("select id from t");
        // Stopped after prepare, so both calls below meet a service that no longer answers.
        own.stop();
        // GetAllTables ends with a RuntimeException instead of hanging past 20 s.
        assertTrue(within20s(() -> engine.getInterface().GetAllTables(null)) instanceof RuntimeException);
        assertEquals("QUERY_FAILED", ((ErrorException) within20s(() -> run(streamed, new ExecutionContexts()))).getMessageKey());
    }

    @Test
    void getAllTablesReadsTheSecondBatchOfPagesWhole() throws Exception {
        // 10050 tables are 101 pages of 100, so the fetch goes on to a second batch of page requests.
        CommandService own = CommandService.start(0, "token", "aws");
        try {
            // 10050 tables at 100 per page need 101 pages, more than one batch of page requests.
            for (int i = 0; i < 10050; i++) {
                own.execute("CREATE TABLE m" + i + " (id INT)");
            }
            assertEquals(10050, connect("endpoint", own.url()).getInterface().GetAllTables(null).size());
        } finally {
            own.stop();
        }
    }

    /** What the work returns or throws; TimeoutException when it takes longer than 20 s. */
    static Object within20s(Callable<Object> work) throws Exception {
        // Exceptions from work are returned, not thrown, so callers can test their type; only the
        // 20 s timeout is thrown.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return work.call();
            } catch (Exception e) {
                return e;
            }
        }).get(20, TimeUnit.SECONDS);
    }

    @Test
    void statsAreSentWhenTheResultCloses() throws Exception {
        // The shared service holds stats from earlier tests, so only the increase counts.
        int before = service.receivedStats().size();
        run("select id from emp", "sendstats", "true");
        // Polls up to 100 times at 50 ms, about 5 s, because the stats may arrive after run
        // returns.
        for (int i = 0; i < 100 && service.receivedStats().size() == before; i++) {
            Thread.sleep(50);
        }
        assertEquals(before + 1, service.receivedStats().size());
    }

    @Test
    void sparkPollsAgainForAMissingQlog() throws Exception {
        // The service leaves out the next qlog once, and spark must poll again to still get both
        // rows.
        service.omitNextQlogs(1);
        assertEquals("[[1], [2]]", run("select id from emp order by id", "dsi", "spark", "appid", "app-1").toString());
    }
}
