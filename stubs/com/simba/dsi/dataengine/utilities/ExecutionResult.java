// Stand-in for the vendor SDK's ExecutionResult (com.simba.dsi.dataengine.utilities): one result of
// an execution, a result set or a row count.
package com.simba.dsi.dataengine.utilities;

public class ExecutionResult {
    private final Object m_result;

    public ExecutionResult(Object result) {
        m_result = result;
    }

    public Object getResult() {
        return m_result;
    }
}
