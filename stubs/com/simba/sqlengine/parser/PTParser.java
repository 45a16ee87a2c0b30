// Stand-in for the vendor SDK's SQL parser (com.simba.sqlengine.parser.PTParser), which no registry
// serves: parses SQL text with JSqlParser and converts its tree into the PT nodes the generators
// walk. Text it cannot take raises SQLEngineException.
package com.simba.sqlengine.parser;

import com.simba.sqlengine.exceptions.SQLEngineException;
import com.simba.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.simba.sqlengine.parser.parsetree.IPTNode;
import com.simba.sqlengine.parser.parsetree.PTDefaultParameterNode;
import com.simba.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.simba.sqlengine.parser.parsetree.PTEmptyNode;
import com.simba.sqlengine.parser.parsetree.PTFlagNode;
import com.simba.sqlengine.parser.parsetree.PTIdentifierNode;
import com.simba.sqlengine.parser.parsetree.PTListNode;
import com.simba.sqlengine.parser.parsetree.PTLiteralNode;
import com.simba.sqlengine.parser.parsetree.PTNonterminalNode;
import com.simba.sqlengine.parser.type.PTFlagType;
import com.simba.sqlengine.parser.type.PTListType;
import com.simba.sqlengine.parser.type.PTLiteralType;
import com.simba.sqlengine.parser.type.PTNonterminalType;
import com.simba.sqlengine.parser.type.PTPositionalType;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.AnyType;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateTimeLiteralExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NotExpression;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeKeyExpression;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.arithmetic.Addition;
import net.sf.jsqlparser.expression.operators.arithmetic.Concat;
import net.sf.jsqlparser.expression.operators.arithmetic.Division;
import net.sf.jsqlparser.expression.operators.arithmetic.Multiplication;
import net.sf.jsqlparser.expression.operators.arithmetic.Subtraction;
import net.sf.jsqlparser.expression.operators.conditional.AndExpression;
import net.sf.jsqlparser.expression.operators.conditional.OrExpression;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.LikeExpression;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ParenthesedExpressionList;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.create.table.ColumnDefinition;
import net.sf.jsqlparser.statement.create.table.CreateTable;
import net.sf.jsqlparser.statement.create.table.Index;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.drop.Drop;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.ExceptOp;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.MinusOp;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.ParenthesedFromItem;
import net.sf.jsqlparser.statement.select.ParenthesedSelect;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperation;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.UnionOp;
import net.sf.jsqlparser.statement.select.Values;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

public final class PTParser {
    /** {call p(args)} and {? = call p(args)}, which JSqlParser does not take. */
    private static final Pattern CALL = Pattern.compile(
            "\\{\\s*(\\?\\s*=\\s*)?call\\s+([\\w.`\"]+)\\s*(?:\\((.*)\\))?\\s*\\}", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern OJ = Pattern.compile("\\{\\s*oj\\s", Pattern.CASE_INSENSITIVE);
    private static final Pattern EXCEPT_ALL = Pattern.compile("\\bexcept\\s+all\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern MINUS = Pattern.compile("\\bminus\\b", Pattern.CASE_INSENSITIVE);

    private static final Map<Class<?>, PTNonterminalType> BINARY = Map.ofEntries(
            Map.entry(AndExpression.class, PTNonterminalType.AND),
            Map.entry(OrExpression.class, PTNonterminalType.OR),
            Map.entry(Addition.class, PTNonterminalType.BINARY_PLUS_SIGN),
            Map.entry(Subtraction.class, PTNonterminalType.BINARY_MINUS_SIGN),
            Map.entry(Multiplication.class, PTNonterminalType.MULTIPLICATION_SIGN),
            Map.entry(Division.class, PTNonterminalType.DIVISION_SIGN),
            Map.entry(Concat.class, PTNonterminalType.CONCAT_SIGN));
    private static final Map<Class<?>, PTNonterminalType> COMPARISON = Map.of(
            EqualsTo.class, PTNonterminalType.EQUALS_OP,
            NotEqualsTo.class, PTNonterminalType.NOT_EQUALS_OP,
            GreaterThan.class, PTNonterminalType.GREATER_THAN_OP,
            GreaterThanEquals.class, PTNonterminalType.GREATER_THAN_OR_EQUALS_OP,
            MinorThan.class, PTNonterminalType.LESS_THAN_OP,
            MinorThanEquals.class, PTNonterminalType.LESS_THAN_OR_EQUALS_OP);
    private static final Map<String, PTNonterminalType> AGGREGATE = Map.of(
            "SUM", PTNonterminalType.SUM, "AVG", PTNonterminalType.AVG, "MIN", PTNonterminalType.MIN,
            "MAX", PTNonterminalType.MAX, "STDDEV", PTNonterminalType.STDDEV,
            "STDDEV_POP", PTNonterminalType.STDDEV_POP, "VAR", PTNonterminalType.VAR,
            "VARIANCE", PTNonterminalType.VAR, "VAR_POP", PTNonterminalType.VAR_POP);

    private PTParser() {
    }

    /** Parses one SQL statement (a trailing ';' is allowed) into its parse tree. */
    public static IPTNode parse(String sql) throws SQLEngineException {
        String text = sql == null ? "" : sql.trim();
        if (text.endsWith(";")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        try {
            Matcher call = CALL.matcher(text);
            if (call.matches()) {
                return procedureCall(call.group(1) != null, call.group(2), call.group(3));
            }
            return statement(CCJSqlParserUtil.parse(rewriteEscapes(text)));
        } catch (SQLEngineException e) {
            throw e;
        } catch (Exception | StackOverflowError e) {
            throw SQLEngineExceptionFactory.syntaxErrorException(String.valueOf(e.getMessage()).split("\n")[0]);
        }
    }

    /**
     * Outside quotes, turns {oj ...} into a parenthesized join and EXCEPT ALL into MINUS (which
     * JSqlParser takes and nothing else produces, as text holding MINUS is refused).
     */
    private static String rewriteEscapes(String text) throws SQLEngineException {
        StringBuilder out = new StringBuilder();
        Deque<Boolean> braces = new ArrayDeque<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\'' || c == '"' || c == '`') {
                int end = text.indexOf(c, i + 1);
                while (end >= 0 && end + 1 < text.length() && text.charAt(end + 1) == c) {
                    end = text.indexOf(c, end + 2);
                }
                end = end < 0 ? text.length() : end + 1;
                out.append(text, i, end);
                i = end;
                continue;
            }
            int next = i;
            while (next < text.length() && "'\"`{}".indexOf(text.charAt(next)) < 0) {
                next++;
            }
            String plain = text.substring(i, next);
            if (MINUS.matcher(plain).find()) {
                throw SQLEngineExceptionFactory.syntaxErrorException("MINUS");
            }
            out.append(EXCEPT_ALL.matcher(plain).replaceAll("MINUS"));
            i = next;
            if (i < text.length() && text.charAt(i) == '{') {
                Matcher oj = OJ.matcher(text).region(i, text.length());
                boolean isOj = oj.lookingAt();
                braces.push(isOj);
                out.append(isOj ? "(" : "{");
                i = isOj ? oj.end() : i + 1;
            } else if (i < text.length() && text.charAt(i) == '}') {
                out.append(!braces.isEmpty() && braces.pop() ? ")" : "}");
                i++;
            }
        }
        return out.toString();
    }

    // ---- node helpers ----

    private static PTNonterminalNode node(PTNonterminalType type, Object... positionsAndChildren) {
        PTNonterminalNode node = new PTNonterminalNode(type);
        for (int i = 0; i < positionsAndChildren.length; i += 2) {
            IPTNode child = (IPTNode) positionsAndChildren[i + 1];
            node.addChild((PTPositionalType) positionsAndChildren[i], child == null ? new PTEmptyNode() : child);
        }
        return node;
    }

    private static PTListNode list(PTListType type, List<? extends Expression> items) throws SQLEngineException {
        PTListNode list = new PTListNode(type);
        for (Expression e : items) {
            list.addChild(expr(e));
        }
        return list;
    }

    private static IPTNode flag(boolean set, PTFlagType type) {
        return set ? new PTFlagNode(type) : null;
    }

    private static PTIdentifierNode ident(String name) {
        if (name == null) {
            return null;
        }
        if (name.length() > 1 && (name.charAt(0) == '`' || name.charAt(0) == '"' || name.charAt(0) == '[')) {
            char close = name.charAt(0) == '[' ? ']' : name.charAt(0);
            name = name.substring(1, name.length() - 1).replace("" + close + close, "" + close);
        }
        return new PTIdentifierNode(name);
    }

    private static SQLEngineException unsupported(Object what) {
        return SQLEngineExceptionFactory.syntaxErrorException("unsupported: " + what);
    }

    // ---- statements ----

    private static IPTNode statement(Statement st) throws SQLEngineException {
        if (st instanceof Select) {
            Select select = (Select) st;
            return node(PTNonterminalType.TOP_LEVEL_SELECT_STATEMENT,
                    PTPositionalType.ORDER_BY, orderBy(select.getOrderByElements()),
                    PTPositionalType.QUERY_EXPRESSION, query(select));
        }
        if (st instanceof Insert) {
            return insert((Insert) st);
        }
        if (st instanceof Update) {
            Update u = (Update) st;
            if (u.getFromItem() != null || u.getJoins() != null || u.getLimit() != null || u.getOrderByElements() != null) {
                throw unsupported(st);
            }
            PTListNode sets = new PTListNode(PTListType.SET_CLAUSE_LIST);
            for (UpdateSet set : u.getUpdateSets()) {
                if (set.getColumns().size() != 1 || set.getValues().size() != 1) {
                    throw unsupported(st);
                }
                sets.addChild(node(PTNonterminalType.SET_CLAUSE,
                        PTPositionalType.COLUMN_NAME, ident(set.getColumns().get(0).getColumnName()),
                        PTPositionalType.VALUE_EXPRESSION, expr(set.getValues().get(0))));
            }
            return node(PTNonterminalType.UPDATE_STATEMENT_SEARCHED, PTPositionalType.SEARCH_COND, where(u.getWhere()),
                    PTPositionalType.SET_CLAUSE_LIST, sets, PTPositionalType.TABLE_NAME, tableName(u.getTable()));
        }
        if (st instanceof Delete) {
            Delete d = (Delete) st;
            if (d.getTables() != null && !d.getTables().isEmpty() || d.getJoins() != null || d.getLimit() != null) {
                throw unsupported(st);
            }
            return node(PTNonterminalType.DELETE_STATEMENT_SEARCHED, PTPositionalType.SEARCH_COND, where(d.getWhere()),
                    PTPositionalType.TABLE_NAME, tableName(d.getTable()));
        }
        if (st instanceof CreateTable) {
            return createTable((CreateTable) st);
        }
        if (st instanceof Drop && "TABLE".equalsIgnoreCase(((Drop) st).getType())) {
            return node(PTNonterminalType.DROP_TABLE_STATEMENT, PTPositionalType.TABLE_NAME, tableName(((Drop) st).getName()));
        }
        throw unsupported(st);
    }

    private static IPTNode insert(Insert ins) throws SQLEngineException {
        IPTNode columns = null;
        if (ins.getColumns() != null) {
            PTListNode names = new PTListNode(PTListType.COLUMN_NAME_LIST);
            for (Column c : ins.getColumns()) {
                names.addChild(ident(c.getColumnName()));
            }
            columns = names;
        }
        IPTNode source;
        if (ins.getSelect() instanceof Values) {
            PTListNode rows = new PTListNode(PTListType.TABLE_VALUE_LIST);
            ExpressionList<?> values = ((Values) ins.getSelect()).getExpressions();
            if (values instanceof ParenthesedExpressionList) {
                rows.addChild(list(PTListType.ROW_VALUE_LIST, values));
            } else {
                for (Expression row : values) {
                    rows.addChild(list(PTListType.ROW_VALUE_LIST, row instanceof ExpressionList ? (ExpressionList<?>) row
                            : List.of(row instanceof Parenthesis ? ((Parenthesis) row).getExpression() : row)));
                }
            }
            source = rows;
        } else if (ins.getSelect() != null) {
            Select select = ins.getSelect();
            source = select.getOrderByElements() == null ? query(select)
                    : node(PTNonterminalType.SORTED_SELECT_STATEMENT, PTPositionalType.ORDER_BY,
                    orderBy(select.getOrderByElements()), PTPositionalType.QUERY_EXPRESSION, query(select));
        } else {
            throw unsupported(ins);
        }
        if (ins.isUseDuplicate() || ins.isUseSet() || ins.getReturningClause() != null) {
            throw unsupported(ins);
        }
        return node(PTNonterminalType.INSERT_STATEMENT,
                PTPositionalType.INSERT_LIST, node(PTNonterminalType.INSERT_LIST,
                        PTPositionalType.COLUMN_NAME_LIST, columns, PTPositionalType.QUERY_EXPRESSION, source),
                PTPositionalType.TABLE_NAME, tableName(ins.getTable()));
    }

    private static IPTNode createTable(CreateTable ct) throws SQLEngineException {
        if (ct.getSelect() != null || ct.getLikeTable() != null || ct.getColumnDefinitions() == null
                || ct.getTableOptionsStrings() != null && !ct.getTableOptionsStrings().isEmpty()
                || ct.getCreateOptionsStrings() != null && !ct.getCreateOptionsStrings().isEmpty()) {
            throw unsupported(ct);
        }
        PTListNode columns = new PTListNode(PTListType.COLUMN_DEFINITION_LIST);
        for (ColumnDefinition cd : ct.getColumnDefinitions()) {
            IPTNode constraint = null;
            if (cd.getColumnSpecs() != null && !cd.getColumnSpecs().isEmpty()) {
                String spec = String.join(" ", cd.getColumnSpecs()).toUpperCase(Locale.ROOT);
                PTFlagType type = spec.equals("NOT NULL") ? PTFlagType.NOT_NULL : spec.equals("NULL") ? PTFlagType.NULL
                        : spec.equals("PRIMARY KEY") ? PTFlagType.PRIMARY_KEY : spec.equals("UNIQUE") ? PTFlagType.UNIQUE : null;
                // DEFAULT is rejected: the tree has no place for its value, so the text is sent as written.
                if (type == null) {
                    throw unsupported(spec);
                }
                constraint = node(PTNonterminalType.COLUMN_CONSTRAINT_DEFINITION, PTPositionalType.FLAG, new PTFlagNode(type));
            }
            columns.addChild(node(PTNonterminalType.COLUMN_DEFINITION, PTPositionalType.COLUMN_CONSTRAINT, constraint,
                    PTPositionalType.COLUMN_NAME, ident(cd.getColumnName()),
                    PTPositionalType.DATA_TYPE, dataType(cd.getColDataType())));
        }
        PTListNode constraints = null;
        if (ct.getIndexes() != null && !ct.getIndexes().isEmpty()) {
            constraints = new PTListNode(PTListType.TABLE_CONSTRAINT_DEFINITION_LIST);
            for (Index index : ct.getIndexes()) {
                String type = index.getType().toUpperCase(Locale.ROOT);
                if (!type.equals("PRIMARY KEY") && !type.equals("UNIQUE") || index.getName() != null) {
                    throw unsupported(index);
                }
                PTListNode names = new PTListNode(PTListType.COLUMN_NAME_LIST);
                for (String name : index.getColumnsNames()) {
                    names.addChild(ident(name));
                }
                constraints.addChild(node(PTNonterminalType.TABLE_CONSTRAINT_DEFINITION, PTPositionalType.COLUMN_NAME_LIST, names,
                        PTPositionalType.FLAG, new PTFlagNode(type.equals("UNIQUE") ? PTFlagType.UNIQUE : PTFlagType.PRIMARY_KEY)));
            }
        }
        return node(PTNonterminalType.CREATE_TABLE_STATEMENT, PTPositionalType.COLUMN_DEFINITION_LIST, columns,
                PTPositionalType.TABLE_CONSTRAINT_LIST, constraints, PTPositionalType.TABLE_NAME, tableName(ct.getTable()));
    }

    private static IPTNode procedureCall(boolean returnsValue, String name, String args) throws Exception {
        String[] parts = name.split("\\.");
        if (parts.length > 3) {
            throw unsupported(name);
        }
        IPTNode params = null;
        if (args != null && !args.isBlank()) {
            PTListNode list = new PTListNode(PTListType.PARAMETER_LIST);
            for (SelectItem<?> item : ((PlainSelect) CCJSqlParserUtil.parse("SELECT " + args)).getSelectItems()) {
                if (item.getAlias() != null) {
                    throw unsupported(args);
                }
                list.addChild(expr(item.getExpression()));
            }
            params = list;
        }
        IPTNode procName = node(PTNonterminalType.PROCEDURE_NAME,
                PTPositionalType.CATALOG_NAME, parts.length == 3 ? ident(parts[0]) : null,
                PTPositionalType.IDENTIFIER, ident(parts[parts.length - 1]),
                PTPositionalType.SCHEMA_NAME, parts.length > 1 ? ident(parts[parts.length - 2]) : null);
        return node(PTNonterminalType.PROCEDURE_CALL,
                PTPositionalType.PROCEDURE, node(PTNonterminalType.PROCEDURE,
                        PTPositionalType.PARAMETER_LIST, params, PTPositionalType.PROCEDURE_NAME, procName),
                PTPositionalType.RETURN_VALUE, returnsValue ? new PTDynamicParameterNode() : null);
    }

    // ---- queries ----

    /** A query without its ORDER BY (the caller wraps it); LIMIT goes into the select. */
    private static IPTNode query(Select s) throws SQLEngineException {
        if (s.getWithItemsList() != null || s.getOffset() != null || s.getFetch() != null) {
            throw unsupported(s);
        }
        if (s instanceof ParenthesedSelect) {
            return nested(((ParenthesedSelect) s).getSelect());
        }
        if (s instanceof PlainSelect) {
            return select((PlainSelect) s);
        }
        if (s instanceof SetOperationList && s.getLimit() == null) {
            SetOperationList ops = (SetOperationList) s;
            IPTNode left = query(ops.getSelects().get(0));
            for (int i = 1; i < ops.getSelects().size(); i++) {
                SetOperation op = ops.getOperations().get(i - 1);
                PTNonterminalType type = op instanceof UnionOp ? (((UnionOp) op).isAll() ? PTNonterminalType.UNION_ALL : PTNonterminalType.UNION)
                        : op instanceof ExceptOp ? PTNonterminalType.EXCEPT : op instanceof MinusOp ? PTNonterminalType.EXCEPT_ALL : null;
                if (type == null) {
                    throw unsupported(op);
                }
                left = node(type, PTPositionalType.BINARY_LEFT, left, PTPositionalType.BINARY_RIGHT, query(ops.getSelects().get(i)));
            }
            return left;
        }
        throw unsupported(s);
    }

    /** A query inside another statement: with its ORDER BY it becomes a sorted select. */
    private static IPTNode nested(Select s) throws SQLEngineException {
        if (s.getOrderByElements() == null) {
            return query(s);
        }
        return node(PTNonterminalType.SORTED_SELECT_STATEMENT, PTPositionalType.ORDER_BY, orderBy(s.getOrderByElements()),
                PTPositionalType.QUERY_EXPRESSION, query(s));
    }

    private static IPTNode subquery(Select s) throws SQLEngineException {
        return node(PTNonterminalType.SUBQUERY, PTPositionalType.QUERY_EXPRESSION,
                nested(s instanceof ParenthesedSelect ? ((ParenthesedSelect) s).getSelect() : s));
    }

    private static IPTNode select(PlainSelect ps) throws SQLEngineException {
        if (ps.getIntoTables() != null || ps.getTop() != null || ps.getFirst() != null || ps.getSkip() != null
                || ps.getDistinct() != null && ps.getDistinct().getOnSelectItems() != null
                || ps.getLimit() != null && (ps.getLimit().getOffset() != null || ps.getLimit().getRowCount() == null)
                || ps.getLateralViews() != null || ps.getWindowDefinitions() != null || ps.getQualify() != null) {
            throw unsupported(ps);
        }
        PTListNode items = new PTListNode(PTListType.SELECT_LIST);
        for (SelectItem<?> item : ps.getSelectItems()) {
            items.addChild(node(PTNonterminalType.DERIVED_COLUMN,
                    PTPositionalType.ALIAS, item.getAlias() == null ? null : ident(item.getAlias().getName()),
                    PTPositionalType.VALUE_EXPRESSION, expr(item.getExpression())));
        }
        IPTNode groupBy = null;
        if (ps.getGroupBy() != null) {
            if (ps.getGroupBy().getGroupingSets() != null && !ps.getGroupBy().getGroupingSets().isEmpty()) {
                throw unsupported(ps.getGroupBy());
            }
            groupBy = node(PTNonterminalType.GROUP_BY, PTPositionalType.GROUPING_LIST,
                    list(PTListType.GROUPBY_EXPRESSION_LIST, ps.getGroupBy().getGroupByExpressionList()));
        }
        return node(PTNonterminalType.SELECT_STATEMENT,
                PTPositionalType.GROUP_BY, groupBy,
                PTPositionalType.HAVING, ps.getHaving() == null ? null
                        : node(PTNonterminalType.HAVING, PTPositionalType.SEARCH_COND, expr(ps.getHaving())),
                PTPositionalType.LIMIT, ps.getLimit() == null ? null
                        : node(PTNonterminalType.SELECT_LIMIT, PTPositionalType.VALUE_EXPRESSION, expr(ps.getLimit().getRowCount())),
                PTPositionalType.SELECT_LIST, items,
                PTPositionalType.SET_QUANTIFIER, flag(ps.getDistinct() != null, PTFlagType.DISTINCT),
                PTPositionalType.TABLE_REFERENCE_LIST, ps.getFromItem() == null ? null : fromList(ps.getFromItem(), ps.getJoins()),
                PTPositionalType.WHERE_CLAUSE, where(ps.getWhere()));
    }

    private static IPTNode where(Expression condition) throws SQLEngineException {
        return condition == null ? null : node(PTNonterminalType.WHERE_CLAUSE, PTPositionalType.SEARCH_COND, expr(condition));
    }

    private static IPTNode orderBy(List<OrderByElement> elements) throws SQLEngineException {
        if (elements == null) {
            return null;
        }
        PTListNode specs = new PTListNode(PTListType.SORT_SPECIFICATION_LIST);
        for (OrderByElement e : elements) {
            if (e.getNullOrdering() != null) {
                throw unsupported(e);
            }
            specs.addChild(node(PTNonterminalType.SORT_SPECIFICATION,
                    PTPositionalType.FLAG, flag(e.isAscDescPresent(), e.isAsc() ? PTFlagType.ASC : PTFlagType.DESC),
                    PTPositionalType.VALUE_EXPRESSION, expr(e.getExpression())));
        }
        return node(PTNonterminalType.ORDER_BY, PTPositionalType.SORT_SPECIFICATION_LIST, specs);
    }

    /** FROM a, b JOIN c ON ...: comma-separated entries, each a table or a left-deep join. */
    private static PTListNode fromList(FromItem first, List<Join> joins) throws SQLEngineException {
        PTListNode list = new PTListNode(PTListType.TABLE_REFERENCE_LIST);
        IPTNode current = tableReference(first);
        for (Join join : joins == null ? List.<Join>of() : joins) {
            if (join.isSimple()) {
                list.addChild(current);
                current = tableReference(join.getRightItem());
                continue;
            }
            if (join.isNatural() || join.isSemi() || join.isApply() || join.getUsingColumns() != null && !join.getUsingColumns().isEmpty()
                    || join.getRightItem() instanceof ParenthesedFromItem) {
                throw unsupported(join);
            }
            IPTNode right = tableReference(join.getRightItem());
            if (join.isCross()) {
                current = node(PTNonterminalType.CROSS_JOIN, PTPositionalType.JOIN_LEFT, current, PTPositionalType.JOIN_RIGHT, right);
                continue;
            }
            if (join.getOnExpressions().size() != 1) {
                throw unsupported(join);
            }
            PTNonterminalType type = join.isLeft() ? PTNonterminalType.LEFT_OUTER_JOIN : join.isRight() ? PTNonterminalType.RIGHT_OUTER_JOIN
                    : join.isFull() ? PTNonterminalType.FULL_OUTER_JOIN : PTNonterminalType.INNER_JOIN;
            current = node(type, PTPositionalType.JOIN_CONDITION, expr(join.getOnExpression()),
                    PTPositionalType.JOIN_LEFT, current, PTPositionalType.JOIN_RIGHT, right);
        }
        return list.addChild(current);
    }

    private static IPTNode tableReference(FromItem item) throws SQLEngineException {
        if (item.getAlias() != null && item.getAlias().getAliasColumns() != null || item.getPivot() != null || item.getUnPivot() != null) {
            throw unsupported(item);
        }
        IPTNode alias = item.getAlias() == null ? null : ident(item.getAlias().getName());
        IPTNode table;
        if (item instanceof Table) {
            table = tableName((Table) item);
        } else if (item instanceof ParenthesedSelect) {
            table = subquery((ParenthesedSelect) item);
        } else if (item instanceof ParenthesedFromItem && alias == null && ((ParenthesedFromItem) item).getJoins() != null) {
            // {oj ...} (or a parenthesized join): the joins inside form one entry.
            ParenthesedFromItem p = (ParenthesedFromItem) item;
            PTListNode inner = fromList(p.getFromItem(), p.getJoins());
            if (inner.getNumChildren() != 1) {
                throw unsupported(item);
            }
            return node(PTNonterminalType.JOIN_ESCAPE, PTPositionalType.JOINED_TABLE, inner.getChild(0));
        } else {
            throw unsupported(item);
        }
        return node(PTNonterminalType.TABLE_REFERENCE, PTPositionalType.ALIAS, alias,
                PTPositionalType.COLUMN_NAME_LIST, null, PTPositionalType.TABLE_NAME, table);
    }

    private static IPTNode tableName(Table t) throws SQLEngineException {
        if (t == null || t.getNameParts().size() > 3) {
            throw unsupported(t);
        }
        return node(PTNonterminalType.TABLE_NAME,
                PTPositionalType.CATALOG_NAME, t.getDatabase() == null ? null : ident(t.getDatabase().getDatabaseName()),
                PTPositionalType.SCHEMA_NAME, ident(t.getSchemaName()),
                PTPositionalType.TABLE_NAME, ident(t.getName()));
    }

    // ---- expressions ----

    private static IPTNode expr(Expression e) throws SQLEngineException {
        if (e instanceof Parenthesis) {
            return expr(((Parenthesis) e).getExpression());
        }
        if (e instanceof ParenthesedExpressionList && ((ParenthesedExpressionList<?>) e).size() == 1) {
            return expr(((ParenthesedExpressionList<?>) e).get(0));
        }
        if (BINARY.containsKey(e.getClass())) {
            net.sf.jsqlparser.expression.BinaryExpression b = (net.sf.jsqlparser.expression.BinaryExpression) e;
            return node(BINARY.get(e.getClass()), PTPositionalType.BINARY_LEFT, expr(b.getLeftExpression()),
                    PTPositionalType.BINARY_RIGHT, expr(b.getRightExpression()));
        }
        if (COMPARISON.containsKey(e.getClass())) {
            return comparison((ComparisonOperator) e);
        }
        if (e instanceof NotExpression) {
            return node(PTNonterminalType.NOT, PTPositionalType.SEARCH_COND, expr(((NotExpression) e).getExpression()));
        }
        if (e instanceof SignedExpression) {
            SignedExpression s = (SignedExpression) e;
            if (s.getSign() == '+') {
                return expr(s.getExpression());
            }
            if (s.getSign() != '-') {
                throw unsupported(e);
            }
            return node(PTNonterminalType.UNARY_MINUS_SIGN, PTPositionalType.VALUE_EXPRESSION, expr(s.getExpression()));
        }
        if (e instanceof Column) {
            return column((Column) e);
        }
        if (e instanceof AllColumns && !(e instanceof AllTableColumns)) {
            return new PTFlagNode(PTFlagType.STAR);
        }
        if (e instanceof AllTableColumns) {
            IPTNode table = tableName(((AllTableColumns) e).getTable());
            PTNonterminalNode t = (PTNonterminalNode) table;
            return node(PTNonterminalType.COLUMN_REFERENCE, PTPositionalType.CATALOG_NAME, t.getChild(PTPositionalType.CATALOG_NAME),
                    PTPositionalType.COLUMN_NAME, new PTFlagNode(PTFlagType.STAR), PTPositionalType.SCHEMA_NAME,
                    t.getChild(PTPositionalType.SCHEMA_NAME), PTPositionalType.TABLE_NAME, t.getChild(PTPositionalType.TABLE_NAME));
        }
        if (e instanceof JdbcParameter && !((JdbcParameter) e).isUseFixedIndex()) {
            return new PTDynamicParameterNode();
        }
        if (e instanceof LongValue) {
            return new PTLiteralNode(PTLiteralType.USINT, ((LongValue) e).getStringValue());
        }
        if (e instanceof DoubleValue) {
            String text = e.toString();
            return new PTLiteralNode(text.matches(".*[eE].*") ? PTLiteralType.APPROXNUM : PTLiteralType.DECIMAL, text);
        }
        if (e instanceof StringValue && ((StringValue) e).getPrefix() == null) {
            return new PTLiteralNode(PTLiteralType.CHARSTR, ((StringValue) e).getNotExcapedValue());
        }
        if (e instanceof NullValue) {
            return new PTLiteralNode(PTLiteralType.NULL, "NULL");
        }
        if (e instanceof DateValue) {
            return new PTLiteralNode(PTLiteralType.DATE, ((DateValue) e).getValue().toString());
        }
        if (e instanceof TimeValue) {
            return new PTLiteralNode(PTLiteralType.TIME, ((TimeValue) e).getValue().toString());
        }
        if (e instanceof TimestampValue) {
            return new PTLiteralNode(PTLiteralType.TIMESTAMP, unquote(((TimestampValue) e).getRawValue()));
        }
        if (e instanceof DateTimeLiteralExpression) {
            DateTimeLiteralExpression d = (DateTimeLiteralExpression) e;
            String type = d.getType().name();
            if (!type.equals("DATE") && !type.equals("TIME") && !type.equals("TIMESTAMP")) {
                throw unsupported(e);
            }
            return new PTLiteralNode(PTLiteralType.valueOf(type), unquote(d.getValue()));
        }
        if (e instanceof TimeKeyExpression) {
            return node(PTNonterminalType.COLUMN_REFERENCE, PTPositionalType.CATALOG_NAME, null,
                    PTPositionalType.COLUMN_NAME, ident(((TimeKeyExpression) e).getStringValue().toUpperCase(Locale.ROOT)),
                    PTPositionalType.SCHEMA_NAME, null, PTPositionalType.TABLE_NAME, null);
        }
        if (e instanceof Function) {
            return function((Function) e);
        }
        if (e instanceof CastExpression) {
            CastExpression c = (CastExpression) e;
            PTListNode params = new PTListNode(PTListType.PARAMETER_LIST);
            params.addChild(expr(c.getLeftExpression())).addChild(dataType(c.getColDataType()));
            return node(PTNonterminalType.FUNC, PTPositionalType.IDENTIFIER, new PTIdentifierNode("CAST"),
                    PTPositionalType.PARAMETER_LIST, params);
        }
        if (e instanceof ExtractExpression) {
            ExtractExpression x = (ExtractExpression) e;
            PTListNode params = new PTListNode(PTListType.PARAMETER_LIST);
            params.addChild(new PTIdentifierNode(x.getName().toUpperCase(Locale.ROOT))).addChild(expr(x.getExpression()));
            return node(PTNonterminalType.FUNC, PTPositionalType.IDENTIFIER, new PTIdentifierNode("EXTRACT"),
                    PTPositionalType.PARAMETER_LIST, params);
        }
        if (e instanceof CaseExpression) {
            return caseExpression((CaseExpression) e);
        }
        if (e instanceof Between) {
            Between b = (Between) e;
            return node(PTNonterminalType.BETWEEN, PTPositionalType.FLAG, new PTFlagNode(b.isNot() ? PTFlagType.NOT : PTFlagType.IS),
                    PTPositionalType.LOWER_BOUND, expr(b.getBetweenExpressionStart()),
                    PTPositionalType.ROW_VALUE, expr(b.getLeftExpression()),
                    PTPositionalType.UPPER_BOUND, expr(b.getBetweenExpressionEnd()));
        }
        if (e instanceof InExpression && ((InExpression) e).getOldOracleJoinSyntax() == 0) {
            InExpression in = (InExpression) e;
            Expression right = in.getRightExpression();
            IPTNode values = right instanceof Select ? subquery((Select) right)
                    : right instanceof ExpressionList ? list(PTListType.VALUE_LIST, (ExpressionList<?>) right) : null;
            if (values == null) {
                throw unsupported(e);
            }
            return node(PTNonterminalType.IN, PTPositionalType.FLAG, new PTFlagNode(in.isNot() ? PTFlagType.NOT : PTFlagType.IS),
                    PTPositionalType.IN_VALUES, values, PTPositionalType.ROW_VALUE, expr(in.getLeftExpression()));
        }
        if (e instanceof LikeExpression && ((LikeExpression) e).getLikeKeyWord() == LikeExpression.KeyWord.LIKE
                && !((LikeExpression) e).isUseBinary()) {
            LikeExpression like = (LikeExpression) e;
            return node(PTNonterminalType.LIKE, PTPositionalType.BINARY_LEFT, expr(like.getLeftExpression()),
                    PTPositionalType.BINARY_RIGHT, expr(like.getRightExpression()),
                    PTPositionalType.ESCAPE_CHAR, like.getEscape() == null ? null : expr(like.getEscape()),
                    PTPositionalType.FLAG, new PTFlagNode(like.isNot() ? PTFlagType.NOT : PTFlagType.IS));
        }
        if (e instanceof IsNullExpression) {
            IsNullExpression n = (IsNullExpression) e;
            return node(PTNonterminalType.NULL, PTPositionalType.FLAG, new PTFlagNode(n.isNot() ? PTFlagType.NOT : PTFlagType.IS),
                    PTPositionalType.ROW_VALUE, expr(n.getLeftExpression()));
        }
        if (e instanceof ExistsExpression) {
            ExistsExpression x = (ExistsExpression) e;
            if (!(x.getRightExpression() instanceof Select)) {
                throw unsupported(e);
            }
            IPTNode exists = node(PTNonterminalType.EXISTS, PTPositionalType.QUERY_EXPRESSION, subquery((Select) x.getRightExpression()));
            return x.isNot() ? node(PTNonterminalType.NOT, PTPositionalType.SEARCH_COND, exists) : exists;
        }
        if (e instanceof Select) {
            return subquery((Select) e);
        }
        throw unsupported(e);
    }

    private static String unquote(String text) {
        return text.startsWith("'") && text.endsWith("'") && text.length() > 1 ? text.substring(1, text.length() - 1) : text;
    }

    private static IPTNode column(Column c) throws SQLEngineException {
        Table t = c.getTable();
        if (c.getArrayConstructor() != null) {
            throw unsupported(c);
        }
        if (t == null && c.getColumnName().equalsIgnoreCase("DEFAULT")) {
            return new PTDefaultParameterNode();
        }
        PTNonterminalNode table = t == null || t.getName() == null ? null : (PTNonterminalNode) tableName(t);
        return node(PTNonterminalType.COLUMN_REFERENCE,
                PTPositionalType.CATALOG_NAME, table == null ? null : table.getChild(PTPositionalType.CATALOG_NAME),
                PTPositionalType.COLUMN_NAME, ident(c.getColumnName()),
                PTPositionalType.SCHEMA_NAME, table == null ? null : table.getChild(PTPositionalType.SCHEMA_NAME),
                PTPositionalType.TABLE_NAME, table == null ? null : table.getChild(PTPositionalType.TABLE_NAME));
    }

    /**
     * Comparison operands are one-element row value lists (the Presto GROUP BY rewrite looks for
     * COUNT there); ANY/ALL/SOME subqueries make a quantified comparison.
     */
    private static IPTNode comparison(ComparisonOperator c) throws SQLEngineException {
        PTNonterminalType type = COMPARISON.get(c.getClass());
        if (c.getOldOracleJoinSyntax() != 0 || c.getOraclePriorPosition() != 0) {
            throw unsupported(c);
        }
        if (c.getRightExpression() instanceof AnyComparisonExpression) {
            AnyComparisonExpression any = (AnyComparisonExpression) c.getRightExpression();
            return node(PTNonterminalType.QUANTIFIED_COMPARISON_PREDICATE,
                    PTPositionalType.COMPARISON_OP, node(type, PTPositionalType.BINARY_LEFT, null, PTPositionalType.BINARY_RIGHT, null),
                    PTPositionalType.FLAG, new PTFlagNode(any.getAnyType() == AnyType.ALL ? PTFlagType.ALL : PTFlagType.ANY),
                    PTPositionalType.ROW_VALUE, expr(c.getLeftExpression()),
                    PTPositionalType.SUBQUERY, subquery(any.getSelect()));
        }
        return node(type, PTPositionalType.BINARY_LEFT, new PTListNode(PTListType.ROW_VALUE_LIST).addChild(expr(c.getLeftExpression())),
                PTPositionalType.BINARY_RIGHT, new PTListNode(PTListType.ROW_VALUE_LIST).addChild(expr(c.getRightExpression())));
    }

    private static IPTNode function(Function f) throws SQLEngineException {
        String name = f.getName().toUpperCase(Locale.ROOT);
        List<? extends Expression> params = f.getParameters() == null ? List.of() : f.getParameters();
        if (f.getMultipartName().size() != 1 || f.getKeep() != null || f.getOrderByElements() != null || f.getAttribute() != null
                || f.getNamedParameters() != null || f.isIgnoreNulls() || f.isUnique()) {
            throw unsupported(f);
        }
        if (name.equals("COUNT") || AGGREGATE.containsKey(name)) {
            if (params.size() != (f.isAllColumns() ? 0 : 1) || f.isAllColumns() && !name.equals("COUNT")) {
                throw unsupported(f);
            }
            return node(name.equals("COUNT") ? PTNonterminalType.COUNT : AGGREGATE.get(name),
                    PTPositionalType.SET_QUANTIFIER, flag(f.isDistinct(), PTFlagType.DISTINCT),
                    PTPositionalType.VALUE_EXPRESSION, f.isAllColumns() ? new PTFlagNode(PTFlagType.STAR) : expr(params.get(0)));
        }
        if (f.isDistinct() || f.isAllColumns()) {
            throw unsupported(f);
        }
        if (name.equals("COALESCE") && !params.isEmpty()) {
            return node(PTNonterminalType.COALESCE, PTPositionalType.PARAMETER_LIST, list(PTListType.COALESCE_LIST, params));
        }
        if (name.equals("NULLIF") && params.size() == 2) {
            return node(PTNonterminalType.NULLIF, PTPositionalType.BINARY_LEFT, expr(params.get(0)),
                    PTPositionalType.BINARY_RIGHT, expr(params.get(1)));
        }
        return node(PTNonterminalType.FUNC, PTPositionalType.IDENTIFIER, new PTIdentifierNode(name),
                PTPositionalType.PARAMETER_LIST, params.isEmpty() ? null : list(PTListType.PARAMETER_LIST, params));
    }

    private static IPTNode caseExpression(CaseExpression c) throws SQLEngineException {
        boolean simple = c.getSwitchExpression() != null;
        PTListNode whens = new PTListNode(simple ? PTListType.SIMPLE_WHEN_CLAUSE_LIST : PTListType.SEARCHED_WHEN_CLAUSE_LIST);
        for (WhenClause w : c.getWhenClauses()) {
            whens.addChild(node(simple ? PTNonterminalType.SIMPLE_WHEN_CLAUSE : PTNonterminalType.SEARCHED_WHEN_CLAUSE,
                    PTPositionalType.RESULT, expr(w.getThenExpression()), PTPositionalType.SEARCH_COND, expr(w.getWhenExpression())));
        }
        IPTNode elseClause = c.getElseExpression() == null ? null
                : node(PTNonterminalType.ELSE_CLAUSE, PTPositionalType.RESULT, expr(c.getElseExpression()));
        if (simple) {
            return node(PTNonterminalType.SIMPLE_CASE, PTPositionalType.ELSE_CLAUSE, elseClause,
                    PTPositionalType.VALUE_EXPRESSION, expr(c.getSwitchExpression()), PTPositionalType.WHEN_CLAUSE_LIST, whens);
        }
        return node(PTNonterminalType.SEARCHED_CASE, PTPositionalType.ELSE_CLAUSE, elseClause, PTPositionalType.WHEN_CLAUSE_LIST, whens);
    }

    /** A type name with its (precision, scale) attributes, e.g. DECIMAL(10, 2). */
    private static IPTNode dataType(ColDataType type) throws SQLEngineException {
        PTListNode attributes = null;
        List<String> args = type.getArgumentsStringList();
        if (args != null && !args.isEmpty()) {
            attributes = new PTListNode(PTListType.DATA_TYPE_ATTRIBUTE_LIST);
            for (String arg : args) {
                if (!arg.trim().matches("\\d+")) {
                    throw unsupported(type);
                }
                attributes.addChild(new PTLiteralNode(PTLiteralType.USINT, arg.trim()));
            }
        }
        if (type.getArrayData() != null && !type.getArrayData().isEmpty() || type.getCharacterSet() != null) {
            throw unsupported(type);
        }
        return node(PTNonterminalType.DATA_TYPE, PTPositionalType.IDENTIFIER, new PTIdentifierNode(type.getDataType()),
                PTPositionalType.TYPE_ATTRIBUTE_LIST, attributes);
    }
}
