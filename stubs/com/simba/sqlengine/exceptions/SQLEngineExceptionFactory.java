// Stand-in for the vendor SDK's SQL engine exception factory (com.simba.sqlengine.exceptions),
// which no registry serves: builds the SQLEngineExceptions the parser and generators raise.
package com.simba.sqlengine.exceptions;

public final class SQLEngineExceptionFactory {
    private SQLEngineExceptionFactory() {
    }

    /** A tree holds a construct the generator cannot turn into SQL. */
    public static SQLEngineException invalidParseTreeException() {
        return new SQLEngineException("INVALID_PARSETREE");
    }

    /** The parser cannot take the text; the detail says why. */
    public static SQLEngineException syntaxErrorException(String detail) {
        return new SQLEngineException("SYNTAX_ERROR", detail);
    }
}
