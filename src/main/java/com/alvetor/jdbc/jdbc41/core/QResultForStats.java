/*
 * Records fetch statistics in a QStats object around normal row reading, and starts the stats
 * sender when closed.
 */
package com.alvetor.jdbc.jdbc41.core;

import com.alvetor.jdbc.common.alvetor.QStats;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

/**
 * Subclass of QResult meant for Stats QueryExecution.
 * This class implements the additional behaviour of starting Stats Threads on
 * close() of the QResult for stats QueryExecution.
 */
public class QResultForStats extends QResult {
    private QStats qStats;

    public QResultForStats(int chunkSize, ILogger logger, QStats qstats) {
        super(chunkSize, logger);
        qStats = qstats;
    }

    public QStats getQStatsQueryDetails() {
        return qStats;
    }

    /**
     * Lets the fetch entry time be recorded only once, on the first row request.
     */
    private boolean firstCallOfNext = true;

    @Override
    protected boolean doMoveToNextRow() throws ErrorException {
        LogUtilities.logFunctionEntrance(getLog());
        if (firstCallOfNext) {
            qStats.setQueryResultFetchEntryTime(System.nanoTime());
            firstCallOfNext = false;
        }

        try {
            return super.doMoveToNextRow();
        } catch (ErrorException ee) {
            // A failed read marks the result as not fully delivered and stores the cause's message
            // when there is one, then rethrows.
            qStats.setCompleteResultSentToClient(false);
            qStats.setResultToClientExcpMsg(ee.getCause() != null ? ee.getCause().getMessage() : ee.getMessage());
            throw ee;
        }
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(getLog());
        // Stats sending starts before the base close marks fetch done.
        qStats.startStatsSenderThread(getLog());
        super.close();
    }
}
