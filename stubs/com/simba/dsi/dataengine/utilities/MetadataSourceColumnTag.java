// Stand-in for the vendor SDK's MetadataSourceColumnTag (com.simba.dsi.dataengine.utilities): the
// columns a metadata source is asked for (those of DatabaseMetaData's catalog, schema and column lists).
package com.simba.dsi.dataengine.utilities;

public enum MetadataSourceColumnTag {
    CATALOG_NAME,
    SCHEMA_NAME,
    TABLE_NAME,
    COLUMN_NAME,
    DATA_TYPE,
    DATA_TYPE_NAME,
    COLUMN_SIZE,
    BUFFER_LENGTH,
    DECIMAL_DIGITS,
    NUM_PREC_RADIX,
    NULLABLE,
    REMARKS,
    COLUMN_DEF,
    SQL_DATA_TYPE,
    SQL_DATETIME_SUB,
    CHAR_OCTET_LENGTH,
    ORDINAL_POSITION,
    IS_NULLABLE,
    USER_DATA_TYPE,
    IS_AUTOINCREMENT,
    IS_GENERATEDCOLUMN
}
