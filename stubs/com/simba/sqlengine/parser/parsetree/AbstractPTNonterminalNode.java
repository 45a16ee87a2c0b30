// Stand-in for the vendor SDK's parse tree (com.simba.sqlengine.parser.parsetree), which no registry
// serves: a node with children (a nonterminal or a list).
package com.simba.sqlengine.parser.parsetree;

import java.util.Iterator;

public abstract class AbstractPTNonterminalNode implements IPTNode {
    /** The children in the order the generators read them. */
    public abstract Iterator<IPTNode> getChildItr();

    @Override
    public boolean isEmptyNode() {
        return false;
    }
}
