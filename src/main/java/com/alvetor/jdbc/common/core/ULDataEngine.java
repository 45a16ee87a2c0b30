/*
 * Turns SQL text into a ULQueryExecutor and builds metadata sources, both over the one QInterface
 * it was given. prepare scans the text once, splitting it at semicolons and counting '?'
 * placeholders outside quotes. It then classifies the first statement by its first word and picks
 * a row-count or row result, using the stats variants when the interface sends stats. Result
 * metadata is fetched up front, through rewrite, only for non-DML text without parameters. IO,
 * parse and interrupt failures are rethrown as ErrorException with the original exception as
 * cause.
 */
package com.alvetor.jdbc.common.core;

import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QQuery;
import com.alvetor.jdbc.common.alvetor.QStats;
import com.alvetor.jdbc.common.dataengine.ULQueryExecutor;
import com.alvetor.jdbc.common.dataengine.ULStatementType;
import com.alvetor.jdbc.common.dataengine.metadata.ULCatalogOnlyMetadataSource;
import com.alvetor.jdbc.common.dataengine.metadata.ULCatalogSchemaOnlyMetadataSource;
import com.alvetor.jdbc.common.dataengine.metadata.ULColumnsMetadataSource;
import com.alvetor.jdbc.common.dataengine.metadata.ULSchemaOnlyMetadataSource;
import com.alvetor.jdbc.common.dataengine.sqlgenerator.PSPTSqlVisitor;
import com.alvetor.jdbc.common.dataengine.sqlgenerator.QHiveQLGenerator;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QResultForStats;
import com.alvetor.jdbc.jdbc41.core.QRowCountResult;
import com.alvetor.jdbc.jdbc41.core.QRowCountResultForStats;
import com.simba.dsi.dataengine.interfaces.IMetadataSource;
import com.simba.dsi.dataengine.utilities.MetadataSourceColumnTag;
import com.simba.dsi.dataengine.utilities.MetadataSourceID;
import com.simba.sqlengine.exceptions.SQLEngineException;
import com.simba.sqlengine.parser.PTParser;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ParseException;

/**
 * Prepares statements into query executors and builds the metadata sources of a connection.
 */
public class ULDataEngine {
    private final QInterface m_interface;
    private final ILogger m_logger;

    public ULDataEngine(QInterface queryInterface, ILogger logger) {
        m_interface = queryInterface;
        m_logger = logger;
    }

    public QInterface getInterface() {
        return m_interface;
    }

    public ULQueryExecutor prepare(String sql) throws ErrorException {
        List<String> queries = new ArrayList<>();
        int parameterCount = 0;
        // A value of 0 means the scan is outside any quote; otherwise it holds the quote character
        // that opened the run.
        char quote = 0;
        int start = 0;
        for (int i = 0; i < sql.length(); i++) {
            char c = sql.charAt(i);
            // Inside a quote only the same character closes it, so ";" and "?" within 'a;b?' are
            // ignored. A doubled quote, as in 'it''s', closes and reopens the run, so the scan
            // stays inside it.
            if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"' || c == '`') {
                quote = c;
            } else if (c == '?') {
                parameterCount++;
            } else if (c == ';') {
                // For "a; b;" the loop adds "a" and "b", and the final call below drops the empty
                // tail.
                addQuery(queries, sql.substring(start, i));
                start = i + 1;
            }
        }
        addQuery(queries, sql.substring(start));

        // The first query alone decides the statement type for the whole batch.
        boolean rowCount = getStatementType(queries.get(0)) == ULStatementType.ROW_COUNT_DML_STATEMENT;
        // Stats objects are made only when the interface has SendStats on; otherwise the plain
        // result classes are used.
        QStats stats = m_interface.isSendStats() ? new QStats(m_interface) : null;
        Object result;
        if (rowCount) {
            result = stats != null ? new QRowCountResultForStats(m_logger, stats) : new QRowCountResult();
        } else {
            result = stats != null ? new QResultForStats(m_interface.getChunkSize(), m_logger, stats)
                    : new QResult(m_interface.getChunkSize(), m_logger);
        }
        QQuery query = new QQuery(m_interface, m_logger);
        if (rowCount) {
            // Issued at execute, where the INSERT handling that runs DESCRIBE applies.
            query.setDirectExecute(true);
        } else if (parameterCount == 0) {
            try {
                // The rewritten text is sent, and the result object receives the returned column
                // metadata.
                query.GetQueryMetadata(rewrite(queries), rowCount, result);
            } catch (IOException | ParseException e) {
                ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.toString());
                ex.initCause(e);
                throw ex;
            }
        }
        // The batch flag is set whenever the text splits into more than one query.
        return new ULQueryExecutor(query, m_interface, result, queries, parameterCount, queries.size() > 1,
                rowCount, m_logger);
    }

    private static void addQuery(List<String> queries, String query) {
        // Blank pieces are dropped unless the list is still empty, so prepare always has a
        // queries.get(0). For ";" the first piece "" is kept and the empty tail is dropped.
        if (!query.trim().isEmpty() || queries.isEmpty()) {
            queries.add(query.trim());
        }
    }

    private static ULStatementType getStatementType(String query) {
        // The first word ends at whitespace or '(', so "SELECT(1)" gives "select". Text that
        // starts with '(' gives "", which falls to the default branch.
        String first = query.trim().split("[\\s(]", 2)[0].toLowerCase();
        switch (first) {
            case "select":
            case "show":
            case "describe":
            case "desc":
            case "with":
            case "explain":
            case "values":
                return ULStatementType.SELECT_STATEMENT;
            default:
                // "{call p(1)}" yields "{call" and "{?=call p}" yields "{?=call". Every other
                // word, such as insert, create or drop, counts as row-count DML.
                return first.startsWith("{call") || first.startsWith("{?") ? ULStatementType.PROCEDURE_STATEMENT
                        : ULStatementType.ROW_COUNT_DML_STATEMENT;
        }
    }

    /**
     * The statement as it is sent: each query rewritten through the parse tree, or as written when
     * parsing is skipped or the parser rejects it; several queries are joined with "; ".
     */
    private String rewrite(List<String> queries) throws ErrorException {
        QHiveQLGenerator generator = new QHiveQLGenerator(m_interface,
                PSPTSqlVisitor.ParameterReplacementType.TO_INPUT_PARAMETER, null, new HashMap<>(), false, m_logger);
        StringBuilder text = new StringBuilder();
        for (String query : queries) {
            String newQuery = query;
            // When parsing is skipped, each query is sent exactly as written.
            if (!m_interface.m_skipParsing) {
                // The same forms as ULQueryExecutor.execute gives the parser.
                String parsed = query;
                if (m_interface.getInterfaceType() == QInterface.InterfaceType.Presto) {
                    // For Presto, lengths are removed from varchar before parsing: "VARCHAR(20)"
                    // becomes "varchar".
                    parsed = parsed.replaceAll("(?i)varchar\\(\\d+\\)", "varchar");
                } else if (m_interface.getInterfaceType() == QInterface.InterfaceType.Arya) {
                    // For Arya, backticks are removed before parsing.
                    parsed = parsed.replaceAll("`", "");
                }
                try {
                    newQuery = generator.generateNewSqlStatement(PTParser.parse(parsed));
                } catch (SQLEngineException e) {
                    // A parse failure keeps the original query, not the Presto or Arya form built
                    // above.
                    newQuery = query;
                }
            }
            newQuery = newQuery.trim();
            // In a batch every query ends with ';'. For ["a", "b"] the text is "a; b; ", and a
            // single query "a" gives "a ".
            if (queries.size() > 1 && !newQuery.endsWith(";")) {
                newQuery += ";";
            }
            text.append(newQuery).append(' ');
        }
        return text.toString();
    }

    /**
     * Builds the metadata source the host asks for, restricted by catalog, schema and table names.
     */
    public IMetadataSource makeNewMetadataSource(MetadataSourceID id, Map<MetadataSourceColumnTag, String> restrictions)
            throws ErrorException {
        // A new stats object, when stats are enabled, is made for each metadata source built.
        QStats stats = m_interface.isSendStats() ? new QStats(m_interface) : null;
        try {
            switch (id) {
                case CATALOG_ONLY:
                    return new ULCatalogOnlyMetadataSource(m_interface, m_logger, stats);
                case SCHEMA_ONLY:
                    return new ULSchemaOnlyMetadataSource(m_interface, m_interface.getDatabase(), m_logger, stats);
                case CATALOG_SCHEMA_ONLY:
                    return new ULCatalogSchemaOnlyMetadataSource(restrictions, m_interface, m_interface.getDatabase(),
                            m_logger, stats);
                // COLUMNS and any other ID that is not listed above get a columns source.
                default:
                    return new ULColumnsMetadataSource(restrictions, m_interface, m_logger, stats);
            }
        } catch (IOException | ParseException | InterruptedException e) {
            ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.toString());
            ex.initCause(e);
            throw ex;
        }
    }
}
