// Stand-in for the vendor SDK's parse tree (com.simba.sqlengine.parser.parsetree), which no registry
// serves: a keyword flag (NOT, DISTINCT, ASC, *, PRIMARY KEY ...).
package com.simba.sqlengine.parser.parsetree;

import com.simba.sqlengine.parser.type.PTFlagType;
import com.simba.support.exceptions.ErrorException;

public class PTFlagNode implements IPTNode {
    private final PTFlagType m_flagType;

    public PTFlagNode(PTFlagType flagType) {
        m_flagType = flagType;
    }

    public PTFlagType getFlagType() {
        return m_flagType;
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
