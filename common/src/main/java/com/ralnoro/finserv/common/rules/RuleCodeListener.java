package com.ralnoro.finserv.common.rules;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link RuleCodeParser}.
 */
public interface RuleCodeListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterRuleCode(RuleCodeParser.RuleCodeContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitRuleCode(RuleCodeParser.RuleCodeContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterStatements(RuleCodeParser.StatementsContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitStatements(RuleCodeParser.StatementsContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterLocalSet(RuleCodeParser.LocalSetContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitLocalSet(RuleCodeParser.LocalSetContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterLocalArrSet(RuleCodeParser.LocalArrSetContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitLocalArrSet(RuleCodeParser.LocalArrSetContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterGlobalSet(RuleCodeParser.GlobalSetContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitGlobalSet(RuleCodeParser.GlobalSetContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterArraySet(RuleCodeParser.ArraySetContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitArraySet(RuleCodeParser.ArraySetContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterInvalidAssign(RuleCodeParser.InvalidAssignContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitInvalidAssign(RuleCodeParser.InvalidAssignContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterDoEnd(RuleCodeParser.DoEndContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitDoEnd(RuleCodeParser.DoEndContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterDoOver(RuleCodeParser.DoOverContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitDoOver(RuleCodeParser.DoOverContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterDoWhile(RuleCodeParser.DoWhileContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitDoWhile(RuleCodeParser.DoWhileContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterDoUntil(RuleCodeParser.DoUntilContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitDoUntil(RuleCodeParser.DoUntilContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterDoLocal(RuleCodeParser.DoLocalContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitDoLocal(RuleCodeParser.DoLocalContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterBreak(RuleCodeParser.BreakContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitBreak(RuleCodeParser.BreakContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterIfElse(RuleCodeParser.IfElseContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitIfElse(RuleCodeParser.IfElseContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterSelectStatement(RuleCodeParser.SelectStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitSelectStatement(RuleCodeParser.SelectStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterActionDebugStatement(RuleCodeParser.ActionDebugStatementContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitActionDebugStatement(RuleCodeParser.ActionDebugStatementContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterPutLog(RuleCodeParser.PutLogContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitPutLog(RuleCodeParser.PutLogContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterDeclareArray(RuleCodeParser.DeclareArrayContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitDeclareArray(RuleCodeParser.DeclareArrayContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterShiftHistoryArray(RuleCodeParser.ShiftHistoryArrayContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitShiftHistoryArray(RuleCodeParser.ShiftHistoryArrayContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterFormat(RuleCodeParser.FormatContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitFormat(RuleCodeParser.FormatContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterRuleWarn(RuleCodeParser.RuleWarnContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitRuleWarn(RuleCodeParser.RuleWarnContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterSic(RuleCodeParser.SicContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitSic(RuleCodeParser.SicContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterActionMacroParams(RuleCodeParser.ActionMacroParamsContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitActionMacroParams(RuleCodeParser.ActionMacroParamsContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterAttribLocalVar(RuleCodeParser.AttribLocalVarContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitAttribLocalVar(RuleCodeParser.AttribLocalVarContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterLengthLocalVar(RuleCodeParser.LengthLocalVarContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitLengthLocalVar(RuleCodeParser.LengthLocalVarContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterArray(RuleCodeParser.ArrayContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitArray(RuleCodeParser.ArrayContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterSemiColon(RuleCodeParser.SemiColonContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitSemiColon(RuleCodeParser.SemiColonContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterExpression(RuleCodeParser.ExpressionContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitExpression(RuleCodeParser.ExpressionContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterLogExpr(RuleCodeParser.LogExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitLogExpr(RuleCodeParser.LogExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterExpr_op(RuleCodeParser.Expr_opContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitExpr_op(RuleCodeParser.Expr_opContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterComExpr(RuleCodeParser.ComExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitComExpr(RuleCodeParser.ComExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterIncExpr(RuleCodeParser.IncExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitIncExpr(RuleCodeParser.IncExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterCatExpr(RuleCodeParser.CatExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitCatExpr(RuleCodeParser.CatExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterPluExpr(RuleCodeParser.PluExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitPluExpr(RuleCodeParser.PluExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterMulExpr(RuleCodeParser.MulExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitMulExpr(RuleCodeParser.MulExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterUnaExpr(RuleCodeParser.UnaExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitUnaExpr(RuleCodeParser.UnaExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterPowExpr(RuleCodeParser.PowExprContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitPowExpr(RuleCodeParser.PowExprContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterNumAtom(RuleCodeParser.NumAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitNumAtom(RuleCodeParser.NumAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterStrAtom(RuleCodeParser.StrAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitStrAtom(RuleCodeParser.StrAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterHexAtom(RuleCodeParser.HexAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitHexAtom(RuleCodeParser.HexAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterDateAtom(RuleCodeParser.DateAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitDateAtom(RuleCodeParser.DateAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterTimeAtom(RuleCodeParser.TimeAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitTimeAtom(RuleCodeParser.TimeAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterDateTimeAtom(RuleCodeParser.DateTimeAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitDateTimeAtom(RuleCodeParser.DateTimeAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterLocalVarAtom(RuleCodeParser.LocalVarAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitLocalVarAtom(RuleCodeParser.LocalVarAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterLocalArrVarAtom(RuleCodeParser.LocalArrVarAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitLocalArrVarAtom(RuleCodeParser.LocalArrVarAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterListVarAtom(RuleCodeParser.ListVarAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitListVarAtom(RuleCodeParser.ListVarAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterIdentifierAtom(RuleCodeParser.IdentifierAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitIdentifierAtom(RuleCodeParser.IdentifierAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterUsrVarArrayAtom(RuleCodeParser.UsrVarArrayAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitUsrVarArrayAtom(RuleCodeParser.UsrVarArrayAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterHasRuleFiredAtom(RuleCodeParser.HasRuleFiredAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitHasRuleFiredAtom(RuleCodeParser.HasRuleFiredAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterAnyFireMacAtom(RuleCodeParser.AnyFireMacAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitAnyFireMacAtom(RuleCodeParser.AnyFireMacAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterFunctionAtom(RuleCodeParser.FunctionAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitFunctionAtom(RuleCodeParser.FunctionAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterSumAtom(RuleCodeParser.SumAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitSumAtom(RuleCodeParser.SumAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterInputAtom(RuleCodeParser.InputAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitInputAtom(RuleCodeParser.InputAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterPutAtom(RuleCodeParser.PutAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitPutAtom(RuleCodeParser.PutAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterBoundsAtom(RuleCodeParser.BoundsAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitBoundsAtom(RuleCodeParser.BoundsAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterIndexArrayAtom(RuleCodeParser.IndexArrayAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitIndexArrayAtom(RuleCodeParser.IndexArrayAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterSumLocalsAtom(RuleCodeParser.SumLocalsAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitSumLocalsAtom(RuleCodeParser.SumLocalsAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterLookupListAtom(RuleCodeParser.LookupListAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitLookupListAtom(RuleCodeParser.LookupListAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterListValuesAtom(RuleCodeParser.ListValuesAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitListValuesAtom(RuleCodeParser.ListValuesAtomContext ctx);
	/**
	 * Enter a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void enterGroupAtom(RuleCodeParser.GroupAtomContext ctx);
	/**
	 * Exit a parse tree produced by {@link RuleCodeParser}.
	 * @param ctx the parse tree
	 */
	void exitGroupAtom(RuleCodeParser.GroupAtomContext ctx);
}
