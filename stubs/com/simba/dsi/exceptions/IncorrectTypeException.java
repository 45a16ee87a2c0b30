// Stand-in for the vendor SDK's IncorrectTypeException (com.simba.dsi.exceptions).
package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

public class IncorrectTypeException extends ErrorException {
    public IncorrectTypeException(String messageKey, String... parameters) {
        super(messageKey, parameters);
    }
}
