// Stand-in for the vendor SDK's DSISimpleResultSet (com.simba.dsi.dataengine.impl): the base of a
// forward-only result set; moveToNextRow and closeCursor call the subclass's doMoveToNextRow and
// doCloseCursor.
package com.simba.dsi.dataengine.impl;

import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.MetadataColumn;
import com.simba.support.exceptions.ErrorException;

import java.util.ArrayList;

public abstract class DSISimpleResultSet {
    public boolean moveToNextRow() throws ErrorException {
        return doMoveToNextRow();
    }

    public void closeCursor() throws ErrorException {
        doCloseCursor();
    }

    protected abstract boolean doMoveToNextRow() throws ErrorException;

    protected abstract void doCloseCursor() throws ErrorException;

    /** Puts into data the value of column iColumn (0-based) of the current row; true if more remains. */
    public abstract boolean getData(int iColumn, long iOffset, long iMaxSize, DataWrapper data) throws ErrorException;

    public abstract ArrayList<MetadataColumn> getSelectColumns() throws ErrorException;

    public abstract long getRowCount() throws ErrorException;

    public abstract boolean hasRowCount();

    public abstract boolean hasMoreRows() throws ErrorException;

    public abstract boolean supportsHasMoreRows();

    public abstract void close();
}
