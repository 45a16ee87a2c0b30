// Stand-in for the vendor SDK's IQueryExecutor (com.simba.dsi.dataengine.interfaces): runs one
// prepared statement for its parameter sets.
package com.simba.dsi.dataengine.interfaces;

import com.simba.dsi.dataengine.utilities.ExecutionContexts;
import com.simba.dsi.dataengine.utilities.ExecutionResults;
import com.simba.dsi.dataengine.utilities.ParameterInputValue;
import com.simba.dsi.dataengine.utilities.ParameterMetadata;
import com.simba.dsi.dataengine.utilities.TypeMetadata;
import com.simba.support.IWarningListener;
import com.simba.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Map;

public interface IQueryExecutor {
    void cancelExecute() throws ErrorException;

    void clearCancel();

    void clearPushedParamData() throws ErrorException;

    void close();

    void execute(ExecutionContexts contexts, IWarningListener warningListener) throws ErrorException;

    void finalizePushedParamData() throws ErrorException;

    ArrayList<ParameterMetadata> getMetadataForParameters() throws ErrorException;

    int getNumParams() throws ErrorException;

    ExecutionResults getResults() throws ErrorException;

    void pushParamData(int parameterSet, ParameterInputValue value) throws ErrorException;

    void pushMappedParamTypes(Map<Integer, TypeMetadata> setParameterMetadata) throws ErrorException;
}
