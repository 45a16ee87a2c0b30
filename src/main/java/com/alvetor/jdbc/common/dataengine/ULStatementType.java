package com.alvetor.jdbc.common.dataengine;

/*
 * Public enum to list the different types of sql statements <br>
 * <li>Select Statement
 * <li>DML statements (insert/update/delete) which return as row count value
 * <li>Procedure Statements
 */
public enum ULStatementType {

    /**
     * Select statement
     */
    SELECT_STATEMENT,

    /**
     * DML statement (insert/update/delete)
     */
    ROW_COUNT_DML_STATEMENT,

    /**
     * Procedure statement
     */
    PROCEDURE_STATEMENT,
}
