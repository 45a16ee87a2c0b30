// Stand-in for the vendor SDK's parse tree (com.simba.sqlengine.parser.parsetree), which no registry
// serves: a literal: its kind and its text (strings unquoted and unescaped).
package com.simba.sqlengine.parser.parsetree;

import com.simba.sqlengine.parser.type.PTLiteralType;
import com.simba.support.exceptions.ErrorException;

public class PTLiteralNode implements IPTNode {
    private final PTLiteralType m_literalType;
    private final String m_value;

    public PTLiteralNode(PTLiteralType literalType, String value) {
        m_literalType = literalType;
        m_value = value;
    }

    public PTLiteralType getLiteralType() {
        return m_literalType;
    }

    public String getStringValue() {
        return m_value;
    }

    @Override
    public boolean isEmptyNode() {
        return false;
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> visitor) throws ErrorException {
        return visitor.visit(this);
    }
}
