/*
 * Checks the SQL text that QHiveQLGenerator builds from PTParser trees for the Hive and Presto
 * dialects. It covers functions, casts, joins, unions, predicates, grouping, parameters and DDL.
 * rewrite drives the generator as the executor does: it loads the first parameter set, builds a
 * statement, and builds one more for each further set until generateInputs reports none.
 * Parameterised INSERTs collapse into one multi-row statement, while UPDATEs give one statement
 * per set. The last test covers text the parser or generator rejects, where the generator fills
 * parameters straight into the SQL string.
 */
package com.alvetor.jdbc.common.dataengine.sqlgenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.alvetor.jdbc.common.alvetor.QHiveInterface;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QPrestoInterface;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.ExecutionContext;
import com.simba.dsi.dataengine.utilities.ExecutionContexts;
import com.simba.dsi.dataengine.utilities.ParameterInputValue;
import com.simba.dsi.dataengine.utilities.ParameterMetadata;
import com.simba.dsi.dataengine.utilities.ParameterType;
import com.simba.sqlengine.exceptions.SQLEngineException;
import com.simba.sqlengine.parser.PTParser;
import com.simba.sqlengine.parser.parsetree.IPTNode;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;

/** SQL parsed by PTParser and rewritten by QHiveQLGenerator, driven the way ULQueryExecutor does. */
class SqlRewriteTest {
    /**
     * Built with null and zero arguments; the rewrites below need no connection.
     */
    private static final QInterface HIVE;
    private static final QInterface PRESTO;

    static {
        try {
            HIVE = new QHiveInterface(null, null, null, null, 0, false, null, null, false, false, false);
            PRESTO = new QPrestoInterface(null, null, null, null, 0, null, null, false, false, false, null);
        } catch (Exception e) {
            // A static initializer cannot throw checked exceptions, so they are wrapped.
            throw new ExceptionInInitializerError(e);
        }
    }

    /** One parameter set: strings become VARCHAR values, numbers INTEGER, null a VARCHAR NULL. */
    private static ExecutionContext set(Object... values) throws Exception {
        ArrayList<ParameterInputValue> inputs = new ArrayList<>();
        for (int i = 0; i < values.length; i++) {
            DataWrapper data = new DataWrapper();
            // null counts as text so it gets VARCHAR metadata; any other value must be an Integer
            // or the cast below throws.
            boolean text = values[i] == null || values[i] instanceof String;
            if (values[i] == null) {
                data.setNull(Types.VARCHAR);
            } else if (text) {
                data.setVarChar((String) values[i]);
            } else {
                data.setInteger((Integer) values[i]);
            }
            // Parameters are numbered from 1 in argument order.
            inputs.add(new ParameterInputValue(new ParameterMetadata(i + 1, ParameterType.INPUT,
                    text ? Types.VARCHAR : Types.INTEGER), data, false));
        }
        return new ExecutionContext(inputs);
    }

    /** The statements ULQueryExecutor.execute sends for one query, joined with "; ". */
    private static String rewrite(QInterface qi, String sql, ExecutionContext... sets) throws Exception {
        ExecutionContexts contexts = new ExecutionContexts();
        for (ExecutionContext c : sets) {
            contexts.addContext(c);
        }
        QHiveQLGenerator generator = new QHiveQLGenerator(qi, PSPTSqlVisitor.ParameterReplacementType.TO_INPUT_PARAMETER,
                contexts.contextIterator(), new HashMap<>(), false, null);
        // Called once before the loop, so the first statement is built with the first parameter
        // set.
        generator.generateInputs();
        IPTNode tree = PTParser.parse(sql);
        List<String> out = new ArrayList<>();
        boolean more;
        // do-while builds at least one statement even with no parameter sets, and stops once
        // generateInputs returns false.
        do {
            out.add(generator.generateNewSqlStatement(tree));
            more = generator.generateInputs();
        } while (more);
        return String.join("; ", out);
    }

    @Test
    void scalarFunctionsAndCastFollowTheDialect() throws Exception {
        String sql = "SELECT {fn LEFT(name, 2)}, IFNULL(a, 0) AS z, LOCATE('x', name), CAST(p AS FLOAT), {fn UCASE(name)}"
                + " FROM db.t WHERE a <> -1 AND d = {d '2024-01-31'}";
        // Hive: names get backticks, the {fn} escapes are removed, <> becomes !=, the date escape
        // becomes DATE '...' and the WHERE gets parentheses.
        assertEquals("SELECT LEFT(`name`, 2), IFNULL(`a`, 0) AS `z`, LOCATE('x', `name`), CAST(`p` AS FLOAT), UCASE(`name`)"
                + " FROM `db`.`t` WHERE (`a` != -1 AND `d` = DATE '2024-01-31')", rewrite(HIVE, sql));
        // Presto: LEFT(x, 2) becomes substr(x, 1, 2), IFNULL becomes CASE, LOCATE's arguments swap
        // into strpos, FLOAT becomes double and UCASE becomes upper.
        assertEquals("SELECT substr(\"name\", 1, 2), (CASE WHEN \"a\" IS NULL THEN 0 ELSE \"a\" END) AS \"z\","
                + " strpos(\"name\", 'x'), CAST(\"p\" AS double), upper(\"name\" ) FROM \"db\".\"t\""
                + " WHERE (\"a\" != -1 AND \"d\" = DATE '2024-01-31')", rewrite(PRESTO, sql));
        // A column named like a type is a name; only the type stays bare.
        assertEquals("SELECT CAST(`date` AS DATE), `day` FROM `t`", rewrite(HIVE, "SELECT CAST(date AS DATE), day FROM t"));
    }

    @Test
    void joinsUnionsAndOrdering() throws Exception {
        // INNER JOIN becomes JOIN, alias w gets AS, and the comma before x becomes CROSS JOIN.
        assertEquals("SELECT `t`.`a`, COUNT(DISTINCT `u`.`b`) FROM `t` JOIN `u` ON `t`.`id` = `u`.`id`"
                + " LEFT OUTER JOIN `v` AS `w` ON `w`.`id` = `t`.`id` CROSS JOIN `x` GROUP BY `t`.`a` ORDER BY `t`.`a` DESC LIMIT 10",
                rewrite(HIVE, "SELECT t.a, COUNT(DISTINCT u.b) FROM t INNER JOIN u ON t.id = u.id"
                        + " LEFT OUTER JOIN v w ON w.id = t.id, x GROUP BY t.a ORDER BY t.a DESC LIMIT 10"));
        // The {oj} escape is removed, leaving the join.
        assertEquals("SELECT * FROM `t` LEFT OUTER JOIN `u` ON `t`.`a` = `u`.`a`",
                rewrite(HIVE, "SELECT * FROM {oj t LEFT OUTER JOIN u ON t.a = u.a}"));
        String union = "SELECT a FROM t UNION SELECT a FROM u UNION ALL SELECT 'it''s' FROM w";
        // UNION becomes UNION DISTINCT, and the doubled quote in 'it''s' becomes \' for Hive but
        // stays doubled for Presto.
        assertEquals("SELECT `a` FROM `t` UNION DISTINCT SELECT `a` FROM `u` UNION ALL SELECT 'it\\'s' FROM `w`", rewrite(HIVE, union));
        assertEquals("SELECT \"a\" FROM \"t\" UNION DISTINCT SELECT \"a\" FROM \"u\" UNION ALL SELECT 'it''s' FROM \"w\"",
                rewrite(PRESTO, union));
    }

    @Test
    void predicatesAndSubqueries() throws Exception {
        // Each AND nests its left side in parentheses, and OR, which binds loosest, wraps the
        // whole AND chain.
        assertEquals("SELECT CASE `k` WHEN 1 THEN 'a' ELSE 'b' END FROM `t` WHERE ((((`a` IN (1, 2) AND `b` NOT LIKE 'x%')"
                + " AND `c` IS NULL) AND `d` > ANY (SELECT `e` FROM `u`)) OR (NOT EXISTS (SELECT 1 FROM `v`)))",
                rewrite(HIVE, "SELECT CASE k WHEN 1 THEN 'a' ELSE 'b' END FROM t WHERE a IN (1, 2) AND b NOT LIKE 'x%'"
                        + " AND c IS NULL AND d > ANY (SELECT e FROM u) OR NOT EXISTS (SELECT 1 FROM v)"));
    }

    @Test
    void prestoDropsGroupByOnAnAggregateColumn() throws Exception {
        String sql = "SELECT a, COUNT(1) FROM t GROUP BY 2 HAVING COUNT(1) > 1";
        assertEquals("SELECT `a`, COUNT(1) FROM `t` GROUP BY 2 HAVING COUNT(1) > 1", rewrite(HIVE, sql));
        // Presto drops GROUP BY 2, since column 2 is the aggregate COUNT(1).
        assertEquals("SELECT \"a\", COUNT(1) FROM \"t\" HAVING COUNT(2) > 1", rewrite(PRESTO, sql));
        // GROUP BY 1 names a plain column, so Presto keeps it.
        assertEquals("SELECT \"a\", COUNT(1) FROM \"t\" GROUP BY 1", rewrite(PRESTO, "SELECT a, COUNT(1) FROM t GROUP BY 1"));
    }

    @Test
    void insertWithTwoParameterSetsBecomesOneStatement() throws Exception {
        String sql = "INSERT INTO t (name, n) VALUES (?, ?)";
        // Two parameter sets become one INSERT with two VALUES rows; Hive adds TABLE and escapes
        // the quote with a backslash.
        assertEquals("INSERT INTO TABLE `t` (`name`, `n`) VALUES ('O\\'Neil', 1), ('b', 2)",
                rewrite(HIVE, sql, set("O'Neil", 1), set("b", 2)));
        assertEquals("INSERT INTO \"t\" (\"name\", \"n\") VALUES ('O''Neil', 1), ('b', 2)",
                rewrite(PRESTO, sql, set("O'Neil", 1), set("b", 2)));
    }

    @Test
    void nullAndBooleanParameters() throws Exception {
        // A null parameter is written as NULL with no quotes.
        assertEquals("INSERT INTO TABLE `t` (`name`, `n`) VALUES (NULL, 1)",
                rewrite(HIVE, "INSERT INTO t (name, n) VALUES (?, ?)", set(null, 1)));
        // A boolean parameter given as the quoted text '1' is sent as true.
        DataWrapper flag = new DataWrapper();
        flag.setVarChar("'1'");
        ExecutionContext bool = new ExecutionContext(new ArrayList<>(List.of(
                new ParameterInputValue(new ParameterMetadata(1, ParameterType.INPUT, Types.BOOLEAN), flag, false))));
        assertEquals("SELECT `a` FROM `t` WHERE `b` = true", rewrite(HIVE, "SELECT a FROM t WHERE b = ?", bool));
    }

    @Test
    void updateDeleteCreateAndCall() throws Exception {
        // Unlike INSERT, each parameter set gives its own UPDATE, and the literal b = 3 repeats in
        // both.
        assertEquals("UPDATE `t` SET `a` = 'v1', `b` = 3 WHERE `c` = 'x'; UPDATE `t` SET `a` = 'v2', `b` = 3 WHERE `c` = 'x'",
                rewrite(HIVE, "UPDATE t SET a = ?, b = 3 WHERE c = 'x'", set("v1"), set("v2")));
        assertEquals("DELETE FROM \"s\".\"t\" WHERE \"a\" BETWEEN 1 AND 2", rewrite(PRESTO, "DELETE FROM s.t WHERE a BETWEEN 1 AND 2"));
        assertEquals("SELECT EXTRACT(YEAR FROM \"d\") FROM \"t\"", rewrite(PRESTO, "SELECT EXTRACT(YEAR FROM d) FROM t"));
        // The parser rejects a DEFAULT clause.
        assertThrows(SQLEngineException.class, () -> PTParser.parse("CREATE TABLE t (a INT DEFAULT 1)"));
        // INTEGER becomes int, DECIMAL(10,2) keeps its precision and scale, and the PRIMARY KEY
        // clause is kept.
        assertEquals("CREATE TABLE `t` (`id` int NOT NULL, `d` DECIMAL(10, 2),PRIMARY KEY (`id`))",
                rewrite(HIVE, "CREATE TABLE t (id INTEGER NOT NULL, d DECIMAL(10,2), PRIMARY KEY (id))"));
        // The {call} escape comes out as { CALL ... } with the parameter filled in as 'x'.
        assertEquals("{ CALL `s`.`p` (1, 'x') }", rewrite(HIVE, "{call s.p(1, ?)}", set("x")));
    }

    @Test
    void rejectedTextTakesTheTextualPath() throws Exception {
        // A misspelled keyword and a SHOW statement both fail to parse, which sends them down the
        // textual path.
        assertThrows(SQLEngineException.class, () -> PTParser.parse("SELEC a FROM t"));
        assertThrows(SQLEngineException.class, () -> PTParser.parse("SHOW TABLES LIKE ?"));
        // The generator rejects DROP TABLE; the executor then replaces parameters in the text.
        assertThrows(SQLEngineException.class, () -> rewrite(HIVE, "DROP TABLE t"));
        ExecutionContexts contexts = new ExecutionContexts();
        // Two parameter sets, one for each textual statement below.
        contexts.addContext(set("a%"));
        contexts.addContext(set("v"));
        QHiveQLGenerator generator = new QHiveQLGenerator(HIVE, PSPTSqlVisitor.ParameterReplacementType.TO_INPUT_PARAMETER,
                contexts.contextIterator(), new HashMap<>(), false, null);
        generator.generateInputs();
        // The first set fills the ? with the quoted 'a%'.
        assertEquals("SHOW TABLES LIKE 'a%'", generator.generateNewSqlStatement("SHOW TABLES LIKE ?", 1));
        // The next call takes the second set, 'v', and a ? inside a quoted literal stays as text.
        assertEquals("SELECT * FROM t WHERE a = 'v' AND b = '?'",
                generator.generateNewSqlStatement("SELECT * FROM t WHERE a = ? AND b = '?'", 1));
    }
}
