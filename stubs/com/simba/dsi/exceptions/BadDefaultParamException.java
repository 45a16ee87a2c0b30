// Stand-in for the vendor SDK's BadDefaultParamException (com.simba.dsi.exceptions).
package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

public class BadDefaultParamException extends ErrorException {
    public BadDefaultParamException(String messageKey, String... parameters) {
        super(messageKey, parameters);
    }
}
