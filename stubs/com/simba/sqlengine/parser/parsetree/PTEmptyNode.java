// Stand-in for the vendor SDK's parse tree (com.simba.sqlengine.parser.parsetree), which no registry
// serves: the node standing where an optional part is absent.
package com.simba.sqlengine.parser.parsetree;

import com.simba.support.exceptions.ErrorException;

public class PTEmptyNode implements IPTNode {

    @Override
    public boolean isEmptyNode() {
        return true;
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> visitor) throws ErrorException {
        return visitor.visit(this);
    }
}
