package com.ralnoro.finserv.creditfraud.rules.recognizer;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link RuleCodeParser}.
 */
public interface RuleCodeListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser#ruleCode}.
	 * @param ctx the parse tree
	 */
	void enterRuleCode(RuleCodeParser.RuleCodeContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser#ruleCode}.
	 * @param ctx the parse tree
	 */
	void exitRuleCode(RuleCodeParser.RuleCodeContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser#statements}.
	 * @param ctx the parse tree
	 */
	void enterStatements(RuleCodeParser.StatementsContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser#statements}.
	 * @param ctx the parse tree
	 */
	void exitStatements(RuleCodeParser.StatementsContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser#statement}.
	 * @param ctx the parse tree
	 */
	void enterStatement(RuleCodeParser.StatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser#statement}.
	 * @param ctx the parse tree
	 */
	void exitStatement(RuleCodeParser.StatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser#expression}.
	 * @param ctx the parse tree
	 */
	void enterExpression(RuleCodeParser.ExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser#expression}.
	 * @param ctx the parse tree
	 */
	void exitExpression(RuleCodeParser.ExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser#logExpr}.
	 * @param ctx the parse tree
	 */
	void enterLogExpr(RuleCodeParser.LogExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser#logExpr}.
	 * @param ctx the parse tree
	 */
	void exitLogExpr(RuleCodeParser.LogExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser#comExpr}.
	 * @param ctx the parse tree
	 */
	void enterComExpr(RuleCodeParser.ComExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser#comExpr}.
	 * @param ctx the parse tree
	 */
	void exitComExpr(RuleCodeParser.ComExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser#incExpr}.
	 * @param ctx the parse tree
	 */
	void enterIncExpr(RuleCodeParser.IncExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser#incExpr}.
	 * @param ctx the parse tree
	 */
	void exitIncExpr(RuleCodeParser.IncExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser#catExpr}.
	 * @param ctx the parse tree
	 */
	void enterCatExpr(RuleCodeParser.CatExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser#catExpr}.
	 * @param ctx the parse tree
	 */
	void exitCatExpr(RuleCodeParser.CatExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser#pluExpr}.
	 * @param ctx the parse tree
	 */
	void enterPluExpr(RuleCodeParser.PluExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser#pluExpr}.
	 * @param ctx the parse tree
	 */
	void exitPluExpr(RuleCodeParser.PluExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser#mulExpr}.
	 * @param ctx the parse tree
	 */
	void enterMulExpr(RuleCodeParser.MulExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser#mulExpr}.
	 * @param ctx the parse tree
	 */
	void exitMulExpr(RuleCodeParser.MulExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser#unaExpr}.
	 * @param ctx the parse tree
	 */
	void enterUnaExpr(RuleCodeParser.UnaExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser#unaExpr}.
	 * @param ctx the parse tree
	 */
	void exitUnaExpr(RuleCodeParser.UnaExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser#powExpr}.
	 * @param ctx the parse tree
	 */
	void enterPowExpr(RuleCodeParser.PowExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser#powExpr}.
	 * @param ctx the parse tree
	 */
	void exitPowExpr(RuleCodeParser.PowExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser#atom}.
	 * @param ctx the parse tree
	 */
	void enterAtom(RuleCodeParser.AtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser#atom}.
	 * @param ctx the parse tree
	 */
	void exitAtom(RuleCodeParser.AtomContext ctx);
}
