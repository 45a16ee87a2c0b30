// Stand-in for the vendor SDK's parse tree (com.simba.sqlengine.parser.parsetree), which no registry
// serves: a node of the tree PTParser builds and the SQL generators walk.
package com.simba.sqlengine.parser.parsetree;

import com.simba.support.exceptions.ErrorException;

public interface IPTNode {
    /** Calls the visitor's visit method for this node's class and returns what it returns. */
    <T> T acceptVisitor(IPTVisitor<T> visitor) throws ErrorException;

    boolean isEmptyNode();
}
