package com.alvetor.jdbc.jdbc41.core;

import com.alvetor.jdbc.common.alvetor.QStats;
import com.simba.support.ILogger;
import com.simba.support.LogUtilities;
import com.simba.support.exceptions.ErrorException;

/*
 * Subclass of QRowCountResult meant for Stats QueryExecution.
 * This class implements the additional behaviour of starting Stats Threads on
 * close() of the QRowCountResult for stats QueryExecution.
 */
public class QRowCountResultForStats extends QRowCountResult {
    private QStats qStats;
    /**
     * Kept here because the parent class holds no logger.
     */
    ILogger log;

    public QRowCountResultForStats(ILogger logger, QStats qstats) {
        super();
        log = logger;
        qStats = qstats;
    }

    public QStats getQStatsQueryDetails() {
        return qStats;
    }

    @Override
    public boolean hasRowCount() {
        // Same as the parent: no row count, -1 from getRowCount.
        return false;
    }

    @Override
    public long getRowCount() throws ErrorException {
        return -1;
    }

    @Override
    public void close() {
        LogUtilities.logFunctionEntrance(log);
        // The stats sender thread is started before the parent close, which does nothing.
        qStats.startStatsSenderThread(log);
        super.close();
    }
}
