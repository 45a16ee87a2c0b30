package com.alvetor.jdbc.common.dataengine.sqlgenerator;

import com.simba.sqlengine.parser.parsetree.IPTNode;
import com.simba.support.exceptions.ErrorException;

/*
 * Interface for generator top level selectStatement
 *  */
public interface ISqlGenerator {

  /*
   * Method to generate sql statement for a parse tree node of type selectStatement.
   *
   * @param selectStatementNode
   * 		Parse tree which needs to translated into SQL
   * @return sql
   * 		SQL equivalent for the parse tree
   */
  String generateSqlStatement(IPTNode selectStatementNode) throws ErrorException;

}
