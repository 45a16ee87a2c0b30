// Stand-in for the vendor SDK's parse tree (com.simba.sqlengine.parser.parsetree), which no registry
// serves: a visitor with one method per node class.
package com.simba.sqlengine.parser.parsetree;

import com.simba.support.exceptions.ErrorException;

public interface IPTVisitor<T> {
    T visit(PTEmptyNode node) throws ErrorException;

    T visit(PTIdentifierNode node) throws ErrorException;

    T visit(PTFlagNode node) throws ErrorException;

    T visit(PTLiteralNode node) throws ErrorException;

    T visit(PTDynamicParameterNode node) throws ErrorException;

    T visit(PTNonterminalNode node) throws ErrorException;

    T visit(PTListNode node) throws ErrorException;

    T visit(PTDefaultParameterNode node) throws ErrorException;
}
