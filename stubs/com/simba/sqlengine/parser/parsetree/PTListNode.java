// Stand-in for the vendor SDK's parse tree (com.simba.sqlengine.parser.parsetree), which no registry
// serves: a list node whose children keep the order of the text.
package com.simba.sqlengine.parser.parsetree;

import com.simba.sqlengine.parser.type.PTListType;
import com.simba.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PTListNode extends AbstractPTNonterminalNode {
    private final PTListType m_type;
    private final List<IPTNode> m_children = new ArrayList<>();

    public PTListNode(PTListType type) {
        m_type = type;
    }

    public PTListType getListType() {
        return m_type;
    }

    public PTListNode addChild(IPTNode child) {
        m_children.add(child);
        return this;
    }

    public IPTNode getChild(int index) {
        return m_children.get(index);
    }

    public int getNumChildren() {
        return m_children.size();
    }

    @Override
    public Iterator<IPTNode> getChildItr() {
        return Collections.unmodifiableList(m_children).iterator();
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> visitor) throws ErrorException {
        return visitor.visit(this);
    }
}
