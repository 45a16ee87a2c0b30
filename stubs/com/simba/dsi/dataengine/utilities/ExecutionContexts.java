// Stand-in for the vendor SDK's ExecutionContexts (com.simba.dsi.dataengine.utilities): the
// parameter sets of one execution, in order.
package com.simba.dsi.dataengine.utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ExecutionContexts {
    private final List<ExecutionContext> m_contexts = new ArrayList<>();

    public void addContext(ExecutionContext context) {
        m_contexts.add(context);
    }

    public Iterator<ExecutionContext> contextIterator() {
        return m_contexts.iterator();
    }
}
