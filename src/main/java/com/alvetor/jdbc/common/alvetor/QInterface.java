/*
 * Submits SQL commands to a remote REST API under m_host, polls them until they finish, and loads
 * their results, either inline from the status reply or through a cloud storage client picked from
 * the provider that the api/v1.2/about endpoint reports. The constructor normalizes the host,
 * builds the command URL and starts the storage client. IssueCommandAndFetchQueryId posts a
 * command and stores its id in the QQuery. WaitForQueryToFinish or GetQlog then poll
 * GetQueryStatusWithResult, which retries failed requests, and record QStats only when sendStats
 * is on. GetAllTables fetches catalog pages in parallel, caches them in m_tables and coordinates
 * its workers with the caller through m_metadataWait and m_schemasRead. Subclasses supply the
 * request body (MakeQueryString), qlog parsing and the Presto check.
 */
package com.alvetor.jdbc.common.alvetor;

import com.alvetor.jdbc.Alvetor;
import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QResultForStats;
import com.alvetor.jdbc.jdbc41.core.QRowCountResultForStats;
import com.alvetor.jdbc.jdbc41.core.QSchema;
import com.alvetor.jdbc.jdbc41.core.QTable;
import com.simba.dsi.exceptions.OperationCanceledException;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/*
 * QInterface is an abstract class that represents an interface to Alvetor services.
 * All Alvetor specific implementations must derive from this
 * interface.
 */
public abstract class QInterface {
    // Kind of backend the interface talks to
    public enum InterfaceType {
        Hive,
        Presto,
        /**
         * GetQlog acts on Spark alone: when no qlog arrives and the caller allows a retry, it
         * returns true instead of throwing EMPTY_QLOG.
         */
        Spark,
        /**
         * Arya is the only type for which WaitForQueryToFinish reruns a failed query whose log
         * mentions a parsing exception.
         */
        Arya
    }

    /**
     * Ends with a slash after construction and is passed with each relative path, such as
     * api/v1.2/hive, to the QUtilities request helpers.
     */
    private String m_host;
    /**
     * Relative path for command submission, used only by IssueCommandAndFetchQueryId; SetBaseUrl
     * builds it, with the label appended when there is one.
     */
    private String m_baseUrl;
    /**
     * When non-empty, GetSchemas requires a schema with this name, compared case-insensitively,
     * the first time it fills its cache.
     */
    protected String m_database;
    /**
     * Sent with every GET, PUT and POST made here, including the provider lookup in the
     * constructor.
     */
    private String m_apiToken;
    private Map<String, String> m_proxySettings;
    /**
     * Chosen in the constructor from the reported provider; it stays null when the host is null,
     * because the constructor returns early.
     */
    private QCloudStorageClient m_client;
    protected InterfaceType m_interfaceType;
    private String m_label;
    protected ILogger m_log;
    /**
     * Only stored and exposed through getChunkSize; nothing in this class reads it otherwise.
     */
    private int m_chunkSize;
    /**
     * Monitor shared by GetAllTables and its worker tasks: the caller waits on it, and a worker
     * notifies it when the needed pages are done or when a page fails.
     */
    private final Object m_metadataWait = new Object();
    /**
     * Set by a failing worker while it holds m_metadataWait; the caller's wait loop reads it to
     * stop, and the next GetAllTables call reads it to start the fetch over.
     */
    protected boolean m_metadataExceptionOccured = false;
    /**
     * Filled by the worker threads of GetAllTables; every clear and every addAll locks on the list
     * itself, since up to ten workers add to it at once.
     */
    protected final ArrayList<QTable> m_tables = new ArrayList<>();
    /**
     * Cache for GetSchemas: an empty list means no fetch yet, and once it holds schemas no further
     * request is made.
     */
    protected ArrayList<QSchema> m_schemas = new ArrayList<>();
    /**
     * getCatalogs returns this list as is; nothing in this class adds to it.
     */
    protected ArrayList<String> m_catalogs = new ArrayList<>();
    /**
     * Marks m_tables as complete; a worker sets it, and GetAllTables both waits on it and uses it
     * to skip later fetches.
     */
    protected AtomicBoolean m_schemasRead = new AtomicBoolean(false);
    /**
     * Case-insensitive and multiline, with two alternatives: a line starting "query <id> failed:"
     * plus the lines after it up to a "Time taken:" marker, or a line starting "failed:" plus the
     * lines after it up to a "/media/ephemeral0" marker; the lookahead leaves the marker out of
     * the match, and the greedy repeat runs to the last such marker.
     */
    public final static Pattern errorPattern = Pattern.compile("(?im)^query( +)([0-9_a-z]+)( +)failed:.*(\\n.*)+(?=Time taken:)|^failed:.*(\\n.*)+(?=/media/ephemeral0)");
    /**
     * GetQueryStatusWithResult gives up only once attemptNum has reached this value, so a request
     * is tried at most six times: the first attempt plus five retries.
     */
    private static final int MAX_RETRIES = 5;
    /**
     * When true, WaitForQueryToFinish neither parses the qlog nor loads results, even for queries
     * that return rows.
     */
    private boolean m_isStreamingEnabled;
    /**
     * Switches the status request from raw=true to inline=false, and makes WaitForQueryToFinish
     * ignore inline results and read from the result location.
     */
    public boolean m_forceInlineFalse = false;
    /**
     * Gates every QStats update: when false, getQStatsObj returns null and setStats does nothing.
     */
    private boolean sendStats;
    private Map<String, Object> connectionFeatures;
    public void setSendStats(boolean sendStats) {
        this.sendStats = sendStats;
    }

    public boolean isSendStats() {
        return sendStats;
    }

    public Map<String, Object> getConnectionFeatures() {
        return connectionFeatures;
    }

    public void setConnectionFeatures(Map<String, Object> connectionfeatures) {
        this.connectionFeatures = connectionfeatures;
    }

    /**
     * Set from the constructor argument; nothing in this class reads it.
     */
    public boolean m_skipParsing = false;

    public String getApiToken() {
        return m_apiToken;
    }

    public Map<String, String> getProxySettings() {
        return m_proxySettings;
    }

    public boolean isStreamingEnabled() {
        return m_isStreamingEnabled;
    }

    public QCloudStorageClient getCloudStorageClient() {
        return m_client;
    }

    public String getHost() {
        return m_host;
    }

    // Constructor
    public QInterface(String host, String apiToken, String label,
                      String database, int chunkSize, Map<String, String> proxy,
                      ILogger log, boolean isStreamingEnabled, boolean isForceInlineFalse, boolean isSkipParsing) throws org.json.simple.parser.ParseException, IOException, ErrorException {
        // Initialize connection settings

        m_host = host;
        // These three flags are set before the host check, so they hold even on an instance built
        // without a host.
        m_forceInlineFalse = isForceInlineFalse;
        m_isStreamingEnabled = isStreamingEnabled;
        m_skipParsing = isSkipParsing;

        // Nothing more to set up without a host.

        if (m_host == null) {
            // With no host, the token, label, database, logger, proxy settings, base URL and
            // storage client all stay unset; m_log is null as well.
            return;
        }

        // For example, "host" becomes "host/", while "host/" is left as it is.
        if (!m_host.endsWith("/")) {
            m_host += "/";
        }
        m_apiToken = apiToken;
        m_label = label;
        m_database = database;
        m_chunkSize = chunkSize;
        m_log = log;
        m_proxySettings = proxy;

        // Must come after m_label is assigned, because SetBaseUrl reads it; with label "x" the
        // result is "api/v1.2/commands?command_source=ODBC&label=x".
        SetBaseUrl("api/v1.2/commands?command_source=ODBC");

        // Runs after m_proxySettings is set, because the lookup's GET reads that field rather than
        // the proxy parameter.
        String provider = detectCloudStorageProvider(m_host, apiToken, log);
        // The provider is "" when the about reply is not a JSON object, so that case, like any
        // unknown value, reaches the default branch.
        switch (provider) {
            case "aws":
                m_client = new QAWSStorageClient();
                break;
            case "azure":
                m_client = new QAzureStorageClient();
                break;
            case "gcp":
                m_client = new QGoogleCloudStorageClient();
                break;
            case "oracle_bmc":
                m_client = new QBMCStorageClient();
                break;
            default:
                // An unknown provider fails construction with an UnsupportedCloudStorageType
                // ErrorException, so no instance with a host exists without a storage client.
                throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.UnsupportedCloudStorageType.name());
        }

        // Called last, once host, token, logger and proxy settings have all been assigned.
        m_client.initClient(m_host, m_apiToken, m_log, m_proxySettings);
    }

    /**
     * Subclasses may call this with another base path; the label is appended whenever it is
     * neither null nor empty, so m_label must be set before the call.
     */
    protected void SetBaseUrl(String base) {
        m_baseUrl = base;

        if (m_label != null && !m_label.isEmpty()) {
            m_baseUrl += "&label=" + m_label;
        }
    }

    /**
     * Abstract; each subclass answers for its own backend.
     */
    public abstract boolean isPrestoTypeInterface();

    public InterfaceType getInterfaceType() {
        return m_interfaceType;
    }

    public int getChunkSize() {
        return m_chunkSize;
    }

    /**
     * The stats argument is ignored and the list comes straight from m_catalogs without any
     * request.
     */
    public ArrayList<String> getCatalogs(QStats qStats) throws ErrorException, IOException, org.json.simple.parser.ParseException, InterruptedException {
        return m_catalogs;
    }
    /**
     * catalogName is ignored: every catalog gets the same cached result from GetSchemas.
     */
    public ArrayList<QSchema> getSchemasForCatalog(String catalogName, QStats qStats) throws ErrorException, IOException, org.json.simple.parser.ParseException, InterruptedException{
        return GetSchemas(qStats);
    }

    /**
     * The table argument is ignored; the caller receives every table that GetAllTables holds, not
     * just the one asked for.
     */
    public ArrayList<QTable> GetColumnsForTable(QTable tables, QStats qStats) throws InterruptedException, ErrorException, org.json.simple.parser.ParseException, IOException {
        return GetAllTables(qStats);
    }

    /**
     * Same result as GetAllTables; the stats argument is not used.
     */
    public ArrayList<QTable> GetAllColumns(QStats qStats) throws IOException, org.json.simple.parser.ParseException, ErrorException, InterruptedException {
        return GetAllTables(qStats);
    }

    // Function to read all tables and columns.
    public ArrayList<QTable> GetAllTables(QStats qStats) throws IOException, org.json.simple.parser.ParseException, ErrorException, InterruptedException {
        // Once m_schemasRead is set, later calls return the cached m_tables without fetching
        // again, unless a fetch failed: that one is started over without the tables it read.
        if (!m_schemasRead.get() || m_metadataExceptionOccured) {
            // Both flags are reset before the clear, so workers of this run begin from a state
            // with no failure and no completion.
            m_metadataExceptionOccured = false;
            m_schemasRead.set(false);
            synchronized (m_tables) {
                // Cleared under the same lock the workers use for addAll, so a retry after a
                // failure does not keep tables from the failed run.
                m_tables.clear();
            }
            // Thread pool to fetch the metadata in parallel. We'll limit this to N threads.

            final int numThreads = 10;

            // Every call that fetches builds its own pool of ten threads, so at most ten page
            // requests are in flight at once; the rest wait in the pool's queue.
            final ExecutorService executorService = Executors.newFixedThreadPool(numThreads);

            // The page number is appended to this path for each task, so the first task requests
            // page=1 and the next page=2.
            String api = "api/v1.2/hive?describe=true&per_page=100&page=";
            // Keeps counting across rounds: the first round queues pages 1 to 100 and the second
            // 101 to 200.
            Integer pageNo = 1;
            // Tasks queued per round; the BitSet and the completion loops below use bit indexes 0
            // to 99 for them.
            Integer batchSize = 100; // get the data in batch size of 100 threads
            // Holds -1 until some page comes back with no schemas; after that it holds the lowest
            // in-batch index of such a page, and all tasks share it.
            final AtomicInteger nullId = new AtomicInteger();
            nullId.set(-1);

            // Set only when the pages up to the first empty one have been read; it ends the outer
            // loop.
            boolean metadataFetchCompleted = false;

            // Each task fetches one page, turns its schemas, tables and columns into QTable
            // objects in a local list, adds them to m_tables in one locked step, sets its bit in
            // finished, and wakes the caller once every page it needs is done.
            class MetadataThread implements Runnable {
                String api;
                /**
                 * Shared by all tasks of one round; each bit is a task's in-batch index, and every
                 * access is under the set's own lock.
                 */
                final BitSet finished;
                /**
                 * Index within the round, from 0 to 99; it names the task's bit and is compared
                 * with emptyResponseId.
                 */
                int id;
                /**
                 * The page number; it appears only in debug log messages.
                 */
                int threadId;
                final AtomicInteger emptyResponseId;

                public MetadataThread(String api, BitSet set, int id, int threadId,
                                      AtomicInteger nullId) {
                    this.api = api;
                    this.finished = set;
                    this.id = id;
                    this.threadId = threadId;
                    this.emptyResponseId = nullId;
                }

                @Override
                public void run() {
                    // Read once at start: a task queued after page index 7 came back empty, say
                    // with index 9, skips its request and only marks its bit.
                    int nullId = emptyResponseId.get();
                    // skip pages past the first empty response; both are indexes within the batch
                    if (nullId == -1 || (nullId >= id)) {
                        ArrayList<QTable> tables = new ArrayList<QTable>();
                        try {
                            // The debug messages below report request, parse, build and add times
                            // in nanoseconds.
                            long startTime = System.nanoTime();
                            String response = QUtilities.get(api, m_host,
                                    m_apiToken, m_proxySettings);
                            long getTime = System.nanoTime();
                            long getDur = getTime - startTime;
                            m_log.logDebug("Alvetor", "Interface", "run", "Id " + threadId + " get time" + getDur);
                            JSONParser parser = new JSONParser();
                            Object resultObject = parser.parse(response);
                            long parseTime = System.nanoTime();
                            long parseDur = parseTime - getTime;
                            m_log.logDebug("Alvetor", "Interface", "run", "Id " + threadId + " parse time " + parseDur);

                            // An error reply makes this throw ErrorException, which the catch
                            // below turns into the failure flag.
                            QUtilities.HandleError(resultObject, m_log);

                            if (resultObject instanceof JSONObject) {
                                JSONObject responseObject = (JSONObject) resultObject;
                                // The "schemas" value has to be a JSON object that maps each
                                // schema name to an array of its tables.
                                JSONObject schemasArray = (JSONObject) responseObject
                                        .get("schemas");
                                // A missing or empty schemas object marks the end of the listing:
                                // the task marks its bit, records its index as a candidate end,
                                // and sees whether the pages before it are done.
                                if (schemasArray == null
                                        || schemasArray.size() == 0) {
                                    synchronized (finished) {
                                        this.finished.set(id);
                                    }
                                    int minEmptyId;
                                    // check and set the null thread id for the first time
                                    synchronized (emptyResponseId) {
                                        int empty = emptyResponseId.get();
                                        if (empty != -1 && id < empty) {
                                            emptyResponseId.set(id);
                                            minEmptyId = id;
                                        } else if (empty != -1) {
                                            minEmptyId = emptyResponseId.get();
                                        } else {
                                            emptyResponseId.set(id);
                                            minEmptyId = id;
                                        }
                                    }
                                    // check if all threads whose id less than nullId have completed
                                    // this logic should complete metadata fetch in all subsequent threads once emptyResponseId is set to catch the case where emptyResponseId is set but metadata fetch hasn't completed for all threads with threadId less than that of emptyResponseId
                                    synchronized (finished) {
                                        // The loop includes minEmptyId itself, and if any earlier
                                        // page is still running this task returns; that page's
                                        // task repeats the check when it finishes.
                                        for (int i = 0; i <= minEmptyId; i++) {
                                            if (!this.finished.get(i)) {
                                                // one of the threads whose id less than nullId that hasnt completed
                                                // just bail out we can rely on other threads to wake up the wait
                                                return;
                                            }
                                        }
                                    }
                                    // all threads whose Id less nullId completed set the metadata completed there should be no threads past nullId
                                    m_schemasRead.set(true);
                                    synchronized (m_metadataWait) {
                                        m_metadataWait.notify();
                                    }
                                    // we set all the threads finished
                                    return;
                                }

                                // Each key of the schemas object is a schema name.
                                Iterator schemaIter = schemasArray.keySet()
                                        .iterator();

                                while (schemaIter.hasNext()) {
                                    String schemaName = (String) schemaIter.next();

                                    // Still need to parse to verify object type
                                    // is JSONArray.
                                    JSONArray tablesObject = (JSONArray) schemasArray
                                            .get(schemaName);
                                    // Each element is a one-key object that maps a table name to
                                    // an object holding a "columns" array.
                                    Iterator tableIter = tablesObject.iterator();
                                    while (tableIter.hasNext()) {
                                        JSONObject tableObject = (JSONObject) tableIter
                                                .next();
                                        Iterator tableKeySetIter = tableObject
                                                .keySet().iterator();
                                        // Only the first key is read, so the code assumes each
                                        // table object holds one key.
                                        String tableName = (String) tableKeySetIter
                                                .next();
                                        QTable table = new QTable(schemaName,
                                                tableName, "");

                                        JSONObject columnObject = (JSONObject) tableObject
                                                .get(tableName);
                                        JSONArray columns = (JSONArray) columnObject
                                                .get("columns");
                                        // exclude tables with no columns
                                        if (columns != null
                                                && columns.size() != 0) {
                                            // The column count is set from the array size before
                                            // the columns are added one by one.
                                            table.setNoOfColumns(columns.size());

                                            Iterator colIter = columns
                                                    .iterator();
                                            while (colIter.hasNext()) {
                                                JSONObject colObj = (JSONObject) colIter
                                                        .next();
                                                String colName = (String) colObj
                                                        .get("name");
                                                String colType = (String) colObj
                                                        .get("type");
                                                // The name and type strings come straight from each
                                                // column object.
                                                table.AddColumn(colName,
                                                        colType);
                                            }
                                            // Only tables with at least one column reach the local
                                            // list.
                                            tables.add(table);
                                        }
                                    }
                                }
                                long endTime = System.nanoTime();
                                long endDur = endTime - parseTime;
                                m_log.logDebug("Alvetor", "Interface", "run", "Id " + threadId + " end time " + endDur);
                                // All of the page's tables are added in one locked step, and the
                                // completion check below runs while that lock is still held.
                                synchronized (m_tables) {
                                    m_tables.addAll(tables);
                                    long addTime = System.nanoTime();
                                    long addDur = addTime - endTime;
                                    m_log.logDebug("Alvetor", "Interface", "run", "Id " + threadId + " add time " + addDur);

                                    synchronized (finished) {
                                        this.finished.set(id);
                                    }
                                    // wake the main thread only when
                                    // 1. we have emptyResponseId which is not -1 and all threads whose Id is less than emptyResponseId completed
                                    // 2. emptyResponseId is -1 and we have information for all threads
                                    int minEmptyId = emptyResponseId.get();
                                    synchronized (finished) {
                                        if (minEmptyId != -1) {
                                            // With an empty page known, completion means every
                                            // index up to and including it is done; later pages
                                            // are not needed.
                                            for (int i = 0; i <= minEmptyId; i++) {
                                                if (!this.finished.get(i)) {
                                                    // one of the threads whose id less than nullId that hasnt completed
                                                    // just bail out we can rely on other threads to wake up the wait
                                                    return;
                                                }
                                            }
                                        } else {
                                            // length() is the highest set bit plus one, so it
                                            // equals cardinality() only when the finished bits
                                            // have no gap: bits {0,1,2} give 3 and 3 and go on to
                                            // wake the caller, while {0,2} give 2 and 3 and
                                            // return.
                                            if (this.finished.cardinality() != this.finished.length()) {
                                                // there are some threads that havent completed bail we can rely on other threads to wake up the wait
                                                return;
                                            }
                                        }
                                    }
                                    // all bits are set, we have to wakeup the thread
                                    m_schemasRead.set(true);

                                    synchronized (m_metadataWait) {
                                        m_metadataWait.notify();
                                    }
                                }
                            }
                        } catch (ErrorException | org.json.simple.parser.ParseException | IOException e) {
                            // Runnable.run cannot throw checked exceptions, so request, parse and
                            // error-response failures end the worker with an unchecked one, after
                            // waking the waiter, which throws on the flag.
                            synchronized (m_metadataWait) {
                                // Set while holding the monitor, so the waiting caller sees it as
                                // soon as notify wakes it.
                                m_metadataExceptionOccured = true;
                                m_metadataWait.notify();
                            }
                            // A task started with execute has no caller to return to: this
                            // exception ends the worker and goes to the pool thread, and the
                            // caller learns of the failure only through the flag.
                            throw new RuntimeException(e.getMessage());
                        }
                    } else {
                        // A skipped page still counts as finished, so the prefix checks of other
                        // tasks can pass over it.
                        synchronized (finished) {
                            this.finished.set(id);
                        }
                    }
                }
            }

            // Each pass queues one round of 100 pages and waits until that round either ends the
            // listing or completes in full.
            while (true) {
                // A new set for each round; tasks of earlier rounds keep the set they were given.
                final BitSet finished = new BitSet(batchSize);
                finished.clear();
                // give the threads their request
                for (int i = 0; i < batchSize; i++) {
                    // Each task receives the page URL, the round's shared set, its in-batch index,
                    // the page number for logging and the shared empty-page index.
                    MetadataThread metadataThread = new MetadataThread(api + pageNo.toString(), finished, i, pageNo, nullId);
                    // Returns at once; tasks beyond the ten running threads wait in the pool's
                    // queue.
                    executorService.execute(metadataThread);
                    pageNo++;
                }

                // == executorService.invokeAll but we do not need to wait for completion so we're not using it

                // wait for some threads to finish executing
                boolean notified = false;
                try {
                    while (!notified) {
                        synchronized (m_metadataWait) {
                            // The guarded loop covers spurious wakeups and also a notify that came
                            // before the wait began, because the flags are already set by then.
                            while (!m_schemasRead.get() && !m_metadataExceptionOccured) {
                                m_metadataWait.wait();
                            }
                            notified = true;
                        }
                        // exit the loop when nullId is set and the pages up to it are read, since we dont have any other metadata to fetch
                        int emptyId = nullId.get();
                        boolean pagesRead;
                        synchronized (finished) {
                            // nextClearBit(0) is the first index not yet done: with emptyId 3 and
                            // bits 0 to 3 set it returns 4, which is greater than 3, so the pages
                            // before the end are all read.
                            pagesRead = finished.nextClearBit(0) > emptyId;
                        }
                        if (emptyId != -1 && pagesRead) {
                            // shutdown lets the queued tasks still run; those above the empty
                            // index only mark their bits.
                            executorService.shutdown();
                            metadataFetchCompleted = true;
                            break;
                        }

                        // Checked after the completion test, so a failure on a page past the first
                        // empty one does not undo a fetch already complete; the flag still makes
                        // the next call fetch again.
                        if (m_metadataExceptionOccured) {
                            // stop if a metadata thread reported an exception
                            executorService.shutdownNow();
                            throw new RuntimeException("Exception occured while getting table related metadata refer to logs for more information");
                        }

                        // check if all threads completed
                        boolean allCompleted = true;
                        // Completion for the round means all 100 bits are set, which happens when
                        // no page in it came back empty.
                        for (int i = 0; i < batchSize; ++i) {
                            if (!finished.get(i)) {
                                allCompleted = false;
                                break;
                            }
                        }
                        if (allCompleted) {
                            // Leaves only the inner loop; since metadataFetchCompleted is still
                            // false, the outer loop queues the next 100 pages.
                            break;
                        } else {
                            // some threads are yet to finish while other might be waiting for available threads in the request pool. So reset notified to false and wait for the other threads to notify.
                            notified = false;
                        }
                    }

                    if (metadataFetchCompleted) {
                        break;
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the wait stops all workers and comes out as an unchecked
                    // exception, not InterruptedException.
                    executorService.shutdownNow();
                    throw new RuntimeException("Exception occured while getting table related metadata refer to logs for more information");
                }
            }
        }

        // Returns the shared list itself, so a later refetch clears the same list a caller is
        // holding.
        return m_tables;
    }

    public ArrayList<QSchema> GetSchemas(QStats qStats) throws IOException, org.json.simple.parser.ParseException, ErrorException, InterruptedException {
        // Fetches only while the cache is empty; if the server lists no schemas, every call sends
        // the request again.
        if (m_schemas.isEmpty()) {
            String api = "api/v1.2/hive";
            String response = QUtilities.get(api, m_host, m_apiToken, m_proxySettings);

            JSONParser parser = new JSONParser();
            Object resultObject = parser.parse(response);

            QUtilities.HandleError(resultObject, m_log);

            // Handle multiple schemas.

            if (resultObject instanceof JSONArray) {
                JSONArray schemaArray = (JSONArray) resultObject;
                m_schemas.ensureCapacity(schemaArray.size());
                Iterator iter = schemaArray.iterator();
                while (iter.hasNext()) {
                    String schemaName = (String) iter.next();
                    QSchema schema = new QSchema(schemaName, "");
                    m_schemas.add(schema);
                }
            }
            // This check runs only on the call that fills the cache; for example, m_database
            // "Sales" matches a schema named "sales".
            if (m_database != null && !m_database.isEmpty()) {
                boolean databaseExists = false;
                Iterator <QSchema> iter = m_schemas.iterator();
                while (iter.hasNext()) {
                    QSchema schema = iter.next();
                    if (schema.getSchemaName().equalsIgnoreCase(m_database)) {
                        databaseExists = true;
                    }
                }
                if (!databaseExists) {
                    // Throws DATABASE_NOT_FOUND with the configured name, after the cache has
                    // already been filled.
                    throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.DATABASE_NOT_FOUND.name(), m_database);
                }
            }
        }

        return m_schemas;
    }

    /**
     * Appends the tables of one schema to the caller's list, without caching and without touching
     * m_tables; the schema name goes into the URL path as it is.
     */
    public void GetTablesForSchema(QSchema schema, ArrayList<QTable> tables,
                                   QStats qStats) throws IOException,
            org.json.simple.parser.ParseException, ErrorException, InterruptedException {
        String schemaName = schema.getSchemaName();
        String query = "api/v1.2/hive/" + schemaName + "?describe=true";
        String response = QUtilities.get(query, m_host, m_apiToken, m_proxySettings);
        JSONParser parser = new JSONParser();
        Object resultObject = parser.parse(response);

        try {
            QUtilities.HandleError(resultObject, m_log);
        } catch (ErrorException e) {
            // An error reply ends the method quietly, with nothing added, while a reply that
            // cannot be parsed still throws from the parse above.
            return;
        }

        if (resultObject instanceof JSONArray) {
            JSONArray tableArray = (JSONArray) resultObject;
            Iterator iter = tableArray.iterator();

            while (iter.hasNext()) {
                JSONObject tableObj = (JSONObject) iter.next();

                Iterator tabIter = tableObj.keySet().iterator();

                // Only the first key of each table object is read as the table name.
                String tableName = (String) tabIter.next();
                QTable table = new QTable(schemaName, tableName, "");
                JSONObject columnObject = (JSONObject) tableObj.get(tableName);
                JSONArray columns = (JSONArray) columnObject.get("columns");
                // Handle tables without columns
                if (columns == null) {
                    // Unlike GetAllTables, only a missing columns array is skipped here; a table
                    // with an empty array is still added, with zero columns.
                    continue;
                }
                table.setNoOfColumns(columns.size());

                Iterator colIter = columns.iterator();
                while (colIter.hasNext()) {
                    JSONObject colObj = (JSONObject) colIter.next();
                    String colName = (String) colObj.get("name");
                    String colType = (String) colObj.get("type");
                    table.AddColumn(colName, colType);
                }
                tables.add(table);
            }
        }
    }

    /**
     * Returns true only when a Spark query ends without a qlog and retry is allowed; otherwise it
     * initializes result metadata and returns false, or throws on cancel, failure or a missing
     * qlog.
     */
    public boolean GetQlog(long queryId, QQuery queryObj, QResult queryResultObj, boolean retry) throws org.json.simple.parser.ParseException, IOException, ErrorException {
        m_log.logInfo("AlvetorJDBC", "Interface", "GetQlog", " query id: " + queryId);
        long start = System.nanoTime();
        QQuery.QueryStatus queryStatus = QQuery.QueryStatus.Invalid;
        JSONObject qlog = null;
        QStats qStats = null;
        if (isSendStats()) {
            // With stats on, the result object must be a QResultForStats, or this cast fails.
            qStats = ((QResultForStats) queryResultObj).getQStatsQueryDetails();
        }

        /*
        This function keeps polling the QDS server until one of the following happens
            1. The qlog is received.
            2. Query is completed or failed.
            3. Network error.
        Qlog plays a part in getting href location for the query result.
         */
        try {
            // Polling also stops when another thread marks queryObj as Cancelled between two
            // polls.
            while (qlog == null && queryStatus != QQuery.QueryStatus.Completed &&
                    queryStatus != QQuery.QueryStatus.Cancelled && queryStatus != QQuery.QueryStatus.Failed
                    && queryObj.getQueryStatus() != QQuery.QueryStatus.Cancelled) {
                // get query status
                Object resultObject = GetQueryStatusWithResult(queryId, queryObj, queryResultObj);
                JSONParser parser = new JSONParser();

                if (resultObject instanceof JSONObject) {
                    JSONObject obj = (JSONObject) resultObject;

                    // get the qlog from the object
                    Object qlogObject = obj.get("qlog");
                    // The qlog arrives as a JSON string inside the status object and is parsed
                    // again into its own object.
                    if (qlogObject != null) {
                        qlog = (JSONObject) parser.parse((String) obj.get("qlog"));
                    }

                    // if a query is set to Cancelled e.g if cancel query is called and async execution returns a query is in Running state,
                    // we do not need to set the status back to the one we have received from the server
                    queryStatus = QQuery.getStatusFromString((String) obj.get("status"));
                    if (queryObj.getQueryStatus() != QQuery.QueryStatus.Cancelled) {
                        m_log.logDebug("QInterface", "GetQlog", "Setting Query Status to", queryStatus.toString());
                        queryObj.setQueryStatus(queryStatus);
                    }
                }
            }

            // if query is set to cancelled from queryObj, we do not need to check for other status since server could set the query to failed. Otherwise, check the Cancelled status from server
            if (queryStatus == QQuery.QueryStatus.Cancelled || queryObj.getQueryStatus() == QQuery.QueryStatus.Cancelled) {
                String[] queryIdParam = {String.valueOf(queryId)};
                queryObj.setQueryStatus(QQuery.QueryStatus.Cancelled);
                // The cancellation exception carries code 101 and the query id as its only
                // parameter.
                throw new OperationCanceledException(101, ULMessageKey.QUERY_CANCELLED.name(), queryIdParam);
            }

            if (queryStatus == QQuery.QueryStatus.Failed) {
                // A failure makes a second request for the command log and puts the extracted
                // error text into the message, after the id and host.
                String[] params = { String.valueOf(queryId), m_host, "\n" + extractErrorFromLog(getQueryLog(queryId)) };
                queryObj.setQueryStatus(queryStatus);
                throw ULDriver.s_ULMessages.createGeneralException(
                        ULMessageKey.QUERY_FAILED.name(), params);
            }

            // Check if qlog is missing

            if (qlog == null) {
                // for Spark, let the caller retry
                if (m_interfaceType.equals(InterfaceType.Spark) && retry)
                {
                    // Returns without recording stats, so the caller's retry starts a new timing.
                    return true;
                }
                throw ULDriver.s_ULMessages.createGeneralException(
                        ULMessageKey.EMPTY_QLOG.name());
            }

            // Check if qlog carries an error in the case of error command not marked as Failed.

            if (qlog.containsKey("messages")) {
                JSONArray messages = (JSONArray) qlog.get("messages");
                for (int i = 0; i < messages.size(); i++) {
                    JSONObject message = (JSONObject) messages.get(i);
                    // The first message with type "ERROR" fails the query with its text, even
                    // though the server did not mark it Failed.
                    if (message.get("message_type").equals("ERROR")) {
                        String[] params = { String.valueOf(queryId), m_host, "\n" + message.get("message") };
                        throw ULDriver.s_ULMessages.createGeneralException(
                                ULMessageKey.QUERY_FAILED.name(), params);
                    }
                }
            }

            // Initialize the result metadata with table ids and column names
            // and type information.

            queryObj.InitializeMetadata(qlog, queryResultObj);

            /*
            At this point we have qlog parsed.
        */
            long end = System.nanoTime();
            long timeTaken = end - start;
            m_log.logInfo("AlvetorJDBC", "Interface", "GetQlog", " query id: " + queryId + " time taken " + timeTaken + "ns");

            // Records the status with the current time rather than a saved completion time.
            setStats(qStats, queryStatus, System.nanoTime());
        } catch (ErrorException | IOException | org.json.simple.parser.ParseException e) {
            // Failures record stats before they propagate, and the cancel and failure exceptions
            // thrown above pass through here as well.
            setStatsBeforeThrowingExcp(qStats, queryStatus);
            throw e;
        }
        return false;
    }

    /**
     * Finds the error text in a command log: first the whole regex match, or else up to ten lines
     * starting at the first line that mentions "exception"; if neither finds anything, it returns
     * the full log.
     */
    private String extractErrorFromLog(String errorLog) {

        Matcher m = QInterface.errorPattern.matcher(errorLog);
        StringBuilder sb = new StringBuilder("");
        if (m.find()) {
            sb.append(m.group());
        }
        // this logic should be used if there is no matcher
        if (sb.toString().equals("")) {
            boolean append = false;
            int count = 0;
            for (String line : errorLog.split("\n")) {
                if (line.toLowerCase().contains("exception")) {
                    append = true;
                }
                if (append) {
                    sb.append(line);
                    sb.append("\n");
                    count += 1;
                }

                // The count is checked after each append, so the tenth kept line is the last one.
                if (count == 10) {
                    break;
                }
            }

        }
        // The text is trimmed and wrapped in single newlines, so "X" comes back as "\nX\n".
        String extracted = sb.toString().trim();
        sb.setLength(0);
        sb.append("\n");
        sb.append(extracted);
        sb.append("\n");
        // "\n\n" means nothing was extracted, and the raw log is returned instead.
        return sb.toString().equals("\n\n") ? errorLog : sb.toString();
    }

    /**
     * Returns the log as plain text; it is not parsed as JSON.
     */
    private String getQueryLog(long queryId) throws IOException, ErrorException {
        String query = "api/v1.2/commands/" + queryId + "/logs";
        return QUtilities.get(query, m_host, m_apiToken, m_proxySettings);
    }

    /*
    Cancel query
 */
    public void CancelQuery(long queryId) throws IOException, ErrorException {
        m_log.logInfo("AlvetorJDBC", "Interface", "CancelQuery", " query id: " + queryId);
        // Sent as a PUT to the command's own URI, which asks the server to stop the command.
        String command = "{\"status\": \"kill\"}";
        String uri = "api/v1.2/commands/" + queryId;

        long start = System.nanoTime();
        String response = QUtilities.put(uri, m_host, m_apiToken, command, m_proxySettings);

        JSONParser parser = new JSONParser();
        Object resultObject = null;
        try {
            // A reply that is not JSON is only logged here, and resultObject stays null when it
            // goes to HandleError.
            resultObject = parser.parse(response);
        } catch (org.json.simple.parser.ParseException e) {
            m_log.logInfo("AlvetorJDBC", "Interface", "CancelQuery", "Parse Exception with query id: " + queryId);
        }
        QUtilities.HandleError(resultObject, m_log);

        long end = System.nanoTime();
        long timeTaken = end - start;
        // Logs the raw response with the time taken, at debug level.
        m_log.logDebug("AlvetorJDBC", "Interface", "CancelQuery", "query id: " + queryId + " time taken: " + timeTaken + "ns response: " + response);
    }

    public String getDatabase() {
        return m_database;
    }

    /**
     * DDLorDMLQuery picks the cast: false expects a QResultForStats and true a
     * QRowCountResultForStats; with stats off it returns null and does not cast.
     */
    public QStats getQStatsObj(boolean DDLorDMLQuery, Object queryResultObj) {
        QStats qStats = null;
        if (isSendStats())  {
            if (!DDLorDMLQuery)
                qStats = ((QResultForStats)queryResultObj).getQStatsQueryDetails();
            else
                qStats = ((QRowCountResultForStats)queryResultObj).getQStatsQueryDetails();
        }
        return qStats;
    }

    /**
     * Polls until the query completes, fails or is cancelled; on completion it loads the rows
     * inline or from cloud storage, and on an Arya parsing failure it reissues the fallback query
     * once and waits for that instead.
     */
    void WaitForQueryToFinish(long queryId, QQuery queryObj, boolean DDLorDMLQuery, Object queryResultObj, String query) throws ErrorException, IOException, org.json.simple.parser.ParseException, InterruptedException {
        m_log.logInfo("AlvetorJDBC", "Interface", "WaitForQueryToFinish", " query id: " + queryId);

        // Wall-clock millis drive the backoff and the total time; nanoTime values are used only
        // for the stats.
        long start = System.currentTimeMillis();
        QStats qStats = getQStatsObj(DDLorDMLQuery, queryResultObj);

        // Tracks the last status recorded for stats, so the stats written on exit match the
        // outcome even when queryObj was not updated.
        QQuery.QueryStatus statsQueryStatus = queryObj.getQueryStatus();
        QQuery.QueryStatus queryStatus = QQuery.QueryStatus.Running;
        JSONObject qlog = null;

        // The 100 is never slept on, because each branch of the backoff below sets sleepTime
        // before the sleep.
        int sleepTime  = 100;
        long queryExecEndTime = System.nanoTime();
        try {
            // The loop ends by break, return or throw, or when another thread marks queryObj as
            // Cancelled.
            while (queryObj.getQueryStatus() != QQuery.QueryStatus.Cancelled) {
                // This condition is only needed if using Reslset for non-DDL-DML queries.
                // If sqlFetch is done before query finishes, we want to cancel this query in the backend
                if (!DDLorDMLQuery && ((QResult) queryResultObj).isSqlFetchDone()) {
                    m_log.logInfo("AlvetorJDBC", "QInterface", "WaitForQueryToFinish", "Cancelled query since SQLFetch has finished.");
                    CancelQuery(queryObj.getQueryId());
                    statsQueryStatus = QQuery.QueryStatus.Cancelled;
                    break;
                }

                Object resultObject = GetQueryStatusWithResult(queryId, queryObj, queryResultObj);

                JSONParser parser = new JSONParser();

                if (resultObject instanceof JSONObject) {
                    JSONObject obj = (JSONObject) resultObject;

                    // Only result queries without streaming need the qlog; the last non-empty one
                    // seen is kept across polls.
                    if (!DDLorDMLQuery && !isStreamingEnabled()) {
                        Object qlogObject = obj.get("qlog");
                        if (qlogObject != null && !obj.get("qlog").toString().isEmpty()) {
                            qlog = (JSONObject) parser.parse((String) obj.get("qlog"));
                        }
                    }

                    // if a query is set to Cancelled e.g if cancel query is called and async execution returns a query is in Running state,
                    // we do not need to set the status back to the one we have received from the server
                    queryStatus = QQuery.getStatusFromString((String) obj.get("status"));
                    if (queryObj.getQueryStatus() != QQuery.QueryStatus.Cancelled) {
                        m_log.logDebug("QInterface", "WaitForQueryToFinish", "Setting Query Status", "to " + queryStatus);
                        // Stats are updated on every poll with the current time, so the latest
                        // status is stored even if the query never completes.
                        setStats(qStats, queryStatus, System.nanoTime());
                        statsQueryStatus = queryStatus;
                        queryObj.setQueryStatus(queryStatus);
                    }
                }

                // if query is set to cancelled from queryObj, we do not need to check for other status since server could set the query to failed. Otherwise, check the Cancelled status from server
                if (queryStatus == QQuery.QueryStatus.Cancelled || queryObj.getQueryStatus() == QQuery.QueryStatus.Cancelled) {
                    String[] queryIdParam = {String.valueOf(queryId)};
                    statsQueryStatus = QQuery.QueryStatus.Cancelled;
                    throw new OperationCanceledException(101, ULMessageKey.QUERY_CANCELLED.name(), queryIdParam);
                }
                if (queryStatus == QQuery.QueryStatus.Failed) {
                    statsQueryStatus = QQuery.QueryStatus.Failed;
                    String error = extractErrorFromLog(getQueryLog(queryId));
                    String[] params = {String.valueOf(queryId), m_host, "\n" + error};

                    // On Arya, a parsing exception triggers a rerun with the fallback query.
                    if (m_interfaceType == InterfaceType.Arya && error.toLowerCase().contains("parsingexception") && query != null) {

                        // Reissue with the fallback query
                        queryObj.setQueryStatus(QQuery.QueryStatus.Running);
                        // Posts the fallback query as a non-metadata command and writes its new id
                        // into queryObj, which the wait below then polls.
                        IssueCommandAndFetchQueryId(query, queryObj, false, DDLorDMLQuery, queryResultObj);

                        // Wait for the reissued query to finish
                        try {
                            WaitForQueryToFinish(queryObj.getQueryId(), queryObj, DDLorDMLQuery, queryResultObj, null);
                            // The rerun has finished; the first query's id is not polled again.
                            return;
                        } catch (ErrorException e) {
                            // If the rerun fails with an ErrorException, the error reported is the
                            // first query's, built from its id and log.
                            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QUERY_FAILED.name(), params);
                        }

                    } else {
                        if (!DDLorDMLQuery) {
                            // For result queries the failure is also recorded on the QResult, so
                            // the result set sees it.
                            queryObj.setQueryStatus(queryStatus);
                            ((QResult) queryResultObj).setQueryStatus(queryStatus);
                        }
                        throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.QUERY_FAILED.name(), params);
                    }
                }
                // Backoff by elapsed time: 50 ms under 10 s, 1 s under 25 s, 2 s after that, so a
                // query still running at 12 s is polled every second.
                if (queryStatus != QQuery.QueryStatus.Completed) {
                    long elapsedTime = System.currentTimeMillis() - start;
                    if (elapsedTime < 10000) {
                        sleepTime = 50;
                    } else if (elapsedTime < 25000) {
                        sleepTime = 1000;
                    } else {
                        sleepTime = 2000;
                    }
                    Thread.sleep(sleepTime);
                } else {
                    // Marks the completion time that goes into the stats on success.
                    queryExecEndTime = System.nanoTime();
                    statsQueryStatus = QQuery.QueryStatus.Completed;
                    LogUtilities.logInfo("Query id " + queryId + " completed.", m_log);

                    if (!DDLorDMLQuery && !isStreamingEnabled()) {
                        QResult result = (QResult) queryResultObj;

                        // For direct execution, the metadata hasn't been initialized yet.
                        if (queryObj.getDirectExecute()) {
                            queryObj.InitializeMetadata(qlog, result);
                        }

                        JSONObject obj = (JSONObject) resultObject;
                        // Inline results
                        Boolean inline = (Boolean) obj.get("inline");
                        if (inline != null && inline && !m_forceInlineFalse) {
                            String executionResult = (String) obj.get("results");
                            // Sometimes the results are partial results, followed by a message "Results are limited by X". Need to handle it and skip this final note
                            if (executionResult.endsWith(".</font>\n")) {
                                final String searchString = "\r\n<font color=red>Results are limited by ";

                                // Search from the end of the string to save time. If the note isn't there, it isn't there and we should quit checking.
                                int resultEndingIndex = executionResult.lastIndexOf(searchString);
                                if (resultEndingIndex != -1) {
                                    executionResult = executionResult.substring(0, resultEndingIndex);
                                }
                            }
                            // All inline rows go to the result in a single string.
                            result.addRows(executionResult, Alvetor.DeleteRow.DeleteNone);
                        }
                        // Handle result placed in an external location.
                        else {
                            // The locations are passed to the storage client chosen in the
                            // constructor, which reads the result files into the QResult.
                            JSONArray resultLocation = (JSONArray) obj.get("result_location");
                            m_log.logInfo("AlvetorJDBC", "Interface",
                                    "WaitForQueryToFinishAndFetchResults",
                                    " Result location for query id " + queryId + " is: " + resultLocation.toString());

                            // Fetch the results from cloud storage.
                            m_client.collectFileListingLatencyAndCallHelper(result, queryObj, resultLocation, m_log);
                        }
                    }
                    // Leaves the loop after completion, whether or not any rows were loaded.
                    break;
                }
            }

            // Query was cancelled, return error

            if (queryObj.getQueryStatus() == QQuery.QueryStatus.Cancelled) {
                String[] queryIdParam = {String.valueOf(queryId)};
                statsQueryStatus = QQuery.QueryStatus.Cancelled;
                // Reached when the loop ended because queryObj was cancelled, and not through a
                // break.
                throw new OperationCanceledException(101, ULMessageKey.QUERY_CANCELLED.name(), queryIdParam);
            }

            long end = System.currentTimeMillis();
            long timeTaken = end - start;
            m_log.logDebug("AlvetorJDBC", "Interface", "WaitForQueryToFinish", " query id: " + queryId + " time taken " + timeTaken + " ms");
            // On success the stats get the completion time captured at Completed, not the time of
            // this call.
            setStats(qStats, statsQueryStatus, queryExecEndTime);
        } catch (ErrorException | IOException | org.json.simple.parser.ParseException | InterruptedException e) {
            // Every failure, including interrupts during sleep, records stats before it is
            // rethrown.
            setStatsBeforeThrowingExcp(qStats, statsQueryStatus);
            throw e;
        }
    }
    /**
     * With stats on, it records the status at the current time, marks the result as not fully sent
     * and starts the stats sender thread right away.
     */
    private void setStatsBeforeThrowingExcp(QStats qStats, QQuery.QueryStatus statsQueryStatus) {
        if (isSendStats()) {
            setStats(qStats, statsQueryStatus, System.nanoTime());
            qStats.setCompleteResultSentToClient(false);
            qStats.startStatsSenderThread(m_log);
        }
    }
    /**
     * Does nothing with stats off; for a cancelled query it also marks the result as incomplete
     * and stores a cancellation message.
     */
    private void setStats(QStats qStats,
                            QQuery.QueryStatus queryStatus, long queryExecEndTime) {
        if (isSendStats()) {
            qStats.setQueryExecEndTime(queryExecEndTime);
            qStats.setQueryStatus(queryStatus);
            if (queryStatus == QQuery.QueryStatus.Cancelled) {
                qStats.setCompleteResultSentToClient(false);
                qStats.setResultToClientExcpMsg("Query Cancelled");
            }
        }

    }
    private Object GetQueryStatusWithResult(long queryId, QQuery queryObj, Object queryResultObj) throws org.json.simple.parser.ParseException, ErrorException, IOException {
        m_log.logFunctionEntrance("AlvetorJDBC", "QInterface", "GetQueryStatusWithResult");
        String uri = "api/v1.2/commands/" + queryId + "/status_with_results?";
        // raw=true asks for results in the reply, while inline=false keeps them out;
        // m_forceInlineFalse decides which.
        if (!m_forceInlineFalse) {
            uri+="raw=true";
        }
        else {
            uri+="inline=false";
        }
        int attemptNum = 0;
        // Starts from queryObj's status and updates it from each parsed reply, even one that
        // HandleError then rejects, so an error reply that reports Failed is not retried.
        QQuery.QueryStatus queryStatus = queryObj.getQueryStatus();
        while (true) {
            try {
                String response = QUtilities.get(uri, m_host, m_apiToken, m_proxySettings);
                JSONParser parser = new JSONParser();
                Object resultObject = parser.parse(response);
                if (resultObject instanceof JSONObject) {
                    JSONObject obj = (JSONObject) resultObject;
                    queryStatus = QQuery.getStatusFromString((String) obj.get("status"));
                }
                QUtilities.HandleError(resultObject, m_log);
                return resultObject;
            } catch (Exception e) {
                // On the last attempt, or once the server reports Failed, the status last seen is
                // written to queryObj before the exception propagates.
                if (attemptNum >= MAX_RETRIES || queryStatus == QQuery.QueryStatus.Failed) {
                    queryObj.setQueryStatus(queryStatus);
                    throw e;
                }
                attemptNum++;
                // The number of retries so far is written to whichever stats result type the
                // caller passed.
                if (isSendStats()) {
                    if (queryResultObj instanceof QResultForStats)
                        ((QResultForStats)queryResultObj).getQStatsQueryDetails().setQueryRetries(attemptNum);
                    else
                        ((QRowCountResultForStats)queryResultObj).getQStatsQueryDetails().setQueryRetries(attemptNum);
                }

                m_log.logDebug("AlvetorJDBC", "Interface", "GetQueryStatusWithResult", "Retrying query id " + queryId + " attempt number " + attemptNum);
            }
        }
    }

    /**
     * Escapes the SQL, lets the subclass build the request body, posts it to m_baseUrl, then
     * stores the returned id in queryObj and the result path in the storage client.
     */
    protected void IssueCommandAndFetchQueryId(String query, QQuery queryObj, boolean isMetadataQuery, boolean DDLOrDMLQuery,
                                               Object queryResult) throws org.json.simple.parser.ParseException, IOException, ErrorException {
        long start = System.nanoTime();
        // Stays -1 when the reply is not a JSON object, and that value is then recorded in the
        // stats.
        long queryId = -1;
        // The SQL is escaped before MakeQueryString, so subclasses receive text ready to embed in
        // a JSON string.
        String issuedQuery = MakeQueryString(escapeJson(query),
                isMetadataQuery, DDLOrDMLQuery);
        m_log.logInfo("AlvetorJDBC", "Interface", "IssueCommandAndFetchQueryId", "query: " + query);

        long startPost = System.nanoTime();
        String response = QUtilities.post(m_baseUrl, m_host, m_apiToken,
                issuedQuery, m_proxySettings);
        long endPost = System.nanoTime(); // to fetch only POST API latency
        JSONParser parser = new JSONParser();
        Object resultObject = parser.parse(response);
        QUtilities.HandleError(resultObject, m_log);

        if (resultObject instanceof JSONObject) {
            JSONObject obj = (JSONObject) resultObject;
            // json-simple parses JSON integers as Long, which this cast depends on.
            queryId = (Long) obj.get("id");
            queryObj.setQueryId(queryId);

            // Store the location where results would be available
            String resultLocation = (String) obj.get("path");
            // The path is stored on the one storage client this instance shares, so each new
            // command replaces the location of the previous one.
            getCloudStorageClient().setResultLocation(resultLocation);
        }

        long end = System.nanoTime();
        long timeTaken = end - start;
        QStats qStats = getQStatsObj(DDLOrDMLQuery, queryResult);
        if (qStats != null) {
            // Latency covers only the POST, and execution time is counted from its end.
            qStats.setPostLatencyAndQueryId(endPost - startPost, queryId);
            qStats.setQueryExecStartTime(endPost);
        }
        m_log.logInfo("AlvetorJDBC", "Interface", "IssueCommandAndFetchQueryId", " query id: " + queryId + " time taken " + timeTaken + "ns");

    }

    protected abstract String MakeQueryString(String query,
                                              boolean isMetadataQuery, boolean DDLOrDMLQuery);

    /**
     * Called by IssueCommandAndFetchQueryId on the raw SQL; subclasses may override it.
     */
    protected String escapeJson(String body) {
        // Escape the text so it can be embedded in a JSON string; the JSON library escapes quotes,
        // backslashes and every control character, so the server reads the text back unchanged.
        return JSONObject.escape(body);
    }

    /**
     * Declared for subclasses; nothing in this class calls it.
     */
    protected abstract JSONArray parseQlog(JSONObject jsonObj)
            throws ErrorException, org.json.simple.parser.ParseException;

    private String detectCloudStorageProvider(String host, String apiToken, ILogger log) throws IOException, ErrorException, org.json.simple.parser.ParseException
    {
        String provider = "";
        // Sent before the storage client exists; the call relies on m_proxySettings having been
        // set by the constructor.
        String response = QUtilities.get("api/v1.2/about", host, apiToken, m_proxySettings);

        JSONParser parser = new JSONParser();
        Object resultObject = parser.parse(response);
        QUtilities.HandleError(resultObject, log);

        try {
            if (resultObject instanceof JSONObject) {
                JSONObject obj = (JSONObject) resultObject;
                // The provider string is later matched exactly against "aws", "azure", "gcp" and
                // "oracle_bmc".
                provider = (String) obj.get("provider");
                log.logInfo("AlvetorJDBC", "QInterface", "detectCloudStorageProvider", "Cloud Storage Provider: " + provider);
            }
        }
        catch (IllegalArgumentException e) {
            // Any IllegalArgumentException is rethrown as a general ErrorException whose message
            // joins the original message and toString, with the original kept as its cause.
            ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.getMessage() + e.toString());
            ex.initCause(e);
            throw ex;
        }
        return provider;
    }
    /**
     * Stores a database name apart from m_database and sets the public flag that says one was
     * given.
     */
    public void setTempDatabase(String in_database) {
        tempDatabaseSet = true;
        temp_database = in_database;
    }

    /**
     * Public and not read in this class; setTempDatabase sets both fields together.
     */
    public boolean tempDatabaseSet = false;
    public String temp_database = "";
}
