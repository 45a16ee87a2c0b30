// Stand-in for the vendor SDK's ParameterInputValue (com.simba.dsi.dataengine.utilities): the value
// of one input parameter, given whole or pushed in chunks through pushParamData.
package com.simba.dsi.dataengine.utilities;

import com.simba.dsi.exceptions.DefaultParamException;
import com.simba.dsi.exceptions.ParamAlreadyPushedException;

public class ParameterInputValue {
    private final ParameterMetadata m_metadata;
    private final DataWrapper m_data;
    private final boolean m_isPushed;

    public ParameterInputValue(ParameterMetadata metadata, DataWrapper data, boolean isPushed) {
        m_metadata = metadata;
        m_data = data;
        m_isPushed = isPushed;
    }

    public ParameterMetadata getMetadata() {
        return m_metadata;
    }

    public boolean isPushed() {
        return m_isPushed;
    }

    /** The value given whole; a pushed value is read from the pushed chunks instead. */
    public DataWrapper getData() throws DefaultParamException, ParamAlreadyPushedException {
        if (m_isPushed) {
            throw new ParamAlreadyPushedException("PARAM_ALREADY_PUSHED", String.valueOf(m_metadata.getParameterNumber()));
        }
        if (m_data == null) {
            throw new DefaultParamException("DEFAULT_PARAM", String.valueOf(m_metadata.getParameterNumber()));
        }
        return m_data;
    }
}
