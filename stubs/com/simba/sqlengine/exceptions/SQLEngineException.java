// Stand-in for the vendor SDK's SQL engine exception (com.simba.sqlengine.exceptions), which no
// registry serves: an ErrorException raised by the parser and by the parse-tree generators.
package com.simba.sqlengine.exceptions;

import com.simba.support.exceptions.ErrorException;

public class SQLEngineException extends ErrorException {
    public SQLEngineException(String messageKey, String... parameters) {
        super(messageKey, parameters);
    }
}
