// Stand-in for the vendor SDK's ParamAlreadyPushedException (com.simba.dsi.exceptions).
package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

public class ParamAlreadyPushedException extends ErrorException {
    public ParamAlreadyPushedException(String messageKey, String... parameters) {
        super(messageKey, parameters);
    }
}
