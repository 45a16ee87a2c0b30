// Stand-in for the vendor SDK's ParsingException (com.simba.dsi.exceptions).
package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

public class ParsingException extends ErrorException {
    public ParsingException(String messageKey, String... parameters) {
        super(messageKey, parameters);
    }
}
