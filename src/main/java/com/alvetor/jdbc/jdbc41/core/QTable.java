/*
 * Holds one table's schema, table and catalog names, together with its columns in the order
 * AddColumn adds them. getColumns returns the stored list itself, so the caller sees columns added
 * later and can change the list.
 */
package com.alvetor.jdbc.jdbc41.core;

import com.simba.support.Pair;

import java.util.ArrayList;

/**
 * A table of the service with its columns, each a (name, service type name) pair.
 */
public class QTable {
    private final String m_schemaName;
    private final String m_tableName;
    private final String m_catalogName;
    private ArrayList<Pair<String, String>> m_columns = new ArrayList<>();

    public QTable(String schemaName, String tableName, String catalogName) {
        m_schemaName = schemaName;
        m_tableName = tableName;
        m_catalogName = catalogName;
    }

    public void setNoOfColumns(int noOfColumns) {
        // This only reserves capacity; it neither adds columns nor limits how many can be added.
        m_columns.ensureCapacity(noOfColumns);
    }

    public void AddColumn(String columnName, String columnType) {
        m_columns.add(new Pair<>(columnName, columnType));
    }

    public ArrayList<Pair<String, String>> getColumns() {
        return m_columns;
    }

    public String getSchemaName() {
        return m_schemaName;
    }

    public String getTableName() {
        return m_tableName;
    }

    public String getCatalogName() {
        return m_catalogName;
    }
}
