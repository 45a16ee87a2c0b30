/*
 * Turns parsed SQL trees into query text for Hive, Spark, Arya or Presto. It overrides the
 * generator hooks of PSSql92Generator and picks the dialect on each call from m_queryInterface.
 * Names are quoted in the dialect's own way, unless they are listed type or value words; Presto
 * gets its own scalar functions; joins and unions are rebuilt recursively. For an INSERT, the
 * table name is recorded first. A DESCRIBE of that table then finds its boolean and timestamp
 * columns, and the inherited column and value counters match each VALUES item to its column. Bound
 * parameters are turned into dialect literals and put in place of ? markers that sit outside
 * quotes.
 */
package com.alvetor.jdbc.common.dataengine.sqlgenerator;

import com.alvetor.jdbc.common.core.ULDriver;
import com.alvetor.jdbc.common.exceptions.ULMessageKey;
import com.alvetor.jdbc.common.alvetor.QInterface;
import com.alvetor.jdbc.common.alvetor.QQuery;
import com.alvetor.jdbc.common.alvetor.QStats;
import com.alvetor.jdbc.jdbc41.core.QResult;
import com.alvetor.jdbc.jdbc41.core.QResultForStats;
import com.simba.dsi.dataengine.utilities.DataWrapper;
import com.simba.dsi.dataengine.utilities.ExecutionContext;
import com.simba.dsi.dataengine.utilities.ParameterInputValue;
import com.simba.dsi.dataengine.utilities.TypeMetadata;
import com.simba.dsi.dataengine.utilities.TypeUtilities;
import com.simba.dsi.exceptions.DefaultParamException;
import com.simba.dsi.exceptions.IncorrectTypeException;
import com.simba.dsi.exceptions.ParamAlreadyPushedException;
import com.simba.sqlengine.parser.parsetree.AbstractPTNonterminalNode;
import com.simba.sqlengine.parser.parsetree.IPTNode;
import com.simba.sqlengine.parser.parsetree.PTEmptyNode;
import com.simba.sqlengine.parser.parsetree.PTIdentifierNode;
import com.simba.sqlengine.parser.parsetree.PTListNode;
import com.simba.sqlengine.parser.parsetree.PTLiteralNode;
import com.simba.sqlengine.parser.parsetree.PTNonterminalNode;
import com.simba.sqlengine.parser.type.PTLiteralType;
import com.simba.sqlengine.parser.type.PTNonterminalType;
import com.simba.sqlengine.parser.type.PTPositionalType;
import com.simba.support.ILogger;
import com.simba.support.exceptions.ErrorException;

import java.io.IOException;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import javax.xml.bind.DatatypeConverter;

import org.json.simple.parser.ParseException;

public class QHiveQLGenerator extends PSSql92Generator {

    /**
     * Used by getColumnMetadataForInsertTranslationDependentOnTypes; the positional form puts
     * schema before table, and the second form is used when no schema text was recorded.
     */
    public static final String DESCRIBE_INSERT_TABLE_WITH_SCHEMA_QUERY = "DESCRIBE %1$s.%2$s";
    public static final String DESCRIBE_INSERT_TABLE_WITHOUT_SCHEMA_QUERY = "DESCRIBE %s";

    /**
     * Decides the dialect for quoting, function rewrites and literal syntax; it also runs the
     * DESCRIBE query and receives the temp database taken from column references.
     */
    private QInterface m_queryInterface;
    private final ILogger m_logger;
    /**
     * Only when this is true can isQueryRequiringDescribeCall allow the DESCRIBE round trip, so
     * generating text without executing never queries the server.
     */
    private final boolean m_isExecuting;
    /**
     * Parallel to m_insertTableName: each generateTableName call adds one entry to both lists, so
     * index j pairs a schema with its table in the DESCRIBE loop.
     */
    private List<String> m_insertSchemaName = new ArrayList<String>();
    private List<String> m_insertTableName = new ArrayList<String>();
    /**
     * Keys are uppercase because mapSQLFunctionsToPrestoEquivalents uppercases the name before the
     * lookup; the COT value is written so that appending "(x )" gives the expression 1/tan(x ).
     */
    private static final Map<String, String> SQLToPresto;

    static {
        SQLToPresto = new HashMap<String, String>();
        SQLToPresto.put("DAYOFMONTH", "day");
        SQLToPresto.put("DAYOFYEAR", "day_of_year");
        SQLToPresto.put("LCASE",  "lower");
        SQLToPresto.put("UCASE", "upper");
        SQLToPresto.put("CHAR", "chr");
        SQLToPresto.put("LOG",  "ln");
        SQLToPresto.put("COT", "1/tan");
    }

    /**
     * Zero outside a batch INSERT. generateInsertList sets it to 1 for a VALUES list, and
     * generateTableValueConstructor raises it by one for each further parameter set it folds into
     * the same statement.
     */
    private int m_insertBatchQueries = 0;

    /**
     * Words matched case-insensitively by isDataTypeIdentifier; a matching identifier is written
     * bare when the context expects a keyword, and quoted as a name otherwise.
     */
    public String[] dataTypes = {"string", "int", "integer", "boolean", "float", "double",
            "decimal", "bigint", "timestamp", "varchar", "time", "date", "binary", "varbinary", "interval year to month", "interval day to second",
            "day_of_week", "day", "day_of_year", "date_diff", "date_add","lower", "upper","nullif","strpos","chr","log10","ln","1/tan"
            , "year", "quarter", "month", "week", "day", "hour", "minute", "second", "millisecond", "current_date", "current_time", "current_timestamp", "local_time", "local_timestamp","tinyint","smallint",
            "interval","char","character","numeric","real","true","false","ipaddress"};

    // Listed words that stand as values where a column may stand. The other listed words are left
    // bare only where a type name or an EXTRACT field is expected, and quoted as names elsewhere.
    private static final List<String> VALUE_WORDS = Arrays.asList("true", "false", "current_date", "current_time",
            "current_timestamp", "local_time", "local_timestamp");

    public QHiveQLGenerator(QInterface queryInterface, PSPTSqlVisitor.ParameterReplacementType parameterReplacementType, Iterator<ExecutionContext> inputsIterator,
                            Map<Integer, StringBuilder[]> paramCache, boolean isExecuting, ILogger logger){
        super(false, parameterReplacementType, inputsIterator,paramCache);
        m_isExecuting = isExecuting;
        m_queryInterface = queryInterface;
        m_logger = logger;
    }

    /**
     * For a batch INSERT, this reports how many row groups were written into one VALUES clause;
     * with three parameter sets in the iterator the loop adds two separators and the value ends at
     * 3.
     */
    public int getInsertBatchQueries() {
        return m_insertBatchQueries;
    }

    private static boolean isAggregateFunction(PTNonterminalType type) {
        return (type == PTNonterminalType.MAX || type == PTNonterminalType.MIN || type == PTNonterminalType.AVG ||
                type == PTNonterminalType.SUM || type == PTNonterminalType.STDDEV || type == PTNonterminalType.STDDEV_POP ||
                type == PTNonterminalType.VAR || type == PTNonterminalType.VAR_POP || type == PTNonterminalType.COUNT);
    }

    /**
     * Reports whether a GROUP BY names, by its ordinal number, a select-list column that is an
     * aggregate call. It reads the children of the SELECT node in a fixed order: the grouping
     * clause first, then two skipped children, then the select list. GROUP BY entries that are not
     * integer literals are ignored.
     */
    private static boolean isGroupByAggregation(PTNonterminalNode selectNode) {
        Iterator<IPTNode> childItr = selectNode.getChildItr();
        IPTNode groupBy = childItr.next(); // PTEmptyNode if there's no GROUP BY
        childItr.next();
        childItr.next();
        IPTNode selectList = childItr.next();

        // With no GROUP BY there is no grouping list to read, so the casts below are never
        // reached.
        if (groupBy.isEmptyNode()) return false;

        Iterator<IPTNode> groupByIter = ((AbstractPTNonterminalNode)groupBy).getChildItr();

        Iterator<IPTNode> groupListIterator = ((AbstractPTNonterminalNode)(groupByIter.next())).getChildItr();
        ArrayList<Integer> referencedColumnsInGroupBy = new ArrayList<Integer>();
        while (groupListIterator.hasNext()) {
            IPTNode groupElement = groupListIterator.next();
            try{
                if (groupElement instanceof PTLiteralNode) {
                    String groupElementStr = ((PTLiteralNode)groupElement).getStringValue();
                    // A literal that is not an integer throws NumberFormatException, which is
                    // caught below, so only numeric ordinals such as the 2 in GROUP BY 2 are kept.
                    referencedColumnsInGroupBy.add(Integer.valueOf(groupElementStr));
                }
            } catch (NumberFormatException ex) {
                // not an integer value!
            }
        }
        // Sorts the column numbers referenced in the GROUP BY clause
        Collections.sort(referencedColumnsInGroupBy);

        // The ordinals were sorted, so one forward pass over the select list reaches each of them;
        // an ordinal larger than the select list uses up the iterator, and next() then throws.
        Iterator<IPTNode> selectListIter = ((AbstractPTNonterminalNode)selectList).getChildItr();
        int currentIndex = -1; // the first item in the iterator is indexed 0 (column number 1)
        for (Integer index : referencedColumnsInGroupBy) {
            int unboxedGroupByIndex = index - 1; // groupByIndex starts at 1, but we index at 0, so decrement
            AbstractPTNonterminalNode selectListColumn = null;

            // Ordinal 0 (index -1), or an ordinal repeated from the step before, already equals
            // currentIndex. The loop is skipped, selectListColumn stays null, and the instanceof
            // test below is false.
            while (currentIndex != unboxedGroupByIndex) {
                currentIndex++;
                selectListColumn = (AbstractPTNonterminalNode)selectListIter.next();
            }

            if (selectListColumn instanceof PTNonterminalNode &&
                    ((PTNonterminalNode) selectListColumn).getNonterminalType() == PTNonterminalType.DERIVED_COLUMN) {
                Iterator<IPTNode> colIter = selectListColumn.getChildItr();
                colIter.next(); // expression
                // The second child of the derived column is the one tested: for GROUP BY 2 over
                // (a, COUNT(x)), index 1 reaches COUNT and the method returns true.
                IPTNode column = colIter.next();
                if (column instanceof PTNonterminalNode &&
                        isAggregateFunction((((PTNonterminalNode) column).getNonterminalType()))) {
                    return true;
                }
            }

        }
        return false;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Operations
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String generateNewSqlStatement(IPTNode root) throws ErrorException {
        // parameterSetCount rises once per serializeInputs call. Clearing only before the second
        // set keeps the boolean and timestamp positions found for the first set while later batch
        // sets are generated.
        if (parameterSetCount < 2) clearColumnPositionDataStructures();
        return super.generateNewSqlStatement(root);
    }

    /**
     * m_columnListCounter holds the position of the column now being written. When the identifier
     * is a boolean or timestamp column known from DESCRIBE, that position is saved, so later
     * literal generation can convert the value at the same index.
     */
    protected String generateIdentifier(PTIdentifierNode node) throws ErrorException {
        StringBuilder builder = new StringBuilder();
        String identifier = node.getIdentifier();
        if (m_booleanColumnMap.containsKey(identifier)) {
            m_booleanColumnPositionList.add(m_columnListCounter);
        } else if (m_timestampColumnMap.containsKey(identifier)) {
            m_timestampColumnPositionList.add(m_columnListCounter);
        }

        // A listed word is written bare when the parent node expects a keyword (for example the
        // type in CAST), or when it is a value word such as true or current_date. Any other listed
        // word, such as a column called date, is quoted as a name.
        if (isDataTypeIdentifier(node) && (m_isKeywordExpected || VALUE_WORDS.contains(identifier.toLowerCase()))) {
            // Hive and Spark take int, not integer, in a type position. numeric becomes decimal in
            // every dialect.
            if ((m_queryInterface.getInterfaceType() == QInterface.InterfaceType.Hive || m_queryInterface.getInterfaceType() == QInterface.InterfaceType.Spark) && (identifier.equalsIgnoreCase("integer"))) {
                identifier = "int";
            }
            if (identifier.equalsIgnoreCase("numeric")) {
                identifier = "decimal";
            }

            builder.append(identifier);
        } else {
            // Inside the quotes, the quote character is doubled: a`b becomes `a``b` for Hive and
            // Spark, and a"b becomes "a""b" for Arya and Presto.
            switch (m_queryInterface.getInterfaceType()) {
                case Hive:
                case Spark: {
                    identifier = identifier.replaceAll("`", "``");
                    builder.append("`");
                    builder.append(identifier);
                    builder.append("`");
                    break;
                }
                case Arya:
                case Presto: {
                    identifier = identifier.replace("\"", "\"\"");
                    builder.append("\"");
                    builder.append(identifier);
                    builder.append("\"");
                    break;
                }
            }
        }
        return builder.toString();
    }

    /**
     * A case-insensitive linear scan of dataTypes; an identifier such as Timestamp or VARCHAR
     * counts as listed.
     */
    private boolean isDataTypeIdentifier(PTIdentifierNode node){
        String identifier = node.getIdentifier();
        for(String s : dataTypes){
            if(identifier.equalsIgnoreCase(s)){
                return true;
            }
        }
        return false;
    }

    /**
     * Escapes quotes in the dialect's way, then wraps the text in single quotes. When the value
     * fills a timestamp column and the text is only a time, such as 10:15:00, the current date is
     * put in front first, so the column gets a full timestamp.
     */
    @Override
    protected String generateCharacterLiteral(PTLiteralNode ptLiteralNode) {
        String charLiteral = escapeSingleQuotes(ptLiteralNode.getStringValue());

        if(isTimeValueInsertingIntoTimestampColumn(charLiteral)) {
            charLiteral = appendDateToTimeValue(charLiteral);
        }

        return new StringBuilder("'").append(charLiteral).append("'").toString();
    }

    /**
     * In a boolean column position the numeric literal is rewritten: 0 gives false, 1 gives true,
     * and any other number, such as 5, gives null. The position comes from m_valueListCounter,
     * which generateRowValueConstructor advances.
     */
    protected String generateArithmeticLiteral(PTLiteralNode ptLiteralNode) {
        String literalNodeValue = ptLiteralNode.getStringValue();
        if (m_booleanColumnPositionList.contains(m_valueListCounter)) {
            switch (literalNodeValue) {
                case "0":
                    literalNodeValue = "false";
                    break;

                case "1":
                    literalNodeValue = "true";
                    break;

                default:
                    literalNodeValue = "null";
            }
        }
        return literalNodeValue;
    }

    /**
     * UNION and UNION ALL share one builder, which writes the set operator explicitly.
     */
    @Override
    protected String generateUnion(PTNonterminalNode node) throws ErrorException {
        return generateUnionStatement(node);
    }

    @Override
    protected String generateUnionAll(PTNonterminalNode node) throws ErrorException {
        return generateUnionStatement(node);
    }

    /**
     * Every join kind is routed to generateJoinStatement, which walks nested joins recursively.
     */
    @Override
    protected String generateInnerJoin(PTNonterminalNode node) throws ErrorException {
        return generateJoinStatement(node);
    }

    @Override
    protected String generateCrossJoin(PTNonterminalNode node) throws ErrorException {
        return generateJoinStatement(node);
    }

    @Override
    protected String generateLeftOuterJoin(PTNonterminalNode node) throws ErrorException {
        return generateJoinStatement(node);
    }

    @Override
    protected String generateRightOuterJoin(PTNonterminalNode node) throws ErrorException {
        return generateJoinStatement(node);
    }

    @Override
    protected String generateFullOuterJoin(PTNonterminalNode node) throws ErrorException {
        return generateJoinStatement(node);
    }

    /**
     * The lookup is case-insensitive, so lcase gives lower. A name that is not in the map comes
     * back unchanged, with its original case.
     */
    public String mapSQLFunctionsToPrestoEquivalents(String func) {
        if(SQLToPresto.containsKey(func.toUpperCase()))
            func = SQLToPresto.get(func.toUpperCase());
        return func;
    }


    ///////////////// Scalar Functions Generation Helper methods ///////////////////

    @Override
    protected String generateScalarFn(PTNonterminalNode node) throws ErrorException{
        // The first child is the function name and the second is its parameter list; the name is
        // compared case-sensitively, so only uppercase CAST, EXTRACT and REPLACE take the branches
        // below.
        Iterator<IPTNode> itr = node.getChildItr();
        IPTNode identifierChild = itr.next();
        IPTNode paramListChild = itr.next();

        String identifier = ((PTIdentifierNode)identifierChild).getIdentifier();
        if(identifier.equals("CAST")) {
            StringBuilder builder = new StringBuilder();
            builder.append(identifier);
            builder.append("(");
            Iterator<IPTNode> paramListItr = ((AbstractPTNonterminalNode) paramListChild).getChildItr();
            builder.append(paramListItr.next().acceptVisitor(this.m_visitor));
            builder.append(" AS ");

            // The type name goes through the visitor, so generateIdentifier may have quoted it.
            // Backticks or single quotes around it are removed here, so CAST keeps a bare type.
            String typeName = paramListItr.next().acceptVisitor(this.m_visitor);
            if (typeName.startsWith("`") && typeName.endsWith("`") || typeName.startsWith("'") && typeName.endsWith("'")) {
                typeName = typeName.substring(1, typeName.length() - 1);
            }

            // On Presto-type interfaces, double quotes are removed for the float check and then
            // put back. For example, float becomes double and "float" becomes "double".
            if (m_queryInterface.isPrestoTypeInterface()) {
                boolean hasQuotes = typeName.startsWith("\"") && typeName.endsWith("\"");
                if(hasQuotes) typeName = typeName.substring(1, typeName.length() - 1);
                if (typeName.equalsIgnoreCase("float")) {
                    typeName = "double";
                }
                if(hasQuotes) typeName = "\"" + typeName + "\"";
            }

            // Some (Java/ODBC) types start with "SQL_" in the AnalysisRunner when mapped to HIVE. So remove "SQL_" prefix...
            if (typeName.toLowerCase().startsWith("sql_") && typeName.length() > 4) { typeName = typeName.substring(4); }

            builder.append(typeName);
            builder.append(")");
            return builder.toString();
        } else if(m_queryInterface.isPrestoTypeInterface() && !identifier.equals("EXTRACT")) {
            return transformScalarFunctionForPresto(node);
        } else if(identifier.equals("REPLACE")) {
            StringBuilder builder = new StringBuilder("REGEXP_REPLACE");
            builder.append("(");
            if( !paramListChild.isEmptyNode()) {
                String paramsList = paramListChild.acceptVisitor(this.m_visitor);
                if (null != paramsList) {
                    builder.append(paramsList);
                }
            }
            builder.append(")");
            return builder.toString();
        }
        return super.generateScalarFn(node);
    }

    @Override
    public String generateSelectStmt(PTNonterminalNode node) throws ErrorException {
        if (node.getNonterminalType() == PTNonterminalType.TOP_LEVEL_SELECT_STATEMENT ||
                node.getNonterminalType() == PTNonterminalType.SORTED_SELECT_STATEMENT) {
            return super.generateSelectStmt(node);
        }

        if (m_queryInterface.isPrestoTypeInterface()) {
            // On Presto-type interfaces, a GROUP BY whose ordinal points at an aggregate column is
            // removed from the tree completely, leaving an ungrouped aggregate query.
            if (!node.getChild(PTPositionalType.GROUP_BY).isEmptyNode() && isGroupByAggregation(node)) {
                node.replaceChild(PTPositionalType.GROUP_BY, new PTEmptyNode());
                if (!node.getChild(PTPositionalType.HAVING).isEmptyNode()) {
                    PTNonterminalNode having = (PTNonterminalNode) node.getChild(PTPositionalType.HAVING);
                    PTNonterminalNode searchCond = (PTNonterminalNode) having.getChild(PTPositionalType.SEARCH_COND);
                    AbstractPTNonterminalNode leftExpr = (AbstractPTNonterminalNode) searchCond.getChild(PTPositionalType.BINARY_LEFT);
                    if (leftExpr instanceof PTListNode) {
                        PTListNode rowValueList = (PTListNode) leftExpr;
                        // This applies only when the HAVING condition's left operand is a row
                        // value list whose first item is COUNT.
                        if (rowValueList.getChild(0) instanceof PTNonterminalNode &&
                                ((PTNonterminalNode) rowValueList.getChild(0)).getNonterminalType() == PTNonterminalType.COUNT) {
                            PTNonterminalNode count = (PTNonterminalNode) rowValueList.getChild(0);
                            // Only an exact COUNT(1) changes: the literal must be the unsigned
                            // integer 1 and there must be no set quantifier. It becomes COUNT(2);
                            // COUNT(*) and COUNT(DISTINCT 1) are left as they are.
                            if (count.getChild(PTPositionalType.VALUE_EXPRESSION) instanceof PTLiteralNode &&
                                    count.getChild(PTPositionalType.SET_QUANTIFIER).isEmptyNode() &&
                                    ((PTLiteralNode) count.getChild(PTPositionalType.VALUE_EXPRESSION)).getLiteralType() == PTLiteralType.USINT &&
                                    ((PTLiteralNode) count.getChild(PTPositionalType.VALUE_EXPRESSION)).getStringValue().equals("1")) {
                                PTLiteralNode replacement = new PTLiteralNode(PTLiteralType.USINT, "2");
                                count.replaceChild(PTPositionalType.VALUE_EXPRESSION, replacement);
                            }
                        }
                    }
                }
            }
        }
        return super.generateSelectStmt(node);
    }

    ///////////////// Description of methods is in parent class ///////////////////

    protected String generateInsertStmt(PTNonterminalNode node) throws ErrorException {
        StringBuilder builder = new StringBuilder();
        // Presto-type interfaces use INSERT INTO; Hive and Spark use INSERT INTO TABLE.
        builder.append(m_queryInterface.isPrestoTypeInterface() ? "INSERT INTO " : "INSERT INTO TABLE ");
        Iterator<IPTNode> childItr = node.getChildItr();
        IPTNode insertListNode = childItr.next();
        IPTNode tableNameNode = childItr.next();
        // The table name is visited before the insert list. generateTableName records the schema
        // and table names here, and the DESCRIBE started inside generateInsertList reads them.
        builder.append(tableNameNode.acceptVisitor(m_visitor));
        builder.append(" ");
        builder.append(insertListNode.acceptVisitor(m_visitor));
        return builder.toString();
    }

    /**
     * m_valueListCounter rises after each item, so the literal generators see 0 for the first
     * value. For (0, '10:00:00') they see positions 0 and 1. The reset afterwards makes every row
     * start again at position 0.
     */
    protected String generateRowValueConstructor(PTListNode node) throws ErrorException {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();
        boolean first = true;
        while (childItr.hasNext()) {
            if (first)
                first = false;
            else builder.append(", ");

            IPTNode child = childItr.next();
            builder.append(child.acceptVisitor(m_visitor));
            m_valueListCounter++;
        }
        m_valueListCounter = 0;
        return builder.toString();
    }

    protected String generateTableValueConstructor(PTListNode node) throws ErrorException {
        StringBuilder builder = new StringBuilder("VALUES ");

        // In batch mode, one VALUES clause collects a row group for each parameter set: the same
        // value list is written again after every generateInputs() call that returns true. A comma
        // goes in only while the inputs iterator has more sets.
        if(m_insertBatchQueries == 1) {
            do {
                builder.append(generateTableValueList(node));
                if (m_inputsIterator != null && m_inputsIterator.hasNext()) {
                    builder.append(", ");
                    m_insertBatchQueries++;
                }
            } while (generateInputs());
        } else
            builder.append(generateTableValueList(node));

        return builder.toString();
    }

    /**
     * Each row is wrapped in parentheses and the rows are separated by commas, for example (1,
     * 'a'), (2, 'b').
     */
    protected String generateTableValueList(PTListNode node) throws ErrorException {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();
        boolean first = true;
        while (childItr.hasNext()) {
            if (first)
                first = false;
            else builder.append(", ");

            IPTNode rowValueListNode = childItr.next();
            builder.append("(");
            builder.append(rowValueListNode.acceptVisitor(m_visitor));
            builder.append(")");
        }
        return builder.toString();
    }

    protected String generateTableName(PTNonterminalNode node) throws ErrorException {
        StringBuilder builder = new StringBuilder();
        // appendList writes the full dotted name. The children are visited again below only to
        // record names for the DESCRIBE, so the recorded parts carry the same quoting as the
        // output.
        appendList(node, builder, ".");

        Iterator<IPTNode> childItr = node.getChildItr();
        IPTNode catalogIdentifierNode = childItr.next();
        IPTNode schemaIdentifierNode = childItr.next();
        IPTNode tableIdentifierNode = childItr.next();

        // Only for Presto with a catalog, the recorded schema becomes catalog.schema, so the
        // DESCRIBE names catalog, schema and table. An empty catalog text adds no dot.
        if (m_queryInterface.getInterfaceType() == QInterface.InterfaceType.Presto && !catalogIdentifierNode.isEmptyNode()) {
            String catalog = catalogIdentifierNode.acceptVisitor(m_visitor);
            if (catalog.length() > 0) catalog += ".";
            m_insertSchemaName.add(catalog + schemaIdentifierNode.acceptVisitor(m_visitor));
        } else {
            m_insertSchemaName.add(schemaIdentifierNode.acceptVisitor(m_visitor));
        }

        m_insertTableName.add(tableIdentifierNode.acceptVisitor(m_visitor));
        return builder.toString();
    }

    protected String generateInsertList(PTNonterminalNode node) throws ErrorException {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();
        IPTNode columnListNode = childItr.next();
        IPTNode queryExpressionNode = childItr.next();

        // isInsertQuery is set before the metadata call, so isQueryRequiringDescribeCall treats
        // this as an insert; it is cleared again at the end, after the values are written.
        isInsertQuery = true;
        getColumnMetadataForInsertTranslationDependentOnTypes();
        // With an explicit column list, visiting the list records each boolean or timestamp column
        // at its place in the list. For example, (flag, id) puts a boolean flag at position 0.
        if (!columnListNode.isEmptyNode()) {
            builder.append("(");
            builder.append(columnListNode.acceptVisitor(m_visitor));
            builder.append(") ");
        } else {
            // With no column list, values follow the table's column order, so the positions are
            // taken directly from the DESCRIBE order: a table (id int, flag boolean) puts flag at
            // position 1.
            m_booleanColumnPositionList = new ArrayList<Integer>(m_booleanColumnMap.values());
            m_timestampColumnPositionList = new ArrayList<Integer>(m_timestampColumnMap.values());
        }

        if (queryExpressionNode instanceof PTNonterminalNode) {
            builder.append(queryExpressionNode.acceptVisitor(m_visitor));
        } else if (queryExpressionNode instanceof PTListNode) {
            // A list node means a VALUES clause. Batch mode is set before visiting it, so
            // generateTableValueConstructor folds the remaining parameter sets into this one
            // statement.
            m_insertBatchQueries = 1;
            builder.append(queryExpressionNode.acceptVisitor(m_visitor));
        }

        isInsertQuery = false;
        return builder.toString();
    }

    /**
     * The counter rises after each column is visited, so generateIdentifier records the first
     * column at position 0. The reset afterwards keeps later clauses counting from zero.
     */
    protected String generateColumnNameList(PTListNode node) throws ErrorException {
        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> childItr = node.getChildItr();
        boolean first = true;
        while (childItr.hasNext()) {
            if (first)
                first = false;
            else builder.append(", ");

            IPTNode child = childItr.next();
            builder.append(child.acceptVisitor(m_visitor));
            m_columnListCounter++;
        }
        m_columnListCounter = 0; // This can happen during Update too. In Insert, we use this to get schema details to analyze cases for translating input parameter before serializing them
        return builder.toString();
    }

    /**
     * Puts the current local date, in yyyy-MM-dd form, and a space in front of the time text, so
     * 10:15:00 becomes that date followed by 10:15:00.
     */
    private String appendDateToTimeValue(String timeValue) {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = dateFormat.format(Calendar.getInstance().getTime());
        return currentDate + " " + timeValue;
    }

    /**
     * Several tables in FROM are joined with CROSS JOIN, so FROM a, b becomes FROM a CROSS JOIN b.
     */
    protected String generateTableRefList(PTListNode node) throws ErrorException {
        StringBuilder builder = new StringBuilder("FROM ");
        appendList(node, builder, " CROSS JOIN ");
        return builder.toString();
    }

    /**
     * Every join kind except a cross join stores its ON condition as its first child, ahead of the
     * left and right tables. A cross join starts directly with its tables.
     */
    private String generateJoinStatement(PTNonterminalNode node) throws ErrorException{
        Iterator<IPTNode> itr = node.getChildItr();
        IPTNode conditionNode = null;
        if (node.getNonterminalType() != PTNonterminalType.CROSS_JOIN)
            conditionNode = itr.next();
        IPTNode table1Child = itr.next();
        PTNonterminalNode table2Child = (PTNonterminalNode)itr.next();

        StringBuilder builder = new StringBuilder();
        // A left child that is itself a join is expanded recursively without parentheses. For
        // example, (a JOIN b ON c1) LEFT OUTER JOIN d ON c2 becomes a JOIN b ON c1 LEFT OUTER JOIN
        // d ON c2.
        switch (((PTNonterminalNode) table1Child).getNonterminalType()) {
            case RIGHT_OUTER_JOIN:
            case LEFT_OUTER_JOIN:
            case FULL_OUTER_JOIN:
            case INNER_JOIN:
            case CROSS_JOIN:
                builder.append(generateJoinStatement((PTNonterminalNode)table1Child));
                break;

            default:
                builder.append(table1Child.acceptVisitor(m_visitor));
                break;
        }

        switch (node.getNonterminalType()) {
            case RIGHT_OUTER_JOIN:
                builder.append(" RIGHT OUTER JOIN ");
                break;

            case LEFT_OUTER_JOIN:
                builder.append(" LEFT OUTER JOIN ");
                break;

            case FULL_OUTER_JOIN:
                builder.append(" FULL OUTER JOIN ");
                break;

            // An inner join is written as plain JOIN.
            case INNER_JOIN:
                builder.append(" JOIN ");
                break;

            case CROSS_JOIN:
                builder.append(" CROSS JOIN ");
                break;
        }

        switch (table2Child.getNonterminalType()) {
            case RIGHT_OUTER_JOIN:
            case LEFT_OUTER_JOIN:
            case FULL_OUTER_JOIN:
            case INNER_JOIN:
            case CROSS_JOIN:
                builder.append(generateJoinStatement(table2Child));
                break;
            default:
                builder.append(generateTableReference(table2Child));
                break;
        }
        // The ON clause comes after the right side; for cross joins conditionNode stays null, so
        // none is written.
        if (null != conditionNode) {
            builder.append(" ON ");
            builder.append(conditionNode.acceptVisitor(m_visitor));
        }
        return builder.toString();
    }

    private String generateUnionStatement(PTNonterminalNode node) throws ErrorException {
        StringBuilder builder = new StringBuilder();
        String setOperator;
        // Plain UNION is written as UNION DISTINCT; any other node passed here, meaning UNION ALL,
        // is written as UNION ALL.
        if (node.getNonterminalType() == PTNonterminalType.UNION) {
            setOperator = "UNION DISTINCT";
        } else {
            setOperator = "UNION ALL";
        }

        Iterator<IPTNode> itr = node.getChildItr();
        IPTNode left = itr.next();

        builder.append(left.acceptVisitor(m_visitor));
        builder.append(" ").append(setOperator).append(" ");
        IPTNode right = itr.next();
        builder.append(right.acceptVisitor(m_visitor));

        return builder.toString();
    }

    protected String generateWhereClause(PTNonterminalNode node) throws ErrorException {
        StringBuilder builder = new StringBuilder("WHERE ");
        // The counter is reset before and after the condition. Column references in WHERE then
        // count from zero and leave no position behind for later clauses.
        m_columnListCounter = 0;
        Iterator<IPTNode> childItr = node.getChildItr();
        IPTNode child = childItr.next();
        builder.append(child.acceptVisitor(m_visitor));
        m_columnListCounter = 0; // This can happen during Update too. In Insert, we use this to get schema details to analyze cases for translating input parameter before serializing them
        return builder.toString();
    }

    protected String generateSetClauseList(PTListNode node) throws ErrorException {
        StringBuilder setClauseList = new StringBuilder("SET ");
        // The same reset as in WHERE: SET items count columns from zero, and the count starts
        // clean afterwards.
        m_columnListCounter = 0;
        appendList(node, setClauseList, ", ");
        m_columnListCounter = 0; // This can happen during Update too. In Insert, we use this to get schema details to analyze cases for translating input parameter before serializing them
        return setClauseList.toString();
    }

    /**
     * For each recorded insert table, a DESCRIBE runs directly on the server. Each result row
     * gives a column name in field 0 and a type in field 1. Boolean and timestamp columns are
     * stored with their running position, and these maps drive the literal and parameter
     * conversions.
     */
    private void getColumnMetadataForInsertTranslationDependentOnTypes() throws ErrorException {
        if (isQueryRequiringDescribeCall()) {
            try {
                int totalI = 0;
                for(int j = 0; j < m_insertTableName.size(); j++) {
                    QStats qStats = new QStats(m_queryInterface);
                    QResult result;

                    // When statistics sending is on, the result collects them through
                    // QResultForStats; otherwise a plain QResult is used with the same chunk size.
                    if (m_queryInterface.isSendStats()) {
                        result = new QResultForStats(m_queryInterface.getChunkSize(), m_logger, qStats);
                    } else {
                        result = new QResult(m_queryInterface.getChunkSize(), m_logger);
                    }

                    QQuery queryObj = new QQuery(m_queryInterface, m_logger);

                    String describeQuery;
                    if(m_insertSchemaName.get(j) != null && (m_insertSchemaName.get(j)).length() > 0) {
                        describeQuery = String.format(DESCRIBE_INSERT_TABLE_WITH_SCHEMA_QUERY, m_insertSchemaName.get(j), m_insertTableName.get(j));
                    } else {
                        describeQuery = String.format(DESCRIBE_INSERT_TABLE_WITHOUT_SCHEMA_QUERY, m_insertTableName.get(j));
                    }

                    queryObj.setDirectExecute(true);

                    queryObj.ExecuteQuery(describeQuery, false, result, null);
                    // The flag is set once the first DESCRIBE has run, so later calls of this
                    // method in the same statement skip the server round trip.
                    describeHasExecuted = true;
                    if (result != null) {
                        final int INDEX_COLUMN_NAME = 0; //Starts with 0
                        final int INDEX_COLUMN_TYPE = 1;
                        final int DATA_OFFSET = 0;

                        DataWrapper data = new DataWrapper();

                        // Positions start at totalI. For the first table they run from 0; a table
                        // with three columns gives 0, 1 and 2 and leaves totalI at 2 for the next
                        // table.
                        int i = totalI;
                        while (result.moveToNextRow()) {
                            result.getData(INDEX_COLUMN_NAME, DATA_OFFSET, -1, data);
                            String columnName = data.getVarChar();
                            result.getData(INDEX_COLUMN_TYPE, DATA_OFFSET, -1, data);
                            String columnType = data.getVarChar();

                            // The checks use prefixes, so a type that begins with timestamp, such
                            // as one with a precision suffix, is still recorded. Names are trimmed
                            // before they are stored.
                            if (columnType.startsWith("boolean")) {
                                m_booleanColumnMap.put(columnName.trim(), i);
                            } else if (columnType.startsWith("timestamp")) {
                                m_timestampColumnMap.put(columnName.trim(), i);
                            }
                            totalI = i;
                            i++;
                        }
                        result.close();
                    }
                }
            } catch (IOException | ParseException | InterruptedException | IncorrectTypeException e) {
                // IO, JSON parse, interrupt and type errors from the query are wrapped in a
                // general driver ErrorException that keeps the original cause.
                ErrorException ex = ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.toString());
                ex.initCause(e);
                throw ex;
            }
        }
    }

    private boolean isQueryRequiringDescribeCall() {
        // A non-insert statement without parameters never needs column types. Otherwise, a
        // DESCRIBE is needed only while executing, and only if none has run yet.
        if (!isInsertQuery && m_inputs.isEmpty()) return false; // no describe call for a non-insert query without parameters
        return (m_isExecuting && !describeHasExecuted);
    }

    private boolean isTimeValueInsertingIntoTimestampColumn(String charLiteral) {
        // The value must be at a timestamp position and must look like HH:MM:SS with optional
        // milliseconds: 09:05:00.123 matches, but 9:05:00 and a full timestamp do not.
        return (m_timestampColumnPositionList.contains(m_valueListCounter) && charLiteral.matches("\\d{2}:\\d{2}:\\d{2}(\\.\\d{3})?"));
    }

    ///////////////// Scalar Functions Generation Helper methods ///////////////////
    private ArrayList<String> getParameterList(IPTNode paramListNode) throws ErrorException{
        // Each parameter is generated on its own, in order, so the Presto rewrites can reorder or
        // repeat single arguments.
        Iterator<IPTNode> paramListItr = ((AbstractPTNonterminalNode) paramListNode).getChildItr();
        ArrayList<String> paramList = new ArrayList<String>();

        while(paramListItr.hasNext()){
            paramList.add(paramListItr.next().acceptVisitor(this.m_visitor));
        }
        return paramList;
    }

    private String transformScalarFunctionForPresto(PTNonterminalNode node) throws ErrorException {
        Iterator<IPTNode> itr = node.getChildItr();
        IPTNode identifierChild = itr.next();
        IPTNode paramListChild = itr.next();

        String identifier = ((PTIdentifierNode)identifierChild).getIdentifier();
        // The SQL-to-Presto mapping runs first, so the checks below see mapped names; for example,
        // LCASE arrives as lower and falls through to the generic call.
        identifier = mapSQLFunctionsToPrestoEquivalents(identifier);

        StringBuilder builder = new StringBuilder();
        Iterator<IPTNode> paramListItr;
        int paramCount = 0;

        // Determine size of parameter list
        if( !paramListChild.isEmptyNode()) {
            paramListItr = ((AbstractPTNonterminalNode) paramListChild).getChildItr();
            while (paramListItr.hasNext()) {
                paramListItr.next();
                paramCount++;
            }
        }

        // These names are written without parentheses, so CURRENT_DATE() becomes CURRENT_DATE.
        if( (identifier.equalsIgnoreCase("CURRENT_DATE") || identifier.equalsIgnoreCase("CURRENT_TIME") ||
                identifier.equalsIgnoreCase("CURRENT_TIMESTAMP") || identifier.equalsIgnoreCase("LOCAL_TIME") ||
                identifier.equalsIgnoreCase("LOCAL_TIMESTAMP") || identifier.equalsIgnoreCase("user")
        )) {
            builder.append(identifier);
            return builder.toString();
        }

        // SPACE(n) becomes lpad('', n, ' '), which pads an empty string with n spaces.
        if(identifier.equalsIgnoreCase("SPACE")) {
            identifier = "lpad";
            builder.append(identifier);
            builder.append("('', ");
            builder.append( paramListChild.acceptVisitor(this.m_visitor));
            builder.append(", ' ')");
            return builder.toString();
        }

        if(identifier.equalsIgnoreCase("DAYNAME")) {
            identifier = "date_format";
            builder.append(identifier);
            builder.append("(");
            builder.append( paramListChild.acceptVisitor(this.m_visitor));
            builder.append(",'%W')");
            return builder.toString();
        }

        if(identifier.equalsIgnoreCase("MONTHNAME")) {
            identifier = "date_format";
            builder.append(identifier);
            builder.append("(");
            builder.append( paramListChild.acceptVisitor(this.m_visitor));
            builder.append(",'%M')");
            return builder.toString();
        }

        // The week number is computed as floor((day_of_year(d) + 6 +
        // day_of_week(date_trunc('year', d)))/7); the argument text is generated twice, once for
        // each place it appears.
        if(identifier.equalsIgnoreCase("WEEK")) {
            builder.append("floor((day_of_year(");
            builder.append( paramListChild.acceptVisitor(this.m_visitor));
            builder.append(") + 6 + day_of_week(date_trunc('year',");
            builder.append( paramListChild.acceptVisitor(this.m_visitor));
            builder.append(")))/7)");
            return builder.toString();
        }

        // Presto numbers ISO weekdays with Monday 1 and Sunday 7. mod(x,7)+1 maps Sunday to 1 and
        // Monday to 2, so Saturday ends at 7.
        if(identifier.equalsIgnoreCase("DAYOFWEEK")) {
            builder.append("(mod(day_of_week(");
            builder.append( paramListChild.acceptVisitor(this.m_visitor));
            builder.append("),7) + 1)");
            return builder.toString();
        }

        if( paramCount == 2) {
            ArrayList<String> parameterList = getParameterList(paramListChild);
            // LEFT(s, n) becomes substr(s, 1, n).
            if (identifier.equalsIgnoreCase("LEFT")) {
                builder.append("substr(");
                builder.append(parameterList.get(0));
                builder.append(", 1, ");
                builder.append(parameterList.get(1));
                builder.append(")");
                return builder.toString();
            } else if (identifier.equalsIgnoreCase("RIGHT")) {
                builder.append("(CASE WHEN ");
                builder.append(parameterList.get(1));
                builder.append(" >= length(");
                builder.append(parameterList.get(0));
                builder.append(") THEN substr(");
                builder.append(parameterList.get(0));
                builder.append(", 1) ELSE substr(");
                builder.append(parameterList.get(0));
                builder.append(", -");
                builder.append(parameterList.get(1));
                builder.append(") END)");
                return builder.toString();
            } else if (identifier.equalsIgnoreCase("IFNULL")) {
                builder.append("(CASE WHEN ");
                builder.append(parameterList.get(0));
                builder.append(" IS NULL THEN ");
                builder.append(parameterList.get(1));
                builder.append(" ELSE ");
                builder.append(parameterList.get(0));
                builder.append(" END)");
                return builder.toString();
            } else if (identifier.equalsIgnoreCase("LOCATE")) {
                identifier = "strpos";
                builder.append(identifier);
                builder.append("(");
                builder.append(parameterList.get(1));
                builder.append(", ");
                builder.append(parameterList.get(0));
                builder.append(")");
                return builder.toString();
            } else if(identifier.equalsIgnoreCase("TRUNCATE")) {
                if( parameterList.get(1).equals("0") ) {
                    builder.append(identifier);
                    builder.append("(");
                    builder.append(parameterList.get(0));
                    builder.append(" )");
                    return builder.toString();
                } else {
                    builder.append("ROUND(");
                    builder.append( paramListChild.acceptVisitor(this.m_visitor));
                    builder.append(" )");
                    return builder.toString();
                }
            }
        } else if(identifier.equalsIgnoreCase("LOCATE") && paramCount == 3) {
            ArrayList<String> parameterList = getParameterList(paramListChild);
            identifier = "strpos";
            builder.append("(CASE WHEN ");
            builder.append(identifier);
            builder.append("(substr(");
            builder.append(parameterList.get(1));
            builder.append(", ");
            builder.append(parameterList.get(2));
            builder.append("), ");
            builder.append(parameterList.get(0));
            builder.append(") ");
            builder.append("= 0 THEN 0 ELSE ");
            builder.append(identifier);
            builder.append("(substr(");
            builder.append(parameterList.get(1));
            builder.append(", ");
            builder.append(parameterList.get(2));
            builder.append("), ");
            builder.append(parameterList.get(0));
            builder.append(") + ");
            builder.append(parameterList.get(2));
            builder.append(" - 1 END)");
            return builder.toString();
        }

        // The generic call is name(args). A space goes before the closing parenthesis only when
        // arguments were written: lower(x ) but now().
        builder.append(identifier);
        builder.append("(");
        builder.append( paramListChild.acceptVisitor(this.m_visitor));
        if( builder.lastIndexOf("(") != builder.length() - 1 ) {
            builder.append(" ");
        }
        builder.append(")");
        return builder.toString();
    }

    // Hive, Spark and Arya: leave catalog and schema out of a column reference; other interfaces keep them when present
    protected String generateColumnReference(PTNonterminalNode node) throws ErrorException {
        // The children come in the order catalog, column, schema, table, which differs from the
        // order in which they are written.
        StringBuilder builder = new StringBuilder();

        Iterator<IPTNode> childItr = node.getChildItr();
        IPTNode catalog = childItr.next();
        IPTNode column = childItr.next();
        IPTNode schema = childItr.next();
        IPTNode table = childItr.next();

        switch(m_queryInterface.getInterfaceType()) {
            case Hive:
            case Spark:
            case Arya:
                // For these interfaces, the schema is not written into the column text. Its
                // generated form becomes the interface's temp database, and the catalog is
                // dropped.
                if(!schema.isEmptyNode()) {
                    // Set the temp database instead of appending the schema
                    m_queryInterface.setTempDatabase(schema.acceptVisitor(m_visitor));
                }
                break;

            default:
                if(!catalog.isEmptyNode()) {
                    builder.append(catalog.acceptVisitor(m_visitor));
                    builder.append(".");
                }

                if(!schema.isEmptyNode()) {
                    builder.append(schema.acceptVisitor(m_visitor));
                    builder.append(".");
                }
                break;
        }

        if(!table.isEmptyNode()) {
            builder.append(table.acceptVisitor(m_visitor));
            builder.append(".");
        }
        builder.append(column.acceptVisitor(m_visitor));
        // Each column reference advances the position that generateIdentifier uses to tag boolean
        // and timestamp columns.
        m_columnListCounter++;
        return builder.toString();
    }

    /**
     * Turns one parameter set into literal texts in parameter order. Pushed values come from
     * m_paramCache at the row for parameterSetCount and the parameter number minus one. Character
     * and date-time values are quoted, binaries are encoded per dialect, and Presto date-time
     * values get type prefixes. Every call advances parameterSetCount.
     */
    @Override
    protected List<String> serializeInputs(ArrayList<ParameterInputValue> inputs) throws ErrorException {
        List<String> serializedInputs = new ArrayList<>();
        for (ParameterInputValue input : inputs) {
            try {
                String inputString;
                if (input.isPushed()) {
                    inputString = this.m_paramCache.get(parameterSetCount)[input.getMetadata().getParameterNumber() - 1].toString();
                } else if (input.getData().getObject() == null) {
                    // A parameter set to SQL NULL is sent as NULL, unquoted whatever its type.
                    serializedInputs.add("NULL");
                    // SQL NULL skips escaping, quoting and all type handling below.
                    continue;
                } else {
                    inputString = input.getData().getObject().toString();
                }

                // Replacing occurrences of single quote with escaped single quote
                // in order to ensure that value passed contains only one single quote, and not two or more.
                inputString = escapeSingleQuotes(inputString);

                TypeMetadata inputType = input.getMetadata().getTypeMetadata();
                /* Adding type info in the string as of now. If type is more complex, need to use TypeMetadata/DataWrapper */
                if (
                        inputType.isCharacterType() || TypeUtilities.isDateTimeType(inputType.getType())
                                || inputType.getType() == Types.TIME_WITH_TIMEZONE || inputType.getType() == Types.TIMESTAMP_WITH_TIMEZONE
                        )
                {
                    // Character and date-time values, including those with time zones, are wrapped
                    // in single quotes after escaping; numeric values stay bare.
                    inputString = "'" + inputString + "'";
                }

                try {
                    if (inputType.isBinaryType()) {
                        byte[] inputBytes = null;
                        // LONGVARBINARY is the last case, so leaving out break has no effect.
                        // Other binary type codes leave inputBytes null and reach the fallback
                        // below.
                        switch (inputType.getType()) {
                            case Types.BINARY: {
                                inputBytes = input.getData().getBinary();
                                break;
                            }

                            case Types.VARBINARY: {
                                inputBytes = input.getData().getVarBinary();
                                break;
                            }

                            case Types.LONGVARBINARY: {
                                inputBytes = input.getData().getLongVarBinary();
                            }
                        }
                        // A missing byte array raises an exception that the catch below turns into
                        // the quoted string form of the value.
                        if (inputBytes == null) {
                            throw new Exception("Unknown input Type");
                        }

                        // Presto Binary Literals assume input to be in format  X'0ab'.
                        // so, prefix to inputString should be : X' and suffix should be '.

                        if (m_queryInterface.isPrestoTypeInterface()) {
                            // Presto-type interfaces receive hexadecimal text, so the bytes 0x0A
                            // 0xFF become X'0AFF'.
                            inputString = DatatypeConverter.printHexBinary(inputBytes);
                            inputString = "X'" + inputString + "'";
                        } else { // For Hive Binary Literals assume input to be in format '\001\201\240'.
                            // Hive receives the bytes decoded as a String with the platform
                            // default charset, escaped and quoted.
                            inputString = escapeSingleQuotes(new String(inputBytes));
                            inputString = "'" + inputString + "'";
                        }
                    }
                } catch(Exception e) {
                    inputString = "'" + inputString + "'";
                }

                // On Presto-type interfaces, date, time and timestamp values become typed
                // literals, such as date '…' or timestamp '…', in front of the quoted text.
                if (m_queryInterface.isPrestoTypeInterface()) {
                    switch (inputType.getType()) {
                        case (Types.DATE) :
                            inputString = "date " + inputString;
                            break;
                        case (Types.TIME) :
                        case (Types.TIME_WITH_TIMEZONE) :
                            inputString =  "time " + inputString;
                            break;
                        case (Types.TIMESTAMP) :
                        case (Types.TIMESTAMP_WITH_TIMEZONE) :
                            inputString = "timestamp " + inputString;

                    }
                }
                // A boolean whose text is '0' or '1', quotes included, becomes false or true.
                // Escaping happened earlier, so the escaped forms are compared; any other text,
                // such as true, passes through unchanged.
                if (inputType.isBooleanType()) {
                    /*
                      Analysis runner translates literal boolean values (false, true) to String quotes embedded values ('0', '1'),
                      and raw queries may set boolean parameter values using setObject().
                      Both cases are mapped back to boolean literals here. Their quotes were escaped
                      above, so the escaped forms are compared.
                    */

                    if (inputString.equals(escapeSingleQuotes("'0'"))) {
                        inputString = "false";
                    } else if (inputString.equals(escapeSingleQuotes("'1'"))) {
                        inputString = "true";
                    }

                }
                serializedInputs.add(inputString);
            } catch (DefaultParamException | ParamAlreadyPushedException e) {
                throw ULDriver.s_ULMessages.createGeneralException(ULMessageKey.GeneralException.name(), e.toString());
            }
        }
        // This count drives both the m_paramCache row used for pushed values and the clearing
        // check in generateNewSqlStatement.
        parameterSetCount++;
        return serializedInputs;
    }

    /*
    * Helper method to escape single quotes in case of Arya and Hive.
    */
    private String escapeSingleQuotes(String inputString) {

        // Does not handle inputString equal to LITERAL NUll..
        if (inputString == null) { inputString = ""; }

        // Presto-type interfaces double the quote, so it's becomes it''s. Null input becomes an
        // empty string.
        if (m_queryInterface.isPrestoTypeInterface()) {
            inputString = inputString.replaceAll("'", "''");
        } else {
            // Backslashes are doubled before quotes are escaped: it's becomes it\'s and a\b
            // becomes a\\b. In the reverse order, the backslash added for a quote would be doubled
            // again.
            inputString = inputString.replace("\\", "\\\\").replace("'", "\\'");
        }

        return inputString;
    }


    ///////////////////////////////////////////////////////////////////////////
    // Input Parameters
    ///////////////////////////////////////////////////////////////////////////

    public String generateNewSqlStatement(String query, int parameterCount) throws ErrorException {
        // Each pass replaces the first ? that has an even number of quote-delimited segments after
        // it, which means it stands outside any string literal. In SELECT '?', ? only the second
        // marker is replaced. quoteReplacement keeps $ and backslashes in the values literal.
        for(int i = 0 ; i < parameterCount ; i++) {
            query = query.replaceFirst("(\\?)(?=(?:[^\"']|\"[^\"]*\"|'[^']*')*$)", Matcher.quoteReplacement(getParameterInputValue()));
        }

        return query;
    }
}
