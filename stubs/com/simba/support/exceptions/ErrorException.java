// Stand-in for the vendor SDK's ErrorException (com.simba.support.exceptions), which no registry
// serves: an error with a message key, its parameters and the text made from them.
package com.simba.support.exceptions;

public class ErrorException extends Exception {
    private final String m_messageKey;
    private final String[] m_parameters;

    public ErrorException(String messageKey, String message, String[] parameters) {
        super(message);
        m_messageKey = messageKey;
        m_parameters = parameters;
    }

    /** Used where no message text is at hand: the text is the key and its parameters. */
    public ErrorException(String messageKey, String[] parameters) {
        this(messageKey, parameters == null || parameters.length == 0 ? messageKey : messageKey + ": " + String.join(", ", parameters), parameters);
    }

    public String getMessageKey() {
        return m_messageKey;
    }

    public String[] getParameters() {
        return m_parameters;
    }
}
