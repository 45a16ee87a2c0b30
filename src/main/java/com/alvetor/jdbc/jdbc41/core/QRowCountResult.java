/*
 * Row-count result that never has a count: hasRowCount is false, getRowCount returns -1, and close
 * does nothing.
 */
package com.alvetor.jdbc.jdbc41.core;

import com.simba.dsi.dataengine.interfaces.IRowCountResult;
import com.simba.support.exceptions.ErrorException;

/**
 * The QRowCountResult for the specific JDBC version.
 */
public class QRowCountResult implements IRowCountResult {

    @Override
    public boolean hasRowCount() {
        return false;
    }

    @Override
    public long getRowCount() throws ErrorException {
        return -1;
    }

    @Override
    public void close() {
    }

}
