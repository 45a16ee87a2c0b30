/*
 * Checks that a twenty-row table comes back whole and in id order through a driver connection, for
 * each of four cloud provider names. The service writes the result in one of three ways: as one
 * file, as several files, or as files it keeps adding while the command still runs. read starts a
 * fresh service, creates the table, lets the case adjust the service, connects with the chosen
 * flags, then drains and closes the result. A finally block stops the service even when an
 * assertion fails. expected builds the rows the query must give.
 */
package com.alvetor.jdbc.common.alvetor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.alvetor.jdbc.common.core.ULConnection;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.dataengine.ULQueryExecutor;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.ExecutionContexts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import standin.CommandService;

/** Results read back from each cloud storage stand-in through a connection. */
class CloudResultsTest {
    /** Runs a query on a command service for the provider (its results go to that provider's storage stand-in). */
    private static List<String> read(String provider, Consumer<CommandService> setup, String... props) throws Exception {
        CommandService service = CommandService.start(0, "token", provider);
        try {
            // SYSTEM_RANGE(1, 20) yields one row per value from 1 to 20, so t holds ids 1 to 20
            // with names such as "row number 7", the same text expected() builds.
            service.execute("CREATE TABLE t AS SELECT \"X\" AS id, CONCAT('row number ', \"X\") AS name FROM SYSTEM_RANGE(1, 20)");
            // Runs after the table exists and before connecting, so the file layout or delay it
            // sets applies to the query below.
            setup.accept(service);
            // Copied into a HashMap because Map.of is immutable and the loop below adds flags.
            Map<String, String> properties = new HashMap<>(Map.of("Endpoint", service.url(), "APIToken", "token",
                    "DSI", "hive", "ClusterLabel", "default", "ChunkSize", "64"));
            // Each extra name is switched on with the value "true", e.g. "ForceInlineFalse" or
            // "EnableStreaming".
            for (String p : props) {
                properties.put(p, "true");
            }
            ULConnection connection = new ULDriver().createConnection();
            connection.connect(properties);
            ULQueryExecutor executor = connection.createDataEngine().prepare("select id, name from t order by id");
            executor.execute(new ExecutionContexts(), null);
            // Only the first result of the execution is read, and it must be a QResult for this
            // cast to hold.
            QResult result = (QResult) executor.getResults().getResultItr().next().getResult();
            List<String> rows = new ArrayList<>();
            DataWrapper id = new DataWrapper(), name = new DataWrapper();
            while (result.moveToNextRow()) {
                // Column 0 is id and column 1 is name, matching the select list; the same wrappers
                // are refilled for every row.
                result.getData(0, 0, -1, id);
                result.getData(1, 0, -1, name);
                rows.add(id.getObject() + ":" + name.getObject());
            }
            assertEquals(0, result.getRowCount());
            result.close();
            return rows;
        } finally {
            // Stopping here gives every provider in the parameter list its own service.
            service.stop();
        }
    }

    /**
     * Twenty strings "1:row number 1" to "20:row number 20", in the same "id:name" form read
     * builds.
     */
    private static List<String> expected() {
        List<String> rows = new ArrayList<>();
        for (int i = 1; i <= 20; i++) {
            rows.add(i + ":row number " + i);
        }
        return rows;
    }

    @ParameterizedTest
    @ValueSource(strings = {"aws", "azure", "gcp", "oracle_bmc"})
    void readsSingleFileInChunks(String provider) throws Exception {
        // The whole result sits in one file, and with ChunkSize 64 it is read in several pieces.
        assertEquals(expected(), read(provider, s -> s.setSingleFile(true), "ForceInlineFalse"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"aws", "azure", "gcp", "oracle_bmc"})
    void readsResultSpreadOverDirFiles(String provider) throws Exception {
        // Three rows per file spreads the 20 rows over 7 files, six of 3 rows and one of 2, which
        // must be joined back in order.
        assertEquals(expected(), read(provider, s -> s.setRowsPerFile(3), "ForceInlineFalse"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"aws", "azure", "gcp", "oracle_bmc"})
    void streamsFilesWhileCommandRuns(String provider) throws Exception {
        assertEquals(expected(), read(provider, s -> {
            // Four rows per file gives 5 files for 20 rows.
            s.setRowsPerFile(4);
            // The 1500 ms delay keeps the command running, so with EnableStreaming the files are
            // read before it ends.
            s.setRunningDelayMillis(1500);
        }, "EnableStreaming"));
    }
}
