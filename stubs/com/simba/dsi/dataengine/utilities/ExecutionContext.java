// Stand-in for the vendor SDK's ExecutionContext (com.simba.dsi.dataengine.utilities): the input
// values of one parameter set.
package com.simba.dsi.dataengine.utilities;

import java.util.ArrayList;

public class ExecutionContext {
    private final ArrayList<ParameterInputValue> m_inputs;

    public ExecutionContext(ArrayList<ParameterInputValue> inputs) {
        m_inputs = inputs;
    }

    public ArrayList<ParameterInputValue> getInputs() {
        return m_inputs;
    }
}
