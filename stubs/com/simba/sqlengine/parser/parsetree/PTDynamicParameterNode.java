// Stand-in for the vendor SDK's parse tree (com.simba.sqlengine.parser.parsetree), which no registry
// serves: a ? parameter marker.
package com.simba.sqlengine.parser.parsetree;

import com.simba.support.exceptions.ErrorException;

public class PTDynamicParameterNode implements IPTNode {

    @Override
    public boolean isEmptyNode() {
        return false;
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> visitor) throws ErrorException {
        return visitor.visit(this);
    }
}
