// Stand-in for the remote command service (the api/v1.2 REST endpoints) that the driver's QInterface
// classes call. It runs each command's SQL in an in-memory H2 database (MySQL mode), answers in the
// reply shapes the driver reads, and writes non-inline or streamed results to the cloud storage
// stand-in (CloudStorage). Started by main(port, API token, provider) or by tests through start().
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class CommandService {
    /** Schemas of H2 that the service does not show as databases. */
    private static final String HIDDEN = "('information_schema', 'public', 'system_jdbc')";
    private static final Set<String> s_liveDatabases = new HashSet<>();
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"),
            TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS"),
            TIMESTAMP_TZ = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS xxx"),
            TIME_TZ = DateTimeFormatter.ofPattern("HH:mm:ss.SSS xxx");
    private static final Pattern USE = Pattern.compile("(?is)use\\s+(\\S+)"),
            DESCRIBE = Pattern.compile("(?is)(?:describe|desc)\\s+(\\S+)"),
            SHOW_CATALOGS = Pattern.compile("(?is)show\\s+catalogs(?:\\s+like\\s+'((?:[^']|'')*)')?"),
            COMMAND_PATH = Pattern.compile("commands/(\\d+)(/status_with_results|/logs|/send_driver_stats)?");

    private final HttpServer m_server;
    private final ExecutorService m_threads = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "command-service-standin");
        t.setDaemon(true);
        return t;
    });
    private final String m_apiToken, m_provider, m_dbName;
    private final Connection m_db;
    private final Map<Long, Command> m_commands = new ConcurrentHashMap<>();
    // Shared by all instances, so two services in one JVM never write results to the same storage path.
    private static final AtomicLong s_nextId = new AtomicLong(1000);
    private final List<JSONObject> m_stats = new ArrayList<>();
    private CloudStorage m_storage;
    private volatile long m_runningDelay = 0;
    private volatile int m_rowsPerFile = 0;
    private volatile boolean m_singleFile = false;
    private int m_qlogsToOmit = 0;

    /** One submitted command and what running it produced. */
    private static class Command {
        final long id;
        final String path;
        volatile String status = "running";
        String finalStatus;
        List<String[]> columns;     // name, type; null when no statement gave rows
        List<String[]> rows;
        String log;
        boolean omitQlog, filesWritten, dirFiles;

        Command(long id) {
            this.id = id;
            this.path = "/results/" + id + "/result";
        }
    }

    private CommandService(int port, String apiToken, String provider) throws Exception {
        m_apiToken = apiToken;
        m_provider = provider;
        synchronized (s_liveDatabases) {
            // The database name is the catalog Presto queries see; "hive" unless another instance holds it.
            String name = "hive";
            for (int i = 2; s_liveDatabases.contains(name); i++) {
                name = "hive" + i;
            }
            s_liveDatabases.add(name);
            m_dbName = name;
        }
        m_db = DriverManager.getConnection("jdbc:h2:mem:" + m_dbName + ";MODE=MySQL;DATABASE_TO_LOWER=TRUE");
        try (Statement st = m_db.createStatement()) {
            st.execute("CREATE SCHEMA \"default\"");
            st.execute("CREATE SCHEMA system_jdbc");
            st.execute("CREATE ALIAS system_jdbc.type_name FOR 'standin.CommandService.prestoType'");
            st.execute("CREATE VIEW system_jdbc.schemas AS SELECT schema_name AS table_schem, catalog_name AS table_catalog"
                    + " FROM information_schema.schemata WHERE schema_name NOT IN " + HIDDEN);
            st.execute("CREATE VIEW system_jdbc.tables AS SELECT table_catalog AS table_cat, table_schema AS table_schem,"
                    + " table_name, table_type FROM information_schema.tables WHERE table_schema NOT IN " + HIDDEN);
            st.execute("CREATE VIEW system_jdbc.columns AS SELECT table_catalog AS table_cat, table_schema AS table_schem,"
                    + " table_name, column_name, system_jdbc.type_name(data_type, COALESCE(character_maximum_length,"
                    + " numeric_precision), numeric_scale) AS type_name, ordinal_position"
                    + " FROM information_schema.columns WHERE table_schema NOT IN " + HIDDEN);
        }
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        m_server.createContext("/", this::handle);
        m_server.setExecutor(m_threads);
        m_server.start();
    }

    public static CommandService start(int port, String apiToken, String provider) throws Exception {
        return new CommandService(port, apiToken, provider);
    }

    public String url() {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + "/";
    }

    /** Each new command stays "running" this long (its result files are written during that time). */
    public void setRunningDelayMillis(long ms) {
        m_runningDelay = ms;
    }

    /** Rows per result file under <location>.dir; 0 puts all rows in one file. */
    public void setRowsPerFile(int rows) {
        m_rowsPerFile = rows;
    }

    /** Non-inline results as one tab-separated file at <location> instead of files under <location>.dir. */
    public void setSingleFile(boolean singleFile) {
        m_singleFile = singleFile;
    }

    /** The next n commands report no qlog (as a command whose log is not ready yet does). */
    public synchronized void omitNextQlogs(int n) {
        m_qlogsToOmit = n;
    }

    /** Stats bodies received through send_driver_stats, in arrival order. */
    public synchronized List<JSONObject> receivedStats() {
        return new ArrayList<>(m_stats);
    }

    /** Runs SQL directly in the database, e.g. to set up tables for a test. */
    public void execute(String sql) throws SQLException {
        synchronized (m_db) {
            m_db.setSchema("default");
            try (Statement st = m_db.createStatement()) {
                st.execute(sql);
            }
        }
    }

    public void stop() {
        m_server.stop(0);
        m_threads.shutdownNow();
        for (Command c : m_commands.values()) {
            c.status = c.status.equals("running") ? "cancelled" : c.status;
        }
        try {
            m_db.close();
        } catch (SQLException e) {
            // the in-memory database is gone either way
        }
        synchronized (s_liveDatabases) {
            s_liveDatabases.remove(m_dbName);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: CommandService <port> <api token> <aws|azure|gcp|oracle_bmc>");
            System.exit(2);
        }
        CommandService service = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Command service stand-in listening on " + service.url());
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+", "");
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (!m_apiToken.equals(ex.getRequestHeaders().getFirst("X-AUTH-TOKEN"))) {
                error(ex, 401, "Invalid Token");
                return;
            }
            if (!path.startsWith("api/v1.2/")) {
                error(ex, 404, "Not found: " + path);
                return;
            }
            path = path.substring("api/v1.2/".length());
            Matcher cm = COMMAND_PATH.matcher(path);
            if (method.equals("GET") && path.equals("about")) {
                JSONObject about = new JSONObject();
                about.put("provider", m_provider);
                reply(ex, about);
            } else if (method.equals("GET") && path.equals("account")) {
                reply(ex, storage().account(m_provider));
            } else if (method.equals("GET") && path.equals("accounts/creds")) {
                reply(ex, storage().creds(m_provider));
            } else if (method.equals("GET") && path.equals("accounts/get_creds")) {
                reply(ex, storage().getCreds(m_provider));
            } else if (method.equals("POST") && path.equals("commands")) {
                submit(ex, query);
            } else if (cm.matches()) {
                Command c = m_commands.get(Long.parseLong(cm.group(1)));
                String what = cm.group(2) == null ? "" : cm.group(2);
                if (c == null) {
                    error(ex, 404, "Command " + cm.group(1) + " not found");
                } else if (method.equals("GET") && what.equals("/status_with_results")) {
                    status(ex, c, "false".equals(query.get("inline")));
                } else if (method.equals("GET") && what.equals("/logs")) {
                    send(ex, 200, "text/plain", c.log == null ? "" : c.log);
                } else if (method.equals("PUT") && what.isEmpty()) {
                    kill(ex, c);
                } else if (method.equals("PUT") && what.equals("/send_driver_stats")) {
                    stats(ex, c);
                } else {
                    error(ex, 404, "Not found: " + path);
                }
            } else if (method.equals("GET") && path.equals("hive")) {
                if ("true".equals(query.get("describe"))) {
                    describePage(ex, query);
                } else {
                    JSONArray schemas = new JSONArray();
                    schemas.addAll(schemas());
                    reply(ex, schemas);
                }
            } else if (method.equals("GET") && path.startsWith("hive/")) {
                describeSchema(ex, path.substring("hive/".length()));
            } else {
                error(ex, 404, "Not found: " + path);
            }
        } catch (Exception e) {
            error(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private synchronized CloudStorage storage() throws Exception {
        if (m_storage == null) {
            m_storage = CloudStorage.start();
        }
        return m_storage;
    }

    private synchronized CloudStorage startedStorage() {
        return m_storage;
    }

    private void submit(HttpExchange ex, Map<String, String> query) throws Exception {
        String type = query.get("command_type");
        JSONObject body;
        try {
            body = parseBody(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (ParseException | ClassCastException e) {
            error(ex, 422, "Request body is not a JSON object: " + e);
            return;
        }
        Object text = body.get(body.containsKey("sql") ? "sql" : "query");
        if (type == null || !type.matches("HiveCommand|PrestoCommand|SparkCommand|SqlCommand")) {
            error(ex, 422, "Unsupported command_type: " + type);
            return;
        } else if (!(text instanceof String)) {
            error(ex, 422, "The command needs a query");
            return;
        } else if (type.equals("SparkCommand") && query.get("app_id") == null) {
            error(ex, 422, "A Spark command needs an app_id");
            return;
        }
        Command c = new Command(s_nextId.getAndIncrement());
        synchronized (this) {
            c.omitQlog = m_qlogsToOmit > 0;
            m_qlogsToOmit = Math.max(0, m_qlogsToOmit - 1);
        }
        run(c, type, (String) text);
        m_commands.put(c.id, c);
        long delay = m_runningDelay;
        if (delay <= 0) {
            writeFiles(c, 0);
            c.status = c.finalStatus;
        } else {
            Thread t = new Thread(() -> {
                long end = System.currentTimeMillis() + delay;
                writeFiles(c, delay);
                try {
                    Thread.sleep(Math.max(0, end - System.currentTimeMillis()));
                } catch (InterruptedException e) {
                    return;
                }
                synchronized (c) {
                    if (c.status.equals("running")) {
                        c.status = c.finalStatus;
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }
        JSONObject reply = new JSONObject();
        reply.put("id", c.id);
        reply.put("path", c.path);
        reply.put("status", c.status);
        reply.put("command_type", type);
        reply(ex, reply);
    }

    private void status(HttpExchange ex, Command c, boolean notInline) throws Exception {
        JSONObject reply = new JSONObject();
        String status = c.status;
        reply.put("id", c.id);
        reply.put("status", status);
        if (c.columns != null && !c.omitQlog) {
            reply.put("qlog", qlog(c.columns));
        } else if (c.finalStatus.equals("done") && !c.omitQlog) {
            reply.put("qlog", "{}");
        }
        if (status.equals("done")) {
            if (notInline && c.columns != null) {
                CloudStorage storage = storage();
                writeFiles(c, 0);
                JSONArray location = new JSONArray();
                location.add(storage.resultLocation(m_provider, c.path));
                if (c.dirFiles) {
                    location.add(location.get(0) + (m_provider.equals("gcp") ? ".dir/" : ".dir"));
                }
                reply.put("inline", false);
                reply.put("result_location", location);
            } else {
                reply.put("inline", true);
                reply.put("results", c.columns == null ? "" : render(c.rows, 0, c.rows.size(), '\t'));
            }
        }
        reply(ex, reply);
    }

    private void kill(HttpExchange ex, Command c) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply = new JSONObject();
        try {
            if (!"kill".equals(parseBody(body).get("status"))) {
                error(ex, 422, "Only {\"status\": \"kill\"} is supported");
                return;
            }
        } catch (ParseException | ClassCastException e) {
            error(ex, 422, "Request body is not a JSON object: " + e);
            return;
        }
        synchronized (c) {
            if (c.status.equals("running")) {
                c.status = "cancelled";
            }
        }
        reply.put("kill_succeeded", String.valueOf(c.status.equals("cancelled")));
        reply.put("status", c.status);
        reply(ex, reply);
    }

    private void stats(HttpExchange ex, Command c) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            Object stats = new JSONParser().parse(body);
            synchronized (this) {
                m_stats.add((JSONObject) stats);
            }
        } catch (ParseException | ClassCastException e) {
            error(ex, 422, "Stats are not a JSON object: " + e);
            return;
        }
        JSONObject reply = new JSONObject();
        reply.put("message", "Stats received for command " + c.id);
        reply.put("job_enqueued", true);
        reply(ex, reply);
    }

    // ---------------------------------------------------------------- running commands

    /** Runs the statements of a command and records its columns, rows, log and final status. */
    private void run(Command c, String type, String text) {
        // A SqlCommand in Hive form (backtick identifiers) runs as a Hive command does.
        boolean hive = !type.equals("PrestoCommand") && !(type.equals("SqlCommand") && text.indexOf('`') < 0);
        StringBuilder log = new StringBuilder();
        synchronized (m_db) {
            try {
                m_db.setSchema("default");
                for (String stmt : split(text, hive)) {
                    Matcher use = USE.matcher(stmt), describe = DESCRIBE.matcher(stmt), catalogs = SHOW_CATALOGS.matcher(stmt);
                    // Hive's set and Presto's SET SESSION change session settings in those
                    // engines. Here any statement that starts with "set" is skipped and has no
                    // effect.
                    if (stmt.toLowerCase().matches("(?s)set(\\s.*)?")) {
                        continue;
                    } else if (use.matches()) {
                        String name = unquote(use.group(1));
                        // Only the part after the last dot becomes the H2 schema. In Presto, USE
                        // catalog.schema also switches the catalog. Here the catalog part is
                        // dropped, so later unqualified names resolve in that schema of this one
                        // database.
                        m_db.setSchema(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
                    } else if (describe.matches()) {
                        describe(c, unquote(describe.group(1)).toLowerCase(), hive);
                    } else if (!hive && catalogs.matches()) {
                        // Presto lists every configured catalog. Here the only row is this H2
                        // database's own name (hive, or hive2 and onwards), so the LIKE pattern
                        // filters just that one name.
                        try (PreparedStatement ps = m_db.prepareStatement("SELECT catalog_name AS \"Catalog\" FROM"
                                + " information_schema.information_schema_catalog_name WHERE catalog_name LIKE ?")) {
                            ps.setString(1, catalogs.group(1) == null ? "%" : catalogs.group(1).replace("''", "'"));
                            capture(c, ps.executeQuery(), hive);
                        }
                    } else {
                        try (Statement st = m_db.createStatement()) {
                            // Every other statement runs in H2 in MySQL mode after rewrite. The
                            // SQL accepted, the functions available and the error texts therefore
                            // follow H2, not Hive or Presto.
                            if (st.execute(rewrite(stmt, hive))) {
                                capture(c, st.getResultSet(), hive);
                            }
                        }
                    }
                    log.append("OK\n");
                }
                c.finalStatus = "done";
            } catch (SQLException e) {
                // Syntax errors and unknown types are what the service's parser reports as ParsingException.
                boolean parsing = e.getErrorCode() == 42000 || e.getErrorCode() == 42001 || e.getErrorCode() == 50004;
                log.append("FAILED: ").append(parsing ? "ParsingException" : "SQLException").append(": ")
                        .append(e.getMessage()).append('\n');
                c.columns = null;
                c.finalStatus = "error";
            }
        }
        c.log = log.toString();
    }

    private void describe(Command c, String name, boolean hive) throws SQLException {
        int dot = name.lastIndexOf('.');
        String schema = dot < 0 ? m_db.getSchema() : name.substring(0, dot), table = name.substring(dot + 1);
        List<String[]> rows = new ArrayList<>();
        try (PreparedStatement ps = m_db.prepareStatement("SELECT column_name, data_type, COALESCE(character_maximum_length,"
                + " numeric_precision), numeric_scale FROM information_schema.columns WHERE table_schema = ?"
                + " AND table_name = ? ORDER BY ordinal_position")) {
            ps.setString(1, schema);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    rows.add(new String[] {rs.getString(1), typeName(rs.getString(2), rs.getLong(3), rs.getInt(4), !hive)});
                }
            }
        }
        if (rows.isEmpty()) {
            throw new SQLException("Table not found " + name, "42S02", 42102);
        }
        c.columns = new ArrayList<>();
        // Hive's DESCRIBE returns col_name, data_type and comment, and Presto's returns Column,
        // Type, Extra and Comment. Here both return just two columns, col_name and data_type,
        // typed string or varchar.
        c.columns.add(new String[] {"col_name", hive ? "string" : "varchar"});
        c.columns.add(new String[] {"data_type", hive ? "string" : "varchar"});
        c.rows = rows;
    }

    /** Keeps the columns (with the service's type names) and rows of a statement's result. */
    private static void capture(Command c, ResultSet rs, boolean hive) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        c.columns = new ArrayList<>();
        c.rows = new ArrayList<>();
        for (int i = 1; i <= n; i++) {
            c.columns.add(new String[] {md.getColumnLabel(i),
                    typeName(md.getColumnTypeName(i), md.getPrecision(i), md.getScale(i), !hive)});
        }
        while (rs.next()) {
            String[] row = new String[n];
            for (int i = 1; i <= n; i++) {
                row[i - 1] = format(rs, i);
            }
            c.rows.add(row);
        }
        rs.close();
    }

    private static String format(ResultSet rs, int i) throws SQLException {
        Object o = rs.getObject(i);
        if (o == null) {
            return null;
        } else if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        } else if (o instanceof java.sql.Timestamp) {
            return rs.getObject(i, LocalDateTime.class).format(TIMESTAMP);
        } else if (o instanceof java.sql.Time) {
            return rs.getObject(i, LocalTime.class).format(TIME);
        } else if (o instanceof OffsetDateTime) {
            return ((OffsetDateTime) o).format(TIMESTAMP_TZ);
        } else if (o instanceof OffsetTime) {
            return ((OffsetTime) o).format(TIME_TZ);
        } else if (o instanceof byte[]) {
            return new String((byte[]) o, StandardCharsets.UTF_8);
        }
        return o.toString();
    }

    /** H2 type name to the service's: Hive names, or Presto names when presto is set. */
    static String typeName(String h2Type, long precision, int scale, boolean presto) {
        String t = h2Type.toLowerCase();
        switch (t) {
            case "character varying":
            case "character large object":
                return precision > 0 && precision < 1000000000 && t.equals("character varying")
                        ? "varchar(" + precision + ")" : presto ? "varchar" : "string";
            case "character": return "char(" + precision + ")";
            case "integer": return presto ? "integer" : "int";
            case "numeric":
            case "decimal": return "decimal(" + precision + "," + scale + ")";
            case "real": return presto ? "real" : "float";
            case "double precision":
            case "decfloat": return "double";
            case "binary":
            case "binary varying":
            case "binary large object": return presto ? "varbinary" : "binary";
            case "null": return presto ? "varchar" : "string";
            default: return t;
        }
    }

    /** Called by H2 for system.jdbc.columns (see the alias made at start). */
    public static String prestoType(String h2Type, Long precision, Integer scale) {
        return typeName(h2Type, precision == null ? 0 : precision, scale == null ? 0 : scale, true);
    }

    private static String qlog(List<String[]> columns) {
        JSONArray schema = new JSONArray();
        for (String[] col : columns) {
            JSONObject c = new JSONObject();
            c.put("ColumnName", col[0]);
            c.put("ColumnType", col[1]);
            schema.add(c);
        }
        JSONObject tables = new JSONObject(), qlog = new JSONObject();
        tables.put("-1", schema);
        qlog.put("QBOL-QUERY-SCHEMA", tables);
        return qlog.toJSONString();
    }

    /** Rows from..to as text: columns joined by the delimiter, each row ending in a newline, \N for NULL. */
    private static String render(List<String[]> rows, int from, int to, char delimiter) {
        StringBuilder sb = new StringBuilder();
        for (String[] row : rows.subList(from, to)) {
            for (int i = 0; i < row.length; i++) {
                sb.append(i > 0 ? String.valueOf(delimiter) : "").append(row[i] == null ? "\\N" : row[i]);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Writes a finished result to cloud storage once (only when the storage stand-in runs): one
     * tab-separated file at the location, or files of \001-separated rows under <location>.dir,
     * spread over spreadMillis so that a streaming reader sees them appear while the command runs.
     */
    private void writeFiles(Command c, long spreadMillis) {
        CloudStorage storage = startedStorage();
        List<String[]> rows;
        synchronized (c) {
            if (storage == null || c.columns == null || c.filesWritten) {
                return;
            }
            c.filesWritten = true;
            c.dirFiles = !m_singleFile;
            rows = c.rows;
        }
        String location = storage.resultLocation(m_provider, c.path);
        if (!c.dirFiles) {
            storage.put(m_provider, location, render(rows, 0, rows.size(), '\t').getBytes(StandardCharsets.UTF_8));
            return;
        }
        int perFile = m_rowsPerFile > 0 ? m_rowsPerFile : Math.max(1, rows.size());
        int files = Math.max(1, (rows.size() + perFile - 1) / perFile);
        for (int f = 0; f < files && !c.status.equals("cancelled"); f++) {
            int from = f * perFile, to = Math.min(rows.size(), from + perFile);
            String part = location + String.format(".dir/part-%05d", f);
            storage.put(m_provider, part, render(rows, from, to, '\001').getBytes(StandardCharsets.UTF_8));
            if (spreadMillis > 0 && f + 1 < files) {
                try {
                    Thread.sleep(spreadMillis / files);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------- metadata (api/v1.2/hive)

    private List<String> schemas() throws SQLException {
        List<String> schemas = new ArrayList<>();
        synchronized (m_db) {
            try (Statement st = m_db.createStatement();
                 ResultSet rs = st.executeQuery("SELECT schema_name FROM information_schema.schemata WHERE schema_name"
                         + " NOT IN " + HIDDEN + " ORDER BY schema_name")) {
                while (rs.next()) {
                    schemas.add(rs.getString(1));
                }
            }
        }
        return schemas;
    }

    /** Tables of all schemas, per_page at a time; an empty "schemas" object past the last page. */
    private void describePage(HttpExchange ex, Map<String, String> query) throws Exception {
        int perPage, page;
        try {
            perPage = Integer.parseInt(query.getOrDefault("per_page", "100"));
            page = Integer.parseInt(query.getOrDefault("page", "1"));
        } catch (NumberFormatException e) {
            error(ex, 422, "per_page and page must be numbers");
            return;
        }
        JSONObject schemas = new JSONObject();
        synchronized (m_db) {
            try (PreparedStatement ps = m_db.prepareStatement("SELECT table_schema, table_name FROM information_schema.tables"
                    + " WHERE table_schema NOT IN " + HIDDEN + " ORDER BY table_schema, table_name LIMIT ? OFFSET ?")) {
                ps.setInt(1, perPage);
                ps.setInt(2, Math.max(0, page - 1) * perPage);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        JSONArray tables = (JSONArray) schemas.computeIfAbsent(rs.getString(1), k -> new JSONArray());
                        tables.add(describeTable(rs.getString(1), rs.getString(2)));
                    }
                }
            }
        }
        JSONObject reply = new JSONObject();
        reply.put("schemas", schemas);
        reply(ex, reply);
    }

    private void describeSchema(HttpExchange ex, String schema) throws Exception {
        schema = URLDecoder.decode(schema, StandardCharsets.UTF_8).toLowerCase();
        if (!schemas().contains(schema)) {
            error(ex, 404, "Database " + schema + " not found");
            return;
        }
        JSONArray tables = new JSONArray();
        synchronized (m_db) {
            try (PreparedStatement ps = m_db.prepareStatement("SELECT table_name FROM information_schema.tables"
                    + " WHERE table_schema = ? ORDER BY table_name")) {
                ps.setString(1, schema);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        tables.add(describeTable(schema, rs.getString(1)));
                    }
                }
            }
        }
        reply(ex, tables);
    }

    /** {"<table>": {"columns": [{"name", "type"}]}} with Hive type names. */
    private JSONObject describeTable(String schema, String table) throws SQLException {
        JSONArray columns = new JSONArray();
        try (PreparedStatement ps = m_db.prepareStatement("SELECT column_name, data_type, COALESCE(character_maximum_length,"
                + " numeric_precision), numeric_scale FROM information_schema.columns WHERE table_schema = ?"
                + " AND table_name = ? ORDER BY ordinal_position")) {
            ps.setString(1, schema);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    JSONObject col = new JSONObject();
                    col.put("name", rs.getString(1));
                    col.put("type", typeName(rs.getString(2), rs.getLong(3), rs.getInt(4), false));
                    columns.add(col);
                }
            }
        }
        JSONObject desc = new JSONObject(), entry = new JSONObject();
        desc.put("columns", columns);
        entry.put(table, desc);
        return entry;
    }

    // ---------------------------------------------------------------- SQL text

    /** Splits on ';' outside quotes (Hive literals may hold backslash escapes); drops empty statements. */
    static List<String> split(String text, boolean hive) {
        List<String> statements = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (quote != 0 && hive && quote == '\'' && ch == '\\' && i + 1 < text.length()) {
                cur.append(ch).append(text.charAt(++i));
                continue;
            }
            if (quote == 0 && ch == ';') {
                statements.add(cur.toString().trim());
                cur.setLength(0);
                continue;
            }
            if (quote == 0 && (ch == '\'' || ch == '"' || ch == '`')) {
                quote = ch;
            } else if (quote == ch) {
                quote = 0;
            }
            cur.append(ch);
        }
        statements.add(cur.toString().trim());
        statements.removeIf(String::isEmpty);
        return statements;
    }

    /**
     * Makes a statement runnable by H2: system.jdbc tables map to the views made at start; in Hive
     * form, Hive type names and INSERT INTO TABLE are translated and backslash escapes in string
     * literals become standard SQL literals. Quoted text is otherwise copied unchanged.
     */
    static String rewrite(String sql, boolean hive) {
        StringBuilder out = new StringBuilder(), plain = new StringBuilder();
        int i = 0;
        while (i <= sql.length()) {
            char ch = i < sql.length() ? sql.charAt(i) : 0;
            if (ch != '\'' && ch != '"' && ch != '`' && ch != 0) {
                plain.append(ch);
                i++;
                continue;
            }
            String p = plain.toString().replaceAll("(?i)\\bsystem\\.jdbc\\.", "system_jdbc.");
            if (hive) {
                // Of the Hive type names, only string and float are renamed. Others, such as map
                // or struct, reach H2 unchanged.
                p = p.replaceAll("(?i)\\bstring\\b", "varchar").replaceAll("(?i)\\bfloat\\b", "real")
                        .replaceAll("(?i)^(\\s*insert\\s+into)\\s+table\\b", "$1");
            }
            out.append(p);
            plain.setLength(0);
            if (ch == 0) {
                break;
            }
            StringBuilder literal = new StringBuilder();
            int j = i + 1;
            for (; j < sql.length(); j++) {
                char d = sql.charAt(j);
                // Hive also reads \r, \b, \0 and \Z in single-quoted literals. Only \n and \t are
                // translated here; any other escaped character, such as the r of \r, is kept as
                // itself.
                if (hive && ch == '\'' && d == '\\' && j + 1 < sql.length()) {
                    char e = sql.charAt(++j);
                    literal.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
                } else if (d == ch && j + 1 < sql.length() && sql.charAt(j + 1) == ch) {
                    literal.append(d);
                    j++;
                } else if (d == ch) {
                    break;
                } else {
                    literal.append(d);
                }
            }
            String q = String.valueOf(ch);
            out.append(ch).append(literal.toString().replace(q, q + q)).append(ch);
            i = j + 1;
        }
        return out.toString();
    }

    private static String unquote(String name) {
        return name.replaceAll("[`\"]", "");
    }

    // ---------------------------------------------------------------- helpers

    /** Parses a JSON object body; the driver escapes ' as \' inside JSON strings, read here as '. */
    static JSONObject parseBody(String body) throws ParseException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < body.length(); i++) {
            char ch = body.charAt(i);
            if (ch == '\\' && i + 1 < body.length()) {
                char next = body.charAt(++i);
                if (next != '\'') {
                    sb.append(ch);
                }
                sb.append(next);
            } else {
                sb.append(ch);
            }
        }
        return (JSONObject) new JSONParser().parse(sb.toString());
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
                query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void reply(HttpExchange ex, Object json) throws IOException {
        send(ex, 200, "application/json", json instanceof JSONObject ? ((JSONObject) json).toJSONString()
                : ((JSONArray) json).toJSONString());
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JSONObject error = new JSONObject(), reply = new JSONObject();
        error.put("error_code", code);
        error.put("error_message", message);
        reply.put("error", error);
        send(ex, code, "application/json", reply.toJSONString());
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
