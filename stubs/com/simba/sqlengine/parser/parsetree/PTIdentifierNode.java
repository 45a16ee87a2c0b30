// Stand-in for the vendor SDK's parse tree (com.simba.sqlengine.parser.parsetree), which no registry
// serves: a name (table, column, function, type, alias) with its case kept.
package com.simba.sqlengine.parser.parsetree;

import com.simba.support.exceptions.ErrorException;

public class PTIdentifierNode implements IPTNode {
    private final String m_identifier;

    public PTIdentifierNode(String identifier) {
        m_identifier = identifier;
    }

    public String getIdentifier() {
        return m_identifier;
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
