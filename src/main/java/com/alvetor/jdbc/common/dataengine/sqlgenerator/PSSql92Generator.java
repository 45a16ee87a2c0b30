/*
 * Turns a parsed SQL tree back into SQL text. Its generate methods build the text for individual
 * node kinds: they render children by passing the shared visitor to acceptVisitor, then join the
 * pieces with keywords and separators. Parameter values from execution contexts are serialized
 * into quoted string literals, taken either from the pushed-value cache keyed by parameter set
 * number or from each input's VARCHAR data, and handed out in order by getParameterInputValue.
 * Fields carry state through a render: the input list and its index, the parameter set number, the
 * column counters and column maps, the keyword flag, and a map that routes a sorted select's ORDER
 * BY into the SELECT it wraps. Subqueries save and restore the column state so nested rendering
 * leaves the outer query's state as it was.
 */
package com.alvetor.jdbc.common.dataengine.sqlgenerator;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.simba.dsi.dataengine.utilities.ExecutionContext;
import com.simba.dsi.dataengine.utilities.ParameterInputValue;
import com.simba.dsi.exceptions.DefaultParamException;
import com.simba.dsi.exceptions.IncorrectTypeException;
import com.simba.dsi.exceptions.ParamAlreadyPushedException;
import com.simba.sqlengine.parser.parsetree.AbstractPTNonterminalNode;
import com.simba.sqlengine.parser.parsetree.IPTNode;
import com.simba.sqlengine.parser.parsetree.PTFlagNode;
import com.simba.sqlengine.parser.parsetree.PTIdentifierNode;
import com.simba.sqlengine.parser.parsetree.PTListNode;
import com.simba.sqlengine.parser.parsetree.PTLiteralNode;
import com.simba.sqlengine.parser.parsetree.PTNonterminalNode;
import com.simba.sqlengine.parser.type.PTFlagType;
import com.simba.sqlengine.parser.type.PTListType;
import com.simba.sqlengine.parser.type.PTNonterminalType;
import com.simba.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Instances keep input, parameter-set and column state between calls, so one generator follows one
 * statement's rendering and its executions. The constructor arguments decide whether limits render
 * as TOP or LIMIT and where parameter values come from.
 */
public class PSSql92Generator implements ISqlGenerator {

    /* Stores the inputs for the parameters in the current query. */
    protected List<String> m_inputs = new ArrayList<String>();

    /* The index of the next input. */
    protected int inputIndex = 0;

    /* An Iterator over the inputs of the execution. */
    protected Iterator<ExecutionContext> m_inputsIterator;

    /* How parameters are replaced in the generated query. */
    protected final PSPTSqlVisitor.ParameterReplacementType m_parameterReplacementType;

    /* Number of the next parameter set to serialize; key into the parameter cache. */
    protected int parameterSetCount = 1;

    /* If true, use Top syntax instead of LIMIT clause. */
    protected final boolean m_useTop;

    /* Sql visitor. */
    protected final PSPTSqlVisitor m_visitor;

    /*
     * Keeps track of what column in the list is executing.
     */
    protected int m_columnListCounter = 0;
    /**
     * Saved before a subquery and put back after it, together with m_columnListCounter, so a
     * nested query cannot change the outer query's value position.
     */
    protected int m_valueListCounter = 0;

    /*
     * Keep track of what column position in the current column list is a Boolean value
     */
    protected Map<String, Integer> m_booleanColumnMap = new HashMap<String, Integer>();
    /**
     * Cleared with m_booleanColumnMap, and copied and restored with it around a subquery; the
     * timestamp map and list below follow the same rule.
     */
    protected List<Integer> m_booleanColumnPositionList = new ArrayList<Integer>();
    protected Map<String, Integer> m_timestampColumnMap = new HashMap<String, Integer>();
    protected List<Integer> m_timestampColumnPositionList = new ArrayList<Integer>();
    protected boolean isInsertQuery = false;
    /* True while a type name or an EXTRACT field is rendered, where a keyword stands and not a name. */
    protected boolean m_isKeywordExpected = false;
    /**
     * Set back to false whenever the column-position state is cleared, and saved and restored
     * around a subquery like the maps and lists.
     */
    protected boolean describeHasExecuted = false;

    // Cache of pushed parameter values, keyed by parameter set number
    protected Map<Integer, StringBuilder[]> m_paramCache;

    /**
     * Defaults are TOP syntax, the TO_NULL_PARAMETER replacement, no execution inputs and an empty
     * cache. With no iterator, generateInputs always returns false, and getParameterInputValue
     * needs an iterator whenever m_inputs has been used up.
     */
    public PSSql92Generator()
    {
        this(true, PSPTSqlVisitor.ParameterReplacementType.TO_NULL_PARAMETER, null, new HashMap<>());
    }

    public PSSql92Generator(boolean useTop, 
                            PSPTSqlVisitor.ParameterReplacementType parameterReplacementType,
                            Iterator<ExecutionContext> inputsIterator,
                            Map<Integer, StringBuilder[]> paramCache)
    {
        // The iterator and cache are stored as given, so contexts consumed here are consumed for
        // whoever else holds the iterator, and entries added to the same map later are still seen
        // when inputs are serialized.
        m_useTop = useTop;
        m_parameterReplacementType = parameterReplacementType;
        m_inputsIterator = inputsIterator;
        m_paramCache = paramCache;
        // The visitor is created last and given this generator; the generate methods render their
        // children by passing m_visitor to acceptVisitor, so output goes through this one visitor.
        m_visitor = new PSPTSqlVisitor(this);
    }

    /**
     * Resets the visitor's parameter count before rendering, for a statement rendered from
     * scratch; generateSqlStatement leaves the count as it is.
     */
    public String generateNewSqlStatement(IPTNode root)
        throws ErrorException
    {
        m_visitor.resetParameterCount();
        return generateSqlStatement(root);
    }

    @Override
    public String generateSqlStatement(IPTNode root) 
        throws ErrorException
    {
        // The root's acceptVisitor hands the whole subtree to m_visitor and returns the SQL text
        // built from it.
        return root.acceptVisitor(m_visitor);
    }

    /**
     * Reports the visitor's count rather than keeping one here, so it reflects every parameter met
     * since the last reset or setParameterCount.
     */
    public int getParameterCount()
    {
        return m_visitor.getParameterCount();
    }

    public PSPTSqlVisitor.ParameterReplacementType getParameterReplacementType()
    {
        return m_parameterReplacementType;
    }

    /**
     * Hands out serialized inputs in order, loading the next execution context only when every
     * value already loaded has been used. Example: with m_inputs empty and a context holding two
     * parameters, the first call loads both and returns the first, leaving inputIndex at 1; the
     * second call returns the other; the third loads the next context.
     */
    public String getParameterInputValue() throws ErrorException
    {
        String retString;
        // Loading happens here without a hasNext check, so a caller must not ask for more values
        // than the remaining contexts supply; m_inputsIterator.next() throws once the iterator is
        // exhausted.
        if(inputIndex >= m_inputs.size())
        {
            ArrayList<ParameterInputValue> in = m_inputsIterator.next().getInputs();
            List<String> newInputs = serializeInputs(in);
            m_inputs.addAll(newInputs);
        }
        // The index is not reset in this class, so values accumulate in m_inputs across contexts
        // and positions are counted over all of them.
        retString = m_inputs.get(inputIndex++);
        return retString;
    }

    /**
     * Serializes the next context's inputs onto m_inputs and reports whether there was one; it
     * returns false when there is no iterator or it is exhausted. generateInsertList calls it to
     * decide whether to render another VALUES row.
     */
    public boolean generateInputs() throws ErrorException
    {
        if(null != m_inputsIterator && m_inputsIterator.hasNext())
        {
            List<String> newInputs = serializeInputs(m_inputsIterator.next().getInputs());
            m_inputs.addAll(newInputs);
            return true;
        }
        return false;
    }

    /**
     * Empties the boolean and timestamp column maps and lists in place and clears
     * describeHasExecuted; the column and value counters are left untouched.
     */
    protected void clearColumnPositionDataStructures() {
        m_booleanColumnMap.clear();
        m_booleanColumnPositionList.clear();
        m_timestampColumnMap.clear();
        m_timestampColumnPositionList.clear();
        describeHasExecuted = false;
    }

    /**
     * Turns one context's inputs into quoted string literals in parameter order. Each call
     * serializes one parameter set and moves parameterSetCount on by one, so the nth call reads
     * cache entry n. An empty input list yields an empty list but still advances the count.
     */
    protected List<String> serializeInputs(ArrayList<ParameterInputValue> inputs) throws ErrorException
    {
        List<String> serializedInputs = new ArrayList<String>();
        for(ParameterInputValue input : inputs)
        {
            try
            {
                String inputString = null;
                // Pushed inputs take their value from the cache instead of from getData.
                if(input.isPushed())
                {
                    // Parameter numbers start at 1 while the cached array is indexed from 0.
                    // Example: parameter 3 of the second set is read from m_paramCache.get(2)[2],
                    // and the StringBuilder's content is taken as a String.
                    inputString = m_paramCache.get(parameterSetCount)[input.getMetadata().getParameterNumber() - 1].toString();
                } else {
                    // Each value that was not pushed is read as VARCHAR text, so it is emitted as
                    // a quoted string whatever its SQL type.
                    inputString = input.getData().getVarChar();
                }
                // Both sources go through the same escaping; a null value becomes an empty string
                // there, so it ends up as '' rather than NULL.
                inputString = escapeSingleQuotes(inputString);

                inputString = "'" + inputString + "'";
                serializedInputs.add(inputString);
            }
            catch(IncorrectTypeException | DefaultParamException | ParamAlreadyPushedException e)
            {
                // The three DSI exception types are folded into one general driver error whose
                // message is the original exception text, with the original kept as its cause.
                ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.toString());
                ex.initCause(e);
                throw ex;
            }
        }
        // Reached only after every input in the set was serialized; if one throws, the count is
        // not advanced.
        parameterSetCount++;
        return serializedInputs;
    }

    /**
     * Escapes with backslashes, unlike generateCharacterLiteral, which doubles quotes. Example:
     * O'Brien becomes O\'Brien, and x\ becomes x\\, so the closing quote added by the caller is
     * not preceded by a lone backslash.
     */
    private String escapeSingleQuotes(String inputString)
    {
        if (inputString == null)
        {
            inputString = "";
        }
        // Escape backslashes first so an input cannot cancel the quote escape
        inputString = inputString.replace("\\", "\\\\").replace("'", "\\'");
        return inputString;
    }

    /**
     * Renders the first child of the node in parentheses, in a fresh column-tracking state. The
     * outer query's boolean and timestamp column state, column and value counters and describe flag
     * are put back afterwards.
     */
    public String generateSubQuery(PTNonterminalNode ptNonterminalNode)
            throws ErrorException
    {
        //Maintain a reference to current state to restore after generating the subquery
        boolean tempDescribeHasExecuted = describeHasExecuted;
        // Copies are kept rather than references: clearColumnPositionDataStructures empties these
        // collections in place, so a saved reference would be emptied too and the outer state
        // lost.
        Map<String, Integer> tempBooleanColumnMap = new HashMap<String, Integer>(m_booleanColumnMap);
        List<Integer> tempBooleanColumnPositionList = new ArrayList<Integer>(m_booleanColumnPositionList);
        Map<String, Integer> tempTimestampColumnMap = new HashMap<String, Integer>(m_timestampColumnMap);
        List<Integer> tempTimestampColumnPositionList = new ArrayList<Integer>(m_timestampColumnPositionList);
        // The counters are primitives, so plain copies are enough to restore them.
        int tempColumnListCounter = m_columnListCounter;
        int tempValueListCounter = m_valueListCounter;
        // The subquery starts with empty column maps and lists and a false describe flag. The
        // counters are not cleared here, so the subquery continues from the outer counter values
        // until they are restored.
        clearColumnPositionDataStructures();
        // Only the first child is rendered. It goes through generateSqlStatement rather than
        // generateNewSqlStatement, so the visitor's parameter count is not reset and parameters in
        // the subquery keep the outer numbering.
        Iterator<IPTNode> childItr = ptNonterminalNode.getChildItr();
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        builder.append(generateSqlStatement(childItr.next()));
        builder.append(")");
        // The saved copies replace the fields, so the outer query continues exactly where it left
        // off, including its column and value positions.
        m_booleanColumnMap = tempBooleanColumnMap;
        m_booleanColumnPositionList = tempBooleanColumnPositionList;
        m_timestampColumnMap = tempTimestampColumnMap;
        m_timestampColumnPositionList = tempTimestampColumnPositionList;
        m_columnListCounter = tempColumnListCounter;
        m_valueListCounter = tempValueListCounter;
        describeHasExecuted = tempDescribeHasExecuted;
        return builder.toString();
    }
    
    /**
     * Keys are compared by identity, so each SELECT node gets only the ORDER BY meant for it, even
     * when another node in the tree compares equal. A sorted select stores an entry for the SELECT
     * it wraps, and that SELECT removes the entry once it has rendered it.
     */
    private Map<IPTNode, IPTNode> orderbyMap = new IdentityHashMap<>();

    /**
     * Handles two shapes. A top-level or sorted select only decides where its ORDER BY goes and
     * renders its child. A plain SELECT takes its children in a fixed order that differs from
     * SQL's and writes them as SELECT [TOP n] [setClause] list FROM WHERE GROUP BY HAVING [ORDER
     * BY] [LIMIT n].
     */
    public String generateSelectStmt(PTNonterminalNode node)
        throws ErrorException
    {


        if(node.getNonterminalType() == PTNonterminalType.TOP_LEVEL_SELECT_STATEMENT ||
           node.getNonterminalType() == PTNonterminalType.SORTED_SELECT_STATEMENT) {

            Iterator<IPTNode> childItr = node.getChildItr();
            StringBuilder builder = new StringBuilder();
            // The ORDER BY node comes first among the children, ahead of the query it sorts.
            IPTNode orderBy = childItr.next();
            IPTNode child = childItr.next();
            boolean visitOrderbyHere = false;
            // When the child is itself a SELECT, the ORDER BY is handed to it through orderbyMap,
            // so it is written inside that SELECT before any LIMIT. Any other nonterminal child
            // gets the ORDER BY appended after its whole text here. A child that is not a
            // nonterminal gets neither.
            if (child instanceof PTNonterminalNode) {
                if (((PTNonterminalNode) child).getNonterminalType() ==
                        PTNonterminalType.SELECT_STATEMENT) {
                    orderbyMap.put(child, orderBy);
                } else {
                    visitOrderbyHere = true;
                }
            }
            builder.append(child.acceptVisitor(m_visitor));
            // An empty ORDER BY adds nothing, not even the separating space.
            if (visitOrderbyHere && !orderBy.isEmptyNode()) {
                builder.append(" ");
                builder.append(orderBy.acceptVisitor(m_visitor));
                orderbyMap.remove(node);
            }
            return builder.toString();
        } else {
            // Example with m_useTop false: a list, tables, ORDER BY keys and a limit of 5 give
            // SELECT list FROM tables ORDER BY keys LIMIT 5. With m_useTop true, the same tree
            // gives SELECT TOP 5 list FROM tables ORDER BY keys, where each word stands for that
            // child's rendering.
            StringBuilder builder = new StringBuilder("SELECT");

            Iterator<IPTNode> childItr = node.getChildItr();
            // The seven children come in a fixed parse-tree order, and each must be present,
            // possibly as an empty node, because childItr.next() is called for all of them.
            IPTNode groupBy = childItr.next();
            IPTNode having = childItr.next();
            IPTNode limit = childItr.next();
            IPTNode selectList = childItr.next();
            IPTNode setClause = childItr.next();
            IPTNode tableList = childItr.next();
            IPTNode where = childItr.next();

            // With TOP syntax the limit goes straight after SELECT; the matching check further
            // down keeps it from being written a second time.
            if (!limit.isEmptyNode() && m_useTop) {
                builder.append(" ");

                builder.append(limit.acceptVisitor(m_visitor));
            }

            if (!setClause.isEmptyNode()) {
                builder.append(" ");

                builder.append(setClause.acceptVisitor(m_visitor));
            }
            builder.append(" ");

            builder.append(selectList.acceptVisitor(m_visitor));

            if (!tableList.isEmptyNode()) {
                builder.append(" ");

                builder.append(tableList.acceptVisitor(m_visitor));
            }

            if (!where.isEmptyNode()) {
                builder.append(" ");
                builder.append(where.acceptVisitor(m_visitor));
            }

            if (!groupBy.isEmptyNode()) {
                builder.append(" ");

                builder.append(groupBy.acceptVisitor(m_visitor));
            }

            if (!having.isEmptyNode()) {
                builder.append(" ");

                builder.append(having.acceptVisitor(m_visitor));
            }

            // Without TOP, ORDER BY has to precede LIMIT, so the stashed ORDER BY is written first
            // and the limit after it.
            if (!limit.isEmptyNode() && !m_useTop) {
                IPTNode orderBy = orderbyMap.get(node);
                if (null != orderBy && !orderBy.isEmptyNode()) {
                    builder.append(" ");

                    builder.append(orderBy.acceptVisitor(m_visitor));
                    orderbyMap.remove(node);
                }

                builder.append(" ");
                builder.append(limit.acceptVisitor(m_visitor));
            } else {
                IPTNode orderBy = orderbyMap.get(node);
                if (null != orderBy && !orderBy.isEmptyNode()) {
                    builder.append(" ");

                    builder.append(orderBy.acceptVisitor(m_visitor));
                    orderbyMap.remove(node);
                }
            }

            return builder.toString();
        }
    }

    /**
     * Children arrive as insert list, then table name; the table is rendered first, giving INSERT
     * INTO t followed by the column list and the rows or query.
     */
    protected String generateInsertStmt(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        builder.append("INSERT INTO ");
        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode insertListNode = childItr.next();
        IPTNode tableNameNode = childItr.next();
        builder.append(tableNameNode.acceptVisitor(m_visitor));
        builder.append(" ");
        builder.append(insertListNode.acceptVisitor(m_visitor));
        return builder.toString();
    }

    protected String generateInsertList(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode columnListNode = childItr.next();
        IPTNode queryExpressionNode = childItr.next();

        // An empty column list adds nothing, so the statement goes straight to the rows or query.
        if (!columnListNode.isEmptyNode()) {
            builder.append("(");
            builder.append(columnListNode.acceptVisitor(m_visitor));
            builder.append(") ");
        }

        // A nonterminal expression is written as it renders; a list node becomes one or more
        // VALUES rows.
        if(queryExpressionNode instanceof PTNonterminalNode){
            builder.append(queryExpressionNode.acceptVisitor(m_visitor));
        } else if(queryExpressionNode instanceof PTListNode){
            builder.append("VALUES ");
            // The same row list is rendered once per parameter set. Each pass checks for a further
            // context before generateInputs consumes it, so commas fall only between rows.
            // Example: with two contexts left, the loop writes a row and a comma, loads one
            // context, writes a row and a comma, loads the other, writes a row and stops. That
            // gives three rows, one more than the contexts remaining.
            do {
                builder.append("(");
                builder.append(queryExpressionNode.acceptVisitor(m_visitor));
                builder.append(")");
                if(m_inputsIterator != null && m_inputsIterator.hasNext()) {
                    builder.append(", ");
                }
            } while(generateInputs());

        }

        return builder.toString();
    }

    /**
     * Children are search condition, SET list and table, written as UPDATE table SET ... and then
     * the condition. No WHERE keyword is added here; the condition node supplies its own text, as
     * generateWhereClause does with its WHERE prefix.
     */
    protected String generateUpdateStatement(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder("UPDATE ");

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode searchCond = childItr.next();
        IPTNode setClause = childItr.next();
        IPTNode table = childItr.next();

        builder.append(table.acceptVisitor(m_visitor));
        if (!setClause.isEmptyNode()) {
            builder.append(" ");

            builder.append(setClause.acceptVisitor(m_visitor));
        }

        if (!searchCond.isEmptyNode()) {
            builder.append(" ");

            builder.append(searchCond.acceptVisitor(m_visitor));
        }
        return builder.toString();
    }

    /**
     * Parentheses open and close only when there are column definitions, and table constraints
     * follow a comma with no space. Example: one column a INTEGER and a primary key on a give
     * CREATE TABLE t (a INTEGER,PRIMARY KEY (a)), with names and types as their nodes render them.
     */
    protected String generateCreateStatement(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder("CREATE TABLE ");

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode columnDefList = childItr.next();
        IPTNode tableConstraints = childItr.next();
        IPTNode tableName = childItr.next();

        builder.append(tableName.acceptVisitor(m_visitor));
        if (!columnDefList.isEmptyNode()) {
            builder.append(" (");
            builder.append(columnDefList.acceptVisitor(m_visitor));
        }
        if (!tableConstraints.isEmptyNode()) {
            builder.append(",");

            builder.append(tableConstraints.acceptVisitor(m_visitor));
        }

        if (!columnDefList.isEmptyNode()) {
            builder.append(")");
        }
        return builder.toString();
    }

    /**
     * Same shape as UPDATE without a SET list: DELETE FROM table, then the condition only when it
     * is present.
     */
    protected String generateDeleteStatement(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder("DELETE FROM ");

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode searchCond = childItr.next();
        IPTNode table = childItr.next();

        builder.append(table.acceptVisitor(m_visitor));

        if (!searchCond.isEmptyNode()) {
            builder.append(" ");

            builder.append(searchCond.acceptVisitor(m_visitor));
        }
        return builder.toString();
    }

    /**
     * Renders one assignment as name = value; children arrive as name, then value.
     */
    protected String generateSetClause(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder("");

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode colName = childItr.next();
        IPTNode value = childItr.next();

        builder.append(colName.acceptVisitor(m_visitor));
        builder.append(" = ");
        // m_columnListCounter is advanced between the name and the value, so anything that reads
        // it while the value is rendered already sees this column counted.
        m_columnListCounter++;
        builder.append(value.acceptVisitor(m_visitor));
        return builder.toString();
    }

    protected String generateSetClauseList(PTListNode node)
            throws ErrorException
    {
        // Assignments are joined with commas after SET, and appendList skips empty children.
        StringBuilder setClauseList = new StringBuilder("SET ");
        appendList(node, setClauseList, ", ");
        return setClauseList.toString();
    }

    /**
     * Writes TOP or LIMIT to match where generateSelectStmt places the clause, followed by the
     * first child only.
     */
    protected String generateSelectLimit(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        if(m_useTop) {
            builder.append("TOP ");
        } else {
            builder.append("LIMIT ");
        }

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode child = childItr.next();
        builder.append(child.acceptVisitor(m_visitor));

        return builder.toString();
    }

    /**
     * Items are joined with ", " and empty items are dropped; a list with no non-empty items gives
     * an empty string.
     */
    protected String generateSelectList(PTListNode node)
        throws ErrorException
    {
        StringBuilder selectList = new StringBuilder();
        appendList(node, selectList, ", ");
        return selectList.toString();
    }

    /**
     * Unlike the lists built on appendList, generateParameterList renders every child, empty ones
     * included.
     */
    protected String generateTableConstraintDefList(PTListNode node)
        throws ErrorException
    {
        return generateParameterList(node);
    }

    /**
     * Example: two table references render as FROM t1, t2.
     */
    protected String generateTableRefList(PTListNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder("FROM ");

        appendList(node, builder, ", ");

        return builder.toString();
    }

    /**
     * The WHERE, GROUP BY, HAVING and ORDER BY renderers share one form: the keyword, then the
     * first child's text.
     */
    protected String generateWhereClause(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder("WHERE ");

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode child = childItr.next();
        builder.append(child.acceptVisitor(m_visitor));
        return builder.toString();
    }


    protected String generateGroupBy(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder("GROUP BY ");
        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode child = childItr.next();

        builder.append(child.acceptVisitor(m_visitor));

        return builder.toString();
    }

    protected String generateHavingClause(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder("HAVING ");
        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode child = childItr.next();

        builder.append(child.acceptVisitor(m_visitor));

        return builder.toString();
    }

    protected String generateOrderbyClause(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder("ORDER BY ");
        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode child = childItr.next();

        builder.append(child.acceptVisitor(m_visitor));

        return builder.toString();
    }

    /**
     * Comparison and concatenation operators are written without parentheses, as in a = 1. AND, OR
     * and the arithmetic operators further down pass true and are wrapped, as in (a = 1 AND b =
     * 2).
     */
    protected String generateConcatOperator(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        generateBinaryOperation(node, builder, "||", false);

        return builder.toString();
    }

    protected String generateEqualsOp(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        generateBinaryOperation(node, builder, "=", false);

        return builder.toString();
    }

    /**
     * Not-equals is written as != rather than <>.
     */
    protected String generateNotEqualsOp(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        generateBinaryOperation(node, builder, "!=", false);

        return builder.toString();
    }


    protected String generateGreaterThanOp(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        generateBinaryOperation(node, builder, ">", false);

        return builder.toString();
    }

    protected String generateGreaterThanOrEqualsOp(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        generateBinaryOperation(node, builder, ">=", false);

        return builder.toString();
    }

    protected String generateLessThanOp(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        generateBinaryOperation(node, builder, "<", false);

        return builder.toString();
    }

    protected String generateLessThanOrEqualsOp(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        generateBinaryOperation(node, builder, "<=", false);

        return builder.toString();
    }

    /**
     * The result is always parenthesized, so NOT a = 1 becomes (NOT a = 1) and applies only to its
     * operand.
     */
    protected String generateNot(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder("(NOT ");

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode child = childItr.next();

        builder.append(child.acceptVisitor(m_visitor));
        builder.append(")");
        return builder.toString();
    }

    /**
     * Children arrive as flag, lower bound, tested value, upper bound, and the tested value is
     * written first. Example: a NOT flag gives x NOT BETWEEN 1 AND 5, an IS flag gives x BETWEEN 1
     * AND 5.
     */
    protected String generateBetweenPredicate(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();

        PTFlagNode flag = (PTFlagNode) childItr.next();
        IPTNode lowervalue = childItr.next();
        IPTNode rowvalue = childItr.next();
        IPTNode highervalue = childItr.next();

        builder.append(rowvalue.acceptVisitor(m_visitor));

        switch(flag.getFlagType())
        {
            case NOT:
                builder.append(" NOT BETWEEN ");
                break;
            case IS:
                builder.append(" BETWEEN ");
                break;
        }

        builder.append(lowervalue.acceptVisitor(m_visitor));
        builder.append(" AND ");
        builder.append(highervalue.acceptVisitor(m_visitor));


        return builder.toString();
    }

    /**
     * The expression follows EXISTS with no parentheses added here, so any parentheses come from
     * the expression's own rendering, as they do from generateSubQuery.
     */
    protected String generateExistsPredicates(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode expr = childItr.next();

        builder.append("EXISTS ");
        builder.append(expr.acceptVisitor(m_visitor));

        return builder.toString();
    }

    /**
     * Children arrive as flag, values, column. The column comes first, then NOT when flagged, then
     * IN. A value list is wrapped in parentheses here, so a NOT flag with values 1 and 2 gives a
     * NOT IN (1, 2); other value nodes are written without added parentheses.
     */
    protected String generateInPredicate(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();

        PTFlagNode flag = (PTFlagNode) childItr.next();
        IPTNode values = childItr.next();
        IPTNode columnRef = childItr.next();

        builder.append(columnRef.acceptVisitor(m_visitor));

        // The keyword is the flag node's own rendering; flags other than NOT add nothing.
        switch(flag.getFlagType())
        {
            case NOT:
                builder.append(" ");
                builder.append(flag.acceptVisitor(m_visitor));
                break;
        }

        builder.append(" IN ");

        boolean valueList = false;
        if(values instanceof PTListNode
                && ((PTListNode)values).getListType() == PTListType.VALUE_LIST)
        {
            builder.append("(");
            valueList = true;
        }

        // An empty value node adds nothing, so an empty value list renders as IN ().
        if (!values.isEmptyNode()) {
            builder.append(values.acceptVisitor(m_visitor));
        }

        if(valueList)
        {
            builder.append(")");
        }

        return builder.toString();
    }

    /**
     * Children arrive as left operand, pattern, escape, flag. Example: name LIKE 'a%' ESCAPE '\'
     * when all are present; with a NOT flag the keyword sits between the operand and LIKE.
     */
    protected String generateLikePredicate(PTNonterminalNode node) throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode left = childItr.next();
        IPTNode right = childItr.next();
        IPTNode escape = childItr.next();
        PTFlagNode flag = (PTFlagNode) childItr.next();

        builder.append(left.acceptVisitor(m_visitor));

        switch(flag.getFlagType())
        {
            case NOT:
                builder.append(" ");
                builder.append(flag.acceptVisitor(m_visitor));
                break;
        }

        builder.append(" LIKE ");

        if (!right.isEmptyNode()) {
            builder.append(right.acceptVisitor(m_visitor));
        }
        if (!escape.isEmptyNode()) {
            builder.append(" ESCAPE ");
            builder.append(escape.acceptVisitor(m_visitor));
        }

        return builder.toString();
    }

    /**
     * The flag decides the suffix: NOT gives IS NOT NULL and IS gives IS NULL.
     */
    protected String generateNullPredicate(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> itr = node.getChildItr();

        PTFlagNode flag = (PTFlagNode) itr.next();
        IPTNode colRef = itr.next();

        builder.append(colRef.acceptVisitor(m_visitor));

        switch(flag.getFlagType())
        {
            case NOT:
                builder.append(" IS NOT NULL");
                break;
            case IS:
                builder.append(" IS NULL");
                break;
        }

        return builder.toString();
    }

    /**
     * Children arrive as comparison, ANY or ALL flag, row value, subquery, and are written as row
     * value, comparison, flag, a space, then the subquery. No spaces are added between the first
     * three pieces, so their own renderings carry any spacing.
     */
    protected String generateQuantifiedComparisonPredicate(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode comparison = childItr.next();
        IPTNode flagAnyOrAll = childItr.next();
        IPTNode rowValue = childItr.next();
        IPTNode subquery = childItr.next();

        builder.append(rowValue.acceptVisitor(m_visitor));
        builder.append(comparison.acceptVisitor(m_visitor));
        builder.append(flagAnyOrAll.acceptVisitor(m_visitor));
        builder.append(" ");
        builder.append(subquery.acceptVisitor(m_visitor));

        return builder.toString();
    }

    /**
     * Unlike generateParameterList, empty children and null renderings are skipped, and a comma
     * goes only before the second and later items kept.
     */
    protected String generateValueList(PTListNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> itr = node.getChildItr();
        boolean isFirst = true;
        while(itr.hasNext())
        {
            IPTNode paramListChild = itr.next();
            if(!paramListChild.isEmptyNode())
            {
                String paramsList = paramListChild.acceptVisitor(m_visitor);
                if(null != paramsList)
                {
                    if(isFirst)
                    {
                        isFirst = false;
                    }
                    else
                    {
                        builder.append(", ");
                    }
                    builder.append(paramsList);
                }
            }
        }

        return builder.toString();
    }

    /**
     * AND and OR are parenthesized, so nesting keeps its grouping: an OR inside an AND renders as
     * (a AND (b OR c)).
     */
    protected String generateAnd(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        generateBinaryOperation(node, builder, "AND", true);
        return builder.toString();
    }

    protected String generateOr(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        generateBinaryOperation(node, builder, "OR", true);

        return builder.toString();
    }

    /**
     * Children arrive as the two tables in order; no ON clause is written.
     */
    protected String generateCrossJoin(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> itr = node.getChildItr();

        IPTNode table1Child = itr.next();
        IPTNode table2Child = itr.next();

        builder.append(table1Child.acceptVisitor(m_visitor));
        builder.append(" CROSS JOIN ");
        builder.append(table2Child.acceptVisitor(m_visitor));

        return builder.toString();
    }
    /**
     * The four joins differ only in the keyword passed to generateJoinStatement, which adds the ON
     * condition.
     */
    protected String generateFullOuterJoin(PTNonterminalNode node)
        throws ErrorException 
    {
        return generateJoinStatement(node, " FULL OUTER JOIN ");
    }

    protected String generateInnerJoin(PTNonterminalNode node)
        throws ErrorException 
    {
        return generateJoinStatement(node, " INNER JOIN ");
    }

    protected String generateLeftOuterJoin(PTNonterminalNode node)
        throws ErrorException 
    {
        return generateJoinStatement(node, " LEFT OUTER JOIN ");
    }

    protected String generateRightOuterJoin(PTNonterminalNode node)
        throws ErrorException 
    {
        return generateJoinStatement(node, " RIGHT OUTER JOIN ");
    }

    /**
     * Only the join inside the escape is rendered; no escape braces are written around it.
     */
    protected String generateOuterJoinEscapeSequence(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> itr = node.getChildItr();

        IPTNode join = itr.next();
        builder.append(join.acceptVisitor(m_visitor));

        return builder.toString();
    }

    /**
     * Each set operator writes the left query as it renders and the right one inside added
     * parentheses.
     */
    protected String generateExcept(PTNonterminalNode node)
            throws ErrorException
    {
        return generateSetOperator(node, "EXCEPT");
    }

    protected String generateExceptAll(PTNonterminalNode node)
            throws ErrorException
    {
        return generateSetOperator(node, "EXCEPT ALL");
    }


    protected String generateUnion(PTNonterminalNode node)
            throws ErrorException
    {
        return generateSetOperator(node, "UNION");
    }

    protected String generateUnionAll(PTNonterminalNode node)
            throws ErrorException
    {
        return generateSetOperator(node, "UNION ALL");
    }


    /**
     * The aggregates share generateAggregateFunction; COUNT has its own renderer because it may
     * have no value child.
     */
    protected String generateAvg(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        generateAggregateFunction(node, builder, "AVG");
        return builder.toString();
    }

    protected String generateCount(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        builder.append("COUNT(");

        Iterator<IPTNode> childItr = node.getChildItr();

        // If DISTINCT
        IPTNode flag = childItr.next();
        // A non-empty flag is written with a trailing space so it stays apart from the counted
        // value.
        if (!flag.isEmptyNode()) {
            builder.append(flag.acceptVisitor(m_visitor));
            builder.append(" ");
        }

        //COUNT(*)
        if(childItr.hasNext()) {
            // An empty value adds nothing, so only the flag's rendering sits inside the
            // parentheses.
            IPTNode valueExpr = childItr.next();
            if (!valueExpr.isEmptyNode()) {
                builder.append(valueExpr.acceptVisitor(m_visitor));
            }
        }
        builder.append(")");

        return builder.toString();
    }

    protected String generateMax(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        generateAggregateFunction(node, builder, "MAX");
        return builder.toString();
    }

    protected String generateMin(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        generateAggregateFunction(node, builder, "MIN");
        return builder.toString();
    }

    /**
     * NULLIF takes its two operands as the node's first two children.
     */
    protected String generateNullIf(PTNonterminalNode node)
        throws ErrorException
    {
        return generate2ParamFunction(node, "NULLIF");
    }

    protected String generateStdDev(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        generateAggregateFunction(node, builder, "STDDEV");
        return builder.toString();
    }

    protected String generateStdDevPop(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        generateAggregateFunction(node, builder, "STDDEV_POP");
        return builder.toString();
    }

    /**
     * COALESCE's argument list is a single child, rendered as one piece between the parentheses.
     */
    protected String generateCoalesce(PTNonterminalNode node)
        throws ErrorException
    {
        return generate1ParamFunction(node, "COALESCE");
    }

    protected String generateSum(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        generateAggregateFunction(node, builder, "SUM");
        return builder.toString();
    }

    protected String generateVariance(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        generateAggregateFunction(node, builder, "VARIANCE");
        return builder.toString();
    }

    protected String generateVariancePop(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        generateAggregateFunction(node, builder, "VAR_POP");
        return builder.toString();
    }

    /**
     * Renders only the first child, the constraint flag, such as NOT NULL or PRIMARY KEY; an empty
     * flag gives an empty string.
     */
    protected String generateColumnConstraintDefinition(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode columnConstraintFlag = childItr.next();

        if (!columnConstraintFlag.isEmptyNode()) {
            builder.append(columnConstraintFlag.acceptVisitor(m_visitor));
        }

        return builder.toString();
    }

    /**
     * Children arrive as constraint, name, type, and are written as name, a space, the type, then
     * the constraint. The type is written only together with a non-empty name.
     */
    protected String generateColumnDefinition(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode columnConstraint = childItr.next();
        IPTNode columnName = childItr.next();
        IPTNode datatype = childItr.next();

        if (!columnName.isEmptyNode()) {
            builder.append(columnName.acceptVisitor(m_visitor));
            builder.append(" ");

            builder.append(datatype.acceptVisitor(m_visitor));
        }
        if (!columnConstraint.isEmptyNode()) {
            builder.append(" ");
            builder.append(columnConstraint.acceptVisitor(m_visitor));
        }

        return builder.toString();
    }

    /**
     * Children arrive as catalog, column, schema, table, and are written in qualified order, as in
     * c.s.t.col, leaving out empty parts along with their dots.
     */
    protected String generateColumnReference(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode catalog = childItr.next();
        IPTNode column = childItr.next();
        IPTNode schema = childItr.next();
        IPTNode table = childItr.next();

        if (!catalog.isEmptyNode()) {
            builder.append(catalog.acceptVisitor(m_visitor));
            builder.append(".");
        }
        if (!schema.isEmptyNode()) {
            builder.append(schema.acceptVisitor(m_visitor));
            builder.append(".");
        }
        if (!table.isEmptyNode()) {
            builder.append(table.acceptVisitor(m_visitor));
            builder.append(".");
        }
        builder.append(column.acceptVisitor(m_visitor));
        // Each rendered column reference advances m_columnListCounter by one wherever it appears,
        // on top of the step generateSetClause takes per assignment.
        m_columnListCounter++;
        return builder.toString();
    }

    /**
     * Children arrive as alias, then expression; the result is expression AS alias when an alias
     * is present.
     */
    protected String generateDerivedColumn(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode alias = childItr.next();
        IPTNode column = childItr.next();

        builder.append(column.acceptVisitor(m_visitor));
        if (!alias.isEmptyNode()) {
            builder.append(" AS ");

            builder.append(alias.acceptVisitor(m_visitor));
        }
        return builder.toString();
    }

    /**
     * Children arrive as alias, column list, name, and are written as name AS alias (cols). The
     * column list is joined through appendList directly rather than through its own renderer, so
     * it has to be a nonterminal node.
     */
    protected String generateTableReference(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode alias = childItr.next();
        IPTNode columnList = childItr.next();
        IPTNode tableName = childItr.next();

        builder.append(tableName.acceptVisitor(m_visitor));
        if (!alias.isEmptyNode()) {
            builder.append(" AS ");

            builder.append(alias.acceptVisitor(m_visitor));
        }

        if (!columnList.isEmptyNode()) {
            builder.append("(");
            appendList((AbstractPTNonterminalNode) columnList, builder, ", ");
            builder.append(")");
        }
        return builder.toString();
    }

    /**
     * Children arrive as column list, then uniqueness spec; the result looks like UNIQUE (a, b).
     */
    protected String generateTableConstraintDefinition(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode columnNameList = childItr.next();
        IPTNode uniqueSpec = childItr.next();

        if (!uniqueSpec.isEmptyNode()) {
            builder.append(uniqueSpec.acceptVisitor(m_visitor));
        }
        if (!columnNameList.isEmptyNode()) {
            builder.append(" (");
            builder.append(columnNameList.acceptVisitor(m_visitor));
            builder.append(")");

        }
        return builder.toString();
    }

    private String getTableNameWithoutQuotes(String quotedTableName){
        quotedTableName = quotedTableName.toLowerCase().substring(0, quotedTableName.length() -1);

        if (quotedTableName.contains("`.`")){
            quotedTableName = quotedTableName.substring(quotedTableName.lastIndexOf("`.`") + 3); // + 3 skips the "`.`" separator
        }else{
            quotedTableName = quotedTableName.substring(1);
        }

        return quotedTableName;
    }

    /**
     * Name parts are joined with dots and empty parts are skipped, so a schema and table give s.t.
     */
    protected String generateTableName(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        appendList(node, builder, ".");
        return builder.toString();
    }

    protected String generateSortSpecificationList(PTListNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        appendList(node, builder, ", ");
        return builder.toString();
    }
    /**
     * Children arrive as flag, then key; the key is written first, followed by ASC or DESC when a
     * flag is present.
     */
    protected String generateSortSpecification(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode flag = childItr.next();
        IPTNode column = childItr.next();

        builder.append(column.acceptVisitor(m_visitor));
        if (!flag.isEmptyNode()) {
            builder.append(" ");
            builder.append(flag.acceptVisitor(m_visitor));
        }
        return builder.toString();
    }

    protected String generateGroupingColumnList(PTListNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        appendList(node, builder, ", ");
        return builder.toString();
    }

    /**
     * Picks the shape from the function identifier, compared case-sensitively, so only CAST and
     * EXTRACT spelled in capitals get special forms. The name is appended as it is, not through
     * generateIdentifier, so it is not put in double quotes.
     */
    protected String generateScalarFn(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> itr = node.getChildItr();

        IPTNode identifierChild = itr.next();
        IPTNode paramListChild = itr.next();
        String identifier = ((PTIdentifierNode)identifierChild).getIdentifier();
        switch (identifier)
        {
            // CAST's parameter list holds the value, then the target type, giving CAST(x AS
            // INTEGER).
            case "CAST":
                builder.append(identifier);
                builder.append("(");
                Iterator<IPTNode> paramListItr = ((AbstractPTNonterminalNode)paramListChild).getChildItr(); 
                builder.append(paramListItr.next().acceptVisitor(m_visitor));
                builder.append(" AS ");
                builder.append(paramListItr.next().acceptVisitor(m_visitor));
                builder.append(")");
                break;
            case "EXTRACT":
                builder.append(identifier);
                builder.append("(");
                paramListItr = ((AbstractPTNonterminalNode)paramListChild).getChildItr(); 
                // The first parameter is the field name and is rendered with m_isKeywordExpected
                // set only for that child, as in EXTRACT(YEAR FROM d); the flag is cleared before
                // the source is rendered.
                m_isKeywordExpected = true;
                builder.append(paramListItr.next().acceptVisitor(m_visitor));
                m_isKeywordExpected = false;
                builder.append(" FROM ");
                builder.append(paramListItr.next().acceptVisitor(m_visitor));
                builder.append(")");
                break;
            default:
                builder.append(((PTIdentifierNode)identifierChild).getIdentifier());
                builder.append("(");
                // Any other function is written as name(args); an empty or null argument rendering
                // leaves name().
                if(!paramListChild.isEmptyNode())
                {
                    String paramsList = paramListChild.acceptVisitor(m_visitor);
                    if (null != paramsList)
                    {
                        builder.append(paramsList);
                    }
                }
                builder.append(")");
                break;
        }
        return builder.toString();
    }

    /**
     * Joins every child with ", ", empty ones included, so an empty child still takes a slot and
     * its separator.
     */
    protected String generateParameterList(PTListNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();

        boolean first = true;
        while(childItr.hasNext())
        {
            if(first) {
                first = false;
            } else {
                builder.append(", ");
            }
            IPTNode child = childItr.next();
            builder.append(child.acceptVisitor(m_visitor));
        }

        return builder.toString();
    }

    protected String generateRowValueConstructor(PTListNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();

        boolean first = true;
        while(childItr.hasNext())
        {
            if(first) {
                first = false;
            } else {
                builder.append(", ");
            }
            IPTNode child = childItr.next();
            builder.append(child.acceptVisitor(m_visitor));
        }

        return builder.toString();
    }

    /**
     * Builds an escape-braced call. Example: procedure p with argument 1 and no return value gives
     * { CALL p (1) }; the spaces after the opening brace and before the closing one come from the
     * fixed text here and in generateProcedure.
     */
    protected String generateProcedureCall(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode procedure = childItr.next();
        IPTNode returnVal = childItr.next();

        builder.append("{");
        // A return value, when present, goes before the equals sign, giving {r =  CALL ...} with
        // two spaces.
        if (!returnVal.isEmptyNode()) {
            builder.append(returnVal.acceptVisitor(m_visitor));
            builder.append(" = ");
        }
        builder.append(" CALL ");

        builder.append(procedure.acceptVisitor(m_visitor));
        builder.append("}");
        return builder.toString();
    }

    /**
     * Children arrive as parameter list, then name. A space always follows the name, and the
     * parentheses appear only when there are parameters.
     */
    protected String generateProcedure(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode paramList = childItr.next();
        IPTNode procName = childItr.next();

        builder.append(procName.acceptVisitor(m_visitor));
        builder.append(" ");

        if (!paramList.isEmptyNode()) {
            builder.append("(");
            builder.append(paramList.acceptVisitor(m_visitor));
            builder.append(") ");
        }
        return builder.toString();
    }

    /**
     * Children arrive as catalog, procedure, schema, and are written as catalog.schema.procedure,
     * leaving out empty parts along with their dots.
     */
    protected String generateProcedureName(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode catalog = childItr.next();
        IPTNode procIdent = childItr.next();
        IPTNode schema = childItr.next();

        if (!catalog.isEmptyNode()) {
            builder.append(catalog.acceptVisitor(m_visitor));
            builder.append(".");
        }

        if (!schema.isEmptyNode()) {
            builder.append(schema.acceptVisitor(m_visitor));
            builder.append(".");
        }
            builder.append(procIdent.acceptVisitor(m_visitor));

        return builder.toString();
    }

    /**
     * Arithmetic operators pass true, so a subtraction renders as (a - b) and keeps its grouping
     * inside larger expressions.
     */
    protected String generateBinaryMinus(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        generateBinaryOperation(node, builder, "-", true);

        return builder.toString();
    }

    protected String generateBinaryPlus(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        generateBinaryOperation(node, builder, "+", true);

        return builder.toString();

    }

    protected String generateDivision(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        generateBinaryOperation(node, builder, "/", true);

        return builder.toString();
    }

    protected String generateMultiplication(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        generateBinaryOperation(node, builder, "*", true);

        return builder.toString();
    }

    /**
     * The minus is attached with no space or parentheses of its own; a binary operand brings its
     * own parentheses, so the result is -(a + 1).
     */
    protected String generateUnaryMinus(PTNonterminalNode node)
        throws ErrorException
    {
        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode value = childItr.next();

        return "-" + value.acceptVisitor(m_visitor);
    }

    /**
     * Wraps the name in double quotes, making it a delimited identifier.
     */
    protected String generateIdentifier(PTIdentifierNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder("\"");

        builder.append(node.getIdentifier());
        builder.append("\"");

        return builder.toString();
    }

    /**
     * Numbers are written exactly as their literal text was parsed.
     */
    protected String generateArithmeticLiteral(PTLiteralNode ptLiteralNode)
    {
        return ptLiteralNode.getStringValue();
    }

    /**
     * Embedded quotes are doubled, the SQL standard escape, so O'Brien becomes 'O''Brien'.
     * replaceAll reads its first argument as a regular expression, and for a single quote that
     * matches the quote itself.
     */
    protected String generateCharacterLiteral(PTLiteralNode ptLiteralNode)
    {
        String charLiteral = ptLiteralNode.getStringValue();
        charLiteral = charLiteral.replaceAll("'","''");
        return "'" + charLiteral + "'";
    }

    /**
     * Children arrive as type name, then attribute list, and m_isKeywordExpected is on only while
     * the type name renders. Example: a VARCHAR type with attribute 20 gives VARCHAR(20).
     */
    protected String generateDataType(PTNonterminalNode ptNonterminalNode)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> itr = ptNonterminalNode.getChildItr();
        IPTNode child = itr.next();
        IPTNode attrList = itr.next();

        m_isKeywordExpected = true;
        builder.append(child.acceptVisitor(m_visitor));
        m_isKeywordExpected = false;

        if (!attrList.isEmptyNode()) {
            builder.append(attrList.acceptVisitor(m_visitor));
        }

        return builder.toString();
    }

    protected String generateDataTypeLiteral(PTLiteralNode ptLiteralNode)
    {
        return ptLiteralNode.getStringValue();
    }

    /**
     * Date, time and timestamp values are placed, as given, between the quotes of a typed literal
     * such as DATE 'value'.
     */
    protected String generateDateLiteral(PTLiteralNode ptLiteralNode)
    {
        return "DATE '" + ptLiteralNode.getStringValue() + "'";
    }

    protected String generateNullLiteral()
    {
        return "NULL";
    }

    protected String generateTimeLiteral(PTLiteralNode node) {
        return "TIME '" + node.getStringValue() + "'";
    }

    protected String generateTimestampLiteral(PTLiteralNode node) {
        return "TIMESTAMP '" + node.getStringValue() + "'";
    }

    /**
     * The leading space lets the clause follow the last WHEN clause directly.
     */
    protected String generateElseClause(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode result = childItr.next();
        builder.append(" ELSE ");

        builder.append(result.acceptVisitor(m_visitor));

        return builder.toString();
    }

    /**
     * Children arrive as else clause, then WHEN list. No space follows CASE because each WHEN
     * clause starts with one, so the result looks like CASE WHEN a = 1 THEN 'x' ELSE 'y' END.
     */
    protected String generateSearchedCase(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode elseClause = childItr.next();
        IPTNode whenClauseList = childItr.next();

        builder.append("CASE");
        builder.append(whenClauseList.acceptVisitor(m_visitor));
        if(!elseClause.isEmptyNode()) {
            builder.append(elseClause.acceptVisitor(m_visitor));
        }
        builder.append(" END");
        return builder.toString();
    }

    protected String generateSearchedWhenClauseList(PTListNode node)
            throws ErrorException
    {
        return generateWhenClauseList(node);
    }

    protected String generateSearchedWhenClause(PTNonterminalNode node)
            throws ErrorException
    {
        return generateWhenClause(node);
    }

    /**
     * Same as the searched form but with the tested value after CASE: CASE a WHEN 1 THEN 'x' END.
     */
    protected String generateSimpleCase(PTNonterminalNode node)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode elseClause = childItr.next();
        IPTNode valueExpression = childItr.next();
        IPTNode whenClauseList = childItr.next();

        builder.append("CASE ");
        builder.append(valueExpression.acceptVisitor(m_visitor));
        builder.append(whenClauseList.acceptVisitor(m_visitor));
        if(!elseClause.isEmptyNode()) {
            builder.append(elseClause.acceptVisitor(m_visitor));
        }
        builder.append(" END");
        return builder.toString();
    }

    protected String generateSimpleWhenClauseList(PTListNode node)
            throws ErrorException
    {
        return generateWhenClauseList(node);
    }

    protected String generateSimpleWhenClause(PTNonterminalNode node)
            throws ErrorException
    {
        return generateWhenClause(node);
    }

    /**
     * Maps each listed flag to its SQL words; any other type yields an empty string.
     */
    protected String generateFlag(PTFlagType flagType)
    {
        switch(flagType)
        {
            case NOT: return "NOT";
            case IS: return "IS";
            case ALL : return "ALL";
            case ANY: return "ANY";
            case ASC : return "ASC";
            case DEFAULT: return "DEFAULT";
            case DESC: return "DESC";
            case DISTINCT: return "DISTINCT";
            case NOT_NULL: return "NOT NULL";
            case NULL: return "NULL";
            case PRIMARY_KEY: return "PRIMARY KEY";
            case STAR: return "*";
            case UNIQUE: return "UNIQUE";
        }
        return "";
    }

    /**
     * Empty children are skipped before the separator decision, so separators appear only between
     * rendered items. Example: children a, empty, c with ", " give a, c.
     */
    protected void appendList(AbstractPTNonterminalNode listNode, StringBuilder builder, String separator)
        throws ErrorException
    {
        Iterator<IPTNode> childItr = listNode.getChildItr();

        boolean isFirst = true;
        while(childItr.hasNext())
        {
            IPTNode child = childItr.next();
            if(child.isEmptyNode())
            {
                continue;
            }
            if(isFirst)
            {
                isFirst = false;
            }
            else
            {
                builder.append(separator);
            }
            builder.append(child.acceptVisitor(m_visitor));
        }
    }

    /**
     * Writes NAME([quantifier ]value), as in SUM(DISTINCT x). An empty value leaves only the
     * quantifier and its space, and NAME() when both are empty.
     */
    private void generateAggregateFunction(PTNonterminalNode node, StringBuilder builder, String aggregateFunction)
            throws ErrorException
    {
        Iterator<IPTNode> childItr = node.getChildItr();

        builder.append(aggregateFunction);
        builder.append("(");

        IPTNode setQuantifier = childItr.next();
        if (!setQuantifier.isEmptyNode()) {
            builder.append(setQuantifier.acceptVisitor(m_visitor));
            builder.append(" ");
        }

        IPTNode columnReference = childItr.next();
        if (!columnReference.isEmptyNode()) {
            builder.append(columnReference.acceptVisitor(m_visitor));
        }

        builder.append(")");
    }

    protected String generate1ParamFunction(PTNonterminalNode node, String functionName) throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> itr = node.getChildItr();

        IPTNode paramChild1 = itr.next();

        builder.append(functionName);

        builder.append("(");
        if(!paramChild1.isEmptyNode())
        {
            String paramsList = paramChild1.acceptVisitor(m_visitor);
            if (null != paramsList)
            {
                builder.append(paramsList);
            }
        }
        builder.append(")");

        return builder.toString();
    }

    /**
     * The second operand is written only when the first is non-empty; otherwise the result is just
     * NAME().
     */
    protected String generate2ParamFunction(PTNonterminalNode node, String functionName) throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> itr = node.getChildItr();

        IPTNode paramChild1 = itr.next();
        IPTNode paramChild2 = itr.next();

        builder.append(functionName);

        builder.append("(");
        if(!paramChild1.isEmptyNode())
        {
            String paramsList = paramChild1.acceptVisitor(m_visitor);
            if (null != paramsList)
            {
                builder.append(paramsList);
            }
            builder.append(", ");
            paramsList = paramChild2.acceptVisitor(m_visitor);
            if (null != paramsList)
            {
                builder.append(paramsList);
            }

        }
        builder.append(")");

        return builder.toString();
    }

    /**
     * Copes with missing operands: a missing side is left blank, but the operator and its spaces
     * are still written, so a node with only a left child gives a + .
     */
    private void generateBinaryOperation(PTNonterminalNode node, StringBuilder builder,
            String operator, boolean addParentheses)
        throws ErrorException
    {
        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode left = null;
        IPTNode right = null;

        if(childItr.hasNext()) {
            left = childItr.next();
        }

        if(childItr.hasNext()) {
            right = childItr.next();
        }

        if(addParentheses)
        {
            builder.append("(");
        }

        if(null != left) {
            builder.append(left.acceptVisitor(m_visitor));
        }
        builder.append(" ");
        builder.append(operator);
        builder.append(" ");
        if(null != right) {
            builder.append(right.acceptVisitor(m_visitor));
        }
        if(addParentheses)
        {
            builder.append(")");
        }
    }

    /**
     * Children arrive as condition, first table, second table. All three are rendered before being
     * assembled into t1 INNER JOIN t2 ON condition.
     */
    protected String generateJoinStatement(PTNonterminalNode node, String joinSyntax)
        throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> itr = node.getChildItr();

        IPTNode equalsChild = itr.next();
        IPTNode table1Child = itr.next();
        IPTNode table2Child = itr.next();

        String equals = equalsChild.acceptVisitor(m_visitor);
        String table1child = table1Child.acceptVisitor(m_visitor);
        String table2child = table2Child.acceptVisitor(m_visitor);

        builder.append(table1child);
        builder.append(joinSyntax);
        builder.append(table2child);
        builder.append(" ON ");
        builder.append(equals);

        return builder.toString();
    }

    /**
     * Example: UNION gives left UNION (right).
     */
    private String generateSetOperator(PTNonterminalNode node, String setOperator)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> itr = node.getChildItr();

        IPTNode left = itr.next();
        builder.append(left.acceptVisitor(m_visitor));

        builder.append(" ").append(setOperator).append(" (");

        IPTNode right = itr.next();
        builder.append(right.acceptVisitor(m_visitor));
        builder.append(")");

        return builder.toString();
    }

    /**
     * Clauses are concatenated with no separator because each one starts with its own space.
     */
    private String generateWhenClauseList(PTListNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();

        while (childItr.hasNext()) {
            IPTNode child = childItr.next();
            builder.append(child.acceptVisitor(m_visitor));
        }

        return builder.toString();
    }

    /**
     * Children arrive as result, then condition; the condition is written first, giving WHEN
     * condition THEN result.
     */
    private String generateWhenClause(PTNonterminalNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();

        IPTNode value = childItr.next();
        IPTNode condition = childItr.next();

        builder.append(" WHEN ");
        builder.append(condition.acceptVisitor(m_visitor));
        builder.append(" THEN ");
        builder.append(value.acceptVisitor(m_visitor));
        return builder.toString();
    }


    protected String generateColumnDefinitionList(PTListNode node)
            throws ErrorException
    {
        return generateParameterList(node);
    }

    /**
     * Same joining rule as generateParameterList: every child counts, empty ones included.
     */
    protected String generateColumnNameList(PTListNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();

        boolean first = true;
        while(childItr.hasNext())
        {
            if(first) {
                first = false;
            } else {
                builder.append(", ");
            }
            IPTNode child = childItr.next();
            builder.append(child.acceptVisitor(m_visitor));
        }

        return builder.toString();
    }

    /**
     * The parentheses are always written, so an empty attribute list gives ().
     */
    protected String generateDataTypeAttrList(PTListNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();

        boolean first = true;
        builder.append("(");
        while(childItr.hasNext())
        {

            if(first) {
                first = false;
            } else {
                builder.append(", ");
            }
            IPTNode child = childItr.next();
            builder.append(child.acceptVisitor(m_visitor));
        }
        builder.append(")");

        return builder.toString();
    }

    /**
     * Rows are joined with "), (" and no outer parentheses are written here; wrapping the result
     * in one outer pair gives (r1), (r2).
     */
    protected String generateTableValueConstructor(PTListNode node)
            throws ErrorException
    {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();

        boolean first = true;
        while(childItr.hasNext())
        {
            if(first) {
                first = false;
            } else {
                builder.append("), (");
            }

            IPTNode rowValueListNode = childItr.next();
            builder.append(rowValueListNode.acceptVisitor(m_visitor));
        }

        return builder.toString();
    }

    /**
     * Sets the visitor's count, the same value getParameterCount reads and generateNewSqlStatement
     * resets to start a new statement.
     */
    public void setParameterCount( int parameterCount )
    {
        m_visitor.setParameterCount( parameterCount );
    }
}
