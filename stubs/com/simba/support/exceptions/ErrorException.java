// Stand-in for the vendor SDK's ErrorException (com.simba.support.exceptions), which no registry
// serves: an error with a message key and the text made from it and its parameters.
package com.simba.support.exceptions;

public class ErrorException extends Exception {
    private final String m_messageKey;

    public ErrorException(String messageKey, String message) {
        super(message);
        m_messageKey = messageKey;
    }

    /** Used where no message text is at hand: the text is the key and its parameters. */
    public ErrorException(String messageKey, String[] parameters) {
        this(messageKey, parameters == null || parameters.length == 0 ? messageKey : messageKey + ": " + String.join(", ", parameters));
    }

    public String getMessageKey() {
        return m_messageKey;
    }
}
