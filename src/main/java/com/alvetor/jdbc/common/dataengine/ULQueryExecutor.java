/*
 * Adapts one prepared or direct statement to the driver framework's query-executor contract: the
 * constructor prepares the result holder, the pushParamData methods gather bound values per
 * parameter set, and execute rewrites the stored queries into one delimited text and hands it to
 * the QQuery object. Parameter values live in m_paramCache, which pushParamData fills and execute
 * reads through the generators. execute parses each query and substitutes inputs for every
 * parameter set in turn; when parsing is skipped or fails, it falls back to textual replacement in
 * replaceParametersInQuery. Parameter metadata is built lazily as VARCHAR entries, and
 * pushMappedParamTypes refines it only after getMetadataForParameters has been called.
 */
package com.alvetor.jdbc.common.dataengine;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.dataengine.sqlgenerator.PSPTSqlVisitor;
import com.alvetor.jdbc.common.dataengine.sqlgenerator.QHiveQLGenerator;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QAryaInterface;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QQuery;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QRowCountResult;
import com.simba.dsi.dataengine.interfaces.IQueryExecutor;
import com.simba.dsi.dataengine.utilities.ExecutionContext;
import com.simba.dsi.dataengine.utilities.ExecutionContexts;
import com.simba.dsi.dataengine.utilities.ExecutionResults;
import com.simba.dsi.dataengine.utilities.Nullable;
import com.simba.dsi.dataengine.utilities.ParameterInputValue;
import com.simba.dsi.dataengine.utilities.ParameterMetadata;
import com.simba.dsi.dataengine.utilities.ParameterType;
import com.simba.dsi.dataengine.utilities.TypeMetadata;
import com.simba.dsi.exceptions.BadDefaultParamException;
import com.simba.dsi.exceptions.DefaultParamException;
import com.simba.dsi.exceptions.ExecutingException;
import com.simba.dsi.exceptions.OperationCanceledException;
import com.simba.dsi.exceptions.ParamAlreadyPushedException;
import com.simba.dsi.exceptions.ParsingException;
import com.simba.sqlengine.exceptions.SQLEngineException;
import com.simba.sqlengine.parser.PTParser;
import com.simba.sqlengine.parser.parsetree.IPTNode;
import com.simba.support.ILogger;
import com.simba.support.IWarningListener;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ParseException;

public class ULQueryExecutor implements IQueryExecutor {
    private ILogger m_logger;
    private ArrayList<ParameterMetadata> m_parameters = new ArrayList<ParameterMetadata>();

    private int m_parameterCount = 0;

    private QInterface m_queryInterface = null;
    /**
     * Column length given to every parameter's metadata, both when the defaults are built and when
     * mapped types replace them.
     */
    private static final int DEFAULT_COLUMN_LENGTH = 4000;

    private QQuery m_queryObj;

    /**
     * Filled only in the constructor; execute reads its first item as the object that
     * QQuery.ExecuteQuery writes into.
     */
    private ExecutionResults m_results = new ExecutionResults();

    private boolean m_DDLOrDMLQuery;

    /**
     * Statements that execute runs in order; the first one decides whether the Arya create-table
     * path applies.
     */
    private List <String> m_queries = null;

    /**
     * Keyed by parameter set, with one builder per parameter at index parameter number minus one;
     * each builder holds the text accumulated over all pushes for that slot.
     */
    private Map<Integer,StringBuilder[]> m_paramCache = new
            HashMap<Integer, StringBuilder[]>(); // multiple parameters

    public ULQueryExecutor(QQuery queryObj, QInterface queryInterface, Object result,
                           List<String> queries, int parameterCount,
                           boolean isBatchExecute, boolean DDLOrDMLQuery, ILogger logger)
                           throws ErrorException {
        LogUtilities.logFunctionEntrance(logger);
        m_queryObj = queryObj;
        m_queryInterface = queryInterface;
        m_queries = queries;
        m_parameterCount = parameterCount;

        // A batch of DDL/DML queries registers the same row-count object once per query, so three
        // queries give three entries that share one object. A non-DDL/DML statement registers a
        // single result set instead.
        if (DDLOrDMLQuery) {
            if (isBatchExecute) {
                for (int i = 1 ; i <= queries.size(); i++) {
                    m_results.addRowCountResult((QRowCountResult) result);
                }
            }
            else {
                m_results.addRowCountResult((QRowCountResult) result);
            }
        } else {
            m_results.addResultSet((QResult) result);
        }

        m_DDLOrDMLQuery = DDLOrDMLQuery;
        m_logger = logger;
    }

    @Override
    public void cancelExecute() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        try {
            // Only a running query is sent a cancel request, but the status becomes Cancelled in
            // every case, so an idle statement is also marked cancelled.
            if (m_queryObj.getQueryStatus() == QQuery.QueryStatus.Running) {
                m_queryObj.CancelCurrentQuery();
            }
            m_queryObj.setQueryStatus(QQuery.QueryStatus.Cancelled);
        } catch (IOException e) {
            ErrorException ex = ULDriver.s_ULMessages.
                    createGeneralException(ULMessageKey.GeneralException.name(),
                            e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    /**
     * Only logs entry, so a Cancelled status set by cancelExecute on the query object stays in
     * place.
     */
    @Override
    public void clearCancel() {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void clearPushedParamData() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Replaces the map rather than clearing it, so the next pushParamData call starts each
        // parameter set with a new array.
        m_paramCache = new HashMap<Integer, StringBuilder[]>();
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public void execute(ExecutionContexts contexts, IWarningListener warningListener)
            throws BadDefaultParamException, ParsingException, ExecutingException, ErrorException,
            OperationCanceledException {
        LogUtilities.logFunctionEntrance(m_logger, contexts, warningListener);
        try {
            StringBuilder queryBuilder = new StringBuilder();
            // Takes the first registered result; in batch mode every entry is the same object, so
            // the first one stands for all of them.
            Object result =  m_results.getResultItr().next().getResult();

            Iterator<ExecutionContext> inputsIterator = contexts.contextIterator();
            QHiveQLGenerator hiveQLGenerator = new QHiveQLGenerator(m_queryInterface,
                    PSPTSqlVisitor.ParameterReplacementType.TO_INPUT_PARAMETER, inputsIterator,
                    m_paramCache, true, m_logger);
            QHiveQLGenerator hiveQLGeneratorForArya = null;

            StringBuilder hiveQueryBuilder = new StringBuilder();
            // Loads the first input set before any statement is generated; the generation loops
            // below depend on it.
            hiveQLGenerator.generateInputs();

            boolean isSingleQuery = false;
            if (m_queries.size() == 1) {
                isSingleQuery = true;
            }

            // Trims and collapses whitespace so that "create\n  table t" still matches the
            // 12-character prefix check below.
            String firstQuery = m_queries.get(0).trim().replaceAll("\\s+", " ");

            // Testing the length first keeps substring from throwing on short queries such as
            // "select 1".
            boolean isAryaCreateTable = (m_queryInterface.getInterfaceType() == QInterface.InterfaceType.Arya)
                    && isSingleQuery && (firstQuery.length() >= 12) &&
                    firstQuery.substring(0, 12).equalsIgnoreCase("create table");

            if (isAryaCreateTable) {
                // The second generator targets the Hive interface behind Arya and gets no input
                // iterator, so it produces only one Hive form of the create-table statement.
                hiveQLGeneratorForArya = new QHiveQLGenerator(((QAryaInterface) m_queryInterface).getHiveInterface(),
                        PSPTSqlVisitor.ParameterReplacementType.TO_INPUT_PARAMETER, null,
                        m_paramCache, true, m_logger);
                hiveQLGeneratorForArya.generateInputs();
            }

            // If there are parameters, we set direct execute of QQuery to true
            if (m_parameterCount > 0) {
                m_queryObj.setDirectExecute(true);
            }

            for (int i  = 0; i < m_queries.size(); i++) {

                try {
                    // Queries that skip parsing get their parameters replaced textually
                    if (!m_queryInterface.m_skipParsing) {

                        String query = m_queries.get(i);
                        if (m_queryInterface.getInterfaceType() == QInterface.InterfaceType.Presto) {
                            // Strips length limits, so "VARCHAR(20)" becomes "varchar", before the
                            // text reaches the parser.
                            query = query.replaceAll("(?i)varchar\\(\\d+\\)", "varchar");
                        }

                        if (m_queryInterface.getInterfaceType() == QInterface.InterfaceType.Arya) {
                            query = query.replaceAll("`", "");
                        }

                        // A SQLEngineException from parsing or generation is caught below and
                        // sends this query through textual replacement instead.
                        IPTNode parsedQuery = PTParser.parse(query);
                        // Produces one statement per input set: generate with the current inputs,
                        // then advance. With two parameter sets the loop runs twice, and
                        // isSingleQuery turns false, so both statements end with ";".
                        for (boolean inputsGen;;){
                            String newQuery = hiveQLGenerator.generateNewSqlStatement(parsedQuery);
                            //check if some inputs are left to be processed -> then set it to true
                            inputsGen = hiveQLGenerator.generateInputs();

                            // The above two statements need to be in this exact sequence

                            // If processed StatementHQLGenerator generates new inputs, then we have multiple
                            // queries to be added and executed.
                            isSingleQuery = isSingleQuery && !inputsGen;
                            queryBuilder.append(addSemiColonIfNecessary(newQuery, isSingleQuery));
                            if (!inputsGen) {
                                break;
                            }
                        }

                        if (isAryaCreateTable) {
                            String newQuery = hiveQLGeneratorForArya.generateNewSqlStatement(parsedQuery);

                            hiveQueryBuilder.append(addSemiColonIfNecessary(newQuery, isSingleQuery));
                        }
                    } else {
                        // When the interface skips parsing, parameters are replaced in the raw
                        // text.
                        replaceParametersInQuery(i, hiveQLGenerator, queryBuilder, isSingleQuery);
                    }
                } catch (SQLEngineException e) {
                    replaceParametersInQuery(i, hiveQLGenerator, queryBuilder, isSingleQuery);
                }
            }
            // The Hive form is passed only for an Arya create table that produced text; otherwise
            // null is passed.
            String hiveQuery =  (isAryaCreateTable && hiveQueryBuilder.length() != 0) ? hiveQueryBuilder.toString() : null;
            m_queryObj.ExecuteQuery(queryBuilder.toString(), m_DDLOrDMLQuery, result, hiveQuery);

        } catch (IOException | ParseException | InterruptedException e) {
            throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(),
                            e.toString());
        }
    }

    /**
     * Textual counterpart of the parsed loop in execute: one statement is generated per remaining
     * input set. isSingleQuery is a copy here, so setting it to false does not change the caller's
     * value for later queries.
     */
    private void replaceParametersInQuery(final int index,
                                          final QHiveQLGenerator hiveQLGenerator,
                                          final StringBuilder queryBuilder,
                                          boolean isSingleQuery) throws ErrorException {
        boolean inputsGen;
        if (m_parameterCount > 0) {
            // Same order as in execute: generate from the current inputs, then advance, and stop
            // when no input set is left.
            for (; ;) {
                String newQuery = hiveQLGenerator.generateNewSqlStatement(m_queries.get(index),
                        m_parameterCount);
                //check if some inputs are left to be processed -> then set it to true
                inputsGen = hiveQLGenerator.generateInputs();
                isSingleQuery = isSingleQuery && !inputsGen;
                queryBuilder.append(addSemiColonIfNecessary(newQuery, isSingleQuery));
                if (!inputsGen) {
                    break;
                }
            }
        } else {
            // add a semicolon unless this is a single query
            queryBuilder.append(addSemiColonIfNecessary(m_queries.get(index), isSingleQuery));
        }
    }

    /**
     * Joins statements into one text: the query is trimmed, given ";" when it is part of a
     * multi-statement text and lacks one, and always followed by a space. "select 1" becomes
     * "select 1; " in a batch and "select 1 " when single.
     */
    private String addSemiColonIfNecessary(String query, boolean isSingleQuery) {
        query = query.trim();

        if (!query.endsWith(";") && !isSingleQuery) {
            query = query + ";";
        }
        // Add a space for query delimiters
        return query + " ";
    }

    @Override
    public void finalizePushedParamData() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
    }

    @Override
    public ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Built once; later calls return the same list, which pushMappedParamTypes may have
        // modified. With a count of zero the list stays empty.
        if (m_parameters.isEmpty()) {
            for (int i = 1; i <= m_parameterCount; i++ ) {

                // Default column length values
                ParameterMetadata paramMeta = new ParameterMetadata(i, ParameterType.INPUT,
                        Types.VARCHAR);
                paramMeta.setColumnLength(DEFAULT_COLUMN_LENGTH);
                paramMeta.setName("inputParam" + i);

                m_parameters.add(paramMeta);
            }
        }

        return m_parameters;
    }

    @Override
    public int getNumParams() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_parameterCount;
    }

    @Override
    public ExecutionResults getResults() throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        return m_results;
    }

    @Override
    public void pushParamData(int parameterSet, ParameterInputValue value)
            throws BadDefaultParamException, ErrorException {
        LogUtilities.logFunctionEntrance(m_logger, parameterSet, value);

        try {
            StringBuilder[] currentParameterSetInputs;

            // Reuse the inputs already cached for this parameter set
            if (m_paramCache.containsKey(parameterSet)) {
                currentParameterSetInputs = m_paramCache.get(parameterSet);
            } else {
                currentParameterSetInputs = new StringBuilder[m_parameterCount];
            }

            if (currentParameterSetInputs[value.getMetadata().getParameterNumber() - 1] != null) {
                currentParameterSetInputs[value.getMetadata().getParameterNumber() - 1].
                        append(value.getData().getObject().toString());
            } else {
                StringBuilder newInput = new StringBuilder(value.getData().getObject().toString());
                currentParameterSetInputs[value.getMetadata().getParameterNumber() - 1] = newInput;
                // The array is stored here, in the branch that creates the first builder; on a new
                // array every slot is null, so the first push always reaches this branch.
                m_paramCache.put(parameterSet, currentParameterSetInputs);
            }
        } catch (ParamAlreadyPushedException|DefaultParamException e) {
            ErrorException ex = ULDriver.s_ULMessages.
                    createGeneralException(ULMessageKey.GeneralException.name(),
                            e.toString());
            ex.initCause(e);
            throw ex;
        }
    }

    @Override
    public void pushMappedParamTypes(Map<Integer, TypeMetadata> setParameterMetadata)
            throws ErrorException {
        LogUtilities.logFunctionEntrance(m_logger);
        // Types take effect only after getMetadataForParameters has filled the list; before that,
        // this call changes nothing.
        if (!m_parameters.isEmpty()) {
            for (int i = 0; i < m_parameterCount; i++) {
                // The map is read with zero-based keys, so key 0 replaces the metadata of
                // parameter 1. Parameters without an entry keep their VARCHAR default.
                if (setParameterMetadata.get(i) != null) {
                    ParameterMetadata paramMeta = new ParameterMetadata(i + 1,
                            ParameterType.INPUT, setParameterMetadata.get(i),
                            DEFAULT_COLUMN_LENGTH, "inputParam" + (i + 1), false,
                            Nullable.NULLABLE);

                    m_parameters.set(i, paramMeta);
                }
            }
        }
    }
}
