// Stand-in for the vendor SDK's message source (com.simba.support): turns a message key and its
// parameters into an ErrorException whose text comes from a resource bundle.
package com.simba.support;

import com.simba.support.exceptions.ErrorException;

import java.text.MessageFormat;
import java.util.ResourceBundle;

public class MessageSource {
    private final ResourceBundle m_messages;

    public MessageSource(String bundleName) {
        m_messages = ResourceBundle.getBundle(bundleName);
    }

    public ErrorException createGeneralException(String messageKey, String... parameters) {
        String text = MessageFormat.format(m_messages.getString(messageKey), (Object[]) parameters);
        return new ErrorException(messageKey, text);
    }
}
