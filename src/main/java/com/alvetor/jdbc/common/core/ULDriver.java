package com.alvetor.jdbc.common.core;

import com.simba.support.ILogger;
import com.simba.support.JavaLogger;
import com.simba.support.MessageSource;

/**
 * The driver: holds the logger and the message source, and opens connections.
 */
public class ULDriver {
    /**
     * Texts for the ULMessageKey names, from ULMessages.properties beside this class.
     */
    public static final MessageSource s_ULMessages = new MessageSource("com.alvetor.jdbc.common.core.ULMessages");

    private final ILogger m_logger = new JavaLogger("com.alvetor.jdbc");

    public ULConnection createConnection() {
        return new ULConnection(m_logger);
    }
}
