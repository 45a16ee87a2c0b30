// Stand-in for the vendor SDK's ExecutionResults (com.simba.dsi.dataengine.utilities): the results
// of an execution, kept in the order they were registered.
package com.simba.dsi.dataengine.utilities;

import com.simba.dsi.dataengine.impl.DSISimpleResultSet;
import com.simba.dsi.dataengine.interfaces.IRowCountResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExecutionResults {
    private final List<ExecutionResult> m_results = new ArrayList<>();

    public void addResultSet(DSISimpleResultSet resultSet) {
        m_results.add(new ExecutionResult(resultSet));
    }

    public void addRowCountResult(IRowCountResult rowCountResult) {
        m_results.add(new ExecutionResult(rowCountResult));
    }

    public Iterator<ExecutionResult> getResultItr() {
        return m_results.iterator();
    }
}
