// Stand-in for the vendor SDK's parse tree types (com.simba.sqlengine.parser.type), which no
// registry serves: the kinds of list node.
package com.simba.sqlengine.parser.type;

public enum PTListType {
    COALESCE_LIST,
    COLUMN_DEFINITION_LIST,
    COLUMN_NAME_LIST,
    DATA_TYPE_ATTRIBUTE_LIST,
    GROUPBY_EXPRESSION_LIST,
    PARAMETER_LIST,
    ROW_VALUE_LIST,
    SEARCHED_WHEN_CLAUSE_LIST,
    SELECT_LIST,
    SET_CLAUSE_LIST,
    SIMPLE_WHEN_CLAUSE_LIST,
    SORT_SPECIFICATION_LIST,
    TABLE_CONSTRAINT_DEFINITION_LIST,
    TABLE_REFERENCE_LIST,
    TABLE_VALUE_LIST,
    VALUE_LIST
}
