package com.ralnoro.finserv.creditfraud.rules.recognizer;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.rules.domain.Argument;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.MismatchedTreeNodeException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

public class RuleCodeParser extends Parser {
    int testMsgLevel = 0;
    ArrayList messages = new ArrayList();
    List statements = new ArrayList();
    Map signatureTable = new HashMap();
    Map symbolTable = new HashMap();
    List templates = new ArrayList();
    boolean inActionHighlightWhere = false;
    int valueCount = 0;
    List stmtArgs = null;
    Map stmtKeywordValuePairs = null;
    String ruleType = "";
    String alertType = "";
    Set lookupListsEncountered = new HashSet();
    Integer maxHighlightExpressionLength;

    List<String> badWheres = null;

	private Symbol registerSymbol(int symType, String symName, int line, int exprDataType, String exprText,
								  Map legalMap, String format) {

		Symbol variable;
		String label = Symbol.getSymbolTypeLabel(symType);
		symName = symName.toLowerCase();

		variable = (Symbol) symbolTable.get(symName.toUpperCase());

		if (variable == null) {

			if (symType == Symbol.SYMTYPE_GLOBAL_VARIABLE || symType == Symbol.SYMTYPE_LIST_VARIABLE) {
				variable = (Symbol) legalMap.get(symName.toUpperCase().trim());
				if (variable == null) {
					variable = new Symbol(symName, exprDataType, !Symbol.IS_NEVERWRITE, !Symbol.IS_READONLY,
							"", symType, line, format);
					emitMessage(line, "variable " + variable.getName() + " is unrecognized or"
							+ " illegal for this rule's selected components", 5);
				}

				else if (variable.getAssociatedLookupList() != null &&
						 !lookupListsEncountered.contains(variable.getAssociatedLookupList())) {
					emitMessage(line, "variable " + symName + " is valid only after " +
									  "%ListContains(" + variable.getAssociatedLookupList() + ",...)",
								86);
				}

				else
					variable.setLineNumber(line);
			}

			else if (symType == Symbol.SYMTYPE_LOCAL_VARIABLE) {
				// "&rule." is 6 characters, so 23 in all leaves 17 for the rest of the name.
				if (symName.length() > 23)
					emitMessage(line, "the portion of the variable name following \"&rule.\" in variable "
							+ symName.toUpperCase() + " is longer than 17 characters", 4);
				// Local variables of unknown type default to numeric.
				if (exprDataType == Symbol.DATATYPE_UNKNOWN)
					exprDataType = Symbol.DATATYPE_NUMERIC;
				variable = new Symbol(symName, exprDataType, !Symbol.IS_NEVERWRITE, !Symbol.IS_READONLY, "",
						symType, line, format);
			}

			else if (symType == Symbol.SYMTYPE_CONSTANT) {
				variable = new Symbol(symName, exprDataType, Symbol.IS_NEVERWRITE, Symbol.IS_READONLY, "", symType,
						line, format);
			}

			else {
				variable = new Symbol(symName, exprDataType, !Symbol.IS_NEVERWRITE, !Symbol.IS_READONLY,
						"", symType, line, format);
				emitMessage(line, "unrecognized symbol type " + symType + " "
						+ symName.toUpperCase(), 31);
			}

			// Unrecognized symbols are stored as well, so their message is emitted only on first
			// use.
			symbolTable.put(variable.getName(), variable);
			debug(4, "new " + label + ": " + variable);
		}

		// A null exprText means a read reference; anything else is an assignment.
		if (exprText == null) {
			variable.incrementReadCount();
			debug(5, "ref " + label + ": " + variable);
		} else {

			// Keep the line of the first assignment.
			if (variable.getUpdateCount() == 0) variable.setLineNumber ( line );
			variable.incrementUpdateCount();
			variable.setText(exprText);

			// Warn only when both types are known.
			if (exprDataType != variable.getDataType() && exprDataType != Symbol.DATATYPE_UNKNOWN
					&& variable.getDataType() != Symbol.DATATYPE_UNKNOWN)
				emitMessage(line, "assigning " + Symbol.getDataTypeLabel(exprDataType) + " value to "
						+ Symbol.getDataTypeLabel(variable.getDataType()) + " variable for "
						+ variable.getName(), 6);

			// Never-write is checked first, so only one of the two messages appears.
			if (variable.isNeverWrite())
				emitMessage(line, "variable " + variable.getName()
						+ " is not legal as an assignment statement target", 7);

			else if (variable.isReadOnly())
				emitMessage(line, "variable " + variable.getName()
						+ " is not legal as an assignment statement target" + " in " + ruleType + " rules", 8);

			debug(3, label + " assignment: name=" + variable.getName() + " "
					+ Symbol.getDataTypeName(exprDataType) + " expression=" + exprText);
		}

		return variable;
	}

	private Signature registerSignature(int sigType, String sigName, int line, List argList,
			Map legalMap) {
		return registerSignature(sigType, sigName, line, argList, legalMap, false);
	}

	private Signature registerSignature(int sigType, String sigName, int line, List argList,
			Map legalMap, boolean noargsOK) {
		Signature sig;
		String label = Signature.getTypeLabel(sigType);
		sigName = sigName.toLowerCase();

		sig = (Signature) signatureTable.get(sigName.toUpperCase());

		if (sig == null) {

			sig = (Signature) legalMap.get(sigName.toUpperCase().trim());

			if (sig == null) {
				sig = new Signature(sigName, sigType, null);
				if (StringUtil.isEmptyIgnoreSpace(alertType))
					emitMessage(line, label + " " + sig.getName()
							+ " is unrecognized or illegal for rule type "
							+ ruleType, 9);
				else 
					emitMessage(line, label + " " + sig.getName()
							+ " is unrecognized or illegal for rule type " + ruleType + ", alert type "
							+ alertType, 9);
			}

			else {
				label = sig.getTypeLabel();
			}

			// Unknown signatures are cached too, so later uses skip the unrecognized message.
			signatureTable.put(sigName.toUpperCase(), sig);
			debug(4, "new " + label + ": " + sig);

		}

		else {
			label = sig.getTypeLabel();
		}

		sig.incrementUseCount();

		// With noargsOK an empty argument list skips the count checks; a null list always skips
		// them.
		if (argList != null && (!noargsOK || argList.size() != 0)) {

			if (sig.getRequiredArgCount() > argList.size())
				emitMessage(line, label + " " + sig.getName() + " specifies only " + argList.size()
						+ " arguments but requires " + sig.getRequiredArgCount() + " arguments", 10);

			// Signatures taking a range of arguments have no upper limit.
			if (sig.getMaxArgCount() < argList.size() && !sig.getRangeArgumentInd())
				emitMessage(line, label + " " + sig.getName() + " specifies " + argList.size()
						+ " arguments but may have only " + sig.getMaxArgCount() + " arguments", 11);

			List sigArgs = sig.getArgs();

			// Types are compared only when the arguments are given as Integer type codes, and only
			// up to the shorter list.
			if (sigArgs != null && argList.size() > 0 && argList.get(0) instanceof Integer) {
				for (int iiarg = 0; iiarg < sigArgs.size() && iiarg < argList.size(); iiarg++) {
					int sigArgDataType = ((Argument) sigArgs.get(iiarg)).getArgType();
					int actArgDataType = ((Integer) argList.get(iiarg)).intValue();
					if (sigArgDataType != Argument.ARGTYPE_UNKNOWN && actArgDataType != Argument.ARGTYPE_UNKNOWN
							&& sigArgDataType != actArgDataType)
						emitMessage(line, "converting argument " + (iiarg + 1) + " for " + label + " "
								+ sig.getName() + " from "
								+ Symbol.getDataTypeLabel(actArgDataType) + " value to "
								+ Symbol.getDataTypeLabel(sigArgDataType) + " value", 12);

				}
			}
		}

		return sig;
	}

	private Map<String, String> legalWhereOperators = DB2_LEGAL_WHERE_OPERATORS;

	private void setDatabaseOperator(Token operator) {
		setDatabaseOperator(operator, null);
	}

	private void setDatabaseOperator(Token operator, Token prefix) {

		// Operators are translated only inside %ACTION_HIGHLIGHT_WHERE.
		if (!inActionHighlightWhere) return;

		if (operator == null || operator.getText().trim().length() == 0) {
			emitMessage(operator.getLine(), "missing operator in expression in macro %ACTION_HIGHLIGHT_WHERE", 97);
			return;
		}

		// Prefix and operator are joined without a space, so "NOT" and "LIKE" give the key
		// "notlike".
		String operatorKey = ((prefix == null) ? "" : prefix.getText().toLowerCase())
				+ operator.getText().toLowerCase();

		String databaseOperator = (String) legalWhereOperators.get(operatorKey);

		if (databaseOperator == null) {
			emitMessage(operator.getLine(),
					"illegal operator '" + ((prefix == null) ? "" : prefix.getText()) + " "
							+ operator.getText() + "' in macro " + "%ACTION_HIGHLIGHT_WHERE expression: " + operatorKey,
					98);
			return;
		}

		// The database form replaces the token text; the prefix is blanked because it is part of
		// that form.
		operator.setText(databaseOperator);

		if (prefix != null) prefix.setText("");

	}

	private void checkHighlightClause(String kText, int eDataType, String eText, int line) {

		// stmtArgs, stmtKeywordValuePairs and maxHighlightExpressionLength must be set before any
		// clause is checked, and badWheres too for WHERE clauses.
		stmtArgs.add(Integer.valueOf(eDataType));

		kText = kText.toLowerCase();

		stmtKeywordValuePairs.put(kText, eText);

		if (kText.contains("where")) {

			for (String badOne : badWheres)
				emitMessage(line, badOne + " is not legal in the " + kText.toUpperCase()
								+ "= expression in macro %ACTION_HIGHLIGHT_WHERE", 90);

				// Despite the indentation, this block is inside the WHERE branch and runs after
				// the illegal-item messages. Each hidden section is a marker, a 5-digit length and
				// that many characters, so "a@hideNextBytesForLength@00003xyzb" becomes "ab".
				String finalExpr = eText;
				// strip each hidden section: marker, 5-digit length, then that many bytes
				for (int startHidden = finalExpr.indexOf("@hideNextBytesForLength@"); startHidden > 0; ) {
					int startLength = startHidden + "@hideNextBytesForLength@".length();
					int endLength = startLength + 5;
					try {
						int hiddenLength = Integer.parseInt(finalExpr.substring(startLength, endLength));
						int endHidden = endLength + hiddenLength;
						finalExpr = finalExpr.substring(0, startHidden) + finalExpr.substring(endHidden);
					} catch (Exception e) {
						String msg = "unable to parse expression: " + kText + "=" + eText + "finalExpr=" + finalExpr
								+ " exception=" + e.getMessage() + "\n"
								+ StringUtils.getPartialStackTrace(e, 32);
						emitMessage(1, msg, 94);
						System.out.println(msg);
						e.printStackTrace();
						break;
					}
					// Search again after each removal, because the cut shifts every later index.
					startHidden = finalExpr.indexOf("@hideNextBytesForLength@");
				}

				// The truncated text is exactly the limit: with a limit of 10, 7 characters plus
				// "..." are kept.
				if (finalExpr.length() > maxHighlightExpressionLength.intValue()) {
					emitMessage(line, "Expression in %ACTION_HIGHLIGHT_WHERE is longer than "
							+ maxHighlightExpressionLength + " bytes: " + kText + "=" + eText, 96);
					finalExpr = finalExpr.substring(0, ((maxHighlightExpressionLength.intValue() - 3)))
							+ "...";
				}

				// Line number left-justified in 10 columns, so line 42 gives "42" plus eight
				// spaces, then the expression.
				templates.add(((line + "          ").substring(0, 10)) + finalExpr);
		}

		// Reset per clause so the next clause starts with no counted values and no illegal WHERE
		// items.
		valueCount = 0;

		badWheres = new ArrayList<String>();

	}

	private void debug(String msg) {
		debug(5, msg);
	}

	/**
	 * The level parameter hides the field; with the default level 0, messages at levels 3 to 5 are
	 * not printed.
	 */
	private void debug(int testMsgLevel, String msg) {
		if (testMsgLevel <= this.testMsgLevel)
			System.out.println("D" + testMsgLevel + ": " + msg);
	}

	/**
	 * Parser errors are collected rather than printed.
	 */
	public void emitErrorMessage(String string) {
		messages.add(string);
	}

	public void recoverFromMismatchedToken(IntStream input, RecognitionException e, int tokenType, BitSet follow)
			throws RecognitionException {

		// If the next token is the expected one, the current one is treated as extra: it is
		// reported and skipped, then the expected token is consumed.
		if (input.LA(2) == tokenType ) {
			reportError(e);
			beginResync();
			input.consume();
			endResync();
			input.consume();
		} else {

			if ( recoverFromMismatchedElement(input, e, follow) ) {
				return;
			}

			throw e;
		}

	}

	@Override

	public String getErrorMessage(RecognitionException e, String[] tokenNames) {
		String msg = null;

		// Only no-viable-alternative errors get the simpler message.
		if ( !(e instanceof MismatchedTokenException) && !(e instanceof MismatchedTreeNodeException)
				&& e instanceof NoViableAltException ) {
			NoViableAltException nvae = (NoViableAltException)e;  

			msg = "text is invalid or used out of proper order: " + getTokenErrorDisplay(e.token);
		} else {
			msg = super.getErrorMessage(e, tokenNames);
		}

		return msg;
	}

	// ruleCode : statements EOF ;
	public final void ruleCode() throws RecognitionException {
		try {
			{
			pushFollow(FOLLOW_statements_in_ruleCode83);
			statements();
			// Pop the follow set pushed for the sub-rule.
			_fsp--;

			match(input,Token.EOF,FOLLOW_EOF_in_ruleCode85); 

			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);
		}
		finally {
		}
		return ;
	}

	public static class statements_return extends ParserRuleReturnScope {
	};

	// statements : ( statement )* ;
	public final RuleCodeParser.statements_return statements() throws RecognitionException {
		RuleCodeParser.statements_return retval = new statements_return();
		retval.start = input.LT(1);

		RuleCodeParser.statement_return statementResult = null;

		try {
			{
			loop1:
			while (true) {
				int alt1=2;
				int LA1_0 = input.LA(1);
				// Only these token types start a statement; any other ends the loop.
				if ( ((LA1_0>=4 && LA1_0<=5)||LA1_0==7||LA1_0==9||LA1_0==26||LA1_0==28||(LA1_0>=35 && LA1_0<=37)||LA1_0==40||(LA1_0>=43 && LA1_0<=44)||LA1_0==46||LA1_0==49||(LA1_0>=54 && LA1_0<=57)) ) {
					alt1=1;
				}

				switch (alt1) {
				case 1 :
					{
					pushFollow(FOLLOW_statement_in_statements97);
					statementResult=statement();
					_fsp--;

					// Keep the source text of each parsed statement.
					statements.add(input.toString(statementResult.start, statementResult.stop)); 

					}
					break;

				default :
					break loop1;
				}
			}

				retval.stop = input.LT(-1);

			}

		}
		catch (RecognitionException re) {
			reportError(re);
			recover(input,re);

			}
		finally {
		}
		return retval;
	}

	public static class statement_return extends ParserRuleReturnScope {
	};
	public static final BitSet FOLLOW_statements_in_ruleCode83;
	public static final BitSet FOLLOW_EOF_in_ruleCode85;
	public static final BitSet FOLLOW_statement_in_statements97;
}
