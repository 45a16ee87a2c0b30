/*
 * Turns a parse tree into SQL text one node at a time. Each visit method takes one node kind and
 * either returns fixed text or passes the node to the matching generate method on the
 * PSSql92Generator given to the constructor, which builds the string for that construct. The only
 * state is a running count of dynamic parameters visited, which callers can read, reset or
 * overwrite between traversals. The text written for each dynamic parameter depends on the
 * generator's current replacement type. Node kinds the switches do not map return null, and DROP
 * TABLE raises an invalid-parse-tree error.
 */
package com.alvetor.jdbc.common.dataengine.sqlgenerator;

import com.simba.sqlengine.exceptions.SQLEngineExceptionFactory;
import com.simba.sqlengine.parser.parsetree.IPTVisitor;
import com.simba.sqlengine.parser.parsetree.PTDefaultParameterNode;
import com.simba.sqlengine.parser.parsetree.PTDynamicParameterNode;
import com.simba.sqlengine.parser.parsetree.PTEmptyNode;
import com.simba.sqlengine.parser.parsetree.PTFlagNode;
import com.simba.sqlengine.parser.parsetree.PTIdentifierNode;
import com.simba.sqlengine.parser.parsetree.PTListNode;
import com.simba.sqlengine.parser.parsetree.PTLiteralNode;
import com.simba.sqlengine.parser.parsetree.PTNonterminalNode;
import com.simba.support.exceptions.ErrorException;

/**
 * Acts only as a dispatcher: apart from the empty, dynamic-parameter and DEFAULT nodes, every SQL
 * string it returns is built by m_sqlGenerator.
 */
public class PSPTSqlVisitor implements IPTVisitor<String> {
  /******* Fields ********/
  private PSSql92Generator m_sqlGenerator;
  /**
   * Goes up by one for each dynamic parameter node visited, whatever the replacement type. No
   * visit resets it, so the count carries across traversals. For example, two parameter markers in
   * one statement followed by one in a second statement give 3, unless resetParameterCount or
   * setParameterCount is called in between.
   */
  private int m_parameterCount;

  /*
   * Represents the type of parameter replacement to perform in the SQL query string when there are dynamic parameters.
   */
  public enum ParameterReplacementType {
    /*
     * Replace dynamic parameters with question marks.
     */
    TO_QUESTION_MARK_PARAMETER,
    /*
     * Replace dynamic parameters with NULL.
     */
    TO_NULL_PARAMETER,
    /*
     * Replace dynamic parameters with actual input values.
     */
    TO_INPUT_PARAMETER
  };

  /******* Methods ********/

  /*
   * Constructor keep reference to Sql Generator to generate non-terminal nodes
   */
  public PSPTSqlVisitor(PSSql92Generator sqlGenerator) {
    // Stored without a null check; every visit except the empty, DEFAULT and two fixed-text
    // parameter cases dereferences it, so a null generator fails on first use.
    m_sqlGenerator = sqlGenerator;
    // The count starts at zero for a new visitor, the same value resetParameterCount restores.
    m_parameterCount = 0;
  }

  /*
   * (non-Javadoc)
   * @see com.simba.sqlengine.parser.parsetree.IPTVisitor#visit(com.simba.sqlengine.parser.parsetree.PTEmptyNode)
   */
  @Override
  public String visit(PTEmptyNode ptEmptyNode) throws ErrorException {
    // If the node is an empty parsetree node then return empty.
    return "";
  }

  /*
   * (non-Javadoc)
   * @see com.simba.sqlengine.parser.parsetree.IPTVisitor#visit(com.simba.sqlengine.parser.parsetree.PTIdentifierNode)
   */
  @Override
  public String visit(PTIdentifierNode ptIdentifierNode) throws ErrorException {
    // Let super composer generate identifier
    return m_sqlGenerator.generateIdentifier(ptIdentifierNode);
  }

  /*
   * (non-Javadoc)
   * @see com.simba.sqlengine.parser.parsetree.IPTVisitor#visit(com.simba.sqlengine.parser.parsetree.PTFlagNode)
   */
  @Override
  public String visit(PTFlagNode ptFlagNode) throws ErrorException {
    // Let super composer generate flagNode
    return m_sqlGenerator.generateFlag(ptFlagNode.getFlagType());
  }

  /*
   * (non-Javadoc)
   * @see com.simba.sqlengine.parser.parsetree.IPTVisitor#visit(com.simba.sqlengine.parser.parsetree.PTLiteralNode)
   */
  @Override
  public String visit(PTLiteralNode ptLiteralNode) throws ErrorException {
    // Switch Based on literal type call its composer
    switch (ptLiteralNode.getLiteralType()) {
      // Each literal kind goes to its own generator method; only the numeric kinds below share
      // one.
      case CHARSTR:
        return m_sqlGenerator.generateCharacterLiteral(ptLiteralNode);

      case DATE:
        return m_sqlGenerator.generateDateLiteral(ptLiteralNode);

      case TIME:
        return m_sqlGenerator.generateTimeLiteral(ptLiteralNode);

      case TIMESTAMP:
        return m_sqlGenerator.generateTimestampLiteral(ptLiteralNode);

      // Only the NULL literal is generated without passing the node, because its text does not
      // depend on node contents.
      case NULL:
        return m_sqlGenerator.generateNullLiteral();

      case DATATYPE:
        return m_sqlGenerator.generateDataTypeLiteral(ptLiteralNode);

      // All four numeric literal kinds, approximate, decimal, unsigned and signed integer, fall
      // through to one generator method.
      case APPROXNUM:
      case DECIMAL:
      case USINT:
      case SINT:
        return m_sqlGenerator.generateArithmeticLiteral(ptLiteralNode);

      // A literal type not listed here gives null rather than an error, so the caller receives
      // null for that node.
      default:
        return null;
    }
  }

  /*
   * (non-Javadoc)
   * @see com.simba.sqlengine.parser.parsetree.IPTVisitor#visit(com.simba.sqlengine.parser.parsetree.PTDynamicParameterNode)
   */
  @Override
  public String visit(PTDynamicParameterNode ptDynamicParameterNode) throws ErrorException {
    // The count goes up before the replacement text is chosen, so parameters written as NULL or as
    // input values are counted too.
    m_parameterCount++;
    // The replacement type is read again for every parameter, so a change on the generator
    // mid-traversal affects only the parameters visited after it.
    switch (m_sqlGenerator.getParameterReplacementType()) {
      case TO_QUESTION_MARK_PARAMETER:
        // With the question-mark type, a tree holding `a = ?` comes back with the marker
        // unchanged.
        return "?";

      case TO_NULL_PARAMETER:
        // With the NULL type, the same `a = ?` becomes `a = NULL`.
        return "NULL";

      case TO_INPUT_PARAMETER:
        // getParameterInputValue takes no index, so choosing which input value belongs to this
        // parameter is left to the generator's own state.
        return m_sqlGenerator.getParameterInputValue();

      // With the three enum constants all handled, this branch can only run if a new constant is
      // added; it then falls back to a question mark.
      default:
        // We should never end up getting here since all the cases are covered.
        // But this has been put to keep the compiler happy
        return "?";
    }
  }

  /*
   * (non-Javadoc)
   * @see com.simba.sqlengine.parser.parsetree.IPTVisitor#visit(com.simba.sqlengine.parser.parsetree.PTNonterminalNode)
   */
  @Override
  public String visit(PTNonterminalNode ptNonterminalNode) throws ErrorException {
    // Switch Based on non-terminal type call its composer
    switch (ptNonterminalNode.getNonterminalType()) {
      // Maps each nonterminal type to one generator method; several types share a method, as noted
      // below.
      case AND:
        return m_sqlGenerator.generateAnd(ptNonterminalNode);

      case AVG:
        return m_sqlGenerator.generateAvg(ptNonterminalNode);

      case BETWEEN:
        return m_sqlGenerator.generateBetweenPredicate(ptNonterminalNode);

      case BINARY_MINUS_SIGN:
        return m_sqlGenerator.generateBinaryMinus(ptNonterminalNode);

      case BINARY_PLUS_SIGN:
        return m_sqlGenerator.generateBinaryPlus(ptNonterminalNode);

      case COALESCE:
        return m_sqlGenerator.generateCoalesce(ptNonterminalNode);

      case COLUMN_CONSTRAINT_DEFINITION:
        return m_sqlGenerator.generateColumnConstraintDefinition(ptNonterminalNode);

      case COLUMN_DEFINITION:
        return m_sqlGenerator.generateColumnDefinition(ptNonterminalNode);

      case COLUMN_REFERENCE:
        return m_sqlGenerator.generateColumnReference(ptNonterminalNode);

      case CONCAT_SIGN:
        return m_sqlGenerator.generateConcatOperator(ptNonterminalNode);

      case COUNT:
        return m_sqlGenerator.generateCount(ptNonterminalNode);

      case CREATE_TABLE_STATEMENT:
        return m_sqlGenerator.generateCreateStatement(ptNonterminalNode);

      case CROSS_JOIN:
        return m_sqlGenerator.generateCrossJoin(ptNonterminalNode);

      case DATA_TYPE:
        return m_sqlGenerator.generateDataType(ptNonterminalNode);

      case DELETE_STATEMENT_SEARCHED:
        return m_sqlGenerator.generateDeleteStatement(ptNonterminalNode);

      case DERIVED_COLUMN:
        return m_sqlGenerator.generateDerivedColumn(ptNonterminalNode);

      case DIVISION_SIGN:
        return m_sqlGenerator.generateDivision(ptNonterminalNode);

      // DROP TABLE is the only nonterminal rejected outright; it throws rather than returning null
      // like the unmapped types.
      case DROP_TABLE_STATEMENT:
        // Unsupported option.
        throw SQLEngineExceptionFactory.invalidParseTreeException();

      case ELSE_CLAUSE:
        return m_sqlGenerator.generateElseClause(ptNonterminalNode);

      case EQUALS_OP:
        return m_sqlGenerator.generateEqualsOp(ptNonterminalNode);

      case EXCEPT:
        return m_sqlGenerator.generateExcept(ptNonterminalNode);

      case EXCEPT_ALL:
        return m_sqlGenerator.generateExceptAll(ptNonterminalNode);

      case EXISTS:
        return m_sqlGenerator.generateExistsPredicates(ptNonterminalNode);

      case FULL_OUTER_JOIN:
        return m_sqlGenerator.generateFullOuterJoin(ptNonterminalNode);

      case FUNC:
        return m_sqlGenerator.generateScalarFn(ptNonterminalNode);

      case GREATER_THAN_OP:
        return m_sqlGenerator.generateGreaterThanOp(ptNonterminalNode);

      case GREATER_THAN_OR_EQUALS_OP:
        return m_sqlGenerator.generateGreaterThanOrEqualsOp(ptNonterminalNode);

      case GROUP_BY:
        return m_sqlGenerator.generateGroupBy(ptNonterminalNode);

      case HAVING:
        return m_sqlGenerator.generateHavingClause(ptNonterminalNode);

      case IN:
        return m_sqlGenerator.generateInPredicate(ptNonterminalNode);

      case INNER_JOIN:
        return m_sqlGenerator.generateInnerJoin(ptNonterminalNode);

      case INSERT_LIST:
        return m_sqlGenerator.generateInsertList(ptNonterminalNode);

      case INSERT_STATEMENT:
        return m_sqlGenerator.generateInsertStmt(ptNonterminalNode);

      // The outer join escape node has its own generator method, separate from the explicit LEFT,
      // RIGHT and FULL outer join cases.
      case JOIN_ESCAPE:
        return m_sqlGenerator.generateOuterJoinEscapeSequence(ptNonterminalNode);

      case LEFT_OUTER_JOIN:
        return m_sqlGenerator.generateLeftOuterJoin(ptNonterminalNode);

      case LESS_THAN_OP:
        return m_sqlGenerator.generateLessThanOp(ptNonterminalNode);

      case LESS_THAN_OR_EQUALS_OP:
        return m_sqlGenerator.generateLessThanOrEqualsOp(ptNonterminalNode);

      case LIKE:
        return m_sqlGenerator.generateLikePredicate(ptNonterminalNode);

      case MAX:
        return m_sqlGenerator.generateMax(ptNonterminalNode);

      case MIN:
        return m_sqlGenerator.generateMin(ptNonterminalNode);

      case MULTIPLICATION_SIGN:
        return m_sqlGenerator.generateMultiplication(ptNonterminalNode);

      case NOT:
        return m_sqlGenerator.generateNot(ptNonterminalNode);

      case NOT_EQUALS_OP:
        return m_sqlGenerator.generateNotEqualsOp(ptNonterminalNode);

      // The nonterminal NULL goes to generateNullPredicate, which is separate from the NULL
      // literal handled by generateNullLiteral in the literal visitor.
      case NULL:
        return m_sqlGenerator.generateNullPredicate(ptNonterminalNode);

      case NULLIF:
        return m_sqlGenerator.generateNullIf(ptNonterminalNode);

      case OR:
        return m_sqlGenerator.generateOr(ptNonterminalNode);

      case ORDER_BY:
        return m_sqlGenerator.generateOrderbyClause(ptNonterminalNode);

      case PROCEDURE:
        return m_sqlGenerator.generateProcedure(ptNonterminalNode);

      case PROCEDURE_CALL:
        return m_sqlGenerator.generateProcedureCall(ptNonterminalNode);

      case PROCEDURE_NAME:
        return m_sqlGenerator.generateProcedureName(ptNonterminalNode);

      case QUANTIFIED_COMPARISON_PREDICATE:
        return m_sqlGenerator.generateQuantifiedComparisonPredicate(ptNonterminalNode);

      case RIGHT_OUTER_JOIN:
        return m_sqlGenerator.generateRightOuterJoin(ptNonterminalNode);

      case SEARCHED_CASE:
        return m_sqlGenerator.generateSearchedCase(ptNonterminalNode);

      case SEARCHED_WHEN_CLAUSE:
        return m_sqlGenerator.generateSearchedWhenClause(ptNonterminalNode);

      case SELECT_LIMIT:
        return m_sqlGenerator.generateSelectLimit(ptNonterminalNode);

      // The plain, sorted and top-level select statement types all use generateSelectStmt, so that
      // method must handle the tree shape of all three.
      case SELECT_STATEMENT:
        return m_sqlGenerator.generateSelectStmt(ptNonterminalNode);

      case SET_CLAUSE:
        return m_sqlGenerator.generateSetClause(ptNonterminalNode);

      case SIMPLE_CASE:
        return m_sqlGenerator.generateSimpleCase(ptNonterminalNode);

      case SIMPLE_WHEN_CLAUSE:
        return m_sqlGenerator.generateSimpleWhenClause(ptNonterminalNode);

      case SORT_SPECIFICATION:
        return m_sqlGenerator.generateSortSpecification(ptNonterminalNode);

      // Shares generateSelectStmt with SELECT_STATEMENT and TOP_LEVEL_SELECT_STATEMENT.
      case SORTED_SELECT_STATEMENT:
        return m_sqlGenerator.generateSelectStmt(ptNonterminalNode);

      case STDDEV:
        return m_sqlGenerator.generateStdDev(ptNonterminalNode);

      case STDDEV_POP:
        return m_sqlGenerator.generateStdDevPop(ptNonterminalNode);

      case SUBQUERY:
        return m_sqlGenerator.generateSubQuery(ptNonterminalNode);

      case SUM:
        return m_sqlGenerator.generateSum(ptNonterminalNode);

      case TABLE_CONSTRAINT_DEFINITION:
        return m_sqlGenerator.generateTableConstraintDefinition(ptNonterminalNode);

      case TABLE_NAME:
        return m_sqlGenerator.generateTableName(ptNonterminalNode);

      case TABLE_REFERENCE:
        return m_sqlGenerator.generateTableReference(ptNonterminalNode);

      // Shares generateSelectStmt with the other two select statement types.
      case TOP_LEVEL_SELECT_STATEMENT:
        return m_sqlGenerator.generateSelectStmt(ptNonterminalNode);

      case UNARY_MINUS_SIGN:
        return m_sqlGenerator.generateUnaryMinus(ptNonterminalNode);

      case UNION:
        return m_sqlGenerator.generateUnion(ptNonterminalNode);

      case UNION_ALL:
        return m_sqlGenerator.generateUnionAll(ptNonterminalNode);

      case UPDATE_STATEMENT_SEARCHED:
        return m_sqlGenerator.generateUpdateStatement(ptNonterminalNode);

      // Upsert nodes use the same generator method as searched UPDATE statements.
      case UPSERT_STATEMENT:
        return m_sqlGenerator.generateUpdateStatement(ptNonterminalNode);

      case VAR:
        return m_sqlGenerator.generateVariance(ptNonterminalNode);

      case VAR_POP:
        return m_sqlGenerator.generateVariancePop(ptNonterminalNode);

      case WHERE_CLAUSE:
        return m_sqlGenerator.generateWhereClause(ptNonterminalNode);

      // A nonterminal type not listed here gives null, so adding support for a new construct needs
      // a case here and a matching generator method.
      default:
        return null;
    }
  }

  /*
   * (non-Javadoc)
   * @see com.simba.sqlengine.parser.parsetree.IPTVisitor#visit(com.simba.sqlengine.parser.parsetree.PTListNode)
   */
  @Override
  public String visit(PTListNode ptListNode) throws ErrorException {
    // Switch Based on list type call its composer
    switch (ptListNode.getListType()) {
      // A COALESCE argument list and a general parameter list both use generateParameterList, so
      // both are written the same way.
      case COALESCE_LIST:
        return m_sqlGenerator.generateParameterList(ptListNode);

      case COLUMN_DEFINITION_LIST:
        return m_sqlGenerator.generateColumnDefinitionList(ptListNode);

      case COLUMN_NAME_LIST:
        return m_sqlGenerator.generateColumnNameList(ptListNode);

      case DATA_TYPE_ATTRIBUTE_LIST:
        return m_sqlGenerator.generateDataTypeAttrList(ptListNode);

      case GROUPBY_EXPRESSION_LIST:
        return m_sqlGenerator.generateGroupingColumnList(ptListNode);

      case PARAMETER_LIST:
        return m_sqlGenerator.generateParameterList(ptListNode);

      case ROW_VALUE_LIST:
        return m_sqlGenerator.generateRowValueConstructor(ptListNode);

      case SEARCHED_WHEN_CLAUSE_LIST:
        return m_sqlGenerator.generateSearchedWhenClauseList(ptListNode);

      case SELECT_LIST:
        return m_sqlGenerator.generateSelectList(ptListNode);

      case SET_CLAUSE_LIST:
        return m_sqlGenerator.generateSetClauseList(ptListNode);

      case SIMPLE_WHEN_CLAUSE_LIST:
        return m_sqlGenerator.generateSimpleWhenClauseList(ptListNode);

      case SORT_SPECIFICATION_LIST:
        return m_sqlGenerator.generateSortSpecificationList(ptListNode);

      case TABLE_CONSTRAINT_DEFINITION_LIST:
        return m_sqlGenerator.generateTableConstraintDefList(ptListNode);

      case TABLE_REFERENCE_LIST:
        return m_sqlGenerator.generateTableRefList(ptListNode);

      case TABLE_VALUE_LIST:
        return m_sqlGenerator.generateTableValueConstructor(ptListNode);

      case VALUE_LIST:
        return m_sqlGenerator.generateValueList(ptListNode);

      // List types not listed here give null, in the same way as unmapped literals and
      // nonterminals.
      default:
        return null;
    }
  }

  /*
   * (non-Javadoc)
   * @see com.simba.sqlengine.parser.parsetree.IPTVisitor#visit(com.simba.sqlengine.parser.parsetree.PTDefaultParameterNode)
   */
  @Override
  public String visit(PTDefaultParameterNode ptDefaultParameterNode) throws ErrorException {
    // Return literal DEFAULT.
    return "DEFAULT";
  }

  /*
   * Returns the number of dynamic parameters visited so far.
   */
  public int getParameterCount() {
    // Gives the total for every traversal since construction or the last reset or set, not just
    // the most recent one.
    return m_parameterCount;
  }

  /*
   * Reset the parameter count to Zero.
   */
  public void resetParameterCount() {
    // Call before translating a new statement when the count should cover that statement alone.
    m_parameterCount = 0;
  }

  /*
   * Set the parameter count to the provided value.
   */
  public void setParameterCount(int parameterCount) {
    // Any int is accepted as given, including negative values; later parameter visits add one to
    // it each time.
    m_parameterCount = parameterCount;
  }
}
