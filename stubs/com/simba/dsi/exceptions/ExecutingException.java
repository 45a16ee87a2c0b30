// Stand-in for the vendor SDK's ExecutingException (com.simba.dsi.exceptions).
package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

public class ExecutingException extends ErrorException {
    public ExecutingException(String messageKey, String... parameters) {
        super(messageKey, parameters);
    }
}
