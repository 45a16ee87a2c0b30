package com.alvetor.jdbc.jdbc41.core;

/**
 * A schema of the service, with the catalog it belongs to ("" where the interface has none).
 */
public class QSchema {
    private final String m_schemaName;
    private final String m_catalogName;

    public QSchema(String schemaName, String catalogName) {
        m_schemaName = schemaName;
        m_catalogName = catalogName;
    }

    public String getSchemaName() {
        return m_schemaName;
    }

    public String getCatalogName() {
        return m_catalogName;
    }
}
