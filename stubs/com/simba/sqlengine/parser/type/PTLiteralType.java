// Stand-in for the vendor SDK's parse tree types (com.simba.sqlengine.parser.type), which no
// registry serves: the kinds of literal (SINT signed, USINT unsigned integer).
package com.simba.sqlengine.parser.type;

public enum PTLiteralType {
    APPROXNUM,
    CHARSTR,
    DATATYPE,
    DATE,
    DECIMAL,
    NULL,
    SINT,
    TIME,
    TIMESTAMP,
    USINT
}
