// Stand-in for the vendor SDK's DefaultParamException (com.simba.dsi.exceptions).
package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

public class DefaultParamException extends ErrorException {
    public DefaultParamException(String messageKey, String... parameters) {
        super(messageKey, parameters);
    }
}
