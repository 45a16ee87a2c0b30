// Stand-in for the vendor SDK's OperationCanceledException (com.simba.dsi.exceptions): raised when a
// running operation was cancelled.
package com.simba.dsi.exceptions;

import com.simba.support.exceptions.ErrorException;

public class OperationCanceledException extends ErrorException {
    public OperationCanceledException(int code, String messageKey, String[] parameters) {
        super(messageKey, parameters);
    }
}
