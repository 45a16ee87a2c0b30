// Stand-in for the vendor SDK's IRowCountResult (com.simba.dsi.dataengine.interfaces): the outcome of
// a statement that returns a row count.
package com.simba.dsi.dataengine.interfaces;

import com.simba.support.exceptions.ErrorException;

public interface IRowCountResult {
    boolean hasRowCount();

    long getRowCount() throws ErrorException;

    void close();
}
