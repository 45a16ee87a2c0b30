// Stand-in for the vendor SDK's parse tree types (com.simba.sqlengine.parser.type), which no
// registry serves: the keyword flags.
package com.simba.sqlengine.parser.type;

public enum PTFlagType {
    ALL,
    ANY,
    ASC,
    DEFAULT,
    DESC,
    DISTINCT,
    IS,
    NOT,
    NOT_NULL,
    NULL,
    PRIMARY_KEY,
    STAR,
    UNIQUE
}
