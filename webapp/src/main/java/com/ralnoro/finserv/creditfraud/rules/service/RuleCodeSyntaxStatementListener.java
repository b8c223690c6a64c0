/*
 * Checks each rule-code statement once the parser listener has walked it. It registers variables
 * and macro signatures, reports numbered diagnostics through emitMessage, and rewrites the
 * statement's tokens into ruleBuffer. Enter methods collect argument tokens into stmtArgTokens,
 * and the matching exit method reads them; exitStatement clears them and stmtArgIntegers at the
 * end of each statement so nothing carries over. Two counters are shared across methods.
 * iteratorLevel tracks enclosing DO groups so exitBreak can validate its keyword. ifLevel holds
 * back all ruleBuffer output inside an IF until the outermost exitIfElse writes the whole
 * construct through handleChild.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.rules.RuleCodeParser.*;
import com.ralnoro.finserv.creditfraud.rules.domain.Argument;
import com.ralnoro.finserv.creditfraud.rules.domain.SasFormat;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.antlr.v4.runtime.CommonToken;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Listener to support the finer points of statements.
 */
public class RuleCodeSyntaxStatementListener extends RuleCodeSyntaxExpressionListener {

	/**
	 * enter the new rule. debug method.
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void enterRuleCode(final RuleCodeContext ctx) {
		// Tracing only, at debug level 3. Entering or leaving the whole rule or a statement list
		// changes no listener state.
		debug(3, "Entering RuleCode");
	}

	/**
	 * Exit the rule.
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void exitRuleCode(final RuleCodeContext ctx) {
		debug(3, "Exiting RuleCode");
	}

	/**
	 * Enter list of statements. debug method
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void enterStatements(final StatementsContext ctx) {
		debug(3, "Entering Statements");
	}

	/**
	 * Exit a statements.
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void exitStatements(final StatementsContext ctx) {
		debug(3, "Exiting Statements");
	}

	/**
	 * % local var = expression statement.
	 * <p>
	 * register a local variable symbol table entry.
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void exitLocalSet(final LocalSetContext ctx) {
		String varName = ctx.LOCAL_VARIABLE().getText();
		int line = ctx.start.getLine();

		// A missing right-hand side means nothing is registered or echoed. The statement still
		// ends through exitStatement so the per-statement holders are cleared.
		if (ctx.expression() == null) {
			exitStatement();
			return;
		}
		// The local is registered with the expression's inferred data type and source text. No
		// legal-name map is passed (null), unlike global assignments, which check against
		// legalVariableMap.
		final Symbol sym = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, varName, line,
				ctx.expression().dataType, ctx.expression().getText(), null);

		// A scalar assignment to a symbol flagged as an array gets message 13. Processing
		// continues and the statement is still echoed below.
		if (sym.isArray())
			emitMessage(line, "local variable " + sym.getName() + " is used as both an array and a scalar variable",
					13);
		debug(3, "Local Variable Assign =" + ctx.expression().getText());
		// Copies every leaf token of the statement into ruleBuffer via handleChild. Nothing is
		// written while inside an IF.
		handleParseTree(ctx.children);
		exitStatement();
	}

	/**
	 * set array[number] = expression.
	 * <p>
	 * 
	 * @param ctx
	 *            the rule context
	 */
	@Override
	public void exitLocalArrSet(final LocalArrSetContext ctx) {
		int line = ctx.start.getLine();

		if (ctx.expression() == null) {
			exitStatement();
			return;
		}

		// The symbol table is keyed by upper-cased names, so the local name is upper-cased before
		// lookup. Unlike exitLocalSet, nothing is registered here: the array must already have
		// been declared.
		Symbol ary = symbolTable.get(ctx.LOCAL_VARIABLE().getText().toUpperCase());
		if (ary == null)
			emitMessage(line, "rule local array variable " + ctx.LOCAL_VARIABLE().getText().toUpperCase()
					+ " has not been defined earlier.", 13);
		else if (!ary.isArray())
			emitMessage(line, "rule local variable " + ary.getName() + " not been defined as array.", 13);
		else {
			List<Symbol> arrayElements = ary.getArrayElements();
			// With no recorded element list, only the array's declared type is compared with the
			// value's type (message 6). When elements exist, only the subscript is checked.
			if (arrayElements == null || arrayElements.isEmpty()) {
				if (ary.getDataType() != ctx.expression().dataType) // type check
					emitMessage(line, "assigning " + Symbol.getDataTypeLabel(ctx.expression().dataType)
							+ " value to " + Symbol.getDataTypeLabel(ary.getDataType()) +
							" variable for " + ary.getName(), 6);

			} else { // TODO data type check for arrayElements
				// The subscript is the literal NUM token, compared only against the element count
				// as an upper bound. For a three-element array, 3 passes and 4 gets message 6.
				final Integer elemNum = Integer.parseInt(ctx.NUM().getText());
				if (elemNum > arrayElements.size())
					emitMessage(line, "Array subscript out of range for " + ary.getName(), 6);
			} // end arrayElements ! null
		} // end defined array
		debug(3, "Local Array Variable Assign =" + ctx.expression().getText());
		handleParseTree(ctx.children);
		exitStatement();
	}

	/**
	 * $set( varname , {expression}).
	 * 
	 * @param ctx
	 *            the rule context
	 */
	@Override
	public void exitGlobalSet(final GlobalSetContext ctx) {
		final String varName = ctx.IDENTIFIER().getText();
		// Registration happens only when the value parsed. The target name is checked as a global
		// against legalVariableMap, and the %SET macro token is recorded as an assignment
		// signature against legalMacroMap.
		if (ctx.expression() != null) {
			int line = ctx.start.getLine();
			registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, varName, line, ctx.expression().dataType,
					ctx.expression().getText(), legalVariableMap);
			registerSignature(Signature.SIGTYPE_ASSIGNMENT, ctx.SET_MAC().getText(), line, null, legalMacroMap);
			debug(3, "Set statement=" + ctx.expression().getText());
			handleParseTree(ctx.children);
		}
		// Both paths end the statement, so stmtArgTokens and stmtArgIntegers are cleared either
		// way.
		exitStatement();
	}

	/**
	 * % pointer(e1) = expression.
	 * <p>
	 * 
	 * @param ctx
	 *            the rule context
	 */
	@Override
	public void exitArraySet(final ArraySetContext ctx) {
		final String varName = ctx.LOCAL_VARIABLE().getText();
		int line = ctx.start.getLine();

		// Both the subscript e1 and the value e2 must have parsed before any checks run.
		if (ctx.e1 == null || ctx.e2 == null) {
			exitStatement();
			return;
		}

		int e2DataType = ctx.e2.dataType;
		String e2Text = ctx.e2.getText();

		// The array name is registered as a global with the value's type and text. The returned
		// symbol's isArray decides whether message 33 is emitted or the elements are walked.
		Symbol var = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, varName, line, e2DataType, e2Text, null);
		if (!var.isArray())
			emitMessage(line, "local variable " + var.getName()
					+ " in %SET macro has not been declared as an array using %DeclareArray()", 33);
		else {
			List<Symbol> arrayElements = var.getArrayElements();
			// Each element is registered with the same value type and text against
			// legalVariableMap, so a subscripted set is treated as touching every element of the
			// array.
			for (Symbol element : arrayElements)
				registerSymbol(element.getSymbolType(), element.getName(), line, e2DataType, e2Text,
						legalVariableMap);
		}

		registerSignature(Signature.SIGTYPE_ASSIGNMENT, ctx.SET_MAC().getText(), line, null, legalMacroMap);
		// The subscript must be numeric. The array symbol's type is then compared with the
		// assigned value's type.
		complainWhenNotNumeric(line, ctx.e1.dataType, ctx.e1.getText());
		complainWhenNotDesired(line, var.getDataType(), e2DataType, var.getName());
		debug(3, "Set array statement " + ctx.e1.getText() + "=" + e2Text);
		handleParseTree(ctx.children);
		exitStatement();
	}

	/**
	 * % list = { expression | datapoint | literal } .
	 * 
	 * <p>
	 * register a local variable symbol table entry.
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void exitInvalidAssign(final InvalidAssignContext ctx) {
		final String varName = ctx.IDENTIFIER().getText();
		int line = ctx.start.getLine();

		if (ctx.expression() == null) {
			exitStatement();
			return;
		}

		// The bare-assignment target is still registered as a global before message 14 rejects the
		// form. handleParseTree is not called, so none of this statement reaches ruleBuffer.
		final Symbol sym = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, varName, line, ctx.expression().dataType,
				ctx.expression().getText(), legalVariableMap);
		emitMessage(line, "target of assignment statement " + sym.getName() + " must use %SET()", 14);
		debug(3, "Bad assignment statement=" + ctx.expression().getText());
		exitStatement();
	}

	/**
	 * DO ... END block.
	 * 
	 * @param ctx
	 *            the rule context.
	 */

	@Override
	public void enterDoEnd(final DoEndContext ctx) {
		// The opening line is written only at ifLevel 0. Inside an IF, the enclosing exitIfElse
		// later copies the whole branch leaf by leaf instead.
		if (ifLevel == 0) {
			ruleBuffer.append("do;\n");
			// bfrLineLength is reset after every newline so handleChild's 80-column wrap counts
			// from the start of the new line.
			bfrLineLength = 0;
		}
		// Every DO form raises iteratorLevel, including a plain DO...END. exitBreak accepts its
		// keyword only while the count is positive.
		iteratorLevel++;
	}

	@Override
	public void exitDoEnd(final DoEndContext ctx) {
		debug(3, "DO-END block: statements=" + ctx.statements().getText());
		// Mirrors the increment in enterDoEnd so the nesting count stays balanced across nested
		// groups.
		iteratorLevel--;
		if (ifLevel == 0) {
			ruleBuffer.append("end;\n");
			bfrLineLength = 0;
		}
		exitStatement();
	}

	/**
	 * DO Over List.
	 * 
	 * @param ctx
	 *            the rule context.
	 */

	@Override
	public void enterDoOver(final DoOverContext ctx) {
		if (ifLevel == 0) {
			ruleBuffer.append("do over ");
			// The list atom's text is copied verbatim into the header, followed by a semicolon and
			// newline.
			ruleBuffer.append(ctx.a.getText() + ";\n");
			bfrLineLength = 0;
		}
		iteratorLevel++;
	}

	@Override
	public void exitDoOver(final DoOverContext ctx) {
		iteratorLevel--;
		if (ctx.atom() != null) {
			// The list must be a %ListValues call, tested case-insensitively by prefix. Otherwise
			// message 85 is emitted, and the closing "end;" is written only when the prefix
			// matches.
			if (!ctx.atom().getText().toLowerCase().startsWith("%listvalues"))
				emitMessage(ctx.start.getLine(), "DO OVER must be followed by %ListValues(...)", 85);
			else {
				if (ifLevel == 0) {
					ruleBuffer.append("end;\n");
					bfrLineLength = 0;
				}
			}
			debug(3, "DoOverListValues: " + ctx.atom().getText() + " statements=" + ctx.statements().getText());
		}
		exitStatement();
	}

	/**
	 * DO WHILE (expression) ... DO WHILE (expression) ... END block.
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void enterDoWhile(final DoWhileContext ctx) {
		iteratorLevel++;
		// The header embeds the condition ctx.e's text without spaces between tokens, because
		// getText joins them directly.
		if (ifLevel == 0) {
			ruleBuffer.append("do while ( ");
			ruleBuffer.append(ctx.e.getText());
			ruleBuffer.append(");\n");
			bfrLineLength = 0;
		}
	}

	@Override
	public void exitDoWhile(final DoWhileContext ctx) {
		iteratorLevel--;

		if (ctx.expression() != null) {
			// DATATYPE_UNKNOWN is accepted alongside numeric. Any other condition type gets
			// message 15 instead of the closing "end;".
			if (ctx.expression().dataType != Symbol.DATATYPE_NUMERIC
					&& ctx.expression().dataType != Symbol.DATATYPE_UNKNOWN)
				emitMessage(ctx.start.getLine(), "using " + Symbol.getDataTypeLabel(ctx.expression().dataType)
						+ " value instead of a numeric expression in a DO WHILE statement", 15);
			else if (ifLevel == 0) {
				ruleBuffer.append("end;\n");
				bfrLineLength = 0;
			}
			debug(3, "DO-WHILE block: expression=" + ctx.expression().getText() + " statements="
					+ ctx.statements().getText());
		}
		exitStatement();
	}

	/**
	 * DO UNTIL (expression) ... DO UNTIL (expression) ... END block.
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void enterDoUntil(final DoUntilContext ctx) {
		iteratorLevel++;
		// The header is written only when the condition parsed and the loop is outside any IF.
		if (ifLevel == 0 && ctx.expression() != null) {
			ruleBuffer.append("do until ( ");
			ruleBuffer.append(ctx.expression().getText());
			ruleBuffer.append(");\n");
			bfrLineLength = 0;
		}
	}

	@Override
	public void exitDoUntil(final DoUntilContext ctx) {
		iteratorLevel--;

		// Only a numeric or unknown condition gets its closing "end;".
		if (ctx.expression() != null) {
			if (ctx.expression().dataType != Symbol.DATATYPE_NUMERIC
					&& ctx.expression().dataType != Symbol.DATATYPE_UNKNOWN)
				emitMessage(ctx.start.getLine(), "using " + Symbol.getDataTypeLabel(ctx.expression().dataType)
						+ " value instead of a numeric expression in a DO WHILE statement", 15);
			else if (ifLevel == 0) {
				ruleBuffer.append("end;\n");
				bfrLineLength = 0;
			}
			debug(3, "DO-WHILE block: expression=" + ctx.expression().getText() + " statements="
					+ ctx.statements().getText());
		}
		exitStatement();
	}

	/**
	 * DO LOCAL ITERATOR (initial value, limit value, increment value) ... END
	 * block.
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void enterDoLocal(final DoLocalContext ctx) {
		// No header is written for an iterative DO; its tokens reach ruleBuffer through
		// handleParseTree in exitDoLocal.
		iteratorLevel++;
	}

	@Override
	public void exitDoLocal(final DoLocalContext ctx) {
		iteratorLevel--;
		// Checks need both the loop variable and its initial expression ei. The limit et and
		// increment eb are optional.
		if (ctx.LOCAL_VARIABLE() != null && ctx.ei != null) {
			int line = ctx.start.getLine();
			// The loop variable is registered as a local with the initial value's type, plus the
			// extra "NUMERIC" argument that exitShiftHistoryArray also uses for its result
			// variable.
			final Symbol variable = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.LOCAL_VARIABLE().getText(),
					ctx.start.getLine(), ctx.ei.dataType, ctx.ei.getText(), null, "NUMERIC");

			if (ctx.ei.dataType != Symbol.DATATYPE_NUMERIC && ctx.ei.dataType != Symbol.DATATYPE_UNKNOWN)
				emitMessage(line, "using " + Symbol.getDataTypeLabel(ctx.ei.dataType)
						+ " value instead of a numeric expression as the initial value in an interative DO statement", 17);

			// The isEmpty tests skip limit or increment contexts that matched no tokens. Only
			// non-numeric, non-unknown types are reported (18 and 19).
			if (ctx.et != null && !ctx.et.isEmpty() && ctx.et.dataType != Symbol.DATATYPE_NUMERIC
					&& ctx.et.dataType != Symbol.DATATYPE_UNKNOWN)
				emitMessage(line, "using " + Symbol.getDataTypeLabel(ctx.et.dataType)
						+ " value instead of a numeric expression as the limit value in an interative DO statement", 18);

			if (ctx.eb != null && !ctx.eb.isEmpty() && ctx.eb.dataType != Symbol.DATATYPE_NUMERIC
					&& ctx.eb.dataType != Symbol.DATATYPE_UNKNOWN)
				emitMessage(line, "using " + Symbol.getDataTypeLabel(ctx.eb.dataType)
						+ " value instead of a numeric expression as the increment value in an interative DO statement", 19);

			if (variable.isArray())
				emitMessage(line, "rule local variable " + ctx.LOCAL_VARIABLE().getText()
						+ " is used as both an array and a scalar variable", 20);

			debug(3, "DO-ITERATOR block: " + ctx.LOCAL_VARIABLE().getText() + "=" + ctx.ei.getText() + "/"
					+ (ctx.et != null ? ctx.et.getText() : "") + "/" + (ctx.eb != null ? ctx.eb.getText() : "")
					+ " statements=" + (ctx.statements() != null ? ctx.statements().getText() : ""));
		}
		// The statement is echoed even when the checks above were skipped because the loop
		// variable or initial value was missing.
		handleParseTree(ctx.children);
		exitStatement();
	}

	// TODO there must be an e ctx for CONTINUE (it's in parens)

	@Override
	public void exitBreak(final BreakContext ctx) {
		// Echoed when inside at least one DO group or when no keyword token x was captured.
		// Otherwise message 67 names the upper-cased keyword and nothing is echoed.
		if (iteratorLevel > 0 || ctx.x == null) {
			handleParseTree(ctx.children);
		} else {
			emitMessage(ctx.start.getLine(),
					ctx.x.getText().toUpperCase() + " may appear only within an iterating DO group", 67);
			debug(3, "ITERATOR-EXIT: " + ctx.x.getText());
		}
		exitStatement();
	}

	/**
	 * IF expression THEN { function | error | statement list | null } alt ELSE
	 * { statement list |function |error | null}.
	 * <p>
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void enterIfElse(final IfElseContext ctx) {
		// Raising ifLevel makes every exit inside the condition and both branches skip its own
		// ruleBuffer writes. exitIfElse lowers the count and, once back at 0, writes the entire IF
		// in one pass.
		ifLevel++;
	}

	@Override
    public void exitIfElse(final IfElseContext ctx) {
      int line = ctx.start.getLine();

      if (ctx.expression() != null) {
         if (ctx.expression().dataType != Symbol.DATATYPE_NUMERIC
               && ctx.expression().dataType != Symbol.DATATYPE_UNKNOWN) {
            emitMessage(line,
                  "using " + Symbol.getDataTypeLabel(ctx.expression().dataType)
                        + " value instead of a numeric expression for the condition in an IF statement", 21);
         }

         // Each INEXECUTABLES prefix is tested against the lower-cased text of the THEN branch t
         // and the ELSE branch e. Since getText joins tokens without spaces, only the leading
         // characters of the branch decide the match.
         for (int ii = 0; ii < INEXECUTABLES.length; ii++) { // TODO works only if in the same line
            if (ctx.t != null && ctx.t.getText() != null && ctx.t.getText().toLowerCase().startsWith(INEXECUTABLES[ii]))
               emitMessage(line,
                     "non-executable statement starting \"" + INEXECUTABLES[ii]
                           + "...\" may not immediately follow THEN", 101);

            if (ctx.e != null && ctx.e.getText() != null && ctx.e.getText().toLowerCase().startsWith(INEXECUTABLES[ii]))
               emitMessage(line,
                     "non-executable statement starting \"" + INEXECUTABLES[ii]
                           + "...\" may not immediately follow ELSE", 102);
         }

         debug(3, "IF-ELSE stmt: expression.getText()=" + ctx.expression().getText() + " then.statement="
               + (ctx.t != null ? ctx.t.getText() : ""));

         // The decrement comes before the test, so only the outermost IF (count now 0) writes. An
         // inner IF leaves its text to the outer one, whose handleChild recurses through it.
         ifLevel--;
         if (ifLevel == 0) {
            ruleBuffer.append("if \n");
            bfrLineLength = 0;
            // With ifLevel now 0, handleChild's leaf guard lets the condition's tokens through.
            // The output is "if", a newline, the condition leaves, "then", a newline, the THEN
            // leaves, and, when present, "else", a newline and the ELSE leaves.
            handleChild(ctx.expression());
            ruleBuffer.append("then \n");
            bfrLineLength = 0;
            if (ctx.t != null)
               handleChild(ctx.t);
            if (ctx.e != null) {
               ruleBuffer.append("else \n");
               bfrLineLength = 0;
               handleChild(ctx.e);
            }
         }
      }
      exitStatement();
   }
	/**
	 * Enter SELECT option block.
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void enterSelectStatement(final SelectStatementContext ctx) { /*nop */
	}

	/**
	 * SELECT ( expression ), many groups of WHEN ( expression | ).
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void exitSelectStatement(final SelectStatementContext ctx) {
		if (ctx.we != null)
			for (final ExpressionContext wCtx : ctx.we) {
				// Without a SELECT expression se, each WHEN value must be numeric (message 38).
				// With se, each WHEN must match se's type (message 37). An unknown WHEN type
				// passes in both cases.
				if (ctx.se == null && wCtx.dataType != Symbol.DATATYPE_NUMERIC
						&& wCtx.dataType != Symbol.DATATYPE_UNKNOWN) {
					emitMessage(wCtx.start.getLine(),
							"converting " + Symbol.getDataTypeLabel(wCtx.dataType) + " value in WHEN statement to "
									+ Symbol.getDataTypeLabel(Symbol.DATATYPE_NUMERIC) + " value", 38);
				} else if (ctx.se != null && wCtx.dataType != ctx.se.dataType
						&& wCtx.dataType != Symbol.DATATYPE_UNKNOWN) {
					emitMessage(wCtx.start.getLine(),
							"converting " + Symbol.getDataTypeLabel(wCtx.dataType) + " value in WHEN statement to match "
									+ Symbol.getDataTypeLabel(ctx.se.dataType) +
									" value in its corresponding SELECT statement", 37);
				}
			}
		debug(3, "SELECT stmt: expression.text=" + (ctx.se != null ? ctx.se.getText() : "null"));
		handleParseTree(ctx.children);
		exitStatement();
	}

	///
	/// functions
	///

	/**
	 * % ACTION_DEBUG( var , var , var , ...) .
	 * <p>
	 * list of variable names separated by commas. all variables must be valid
	 * identifiers.
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void exitActionDebugStatement(final ActionDebugStatementContext ctx) {
		int line = ctx.start.getLine();
		// ctx.o holds the arguments in order, with each "=" as its own entry. prevName tracks the
		// previous entry so an "=" can be judged by what precedes it.
		if (ctx.o != null) {
			String symName;
			String prevName = "";
			for (int ii = 0; ii < ctx.o.size(); ii++) {
				symName = ctx.o.get(ii).getText();
				// An "=" is rejected in three cases, and only the first that applies is reported:
				// first position (110), after a quoted string (111) or after another "=" (112).
				if (symName.equals("=")) { // TODO - check syntax - hanging
											// commas, etc.
					if (ii < 1)
						emitMessage(line, "equals sign not legal on first argument in %ACTION_DEBUG", 110);
					else if (prevName.startsWith("'"))
						emitMessage(line, "equals sign not legal after string constant in %ACTION_DEBUG", 111);
					else if (prevName.equals("="))
						emitMessage(line, "repeated adjacent equals signs not legal in %ACTION_DEBUG", 112);
				} else {
					// Every non-"=" entry, including quoted strings, is passed to
					// registerSymbolReferenceFromText as a reference at this line.
					registerSymbolReferenceFromText(symName, line);
				}
				// Updated after both branches. In "a = = b", the second "=" sees prevName "=" and
				// gets message 112.
				prevName = symName;
			}
		}
		if (ctx.m != null) {

			// The macro token m is registered as an action signature with no argument list.
			final Signature sig = registerSignature(Signature.SIGTYPE_ACTION, ctx.m.getText(), line, null,
					legalMacroMap);
			debug(3, "action_debug macro: " + sig);
		}
		handleParseTree(ctx.children);
		exitStatement();
	}

	/**
	 * % PUTLOG( STRING , var , var , var). { function | error |
	 * statement-list | null }.
	 * <p>
	 * converts all variables to string.
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void exitPutLog(final PutLogContext ctx) {
		int line = ctx.start.getLine();
		if (ctx.o != null) {
			String symName;
			String prevName = "";
			for (int ii = 0; ii < ctx.o.size(); ii++) {
				symName = ctx.o.get(ii).getText();
				// Applies the same three "=" rules as %ACTION_DEBUG, reported as messages 113, 114
				// and 115.
				if (symName.equals("=")) { // TODO - check syntax - hanging
											// commas, etc.
					if (ii == 0)
						emitMessage(line, "equals sign not legal as first field in PUTLOG", 113);
					else if (prevName.startsWith("'"))
						emitMessage(line, "equals sign not legal after string constant in PUTLOG", 114);
					else if (prevName.equals("="))
						emitMessage(line, "repeated adjcent equals signs not legal in PUTLOG", 115);
				} else {
					// Every other field is registered as a symbol reference at the statement's
					// line.
					registerSymbolReferenceFromText(symName, line);
				}
				prevName = symName;
			}
		}
		debug(3, "putlog");
		handleParseTree(ctx.children);
		exitStatement();
	}

	/**
	 * % DECLARE_ARRAY( name, var, var... ) }
	 * % 
	 * { DECLARE_ARRAY (name, var - var).
	 * <p>
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void enterDeclareArray(final DeclareArrayContext ctx) {
		// Collects element tokens before the children are visited, in this order: g1, the g2 list,
		// then the range endpoints g3 and g4. exitDeclareArray depends on this order when it drops
		// index 1 for a range.
		if( ctx.g1 != null ) stmtArgTokens.add(ctx.g1);
		if( ctx.g2 != null ) stmtArgTokens.addAll(ctx.g2);
		if( ctx.g3 != null ) stmtArgTokens.add(ctx.g3);
		if( ctx.g4 != null ) stmtArgTokens.add(ctx.g4);
	}
	 
	/** rule  DECLARE_ARRAY Gramar 
	 *   DECLARE_ARRAY "(" LOCAL_VARIABLE "," two_g ")"
	 *   | DECLARE_ARRAY "(" LOCAL_VARIABLE "(" NUM ")" "," two_g ")"
	 *   | DECLARE_ARRAY "(" LOCAL_VARIABLE "(" NUM ")" "," LOCAL_VARIABLE ")"
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void exitDeclareArray(final DeclareArrayContext ctx) {
		if (ctx.LOCAL_VARIABLE() == null)
			return;
		
        // A name already in the upper-cased symbol table is reported as a redeclaration: 23 if it
        // was an array, 24 if scalar. The declaration still proceeds.
        Symbol ary = symbolTable.get(ctx.LOCAL_VARIABLE().getText().toUpperCase());
		if (ary != null) {
			if (ary.isArray())
            	emitMessage(ctx.LOCAL_VARIABLE().getSymbol().getLine(), 
                    "rule local variable " + ctx.LOCAL_VARIABLE().getText() + " has already been used in a previous array declaration", 23);
			else
            	emitMessage(ctx.LOCAL_VARIABLE().getSymbol().getLine(), 
                     "rule local variable " + ctx.LOCAL_VARIABLE().getText() + " has already been defined as a scalar variable", 24);
        }

		//
		//  any group names specified as a range should now be handled as if a long form had been specified
		//
		
		if (ctx.sep2 != null && "-".equals(ctx.sep2.getText())) {
		    // If the list holds g3 then g4, removing index 1 drops g4, and the loop below
		    // regenerates its name along with the names in between.
		    stmtArgTokens.remove(1); // because it's a range, the comma token after the first arg will not be included
		    int startRep = 0;
		    int endRep = 0;
		    String stem1 = "";
		    String stem2 = "";
		    try {
		        // The suffix after the last underscore is the number, and the text before it is
		        // the stem. For _x_1 to _x_3: startRep 1, stem "_x_", endRep 3. The loop then adds
		        // _x_2 and _x_3, giving three elements.
		        String[] parts = ctx.g3.getText().split("_");
		        startRep = Integer.parseInt(parts[parts.length-1]);
		        stem1 = ctx.g3.getText().substring(0,ctx.g3.getText().length()-parts[parts.length-1].length());
		        parts = ctx.g4.getText().split("_");		        
		        endRep = Integer.parseInt(parts[parts.length-1]);
                stem2 = ctx.g4.getText().substring(0,ctx.g4.getText().length()-parts[parts.length-1].length());
		    } catch (NumberFormatException nfx) {
                emitMessage(ctx.RIGHT_PARENTHESIS().getSymbol().getLine(), 
                     "the names of the array element variables specifying a range of variables for array " 
		          + ctx.LOCAL_VARIABLE().getText() + " do not both end with an underscore followed by an integer: "
                     + ctx.g3.getText() + " - " + ctx.g4.getText(), 75);
		    }
		    // Equal or descending endpoints get message 76. The generation loop then runs zero
		    // times.
		    if (startRep >= endRep) {
                emitMessage(ctx.RIGHT_PARENTHESIS().getSymbol().getLine(),
                     "the names of the array element variables must specify a range of variables from a low value to a high value for array " 
                     + ctx.LOCAL_VARIABLE().getText() + ": " + ctx.g3.getText() + " - " + ctx.g4.getText(), 76);
		    }
            if (!stem1.equals(stem2)) {
                emitMessage(ctx.RIGHT_PARENTHESIS().getSymbol().getLine(), 
                    "the names of the array element variables specifying a range of variables for array " 
                    + ctx.LOCAL_VARIABLE().getText() + " do not start with the same prefix: " + ctx.g3.getText() + " - " + ctx.g4.getText(), 77);
            }
            // A span over 999 gets message 78, and endRep is reset to startRep so no names are
            // generated.
            if (endRep - startRep > 999) {
                emitMessage(ctx.RIGHT_PARENTHESIS().getSymbol().getLine(), 
                    "the names of the array element variables specifying a range of variables for array " 
                    + ctx.LOCAL_VARIABLE().getText() + " specify too large a range: " + ctx.g3.getText() + " - " + ctx.g4.getText(), 78);
                endRep = startRep; // we will ignore the "too big" range factor
            }
		    // build from the stem names and the rep numbers, the complete list of array elements
		    for (int r = 1; r <= endRep-startRep; r++) {
		        // Generated names are type-0 CommonTokens holding only text. Numbers are rebuilt
		        // without padding, so _x_08 to _x_10 yields _x_9 and _x_10.
		        final CommonToken newArg = new CommonToken(0);
                newArg.setText(stem1 + (startRep + r));
		        stmtArgTokens.add(newArg); 
		    }
		}
		int firstArgDataType = -1;
		String firstArgName = null;
		String firstArgSegment = null;
		// Names are stored upper-cased, so duplicate elements are detected regardless of case.
		Set<String> foundSoFar = new HashSet<String>(); // to check for duplicate elements in array
	    List<Symbol>arrayElements = new ArrayList<Symbol>();
		for (int iiarg = 0; iiarg < stmtArgTokens.size(); iiarg++) {
			final CommonToken argTok = (CommonToken)stmtArgTokens.get(iiarg);
			final String argName = argTok.getText().toLowerCase();
			// Each element is registered as a global of unknown type against legalVariableMap. The
			// type and segment read back from the returned symbol are what get compared, with the
			// first element setting the reference values.
			final Symbol argSym = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, argName, ctx.m.getLine(),
					Symbol.DATATYPE_UNKNOWN, null, legalVariableMap);
            arrayElements.add(argSym);
			int argDataType = argSym.getDataType();
			final String argSegment = argSym.getSegmentAcronym();
			if (iiarg == 0) {
				firstArgDataType = argDataType;
				firstArgName = argName;
				firstArgSegment = argSegment;
			} else {
				// A type mismatch is reported only when neither side is unknown, compared against
				// Argument.ARGTYPE_UNKNOWN.
				if (argDataType != firstArgDataType && argDataType != Argument.ARGTYPE_UNKNOWN
						&& firstArgDataType != Argument.ARGTYPE_UNKNOWN) {
					emitMessage(ctx.RIGHT_PARENTHESIS().getSymbol().getLine(),
							"the data types of elements 1 and " + (iiarg + 1) + " in array " + ctx.LOCAL_VARIABLE().getText()
									+ " do not match (" + firstArgName
									+ " is " + Symbol.getDataTypeLabel(firstArgDataType)
									+ " variable and " + argName + " is " + Symbol.getDataTypeLabel(argDataType)
									+ " variable)", 25);
				}
				// Segments are compared with equals, so each element symbol must return a non-null
				// segment acronym.
				if (!argSegment.equals(firstArgSegment)) {
					emitMessage(ctx.RIGHT_PARENTHESIS().getSymbol().getLine(),
							"elements 1 and " + (iiarg + 1) + " in array " + ctx.LOCAL_VARIABLE().getText() + " are not in the same segment (" + firstArgName + " is in segment "
							+ firstArgSegment + " and " + argName + " is in segment " + argSegment + ")", 49);
				}
			}
			// Element names must start with an underscore; any other name gets message 26.
			if (!argName.startsWith("_")) { // TODO what are the checks imposed by the UI?
                    emitMessage(ctx.RIGHT_PARENTHESIS().getSymbol().getLine(), "array element " + (iiarg + 1) + " " + argName + " in array " + ctx.LOCAL_VARIABLE().getText() 
                    + " is not a user variable", 26);
			}
			if (foundSoFar.contains(argName.toUpperCase())) {
				emitMessage(ctx.RIGHT_PARENTHESIS().getSymbol().getLine(), "array element " + (iiarg + 1) + " " + argName + " appears multiple times in array " + ctx.LOCAL_VARIABLE().getText(), 27);
			} else {
				foundSoFar.add(argName.toUpperCase());
			}
		}
		// The IDENTIFIER token is inserted at index 0 after the element loop, so the signature's
		// argument list starts with it, followed by the elements.
		stmtArgTokens.add(0,ctx.IDENTIFIER); // because of "IDENTIFIER"
		
		Signature sig = null;
		if (ctx.m != null) {
			sig = registerSignature(Signature.SIGTYPE_DECLARATION, ctx.m.getText(), ctx.m.getLine(), stmtArgTokens, legalMacroMap);
			// The signature records whether the range form was used.
			sig.setRangeArgumentInd(ctx.sep2 != null && "-".equals(ctx.sep2.getText()));
		}
		if (ctx.LOCAL_VARIABLE() != null) {
			// The array itself becomes a local whose type is the first element's type, or -1 when
			// the list was empty.
			ary = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.LOCAL_VARIABLE().getText(), ctx.LOCAL_VARIABLE().getSymbol().getLine(), firstArgDataType,
					null, null);
		}
		// The element list and the first element's segment are stored on the array symbol.
		// exitLocalArrSet, exitArraySet and exitShiftHistoryArray read them back through
		// getArrayElements and getSegmentAcronym.
		ary.setArrayElements(arrayElements);
		ary.setSegmentAcronym(firstArgSegment);
		if (sig != null)
			debug(3, "declare array: " + sig + " " + ary);
		handleParseTree(ctx.children);
		exitStatement();
	}

	/**
	 * % ShiftHistoryArray (historyArray, periodLimit, defaultValue, maxObs, datm, 
	                          result { TRAN_DATE=varName } { TRAN_TIME=varName })
	 * <p>
	 * 
	 * @param ctx
	 *            the rule context
	 */
	@Override
	public void enterShiftHistoryArray(final ShiftHistoryArrayContext ctx) {
		// Gathers the array-name tokens g1 and then the g2 list; the exit method validates each
		// one as a declared array.
		if (ctx.g1 != null) {
			stmtArgTokens.add(ctx.g1);
		}
		if (ctx.g2 != null) {
			stmtArgTokens.addAll(ctx.g2);
		}
	}

	@Override
	public void exitShiftHistoryArray(final ShiftHistoryArrayContext ctx) {
		int line = ctx.start.getLine();
        // Stays null until the first declared array is seen. That array then supplies the element
        // count, name and segment that every later array is compared with.
        Integer firstArrayElementCount = null;
        String firstArrayName = "";
        String firstArraySegmentAcronym = "";
		for (int iiarg = 0; iiarg < this.stmtArgTokens.size(); iiarg++) {
			Token argTok = this.stmtArgTokens.get(iiarg);
			String argName = argTok.getText().toLowerCase();
			// Each argument is registered as a local of unknown type with empty text. isArray then
			// shows whether a %DeclareArray flagged it.
			final Symbol arrayVar = this.registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, argName, line, Symbol.DATATYPE_UNKNOWN, "", null);
			if (!arrayVar.isArray()) {
				emitMessage(argTok.getLine(),
						"local variable " + arrayVar.getName() + " in %ShiftHistoryArray() macro has not been declared as an array using %DeclareArray()", 42);
			} else {
				List<Symbol>arrayElements = arrayVar.getArrayElements();
                if (firstArrayElementCount == null) {
                    firstArrayName = arrayVar.getName();
                    firstArraySegmentAcronym = arrayVar.getSegmentAcronym();
                    firstArrayElementCount = arrayElements.size();
                } else {
                    // A size mismatch (108) takes precedence. The segment mismatch (109) is
                    // checked only when the sizes agree.
                    if (!firstArrayElementCount.equals(arrayElements.size())) {
                        emitMessage(argTok.getLine(),
                            "array " + arrayVar.getName() + " in the %ShiftHistoryArray() macro has " + arrayElements.size() + " elements but array "
                             + firstArrayName + " also referenced by the macro has " + firstArrayElementCount + " elements", 108);
                    } else if (!firstArraySegmentAcronym.equals(arrayVar.getSegmentAcronym())) {
                        emitMessage(argTok.getLine(),
                            "array " + arrayVar.getName() + " in the %ShiftHistoryArray() macro is in segment " + arrayVar.getSegmentAcronym() + " but array "
                             + firstArrayName + " also referenced by the macro is in segment " + firstArraySegmentAcronym, 109);
                    }
                }
				// Each element is registered again with its own type and name text, at the
				// argument's line, against legalVariableMap.
				for (Symbol element : arrayElements)
					registerSymbol(element.getSymbolType(), element.getName(), argTok.getLine(), element.getDataType(), element.getName(), legalVariableMap);
			}
		}
		// The remaining checks are all nested under datm, so without it the period, result and
		// date/time values are not examined.
		if (ctx.datm != null) {
			final Symbol datmVar = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, ctx.datm.getText(), ctx.datm.getLine(), Symbol.DATATYPE_NUMERIC,
					ctx.datm.getText(), legalVariableMap);
			if (!datmVar.getName().startsWith("_"))
				emitMessage(ctx.datm.getLine(), "variable " + datmVar.getName() + " is not a user variable", 43);
			if (datmVar.getDataType() != Symbol.DATATYPE_NUMERIC) {
				emitMessage(ctx.datm.getLine(), "variable " + datmVar.getName() + " is not numeric", 44);
			}
			// If no argument was a declared array, firstArraySegmentAcronym is still "". A datm
			// with any non-empty segment then gets message 45.
			if (!datmVar.getSegmentAcronym().equals(firstArraySegmentAcronym)) {
			    emitMessage(ctx.datm.getLine(), "variable " + datmVar.getName() + " is in segment " 
			        + datmVar.getSegmentAcronym() + " but array " + firstArrayName + " is in segment " + firstArraySegmentAcronym, 45);
			}
            // A period value that is neither numeric nor unknown gets conversion message 46.
            if (ctx.period.dataType != Symbol.DATATYPE_NUMERIC && ctx.period.dataType != Symbol.DATATYPE_UNKNOWN) {
                emitMessage(ctx.datm.getLine(),
                    "converting argument 3 in %ShiftHistoryArray() to a number", 46);
            }
			if (ctx.result != null) {
				// The result is registered as a numeric local with the extra "NUMERIC" argument.
				// The check below reads back the type the symbol actually holds.
				final Symbol resultVar = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.result.getText(), ctx.result.getLine(), Symbol.DATATYPE_NUMERIC,
						ctx.result.getText(), null, "NUMERIC");
				if (resultVar.getDataType() != Symbol.DATATYPE_NUMERIC && resultVar.getDataType() != Symbol.DATATYPE_UNKNOWN)
                    emitMessage(ctx.result.getLine(),
                        "converting argument 4 in %ShiftHistoryArray() to a number", 47);
			}
			if (ctx.datevar != null) {
			    if (ctx.datevar.dataType != Symbol.DATATYPE_NUMERIC && ctx.datevar.dataType != Symbol.DATATYPE_UNKNOWN) {
	                emitMessage(ctx.datm.getLine(),
	                    "the value supplied for TRAN_DATE= in %ShiftHistoryArray() is not numeric", 64);
			    }
			}
            if (ctx.timevar != null) {
                if (ctx.timevar.dataType != Symbol.DATATYPE_NUMERIC && ctx.timevar.dataType != Symbol.DATATYPE_UNKNOWN) {
                    emitMessage(ctx.datm.getLine(),
                        "the value supplied for TRAN_TIME= in %ShiftHistoryArray() is not numeric", 65);
                }
            }
		}

		if (ctx.m != null) {
			// The macro is recorded as an assignment signature, not an action.
			final Signature mac = this.registerSignature(Signature.SIGTYPE_ASSIGNMENT, ctx.m.getText(), ctx.m.getLine(), null, legalMacroMap);
			debug(3, "shift history array: " + mac);
		}
		this.handleParseTree(ctx.children);
		this.exitStatement();
	}

	/**
	 * SAS Format {# # # # # }.
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void exitFormat(final FormatContext ctx) {
		// The two nested ifs have no braces, so handleParseTree and exitStatement run even when
		// the variable or format is missing.
		if (ctx.LOCAL_VARIABLE() != null)
			if (ctx.sf != null) {
				// An existing entry for the name gets message 28, but the name is still registered
				// below.
				if( symbolTable.get(ctx.LOCAL_VARIABLE().getText().toUpperCase()) != null )		    
					emitMessage(ctx.LOCAL_VARIABLE().getSymbol().getLine(), "Variable " + ctx.LOCAL_VARIABLE().getText()+ " has already been declared", 28);
						
				String fmt = ctx.sf.getText().toUpperCase();
				// A null result means the upper-cased format is acceptable, and getTimeStampType
				// maps it to the value passed as registerSymbol's last argument. A rejected format
				// is passed unchanged.
				String msg = SasFormat.getErrorMessage("Format", fmt);
				if (msg != null)
					emitMessage(ctx.sf.getLine(), msg, 103);
				else {
					fmt = SasFormat.getTimeStampType("Format", fmt);
				}
				final Symbol variable = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.LOCAL_VARIABLE().getText(), ctx.LOCAL_VARIABLE().getSymbol().getLine(),
						Symbol.DATATYPE_NUMERIC, null, null, fmt);
				debug(3, "declare format: " + variable);
			}
		handleParseTree(ctx.children);
		exitStatement();
	}

	/**
	 * % rulewarn ( "msg" ).
	 * <p>
	 * emits the supplied message as a warning.
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void exitRuleWarn(final RuleWarnContext ctx) {
		// TODO something wrong with encoding?
		if (ctx.m != null) {
			String mText = ctx.m.getText();
			if (ctx.s != null) {
				registerSignature(Signature.SIGTYPE_DECLARATION, mText, ctx.start.getLine(), null, legalMacroMap);
				String sText = ctx.s.getText();
				// substring(1, length - 1) strips the delimiters, so the string token s must be at
				// least two characters long. The rest is capitalised and prefixed with WARNING
				// under message 71.
				emitMessage(ctx.start.getLine(), "WARNING " + StringUtils.capitalizeFirstChar(sText.substring(1, sText.length() - 1)), 71);
				debug(3, "warn macro: " + sText);
			}
		}
		this.handleParseTree(ctx.children);
		this.exitStatement();
	}

	/**
	 * % sic ().
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void exitSic(final SicContext ctx) {
		if (ctx.m != null) {
			registerSignature(Signature.SIGTYPE_DECLARATION, ctx.m.getText(), ctx.m.getLine(), null, legalMacroMap);
            // Message 66 is emitted on every use of the macro, alongside registering it as a
            // declaration signature.
            emitMessage(ctx.m.getLine(),
                    "using the %SIC macro causes all rule syntax errors to be considered warnings and thus may allow the promotion of syntactically invalid code", 66);
			debug(3, "sic");
		}
		this.handleParseTree(ctx.children);
		this.exitStatement();
	}

	/**
	 * % ACTION_SCRIPT .
	 * 
	 * @param ctx
	 *            the rule context.
	 */
	@Override
	public void enterActionMacroParams(final ActionMacroParamsContext ctx) { /* nop */
	}

	/**
	 * all action macros have parms which may be: STRING, VARIABLE or EXPRESSION
	 * . This handles ACTION_SCRIPT STATUS, ACTION_RETURN_RESULT, etc..
	 * 
	 * @param ctx
	 *            the rule context
	 */
	@Override
	public void exitActionMacroParams(final ActionMacroParamsContext ctx) {
		// Collects the data types of e1 and then each e2 expression in argument order.
		// registerSignature receives this list as the macro's argument types.
		if (ctx.e1 != null)
			stmtArgIntegers.add(ctx.e1.dataType);
		if (ctx.e2 != null)
			for (final ExpressionContext eCtx : ctx.e2) {
				stmtArgIntegers.add(eCtx.dataType);
			}
		// The macro name is the context's first token, ctx.start.
		final Signature sig = registerSignature(Signature.SIGTYPE_ACTION, ctx.start.getText(), ctx.start.getLine(),
				stmtArgIntegers, legalMacroMap);
		if( sig!=null) {
		if (ACTION_AUTH_FAMILY.contains(sig.getName().toUpperCase())) {
			// %ACTION_AUTHORIZE names take a digit argument first, so the character check falls on
			// argument 2 (pos 1). Other ACTION_AUTH_FAMILY members check argument 1.
			final int pos = sig.getName().startsWith("%ACTION_AUTHORIZE") ? 1 : 0;
			// The size guard keeps a short argument list from being read past its end. For
			// example, a one-argument %ACTION_AUTHORIZE skips the character check.
			if (stmtArgIntegers.size() > pos && stmtArgIntegers.get(pos) != Symbol.DATATYPE_STRING) {
				emitMessage(ctx.m.getLine(), "argument " + (pos + 1) + " in the " + sig.getName()
						+ " macro must be a character value",  32);
			}
			if (pos == 1) {
				if (ctx.e1 != null)
					if( ctx.e1.getText().length() != 1 || !"0123456".contains(ctx.e1.getText()) ) {
						emitMessage(ctx.m.getLine(), "argument 1 in the " + sig.getName()
						+ " is not a single digit 0-6",  73);
					}	
			}
		}
	
		// Any %ACTION_DEBUG reaching this generic form gets message 83; bare variable names go
		// through exitActionDebugStatement instead.
		if( sig.getName().equals("%ACTION_DEBUG") ) {
			emitMessage(ctx.m.getLine(), "arguments for " + sig.getName()
					+ " must be single variable names",  83);
		}
	
		if( sig.getName().equals("%ACTION_SCRIPT") ) {
			// Accepts a single character from 1 to 4; anything else gets message 74.
			if( ctx.e1 != null && !ctx.e1.isEmpty() )
				if( ctx.e1.getText().length() != 1 || !"1234".contains(ctx.e1.getText()) ) {
					emitMessage(ctx.m.getLine(), "argument 1 in " + sig.getName() + " is not a single digit 1-4",  74);
			}
		}
		if( sig.getName().equals("%ACTION_RETURN_RESULT")) {
			if (ctx.e1 != null && !ctx.e1.isEmpty() ) {
				// The upper-cased text must start with RUR_ and must also be a key in
				// legalVariableMap under that upper-cased form.
				if (!ctx.e1.getText().toUpperCase().startsWith("RUR_") || !this.legalVariableMap.containsKey(ctx.e1.getText().toUpperCase())) {
					emitMessage(ctx.m.getLine(), "Argument 1 " + ctx.e1.getText() + " in " + sig.getName() + " must be a legal RUR variable", 79);				
				}
			}
			if (ctx.e1 != null && !ctx.e1.isEmpty() && ctx.e2 != null && !ctx.e2.isEmpty() ) {
				// Only the first e2 expression is compared with e1's data type.
				if (ctx.e1.dataType != ctx.e2.get(0).dataType) {
					emitMessage(ctx.m.getLine(), "Both arguments in " + sig.getName() + " must have the same data type (string or numeric)", 80);
				}	
			}
		}
		if (ctx.children != null) // nb NPE
			this.handleParseTree(ctx.children);
		debug(3, "action_* macro: " + sig);
		}
		// Runs even when registerSignature returned null, so the holders are cleared either way.
		exitStatement();
	}

	/**
	 * LENGTH LOCAL_VARIABLE  Num.
	 * @param ctx
	 *            the rule context
	 */
	 @Override
	public void exitAttribLocalVar(final AttribLocalVarContext ctx) {
		final String msg = "character string variable length must be between 1 and 32767 inclusive";
		if (ctx.NUM() != null && ctx.LOCAL_VARIABLE() != null) {
			// NUM is parsed as a double, so a fractional length such as 2.5 passes the range test.
			// A length of 0 or 40000 gets message 68.
			final double length = Double.parseDouble(ctx.NUM().getText());
			if (length < 1 || length > 32767)
				emitMessage(ctx.NUM().getSymbol().getLine(),msg,  68);
			// Any earlier entry for the name gets message 69, so LENGTH must come before every
			// other use of the variable.
			if( symbolTable.get(ctx.LOCAL_VARIABLE().getText().toUpperCase()) != null )				
				emitMessage(ctx.NUM().getSymbol().getLine(), 
						"The length of variable " + ctx.LOCAL_VARIABLE().getText() + 
						" has already been set. Use the LENGTH statement as the very first statement to define the length of a local character variable",  69); 
		
		// The variable is registered as a character local.
		registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.LOCAL_VARIABLE().getText(), ctx.LOCAL_VARIABLE().getSymbol().getLine(), Symbol.DATATYPE_STRING,
					   null, null);
		debug(3, "attrib stmt");
		}
		exitStatement();
	}

	 /**
		 * LENGTH LOCAL_VARIABLE  NUM ( '$')? .
    * 1G. If no dollar sign is used, the variable is numeric 
    * 2G. The syntax to create numeric character variables (created directly from 
    * a text string without goind through a chain of numeric conversions) is 
    * LENGTH Varname NUM $; 
    * 3G. When creating numeric string variables, the NUM value must be between 3 and 8 bytes.
    * 4G Attempting to create a numeric string variable with any other NUM value will result in an error.
		 * 
		 * @param ctx
		 *            the rule context
		 */
		 @Override
		public void exitLengthLocalVar(final LengthLocalVarContext ctx) {
			final String msg = "character string variable length must be between 1 and 32767 inclusive";
			
			if (ctx.NUM() != null && ctx.LOCAL_VARIABLE() != null) {
				double length = Double.parseDouble(ctx.NUM().getText());
				// The $ marker makes the variable character, with length 1 to 32767. Without it
				// the variable is numeric and must be 3 to 8 long (message 86). So 10 is accepted
				// with $ and rejected without it.
				if( ctx.CHA() != null ) {
					String ch = ctx.CHA().getText();
					// A CHA token other than $ registers nothing and reports nothing.
					if( ch.equals("$") ){
                  if (length < 1 || length > 32767)
                     emitMessage(ctx.NUM().getSymbol().getLine(), msg, 68);
						if( symbolTable.get(ctx.LOCAL_VARIABLE().getText().toUpperCase()) != null )				
							emitMessage(ctx.NUM().getSymbol().getLine(), 
									"The length of variable " + ctx.LOCAL_VARIABLE().getText() +
									" has already been set. Use the LENGTH statement as the very first statement to define the length of a local character variable", 69);
						
						registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.LOCAL_VARIABLE().getText(), ctx.LOCAL_VARIABLE().getSymbol().getLine(), Symbol.DATATYPE_STRING,
									   null, null);
					}
				} else {
					if (length < 3 || length > 8)
						emitMessage(ctx.NUM().getSymbol().getLine(), "numeric string variable length must be between 3 and 8 inclusive", 86);
					if (symbolTable.get(ctx.LOCAL_VARIABLE().getText().toUpperCase()) != null)
						emitMessage(ctx.NUM().getSymbol().getLine(), "The length of variable " + ctx.LOCAL_VARIABLE().getText() + " has already been set. Use the LENGTH statement as the very first statement to define the length of a local numeric variable", 69);
					// Without $, the variable is registered as a numeric local even when its
					// length was rejected.
					registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.LOCAL_VARIABLE().getText(), ctx.LOCAL_VARIABLE().getSymbol().getLine(), Symbol.DATATYPE_NUMERIC, null,null);
					}
			debug(3, "length stmt");
			}
			exitStatement();
		}
		
	/**
	 * ARRAY ( arrayName, var, var, ... ) }
	 {  ARRAY (name[_n]- name[_m]).
	 * <p>
	 * 
	 * @param ctx
	 *            the rule context.
	 */


	@Override	
	public void enterArray(final ArrayContext ctx) {
//		LOCAL_VARIABLE "(" atom  ("," atom)*  ")"
//		| LOCAL_VARIABLE "(" atom  "," '{' two_g  '}' ")"
		if (ctx.g1 != null) {
			// Same collection order as enterDeclareArray: g1, g2, then the range endpoints g3 and
			// g4.
			stmtArgTokens.add(ctx.g1);
		}
		if (ctx.g2 != null) {
			stmtArgTokens.addAll(ctx.g2);
		}
		if (ctx.g3 != null) {
			stmtArgTokens.add(ctx.g3);
		}
		if (ctx.g4 != null) {
			stmtArgTokens.add(ctx.g4);
		}		
	}
	/* rule  ARRAY Grammar 
	 *    LOCAL_VARIABLE "(" atom  ("," atom)*  ")"
	 *  | LOCAL_VARIABLE "(" atom  "," '{' two_g  '}' ")"
	 *  | LOCAL_VARIABLE "(" atom  "["|ARR_BRACKET NUM "]"|ARR_BRACKET ")" 
	 ** LOCAL_VARIABLE "(" atom  "," '{' two_g  '}' ")"
	 */


	@Override
	public void exitArray(final ArrayContext ctx) {
		// g0 is the array name token.
		if (ctx.g0 == null)
			return;
		
        // A redeclaration is reported (23 or 24) but processing continues.
        Symbol ary = symbolTable.get(ctx.g0.getText().toUpperCase());
		if (ary != null) {
			if (ary.isArray())
            	emitMessage(ctx.g0.getLine(), "Rule local variable " + ctx.g0.getText()  + " has already been used in a previous array declaration", 23);
			else
            	emitMessage(ctx.g0.getLine(), "Rule local variable " + ctx.g0.getText()  + " has already been defined as a scalar variable", 24);
        }

		//
		//  any group names specified as a range should now be handled as if a long form had been specified
		//
		
		if (ctx.sep2 != null && "-".equals(ctx.sep2.getText())) {
		    // If the list holds g3 then g4, g4 is dropped here and regenerated with the names
		    // between the endpoints, as in exitDeclareArray.
		    stmtArgTokens.remove(1); // because it's a range, the comma token after the first arg will not be included
		    int startRep = 0;
		    int endRep = 0;
		    String stem1 = "";
		    String stem2 = "";
		    try {
		        String[] parts = ctx.g3.getText().split("_");
		        startRep = Integer.parseInt(parts[parts.length-1]);
		        stem1 = ctx.g3.getText().substring(0,ctx.g3.getText().length()-parts[parts.length-1].length());
		        parts = ctx.g4.getText().split("_");		        
		        endRep = Integer.parseInt(parts[parts.length-1]);
                stem2 = ctx.g4.getText().substring(0,ctx.g4.getText().length()-parts[parts.length-1].length());
		    } catch (NumberFormatException nfx) {
                emitMessage(ctx.g0.getLine(), 
                   	    "the names of the array element variables specifying a range of variables for array " 
                   		          + ctx.g0.getText() + " do not both end with an underscore followed by an integer: "
                   		          + ctx.g3.getText() + " - " + ctx.g4.getText(), 75);
		    }
		    // Equal or descending endpoints get message 76 and generate no names.
		    if (startRep >= endRep) {
                    emitMessage(ctx.g0.getLine(),
                           "the names of the array element variables must specify a range of variables from a low value to a high value for array " 
                           + ctx.g0.getText() + ": " + ctx.g3.getText() + " - " + ctx.g4.getText(), 76);
		    }
            if (!stem1.equals(stem2)) {
                emitMessage(ctx.g0.getLine(), 
                    "the names of the array element variables specifying a range of variables for array " 
                    + ctx.g0.getText() + " do not start with the same prefix: " + ctx.g3.getText() + " - " + ctx.g4.getText(), 77);
            }
            if (endRep - startRep > 999) { // TODO gotta fix the msg
                emitMessage(ctx.g0.getLine(), 
                    "the names of the array element variables specifying a range of variables for array " 
                    + ctx.g0.getText() + " specify too large a range: " + ctx.g3.getText() + " - " + ctx.g4.getText(), 78);

                // An oversized span generates nothing beyond the tokens already collected.
                endRep = startRep; // we will ignore the "too big" range factor
            }
		    // build from the stem names and the rep numbers, the complete list of array elements
		    for (int r = 1; r <= endRep-startRep; r++) {
		        final CommonToken newArg = new CommonToken(0);
                newArg.setText(stem1 + (startRep + r));
		        stmtArgTokens.add(newArg); 
		    }
		}
		// sz is the declared size. A number must equal the final element count, including
		// generated range names, so a size of 3 with _x_1 to _x_3 passes. "*" leaves the size to
		// the list but reports 78 when neither g1 nor g3 supplied elements.
		if( ctx.sz != null ) {
			if( !ctx.sz.getText().equals("*")) {
		        if( ctx.g1  != null || ctx.g3  != null ) { // check array size
		        		int arraySize = Integer.parseInt(ctx.sz.getText());
		        		if( arraySize != stmtArgTokens.size()) {
		            		emitMessage(ctx.g0.getLine(), "Array size specified for array " + ctx.g0.getText()  + " does not match with the number of variables specified.", 78);
	            }
	        }
	            
			}
			else // no default for arrSize
				if( ctx.g1  == null && ctx.g3  == null )  
		            emitMessage(ctx.g0.getLine(), "The array " + ctx.g0.getText()  + " has been defined with zero elements.", 78);    
		}
		
		Symbol argSym = null;
		int firstArgDataType = -1;
		String firstArgName = null;
		Set<String> foundSoFar = new HashSet<String>(); // to check for duplicate
														// elements in array
	    List<Symbol>arrayElements = new ArrayList<Symbol>();
		for (int iiarg = 0; iiarg < stmtArgTokens.size(); iiarg++) {
			final CommonToken argTok = (CommonToken)stmtArgTokens.get(iiarg);
			final String argName = argTok.getText().toLowerCase();
			// Names starting "&rule." are rule locals. They must already be in the symbol table
			// (23 otherwise) and are not registered. Other names are registered as globals against
			// legalVariableMap.
			if( argName.startsWith("&rule.") ) { // locals: they must be all locals
				argSym = symbolTable.get(argName.toUpperCase());
				if (argSym == null)
					emitMessage(ctx.g0.getLine(), "rule local variable " + argName + " has not been defined earlier", 23);
			}
			else
				argSym = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, argName, ctx.g0.getLine(),
										Symbol.DATATYPE_UNKNOWN, null, legalVariableMap);
			// A local that was not found is left out of arrayElements but still goes through the
			// duplicate check below.
			if( argSym != null ) {
	            		arrayElements.add(argSym);
					int argDataType = argSym.getDataType();	
					if (iiarg == 0) {
							firstArgDataType = argDataType;
							firstArgName = argName;
					} else {   //TODO: Handle & for rule local
						// As in exitDeclareArray, a mismatch is reported only when neither type is
						// unknown. No segment check is made for this form.
						if (argDataType != firstArgDataType && argDataType != Argument.ARGTYPE_UNKNOWN
								&& firstArgDataType != Argument.ARGTYPE_UNKNOWN) {
							emitMessage(ctx.g0.getLine(),
									"the data types of elements 1 and " + (iiarg + 1) + " in array " + ctx.g0.getText()
											+ " do not match (" + firstArgName
											+ " is " + Symbol.getDataTypeLabel(firstArgDataType)
											+ " variable and " + argName + " is " + Symbol.getDataTypeLabel(argDataType)
											+ " variable)", 25);
						}
						
					}
			}
			if (foundSoFar.contains(argName.toUpperCase())) {
				emitMessage(ctx.g0.getLine(), "array element " + (iiarg + 1) + " " + argName
						+ " appears multiple times in array " + ctx.g0.getText(), 27);
			} else {
				foundSoFar.add(argName.toUpperCase());
			}
		}
		if (ctx.g0 != null) {
          int argDataType = -1;
          // Without a CHA marker, the array takes the first element's type, or numeric when that
          // was never set. A $ marker forces string. Any other marker gets message 27 and leaves
          // the type at -1.
          if( ctx.CHA() == null) {
			if ( firstArgDataType == -1)
				argDataType = Symbol.DATATYPE_NUMERIC;
			else
				argDataType =  firstArgDataType;
          } else {
        	   	String ch = ctx.CHA().getText(); 
  				if( ch.equals("$") )
  					argDataType = Symbol.DATATYPE_STRING;
  				else
  					emitMessage(ctx.g0.getLine(), "Invalid character " + ctx.CHA() + " used. Valid character is $. ", 27);			
          }
			// The array is registered as a local with the type chosen above; the element symbols
			// are then attached to it.
			ary = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, ctx.g0.getText(), ctx.g0.getLine(), argDataType,
					null, null);
		 }
		ary.setArrayElements(arrayElements);
		debug(3, "array: " + ary);
		handleParseTree(ctx.children);		
		exitStatement();
	}

	/**
	 * a lone ; comes up a lot as an empty statement.
	 */
	 @Override
	public void exitSemiColon(SemiColonContext ctx) {
        // Message 72 is emitted for every lone semicolon, wherever it appears.
        emitMessage(ctx.m.getLine(), "A semi-colon alone (with no other text) is not legal after THEN or ELSE or as a stand-alone statement", 72);
        debug(3, "NULL stmt");
        this.exitStatement();
	}

	/**
	 * clear the temporary holders for groups, etc.
	 */
	private void exitStatement() {
		// Enter methods append to these lists and exit methods read them. Clearing at the end of
		// each statement keeps one statement's arguments from leaking into the next.
		stmtArgTokens.clear();
		stmtArgIntegers.clear();
		debug(3, "Exiting Statements");
	}
	
	/**
	 * Passes each child, in order, to handleChild.
	 */
	private void handleParseTree(List<ParseTree> pTList) {
		for (ParseTree child : pTList) {
			handleChild(child);
		}
	}

	private void handleChild(ParseTree pTree) {
		// Only leaves are written; inner nodes just recurse, so text comes out in source token
		// order.
		if (pTree.getChildCount() == 0) {
			// Inside an IF nothing is written. exitIfElse walks the parts again once ifLevel is
			// back to 0.
			if (ifLevel > 0)
				return;
			String t = pTree.getText();
			// Wraps before a token that would push the line past 80 columns. With bfrLineLength
			// 78, a 5-character token gets a newline first, then is written, and the trailing
			// space makes the count 6.
			if (bfrLineLength + t.length() > 80) {
				ruleBuffer.append("\n");
				bfrLineLength = 0;
			}
			ruleBuffer.append(t);

			bfrLineLength += t.length();
			// Semicolons and the logical operators "or", "|", "and" and "&" end the line. The
			// comparisons are exact, so an upper-case "OR" is followed by a space instead.
			if (t.equals(";") || t.equals("or") || t.equals("|") || t.equals("and") || t.equals("&")) {
				ruleBuffer.append("\n");
				bfrLineLength = 0;
			} else {
				ruleBuffer.append(" ");
				bfrLineLength++;
			}
		} else
			for (int i = 0; i < pTree.getChildCount(); i++)
				handleChild(pTree.getChild(i));
	}

}
