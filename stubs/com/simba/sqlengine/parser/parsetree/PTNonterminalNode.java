// Stand-in for the vendor SDK's parse tree (com.simba.sqlengine.parser.parsetree), which no registry
// serves: a nonterminal node holding one child per position; children iterate in
// PTPositionalType order, which is the order the generators read them.
package com.simba.sqlengine.parser.parsetree;

import com.simba.sqlengine.parser.type.PTNonterminalType;
import com.simba.sqlengine.parser.type.PTPositionalType;
import com.simba.support.exceptions.ErrorException;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.Map;

public class PTNonterminalNode extends AbstractPTNonterminalNode {
    private final PTNonterminalType m_type;
    private final Map<PTPositionalType, IPTNode> m_children = new EnumMap<>(PTPositionalType.class);

    public PTNonterminalNode(PTNonterminalType type) {
        m_type = type;
    }

    public PTNonterminalType getNonterminalType() {
        return m_type;
    }

    /** Sets the child at a position (a later call for the same position replaces it). */
    public PTNonterminalNode addChild(PTPositionalType position, IPTNode child) {
        m_children.put(position, child);
        return this;
    }

    /** The child at the position, or null when the node has no such position. */
    public IPTNode getChild(PTPositionalType position) {
        return m_children.get(position);
    }

    public void replaceChild(PTPositionalType position, IPTNode child) {
        if (!m_children.containsKey(position)) {
            throw new IllegalArgumentException(m_type + " has no child at " + position);
        }
        m_children.put(position, child);
    }

    @Override
    public Iterator<IPTNode> getChildItr() {
        return Collections.unmodifiableCollection(m_children.values()).iterator();
    }

    @Override
    public <T> T acceptVisitor(IPTVisitor<T> visitor) throws ErrorException {
        return visitor.visit(this);
    }
}
