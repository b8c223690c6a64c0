package com.ralnoro.finserv.creditfraud.rules.recognizer;

import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.rules.domain.Argument;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.FailedPredicateException;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Parser for rule-code
 * <p>
 * Statement components (names and data types) are tracked in a Symbol table.
 */
public class RuleCodeParser extends Parser {

	/**
	 * Macro signatures and global variables are registered against these maps, and the
	 * %ACTION_RETURN_RESULT check looks up upper-cased names in legalVariableMap.
	 */
	Map legalMacroMap = new HashMap<>();
	Map legalVariableMap = new HashMap<>();
	/**
	 * Raised and lowered around the bodies of iterating DO groups. LEAVE and CONTINUE are reported
	 * when it is 0 or less.
	 */
	int iteratorLevel = 0; // nesting depth of iterating DO groups
	List statements = new ArrayList<>();
	/**
	 * Lookups in this table use upper-cased names.
	 */
	Map symbolTable = new HashMap<>();

	// per-statement state, reset for each statement
	boolean inActionHighlightWhere = false;
	boolean inValue = false;
	List stmtArgs = null;
	Map stmtKeywordValuePairs = null;
	/**
	 * statement() never assigns this flag. It is only read, by %action_highlight_where and by
	 * %ACTION_HIGHLIGHT and %ACTION_NOTE.
	 */
	boolean highlightsOK;
	List<String> badWheres = null;

	/**
	 * Follow sets passed to match and pushFollow, used for error recovery. Each name gives the
	 * expected token or rule and the rule it belongs to.
	 */
	public static final BitSet FOLLOW_LOCAL_VARIABLE_in_statement146;
	public static final BitSet FOLLOW_25_in_statement149;
	public static final BitSet FOLLOW_expression_in_statement152;
	public static final BitSet FOLLOW_26_in_statement154;
	public static final BitSet FOLLOW_SET_MAC_in_statement195;
	public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement197;
	public static final BitSet FOLLOW_IDENTIFIER_in_statement199;
	public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement201;
	public static final BitSet FOLLOW_25_in_statement203;
	public static final BitSet FOLLOW_expression_in_statement205;
	public static final BitSet FOLLOW_26_in_statement207;
	public static final BitSet FOLLOW_SET_MAC_in_statement247;
	public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement249;
	public static final BitSet FOLLOW_LOCAL_VARIABLE_in_statement251;
	public static final BitSet FOLLOW_27_in_statement253;
	public static final BitSet FOLLOW_expression_in_statement257;
	public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement259;
	public static final BitSet FOLLOW_25_in_statement261;
	public static final BitSet FOLLOW_expression_in_statement265;
	public static final BitSet FOLLOW_26_in_statement267;
	public static final BitSet FOLLOW_IDENTIFIER_in_statement309;
	public static final BitSet FOLLOW_25_in_statement311;
	public static final BitSet FOLLOW_expression_in_statement313;
	public static final BitSet FOLLOW_26_in_statement315;
	public static final BitSet FOLLOW_28_in_statement345;
	public static final BitSet FOLLOW_26_in_statement347;
	public static final BitSet FOLLOW_statements_in_statement349;
	public static final BitSet FOLLOW_29_in_statement351;
	public static final BitSet FOLLOW_26_in_statement353;
	public static final BitSet FOLLOW_28_in_statement381;
	public static final BitSet FOLLOW_30_in_statement385;
	public static final BitSet FOLLOW_atom_in_statement387;
	public static final BitSet FOLLOW_26_in_statement389;
	public static final BitSet FOLLOW_statements_in_statement391;
	public static final BitSet FOLLOW_29_in_statement393;
	public static final BitSet FOLLOW_26_in_statement397;
	public static final BitSet FOLLOW_28_in_statement425;
	public static final BitSet FOLLOW_31_in_statement429;
	public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement431;
	public static final BitSet FOLLOW_expression_in_statement433;
	public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement435;
	public static final BitSet FOLLOW_26_in_statement437;
	public static final BitSet FOLLOW_statements_in_statement439;
	public static final BitSet FOLLOW_29_in_statement441;
	public static final BitSet FOLLOW_26_in_statement445;
	public static final BitSet FOLLOW_28_in_statement473;
	public static final BitSet FOLLOW_32_in_statement477;
	public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement479;
	public static final BitSet FOLLOW_expression_in_statement481;
	public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement483;
	public static final BitSet FOLLOW_26_in_statement485;
	public static final BitSet FOLLOW_statements_in_statement487;
	public static final BitSet FOLLOW_29_in_statement489;
	public static final BitSet FOLLOW_26_in_statement493;
	public static final BitSet FOLLOW_28_in_statement521;
	public static final BitSet FOLLOW_LOCAL_VARIABLE_in_statement525;
	public static final BitSet FOLLOW_25_in_statement527;
	public static final BitSet FOLLOW_expression_in_statement531;
	public static final BitSet FOLLOW_33_in_statement534;
	public static final BitSet FOLLOW_expression_in_statement538;
	public static final BitSet FOLLOW_34_in_statement543;
	public static final BitSet FOLLOW_expression_in_statement547;
	public static final BitSet FOLLOW_26_in_statement551;
	public static final BitSet FOLLOW_statements_in_statement553;
	public static final BitSet FOLLOW_29_in_statement555;
	public static final BitSet FOLLOW_26_in_statement559;
	public static final BitSet FOLLOW_set_in_statement587;
	public static final BitSet FOLLOW_26_in_statement595;

	/**
	 * Parses one rule statement, runs its semantic checks and reports problems through emitMessage
	 * with a numeric message code. It recurses for the bodies of IF and SELECT, so the
	 * per-statement fields are reset by every nested call. A caller must not rely on stmtArgs,
	 * stmtKeywordValuePairs or inActionHighlightWhere surviving a call to statement().
	 */
	public final statement_return statement() throws RecognitionException {
		statement_return retval = new statement_return();
		retval.start = input.LT(1);

		Token g = null;
		Token d = null;
		Token x = null;
		Token i = null;
		Token s = null;
		Token w = null;
		Token m = null;
		Token g1 = null;
		Token sep = null;
		Token g2 = null;
		Token a = null;
		Token datm = null;
		Token result = null;
		Token k1 = null;
		Token k2 = null;
		Token f = null;
		Token LOCAL_VARIABLE2 = null;
		Token IDENTIFIER4 = null;
		Token SET_MAC6 = null;
		Token LOCAL_VARIABLE7 = null;
		Token SET_MAC8 = null;
		Token LOCAL_VARIABLE17 = null;
		Token LOCAL_VARIABLE20 = null;
		Token RIGHT_PARENTHESIS21 = null;
		Token LOCAL_VARIABLE22 = null;
		Token NUM23 = null;
		Token LOCAL_VARIABLE24 = null;
		Token o = null;
		List list_o = null;
		expression_return e1 = null;
		expression_return e2 = null;
		expression_return ei = null;
		expression_return et = null;
		expression_return eb = null;
		statement_return t = null;
		statement_return e = null;
		expression_return se = null;
		expression_return we = null;
		expression_return period = null;
		expression_return datevar = null;
		expression_return timevar = null;
		expression_return expression3 = null;
		expression_return expression5 = null;
		expression_return expression9 = null;
		statements_return statements10 = null;
		atom_return atom11 = null;
		statements_return statements12 = null;
		expression_return expression13 = null;
		statements_return statements14 = null;
		expression_return expression15 = null;
		statements_return statements16 = null;
		statements_return statements18 = null;
		expression_return expression19 = null;

		// clear the statement arguments
		stmtArgs = new ArrayList<>();
		stmtKeywordValuePairs = new LinkedHashMap<>();
		// badWheres is reset only here and not again when the statement ends, so after a nested
		// statement it holds that statement's list.
		badWheres = new ArrayList<>();

		// reset the action_highlight_where state
		inActionHighlightWhere = false;

		inValue = false;

		try {
			// predict which alternative of the statement rule applies
			int alt22 = 23;
			switch (input.LA(1)) {
			case 4:
				alt22 = 1;
				break;
			case 5:
				{
				// After SET_MAC '(', the third token decides between the two forms. IDENTIFIER
				// means a global variable assignment (alternative 2) and LOCAL_VARIABLE means an
				// array element assignment (alternative 3).
				int LA22_2 = input.LA(2);
				if (LA22_2 == 6) {
					int LA22_18 = input.LA(3);
					if (LA22_18 == 7) {
						alt22 = 2;
						break;
					}
					if (LA22_18 == 4) {
						alt22 = 3;
						break;
					}
					NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
							22, 18, input);
					throw nvae;
				}
				NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
						22, 2, input);
				throw nvae;
				}
			case 7:
				alt22 = 4;
				break;
			// An ACTION_MAC can start either alternative 13 (the %action_debug form, whose
			// arguments are bare names with nothing between them) or alternative 21 (arguments
			// that are full expressions). The token type alone can't separate them, so prediction
			// looks up to five tokens ahead before choosing.
			case 9:
				{
				int LA22_8 = input.LA(2);
				if (LA22_8 == 6) {
					switch (input.LA(3)) {
					case 4:
						switch (input.LA(4)) {
						// A name followed directly by another name can only be a list of bare
						// names, so alternative 13 is chosen here without checking the macro's
						// text. The check inside case 13 is then what rejects any other macro
						// written this way.
						case 4: case 7: case 10: case 11:
							alt22 = 13;
							break;
						// A single name followed by ')' ';' fits both alternatives. The tie is
						// settled by the macro's own text, which is LT(1): %action_debug goes to
						// 13 and any other macro goes to 21.
						case 8:
							{
							int LA22_34 = input.LA(5);
							if (LA22_34 == 26) {
								input.LA(6);
								// The test is case-insensitive and reads the macro token itself.
								// The name argument and the tokens after it play no part in the
								// choice.
								if ("%action_debug".equalsIgnoreCase(input.LT(1).getText())) {
									alt22 = 13;
									break;
								}
								alt22 = 21;
								break;
							}
							NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
									22, 34, input);
							throw nvae;
							}
						// An operator, '=', ',' or '-' after the first name means the argument is
						// an expression, which alternative 13 can't accept.
						case 25: case 27: case 45: case 60: case 61: case 62: case 63: case 64: case 65:
						case 66: case 67: case 68: case 69: case 70: case 71: case 72: case 73: case 74:
						case 75: case 76: case 77: case 78: case 79: case 80: case 81: case 82: case 83:
						case 84: case 85:
							alt22 = 21;
							break;
						default:
							{
							NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
									22, 30, input);
							throw nvae;
							}
						}
						break;
					// These token types can begin an expression but are never a bare name, so only
					// alternative 21 fits. The same set appears in the %sic and ACTION_MAC
					// sub-predictions further down.
					case 6: case 14: case 15: case 16: case 17: case 18: case 20: case 45: case 64:
					case 65: case 82: case 86: case 87: case 88: case 89: case 91: case 92: case 93:
					case 94: case 98: case 99: case 100: case 101:
						alt22 = 21;
						break;
					// After IDENTIFIER the set also includes LEFT_PARENTHESIS (6), because an
					// identifier followed by '(' starts a call inside an expression. A
					// LOCAL_VARIABLE, STR or LIST_VARIABLE followed by '(' has no alternative and
					// raises NoViableAltException.
					case 7:
						switch (input.LA(4)) {
						case 4: case 7: case 10: case 11:
							alt22 = 13;
							break;
						case 6: case 25: case 27: case 45: case 60: case 61: case 62: case 63: case 64:
						case 65: case 66: case 67: case 68: case 69: case 70: case 71: case 72: case 73:
						case 74: case 75: case 76: case 77: case 78: case 79: case 80: case 81: case 82:
						case 83: case 84: case 85:
							alt22 = 21;
							break;
						case 8:
							{
							int LA22_34 = input.LA(5);
							if (LA22_34 == 26) {
								input.LA(6);
								if ("%action_debug".equalsIgnoreCase(input.LT(1).getText())) {
									alt22 = 13;
									break;
								}
								alt22 = 21;
								break;
							}
							NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
									22, 34, input);
							throw nvae;
							}
						default:
							{
							NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
									22, 32, input);
							throw nvae;
							}
						}
						break;
					// An empty argument list is settled the same way as a single name:
					// %action_debug() takes alternative 13 with no items, and any other macro
					// takes alternative 21, where its empty form is chosen.
					case 8:
						{
						int LA22_28 = input.LA(4);
						if (LA22_28 == 26) {
							input.LA(5);
							if ("%action_debug".equalsIgnoreCase(input.LT(1).getText())) {
								alt22 = 13;
								break;
							}
							alt22 = 21;
							break;
						}
						NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
								22, 28, input);
						throw nvae;
						}
					case 10:
						switch (input.LA(4)) {
						case 4: case 7: case 10: case 11:
							alt22 = 13;
							break;
						case 8:
							{
							int LA22_34 = input.LA(5);
							if (LA22_34 == 26) {
								input.LA(6);
								if ("%action_debug".equalsIgnoreCase(input.LT(1).getText())) {
									alt22 = 13;
									break;
								}
								alt22 = 21;
								break;
							}
							NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
									22, 34, input);
							throw nvae;
							}
						case 25: case 27: case 45: case 60: case 61: case 62: case 63: case 64: case 65:
						case 66: case 67: case 68: case 69: case 70: case 71: case 72: case 73: case 74:
						case 75: case 76: case 77: case 78: case 79: case 80: case 81: case 82: case 83:
						case 84: case 85:
							alt22 = 21;
							break;
						default:
							{
							NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
									22, 29, input);
							throw nvae;
							}
						}
						break;
					case 11:
						switch (input.LA(4)) {
						case 4: case 7: case 10: case 11:
							alt22 = 13;
							break;
						case 8:
							{
							int LA22_34 = input.LA(5);
							if (LA22_34 == 26) {
								input.LA(6);
								if ("%action_debug".equalsIgnoreCase(input.LT(1).getText())) {
									alt22 = 13;
									break;
								}
								alt22 = 21;
								break;
							}
							NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
									22, 34, input);
							throw nvae;
							}
						case 25: case 27: case 45: case 60: case 61: case 62: case 63: case 64: case 65:
						case 66: case 67: case 68: case 69: case 70: case 71: case 72: case 73: case 74:
						case 75: case 76: case 77: case 78: case 79: case 80: case 81: case 82: case 83:
						case 84: case 85:
							alt22 = 21;
							break;
						default:
							{
							NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
									22, 31, input);
							throw nvae;
							}
						}
						break;
					default:
						{
						NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
								22, 24, input);
						throw nvae;
						}
					}
					break;
				}
				// A bare macro followed by ';' always goes to alternative 21, even when it is
				// %action_debug. Alternative 21 then reports message 83 for it.
				if (LA22_8 == 26) {
					alt22 = 21;
					break;
				}
				NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
						22, 8, input);
				throw nvae;
				}
			case 26:
				alt22 = 23;
				break;
			// 'do' is resolved by the token after it: LOCAL_VARIABLE for the iterative form, ';'
			// for a plain group, then 'over', 'while' or 'until'.
			case 28:
				switch (input.LA(2)) {
				case 4:
					alt22 = 9;
					break;
				case 26:
					alt22 = 5;
					break;
				case 30:
					alt22 = 6;
					break;
				case 31:
					alt22 = 7;
					break;
				case 32:
					alt22 = 8;
					break;
				default:
					{
					NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
							22, 4, input);
					throw nvae;
					}
				}
				break;
			case 35:
			case 36:
				alt22 = 10;
				break;
			case 37:
				alt22 = 11;
				break;
			case 40:
				alt22 = 12;
				break;
			case 43:
				alt22 = 14;
				break;
			case 44:
				alt22 = 15;
				break;
			case 46:
				alt22 = 16;
				break;
			case 49:
				alt22 = 17;
				break;
			case 54:
				alt22 = 18;
				break;
			case 55:
				alt22 = 19;
				break;
			case 56:
				alt22 = 20;
				break;
			case 57:
				alt22 = 22;
				break;
			default:
				{
				NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
						22, 0, input);
				throw nvae;
				}
			}

			// The loops inside several alternatives leave the whole alternative with "break l8". A
			// plain break there would only exit the inner switch and carry on looping.
			l8: switch (alt22) {
				case 1:
					// LOCAL_VARIABLE '=' expression ';'
					{
					LOCAL_VARIABLE2 = input.LT(1);
					match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement146);
					match(input, 25, FOLLOW_25_in_statement149);
					pushFollow(FOLLOW_expression_in_statement152);
					expression3 = expression();
					// Each pushFollow before a sub-rule call is paired with this pop of the
					// follow-set stack. Dropping either half leaves the stack unbalanced, and
					// later error recovery then resynchronises against the wrong tokens.
					_fsp--;
					match(input, 26, FOLLOW_26_in_statement154);
					// registerSymbol may return a symbol that an earlier %DeclareArray made into
					// an array. Plain assignment to that name is reported rather than rejected.
					Symbol sym = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, LOCAL_VARIABLE2.getText(),
							LOCAL_VARIABLE2.getLine(), expression3.dataType,
							input.toString(expression3.start, expression3.stop), null);

					// issue a warning if the symbol is a scalar and is used as an array
					if (sym.isArray()) {
						emitMessage(LOCAL_VARIABLE2.getLine(),
								"local variable " + sym.getName() + " is used as both an array and a scalar variable", 13);
					}
					break;
					}
				case 2:
					// SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';'
					{
					SET_MAC6 = input.LT(1);
					match(input, 5, FOLLOW_SET_MAC_in_statement195);
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement197);
					IDENTIFIER4 = input.LT(1);
					match(input, 7, FOLLOW_IDENTIFIER_in_statement199);
					match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement201);
					match(input, 25, FOLLOW_25_in_statement203);
					pushFollow(FOLLOW_expression_in_statement205);
					expression5 = expression();
					_fsp--;
					match(input, 26, FOLLOW_26_in_statement207);
					// Global variables are registered against legalVariableMap, while local
					// variables pass null, as in case 1.
					registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, IDENTIFIER4.getText(), IDENTIFIER4.getLine(),
							expression5.dataType, input.toString(expression5.start, expression5.stop), legalVariableMap);
					registerSignature(Signature.SIGTYPE_ASSIGNMENT, SET_MAC6.getText(), SET_MAC6.getLine(), null, legalMacroMap);
					debug(3, "Set statement=" + input.toString(expression5.start, expression5.stop));
					break;
					}
				case 3:
					// SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';'
					{
					SET_MAC8 = input.LT(1);
					match(input, 5, FOLLOW_SET_MAC_in_statement247);
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement249);
					LOCAL_VARIABLE7 = input.LT(1);
					match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement251);
					match(input, 27, FOLLOW_27_in_statement253);
					pushFollow(FOLLOW_expression_in_statement257);
					e1 = expression();
					_fsp--;
					match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement259);
					match(input, 25, FOLLOW_25_in_statement261);
					pushFollow(FOLLOW_expression_in_statement265);
					e2 = expression();
					_fsp--;
					match(input, 26, FOLLOW_26_in_statement267);
					Symbol arraySym = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, LOCAL_VARIABLE7.getText(),
							LOCAL_VARIABLE7.getLine(), e2.dataType, input.toString(e2.start, e2.stop), null);

					// issue a warning if the symbol is a not an array
					if (!arraySym.isArray()) {
						emitMessage(LOCAL_VARIABLE7.getLine(), "local variable " + arraySym.getName()
								+ " in %SET macro has not been declared as an array using %DeclareArray()", 33);
					} else {
						// register the individual array elements in the symbol table
						List arrayElements = arraySym.getArrayElements();
						// Each element of the declared array is registered again under this
						// statement's line, so every element counts as assigned here.
						Iterator it = arrayElements.iterator();
						while (it.hasNext()) {
							Symbol element = (Symbol) it.next();
							registerSymbol(element.getSymbolType(), element.getName(), LOCAL_VARIABLE7.getLine(),
									e2.dataType, input.toString(e2.start, e2.stop), legalVariableMap);
						}
					}

					// register the signature for this macro
					registerSignature(Signature.SIGTYPE_ASSIGNMENT, SET_MAC8.getText(), SET_MAC8.getLine(), null, legalMacroMap);

					// complain if we see something other than numeric for the first argument
					complainWhenNotNumeric(LOCAL_VARIABLE7.getLine(), e1.dataType, input.toString(e1.start, e1.stop));

					// complain if variable type <> expression type
					complainWhenNotDesired(LOCAL_VARIABLE7.getLine(), arraySym.getDataType(), e2.dataType, arraySym.getName());

					debug(3, "Set array statement " + input.toString(e1.start, e1.stop) + "=" + input.toString(e2.start, e2.stop));
					break;
					}
				case 4:
					// g= IDENTIFIER '=' expression ';'
					{
					g = input.LT(1);
					match(input, 7, FOLLOW_IDENTIFIER_in_statement309);
					match(input, 25, FOLLOW_25_in_statement311);
					pushFollow(FOLLOW_expression_in_statement313);
					expression9 = expression();
					_fsp--;
					match(input, 26, FOLLOW_26_in_statement315);
					// The symbol is still registered, so later references see its name and type,
					// even though the assignment itself is reported with message 14.
					Symbol sym = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, g.getText(), g.getLine(),
							expression9.dataType, input.toString(expression9.start, expression9.stop), legalVariableMap);
					emitMessage(g.getLine(), "target of assignment statement " + sym.getName() + " must use %SET()", 14);
					debug(3, "Bad assignment statement=" + input.toString(expression9.start, expression9.stop));
					break;
					}
				// A plain DO-END group leaves iteratorLevel unchanged, so a LEAVE or CONTINUE
				// inside it still gets message 67 unless an iterating DO encloses it.
				case 5:
					// 'do' ';' statements 'end' ';'
					match(input, 28, FOLLOW_28_in_statement345);
					match(input, 26, FOLLOW_26_in_statement347);
					pushFollow(FOLLOW_statements_in_statement349);
					statements10 = statements();
					_fsp--;
					match(input, 29, FOLLOW_29_in_statement351);
					match(input, 26, FOLLOW_26_in_statement353);
					debug(3, "DO-END block: statements=" + input.toString(statements10.start, statements10.stop));
					break;
				case 6:
					// d= 'do' 'over' atom ';' statements 'end' ';'
					d = input.LT(1);
					match(input, 28, FOLLOW_28_in_statement381);
					// iteratorLevel is raised before the body is parsed and lowered after 'end',
					// so any LEAVE or CONTINUE in the body sees a level of at least 1. The same
					// pairing appears in cases 7, 8 and 9.
					iteratorLevel++;
					match(input, 30, FOLLOW_30_in_statement385);
					pushFollow(FOLLOW_atom_in_statement387);
					atom11 = atom();
					_fsp--;
					match(input, 26, FOLLOW_26_in_statement389);
					pushFollow(FOLLOW_statements_in_statement391);
					statements12 = statements();
					_fsp--;
					match(input, 29, FOLLOW_29_in_statement393);
					iteratorLevel--;
					match(input, 26, FOLLOW_26_in_statement397);

					// complain if the expression is not %ListValues()
					if (!input.toString(atom11.start, atom11.stop).toLowerCase().startsWith("%listvalues")) {
						// Only the start of the atom's text is tested, and case is ignored.
						emitMessage(d.getLine(), "DO OVER must be followed by %ListValues(...)", 85);
					}
					debug(3, "DoOverListValues: " + input.toString(atom11.start, atom11.stop) + " statements="
							+ input.toString(statements12.start, statements12.stop));
					break;
				case 7:
					// d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';'
					d = input.LT(1);
					match(input, 28, FOLLOW_28_in_statement425);
					iteratorLevel++;
					match(input, 31, FOLLOW_31_in_statement429);
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement431);
					pushFollow(FOLLOW_expression_in_statement433);
					expression13 = expression();
					_fsp--;
					match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement435);
					match(input, 26, FOLLOW_26_in_statement437);
					pushFollow(FOLLOW_statements_in_statement439);
					statements14 = statements();
					_fsp--;
					match(input, 29, FOLLOW_29_in_statement441);
					iteratorLevel--;
					match(input, 26, FOLLOW_26_in_statement445);
					// DATATYPE_UNKNOWN is accepted wherever a numeric value is required. An
					// expression whose type could not be worked out is not reported a second time.
					if (expression13.dataType != Symbol.DATATYPE_NUMERIC && expression13.dataType != Symbol.DATATYPE_UNKNOWN) {
						emitMessage(d.getLine(), "using " + Symbol.getDataTypeLabel(expression13.dataType)
								+ " value instead of a numeric expression in a DO WHILE statement", 15);
					}
					debug(3, "DO-WHILE block: expression=" + input.toString(expression13.start, expression13.stop)
							+ " statements=" + input.toString(statements14.start, statements14.stop));
					break;
				case 8:
					// d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';'
					d = input.LT(1);
					match(input, 28, FOLLOW_28_in_statement473);
					iteratorLevel++;
					match(input, 32, FOLLOW_32_in_statement477);
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement479);
					pushFollow(FOLLOW_expression_in_statement481);
					expression15 = expression();
					_fsp--;
					match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement483);
					match(input, 26, FOLLOW_26_in_statement485);
					pushFollow(FOLLOW_statements_in_statement487);
					statements16 = statements();
					_fsp--;
					match(input, 29, FOLLOW_29_in_statement489);
					iteratorLevel--;
					match(input, 26, FOLLOW_26_in_statement493);
					if (expression15.dataType != Symbol.DATATYPE_NUMERIC && expression15.dataType != Symbol.DATATYPE_UNKNOWN) {
						emitMessage(d.getLine(), "using " + Symbol.getDataTypeLabel(expression15.dataType)
								+ " value instead of a numeric expression in a DO UNTIL statement", 16);
					}
					debug(3, "DO-UNTIL block: expression=" + input.toString(expression15.start, expression15.stop)
							+ " statements=" + input.toString(statements16.start, statements16.stop));
					break;
				case 9:
					// d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';'
					{
					d = input.LT(1);
					match(input, 28, FOLLOW_28_in_statement521);
					iteratorLevel++;
					LOCAL_VARIABLE17 = input.LT(1);
					match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement525);
					match(input, 25, FOLLOW_25_in_statement527);
					pushFollow(FOLLOW_expression_in_statement531);
					ei = expression();
					_fsp--;

					// ( 'to' et= expression )?
					int alt2 = 2;
					int LA2_0 = input.LA(1);
					if (LA2_0 == 33) {
						alt2 = 1;
					}
					switch (alt2) {
						case 1:
							match(input, 33, FOLLOW_33_in_statement534);
							pushFollow(FOLLOW_expression_in_statement538);
							et = expression();
							_fsp--;
							break;
						default:
							break;
					}

					// ( 'by' eb= expression )?
					int alt3 = 2;
					int LA3_0 = input.LA(1);
					if (LA3_0 == 34) {
						alt3 = 1;
					}
					switch (alt3) {
						case 1:
							match(input, 34, FOLLOW_34_in_statement543);
							pushFollow(FOLLOW_expression_in_statement547);
							eb = expression();
							_fsp--;
							break;
						default:
							break;
					}

					match(input, 26, FOLLOW_26_in_statement551);
					pushFollow(FOLLOW_statements_in_statement553);
					statements18 = statements();
					_fsp--;
					match(input, 29, FOLLOW_29_in_statement555);
					iteratorLevel--;
					match(input, 26, FOLLOW_26_in_statement559);

					// The seventh argument takes the place that case 18 fills with a format class.
					// Here it is always "NUMERIC".
					Symbol variable = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, LOCAL_VARIABLE17.getText(),
							LOCAL_VARIABLE17.getLine(), ei.dataType, input.toString(ei.start, ei.stop), null, "NUMERIC");
					if (ei.dataType != Symbol.DATATYPE_NUMERIC && ei.dataType != Symbol.DATATYPE_UNKNOWN) {
						emitMessage(d.getLine(), "using " + Symbol.getDataTypeLabel(ei.dataType)
								+ " value instead of a numeric expression as the initial value in an interative DO statement", 17);
					}
					// et and eb stay null when 'to' or 'by' is left out, and an omitted part is
					// not type-checked.
					if (et != null && et.dataType != Symbol.DATATYPE_NUMERIC && et.dataType != Symbol.DATATYPE_UNKNOWN) {
						emitMessage(d.getLine(), "using " + Symbol.getDataTypeLabel(et.dataType)
								+ " value instead of a numeric expression as the limit value in an interative DO statement", 18);
					}
					if (eb != null && eb.dataType != Symbol.DATATYPE_NUMERIC && eb.dataType != Symbol.DATATYPE_UNKNOWN) {
						emitMessage(d.getLine(), "using " + Symbol.getDataTypeLabel(eb.dataType)
								+ " value instead of a numeric expression as the increment value in an interative DO statement", 19);
					}
					// This check comes after registration, so a name that an earlier %DeclareArray
					// declared as an array is reported with message 20.
					if (variable.isArray()) {
						emitMessage(LOCAL_VARIABLE17.getLine(), "rule local variable " + LOCAL_VARIABLE17.getText()
								+ " is used as both an array and a scalar variable", 20);
					}
					debug(3, "DO-ITERATOR block: " + LOCAL_VARIABLE17.getText() + "=" + input.toString(ei.start, ei.stop)
							+ "/" + (et != null ? input.toString(et.start, et.stop) : "") + "/"
							+ (eb != null ? input.toString(eb.start, eb.stop) : "") + " statements="
							+ input.toString(statements18.start, statements18.stop));
					break;
					}
				case 10:
					// x= ( 'leave' | 'continue' ) ';'
					{
					x = input.LT(1);
					// 35 and 36 are the two tokens of this set, 'leave' and 'continue'. Clearing
					// errorRecovery after a successful consume ends any earlier recovery mode, so
					// later errors are reported again.
					if (input.LA(1) >= 35 && input.LA(1) <= 36) {
						input.consume();
						errorRecovery = false;
						match(input, 26, FOLLOW_26_in_statement595);
						// iteratorLevel counts only DO OVER, DO WHILE, DO UNTIL and iterative DO
						// groups that are still open around this point.
						if (iteratorLevel <= 0) {
							// complain about a LEAVE or CONTINUE outside an iterating DO group
							emitMessage(x.getLine(), x.getText().toUpperCase() + " may appear only within an iterating DO group", 67);
						}
						debug(3, "ITERATOR-EXIT: " + x.getText());
						break;
					}
					MismatchedSetException mse = new MismatchedSetException(null, input);
					recoverFromMismatchedSet(input, mse, FOLLOW_set_in_statement587);
					throw mse;
					}
				case 11:
					// i= 'if' expression 'then' t= statement ( 'else' e= statement )?
					{
					i = input.LT(1);
					match(input, 37, FOLLOW_37_in_statement632);
					pushFollow(FOLLOW_expression_in_statement634);
					expression19 = expression();
					_fsp--;
					match(input, 38, FOLLOW_38_in_statement636);
					pushFollow(FOLLOW_statement_in_statement640);
					t = statement();
					_fsp--;

					// ( 'else' e= statement )?
					int alt4 = 2;
					int LA4_0 = input.LA(1);
					// The optional 'else' is tested only after the nested statement has returned.
					// A nested IF without an else therefore takes this 'else' first, which binds
					// each ELSE to the nearest IF.
					if (LA4_0 == 39) {
						alt4 = 1;
					}
					switch (alt4) {
						case 1:
							match(input, 39, FOLLOW_39_in_statement643);
							pushFollow(FOLLOW_statement_in_statement647);
							e = statement();
							_fsp--;
							break;
						default:
							break;
					}

					// The condition type is checked only after both branches have been parsed, so
					// messages from the branches come before this message.
					if (expression19.dataType != Symbol.DATATYPE_NUMERIC && expression19.dataType != Symbol.DATATYPE_UNKNOWN) {
						emitMessage(i.getLine(), "using " + Symbol.getDataTypeLabel(expression19.dataType)
								+ " value instead of a numeric expression for the condition in an IF statement", 21);
					}
					debug(3, "IF-ELSE stmt: expression.text=" + input.toString(expression19.start, expression19.stop)
							+ " then.statement=" + input.toString(t.start, t.stop));
					break;
					}
				case 12:
					// s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';'
					{
					s = input.LT(1);
					match(input, 40, FOLLOW_40_in_statement678);

					// ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )?
					int alt5 = 2;
					int LA5_0 = input.LA(1);
					if (LA5_0 == 6) {
						alt5 = 1;
					}
					switch (alt5) {
						case 1:
							match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement683);
							pushFollow(FOLLOW_expression_in_statement687);
							se = expression();
							_fsp--;
							match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement689);
							break;
						default:
							break;
					}

					match(input, 26, FOLLOW_26_in_statement695);

					// (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+
					int cnt6 = 0;
					while (true) {
						int alt6 = 2;
						int LA6_0 = input.LA(1);
						if (LA6_0 == 41) {
							alt6 = 1;
						}
						switch (alt6) {
							case 1:
								{
								w = input.LT(1);
								match(input, 41, FOLLOW_41_in_statement710);
								match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement713);
								pushFollow(FOLLOW_expression_in_statement717);
								we = expression();
								_fsp--;
								// Without a SELECT expression, each WHEN value must be numeric
								// (message 38). With one, each WHEN value must have the SELECT
								// expression's type (message 37). An unknown type is never
								// reported.
								if (se == null && we.dataType != Symbol.DATATYPE_NUMERIC && we.dataType != Symbol.DATATYPE_UNKNOWN) {
									emitMessage(w.getLine(), "converting " + Symbol.getDataTypeLabel(we.dataType)
											+ " value in WHEN statement to " + Symbol.getDataTypeLabel(Symbol.DATATYPE_NUMERIC)
											+ " value", 38);
								} else if (se != null && we.dataType != se.dataType && we.dataType != Symbol.DATATYPE_UNKNOWN) {
									emitMessage(w.getLine(), "converting " + Symbol.getDataTypeLabel(we.dataType)
											+ " value in WHEN statement to match " + Symbol.getDataTypeLabel(se.dataType)
											+ " value in its corresponding SELECT statement", 37);
								}
								match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement759);
								pushFollow(FOLLOW_statement_in_statement761);
								statement();
								_fsp--;
								cnt6++;
								continue;
								}
							default:
								{
								// At least one WHEN is required. Reaching this point with none
								// raises EarlyExitException.
								if (cnt6 >= 1) {
									// ( 'otherwise' statement )?
									int alt7 = 2;
									int LA7_0 = input.LA(1);
									if (LA7_0 == 42) {
										alt7 = 1;
									}
									switch (alt7) {
										case 1:
											{
											match(input, 42, FOLLOW_42_in_statement777);
											pushFollow(FOLLOW_statement_in_statement779);
											statement();
											_fsp--;
											break;
											}
										default:
											break;
									}
									match(input, 29, FOLLOW_29_in_statement791);
									match(input, 26, FOLLOW_26_in_statement793);
									debug(3, "SELECT stmt: expression.text="
											+ (se != null ? input.toString(se.start, se.stop) : "null"));
									break l8;
								}
								EarlyExitException eee = new EarlyExitException(6, input);
								throw eee;
								}
						}
					}
					}
				case 13:
					// {...}? m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';'
					if (!"%action_debug".equalsIgnoreCase(input.LT(1).getText())) {
						throw new FailedPredicateException(input, "statement",
								" \"\\%action_debug\".equalsIgnoreCase(((Token)input.LT(1)).getText()) ");
					}
					m = input.LT(1);
					match(input, 9, FOLLOW_ACTION_MAC_in_statement846);
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement848);
					while (true) {
						int alt8 = 2;
						int LA8_0 = input.LA(1);
						if (LA8_0 == 4 || LA8_0 == 7 || LA8_0 >= 10 && LA8_0 <= 11) {
							alt8 = 1;
						}
						switch (alt8) {
							case 1:
								{
								o = input.LT(1);
								if (input.LA(1) != 4 && input.LA(1) != 7 && (input.LA(1) < 10 || input.LA(1) > 11)) {
									MismatchedSetException mse = new MismatchedSetException(null, input);
									recoverFromMismatchedSet(input, mse, FOLLOW_set_in_statement852);
									throw mse;
								}
								input.consume();
								errorRecovery = false;
								if (list_o == null) {
									list_o = new ArrayList<>();
								}
								list_o.add(o);
								continue;
								}
							default:
								{
								match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement863);
								match(input, 26, FOLLOW_26_in_statement865);

								// after-the-fact validation of the arguments...
								if (list_o != null) {
									Iterator it = list_o.iterator();
									while (it.hasNext()) {
										// normalize the variable name
										String symName = ((Token) it.next()).getText().replaceAll("=", "").trim();
										registerSymbolReferenceFromText(symName, m.getLine());
									}
								}
								Signature sig = registerSignature(Signature.SIGTYPE_ACTION, m.getText(), m.getLine(), null, legalMacroMap);
								debug(3, "action_debug macro: " + sig);
								break l8;
								}
						}
					}
				case 14:
					// {...}? m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';'
					if (!"putlog".equalsIgnoreCase(input.LT(1).getText())) {
						throw new FailedPredicateException(input, "statement",
								" \"putlog\".equalsIgnoreCase(((Token)input.LT(1)).getText()) ");
					}
					m = input.LT(1);
					match(input, 43, FOLLOW_43_in_statement908);
					while (true) {
						int alt13 = 2;
						int LA13_0 = input.LA(1);
						if (LA13_0 == 4 || LA13_0 == 7 || LA13_0 >= 10 && LA13_0 <= 11) {
							alt13 = 1;
						}
						switch (alt13) {
							case 1:
								{
								int alt12 = 4;
								switch (input.LA(1)) {
									case 4:
										alt12 = 3;
										break;
									case 7:
										alt12 = 4;
										break;
									case 10:
										alt12 = 1;
										break;
									case 11:
										alt12 = 2;
										break;
									default:
										{
										NoViableAltException nvae = new NoViableAltException("1221:86: ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? )",
												12, 0, input);
										throw nvae;
										}
								}
								// Each item is a STR or a name, and a name may be followed by one
								// '='. The "continue" statements below go back to the item loop
								// above, not to the switch.
								switch (alt12) {
									case 1:
										match(input, 10, FOLLOW_STR_in_statement913);
										continue;
									case 2:
										{
										match(input, 11, FOLLOW_LIST_VARIABLE_in_statement915);
										int alt9 = 2;
										int LA9_0 = input.LA(1);
										if (LA9_0 == 25) {
											alt9 = 1;
										}
										switch (alt9) {
											case 1:
												match(input, 25, FOLLOW_25_in_statement917);
												continue;
											default:
												continue;
										}
										}
									case 3:
										{
										match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement921);
										int alt10 = 2;
										int LA10_0 = input.LA(1);
										if (LA10_0 == 25) {
											alt10 = 1;
										}
										switch (alt10) {
											case 1:
												match(input, 25, FOLLOW_25_in_statement923);
												continue;
											default:
												continue;
										}
										}
									case 4:
										{
										match(input, 7, FOLLOW_IDENTIFIER_in_statement927);
										int alt11 = 2;
										int LA11_0 = input.LA(1);
										if (LA11_0 == 25) {
											alt11 = 1;
										}
										switch (alt11) {
											case 1:
												match(input, 25, FOLLOW_25_in_statement929);
												continue;
											default:
												continue;
										}
										}
									default:
										continue;
								}
								}
							default:
								match(input, 26, FOLLOW_26_in_statement934);

								// after-the-fact validation of the arguments...
								if (list_o != null) {
									Iterator it = list_o.iterator();
									while (it.hasNext()) {
										// normalize the variable name
										String symName = ((Token) it.next()).getText().replaceAll("=", "").trim();
										registerSymbolReferenceFromText(symName, m.getLine());
									}
								}
								debug(3, "putlog");
								break l8;
						}
					}
				case 15:
					// m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';'
					{
					m = input.LT(1);
					match(input, 44, FOLLOW_44_in_statement966);
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement968);
					LOCAL_VARIABLE20 = input.LT(1);
					match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement972);
					match(input, 27, FOLLOW_27_in_statement974);
					int alt15 = 2;
					int LA15_0 = input.LA(1);
					if (LA15_0 == 7) {
						int LA15_1 = input.LA(2);
						// After the first IDENTIFIER, '-' selects the range form. ',' or ')'
						// selects the list form, and any other token has no alternative.
						if (LA15_1 == 45) {
							alt15 = 2;
						} else {
							if (LA15_1 != 8 && LA15_1 != 27) {
								NoViableAltException nvae = new NoViableAltException("1238:21: (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER )",
										15, 1, input);
								throw nvae;
							}
							alt15 = 1;
						}
						l18: switch (alt15) {
							case 1:
								// g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )*
								{
								g1 = input.LT(1);
								match(input, 7, FOLLOW_IDENTIFIER_in_statement1010);
								stmtArgs.add(g1);
								while (true) {
									int alt14 = 2;
									int LA14_0 = input.LA(1);
									if (LA14_0 == 27) {
										alt14 = 1;
									}
									switch (alt14) {
										case 1:
											{
											sep = input.LT(1);
											match(input, 27, FOLLOW_27_in_statement1041);
											g2 = input.LT(1);
											match(input, 7, FOLLOW_IDENTIFIER_in_statement1045);
											stmtArgs.add(g2);
											continue;
											}
										default:
											break l18;
									}
								}
								}
							case 2:
								// g1= IDENTIFIER sep= '-' g2= IDENTIFIER
								{
								g1 = input.LT(1);
								match(input, 7, FOLLOW_IDENTIFIER_in_statement1113);
								stmtArgs.add(g1);
								sep = input.LT(1);
								match(input, 45, FOLLOW_45_in_statement1144);
								g2 = input.LT(1);
								match(input, 7, FOLLOW_IDENTIFIER_in_statement1148);
								stmtArgs.add(g2);
								break;
								}
							default:
								break;
						}
						RIGHT_PARENTHESIS21 = input.LT(1);
						match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement1223);
						match(input, 26, FOLLOW_26_in_statement1225);

						// first, make sure the array has not already been defined in a previous %DeclareArray...that is, if the symbol table contains a symbol with the array name
						Symbol ary = (Symbol) symbolTable.get(LOCAL_VARIABLE20.getText().toUpperCase());
						if (ary != null) {
							// there is already a symbol with the same name;  if it is an array, then complain...else complain because it is a scalar
							if (ary.isArray()) {
								emitMessage(LOCAL_VARIABLE20.getLine(), "rule local variable " + LOCAL_VARIABLE20.getText()
										+ " has already been used in a previous array declaration", 23);
							} else {
								emitMessage(LOCAL_VARIABLE20.getLine(), "rule local variable " + LOCAL_VARIABLE20.getText()
										+ " has already been defined as a scalar variable", 24);
							}
						}

						// In the range form stmtArgs holds only [g1, g2] at this point, and the
						// elements between them are generated from the numeric suffixes. For
						// example, _amt_1 - _amt_4 splits into stem "_amt_" with ends 1 and 4, and
						// the result is [_amt_1, _amt_2, _amt_3, _amt_4].
						if (sep != null && "-".equals(sep.getText())) {
							// drop the end point of the range; the elements of the range are generated below
							stmtArgs.remove(1);
							int startRep = 0;
							int endRep = 0;
							String stem1 = "";
							String stem2 = "";
							try {
								// The suffix is the text after the last underscore, and the stem
								// is everything before it, with the underscore kept. A suffix with
								// leading zeros loses them: _x_01 - _x_03 generates _x_2 and _x_3,
								// not _x_02 and _x_03. A suffix too large for an int also counts
								// as not an integer.
								String[] parts = g1.getText().split("_");
								startRep = Integer.parseInt(parts[parts.length - 1]);
								stem1 = g1.getText().substring(0, g1.getText().length() - parts[parts.length - 1].length());
								parts = g2.getText().split("_");
								endRep = Integer.parseInt(parts[parts.length - 1]);
								stem2 = g2.getText().substring(0, g2.getText().length() - parts[parts.length - 1].length());
							} catch (NumberFormatException nfx) {
								// Values parsed before the failure are kept. A bad g1 leaves both
								// ends at 0, so message 76 follows message 75. A bad g2 leaves
								// endRep at 0 and stem2 empty, so 76, and usually 77, follow as
								// well.
								emitMessage(RIGHT_PARENTHESIS21.getLine(),
										"the names of the array element variables specifying a range of variables for array "
										+ LOCAL_VARIABLE20.getText()
										+ " do not both end with an underscore followed by an integer: " + g1.getText() + " - "
										+ g2.getText(), 75);
							}

							// the range must go from a low value to a high value
							if (startRep >= endRep) {
								emitMessage(RIGHT_PARENTHESIS21.getLine(),
										"the names of the array element variables must specify a range of variables from a low value to a high value for array "
										+ LOCAL_VARIABLE20.getText() + ": " + g1.getText() + " - " + g2.getText(), 76);
							}

							// both ranges must start with the same stem
							if (!stem1.equals(stem2)) {
								emitMessage(RIGHT_PARENTHESIS21.getLine(),
										"the names of the array element variables specifying a range of variables for array "
										+ LOCAL_VARIABLE20.getText() + " do not start with the same prefix: " + g1.getText()
										+ " - " + g2.getText(), 77);
							}

							// the range may not be too large
							if (endRep - startRep > 999) {
								emitMessage(RIGHT_PARENTHESIS21.getLine(),
										"the names of the array element variables specifying a range of variables for array "
										+ LOCAL_VARIABLE20.getText() + " specify too large a range: " + g1.getText() + " - "
										+ g2.getText(), 78);
								endRep = startRep;
							}

							// in effect, generate the array elements that we need (based on end points)
							for (int r = 1; r <= endRep - startRep; r++) {
								Token newArg = new CommonToken(0);
								newArg.setText(stem1 + (startRep + r));
								stmtArgs.add(newArg);
							}
						}

						int firstArgDataType = -1;
						String firstArgName = null;
						String firstArgSegment = null;
						// keep track of the unique variables used in the array...
						Set foundSoFar = new HashSet<>();
						// keep track of the actual elements in the array...
						List arrayElements = new ArrayList<>();
						// validate each of the array elements
						for (int iiarg = 0; iiarg < stmtArgs.size(); iiarg++) {
							Token argTok = (Token) stmtArgs.get(iiarg);
							// Element names are lower-cased before registration and checks.
							// Duplicates are therefore found whatever their case.
							String argName = argTok.getText().toLowerCase();

							// register the element so that we know what variable we are referencing when we use the array later on
							Symbol argSym = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, argName, m.getLine(),
									Symbol.DATATYPE_UNKNOWN, null, legalVariableMap);
							arrayElements.add(argSym);

							// get the data type and the segment for this element...
							int argDataType = argSym.getDataType();
							String argSegment = argSym.getSegmentAcronym();
							if (iiarg == 0) {
								// keep the first value we see
								firstArgDataType = argDataType;
								firstArgName = argName;
								firstArgSegment = argSegment;
							} else {
								// make sure all elements are of the same data type
								if (argDataType != firstArgDataType && argDataType != Argument.ARGTYPE_UNKNOWN
										&& firstArgDataType != Argument.ARGTYPE_UNKNOWN) {
									emitMessage(RIGHT_PARENTHESIS21.getLine(), "the data types of elements 1 and " + (iiarg + 1)
											+ " in array " + LOCAL_VARIABLE20.getText() + " do not match (" + firstArgName + " is "
											+ Symbol.getDataTypeLabel(firstArgDataType) + " variable and " + argName + " is "
											+ Symbol.getDataTypeLabel(argDataType) + " variable)", 25);
								}
								// make sure all elements are in the same segment
								if (!argSegment.equals(firstArgSegment)) {
									emitMessage(RIGHT_PARENTHESIS21.getLine(), "elements 1 and " + (iiarg + 1) + " in array "
											+ LOCAL_VARIABLE20.getText() + " are not in the same segment (" + firstArgName
											+ " is in segment " + firstArgSegment + " and " + argName + " is in segment "
											+ argSegment + ")", 49);
								}
							}

							// every element must begin with an underscore
							if (!argName.startsWith("_")) {
								emitMessage(RIGHT_PARENTHESIS21.getLine(), "array element " + (iiarg + 1) + " " + argName
										+ " in array " + LOCAL_VARIABLE20.getText() + " is not a user variable", 26);
							}
							// make sure that the same variable does not appear more than once
							if (foundSoFar.contains(argName.toUpperCase())) {
								emitMessage(RIGHT_PARENTHESIS21.getLine(), "array element " + (iiarg + 1) + " " + argName
										+ " appears multiple times in array " + LOCAL_VARIABLE20.getText(), 27);
							} else {
								foundSoFar.add(argName.toUpperCase());
							}
						}

						// prepend a placeholder for the array name in argument 0
						stmtArgs.add(0, "placeholder");
						Signature sig = registerSignature(Signature.SIGTYPE_DECLARATION, m.getText(), m.getLine(), stmtArgs, legalMacroMap);
						sig.setRangeArgumentInd(sep != null && "-".equals(sep.getText()));

						// register the array symbol; the array elements are kept in the array symbol itself
						ary = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, LOCAL_VARIABLE20.getText(),
								LOCAL_VARIABLE20.getLine(), firstArgDataType, null, null);
						ary.setArrayElements(arrayElements);
						ary.setSegmentAcronym(firstArgSegment);

						debug(3, "declare array: " + sig + " " + ary);
						break;
					}
					NoViableAltException nvae = new NoViableAltException("1238:21: (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER )",
							15, 0, input);
					throw nvae;
					}
				case 16:
					// m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';'
					{
					m = input.LT(1);
					match(input, 46, FOLLOW_46_in_statement1264);
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement1266);
					a = input.LT(1);
					match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement1304);
					int alt17 = 2;
					int LA17_0 = input.LA(1);
					if (LA17_0 == 27) {
						alt17 = 1;
					}
					switch (alt17) {
						case 1:
							{
							match(input, 27, FOLLOW_27_in_statement1308);
							datm = input.LT(1);
							match(input, 7, FOLLOW_IDENTIFIER_in_statement1312);
							match(input, 27, FOLLOW_27_in_statement1367);
							pushFollow(FOLLOW_expression_in_statement1371);
							period = expression();
							_fsp--;
							match(input, 27, FOLLOW_27_in_statement1426);
							result = input.LT(1);
							match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement1430);
							int alt16 = 2;
							int LA16_0 = input.LA(1);
							if (LA16_0 == 27) {
								alt16 = 1;
							}
							switch (alt16) {
								case 1:
									match(input, 27, FOLLOW_27_in_statement1486);
									match(input, 47, FOLLOW_47_in_statement1488);
									match(input, 25, FOLLOW_25_in_statement1490);
									pushFollow(FOLLOW_expression_in_statement1494);
									datevar = expression();
									_fsp--;
									match(input, 27, FOLLOW_27_in_statement1550);
									match(input, 48, FOLLOW_48_in_statement1552);
									match(input, 25, FOLLOW_25_in_statement1554);
									pushFollow(FOLLOW_expression_in_statement1558);
									timevar = expression();
									_fsp--;
									break;
								default:
									break;
							}
							break;
							}
						default:
							break;
					}
					match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement1649);
					match(input, 26, FOLLOW_26_in_statement1651);

					// first, make sure the array has already been defined in a previous %DeclareArray (otherwise we cannot use it)...
					Symbol arrayVar = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, a.getText(), a.getLine(),
							Symbol.DATATYPE_UNKNOWN, "", null);
					// When the name is not a declared array, the other arguments are not validated
					// at all.
					if (!arrayVar.isArray()) {
						// the first arg could not be found, or is not an array
						emitMessage(a.getLine(), "local variable " + arrayVar.getName()
								+ " in %ShiftHistoryArray() macro has not been declared as an array using %DeclareArray()", 42);
					} else {
						// register the individual array elements in the symbol table
						List arrayElements = arrayVar.getArrayElements();
						Iterator it = arrayElements.iterator();
						while (it.hasNext()) {
							Symbol element = (Symbol) it.next();
							registerSymbol(element.getSymbolType(), element.getName(), a.getLine(), element.getDataType(),
									element.getName(), legalVariableMap);
						}

						// datm, period and result are set together only in the long form. This
						// guard is what keeps the short form from reading them while they are
						// null.
						if (datm != null) {
							// validate the date/month parameter
							Symbol datmVar = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, datm.getText(), datm.getLine(),
									Symbol.DATATYPE_NUMERIC, datm.getText(), legalVariableMap);
							if (!datmVar.getName().startsWith("_")) {
								// every arg must begin with an underscore
								emitMessage(datm.getLine(), "variable " + datmVar.getName() + " is not a user variable", 43);
							}
							if (datmVar.getDataType() != Symbol.DATATYPE_NUMERIC) {
								// must be numeric data
								emitMessage(datm.getLine(), "variable " + datmVar.getName() + " is not numeric", 44);
							}
							if (!datmVar.getSegmentAcronym().equals(arrayVar.getSegmentAcronym())) {
								// variable must be in the same segment as the array elements
								emitMessage(datm.getLine(), "variable " + datmVar.getName() + " is in segment "
										+ datmVar.getSegmentAcronym() + " but array " + arrayVar.getName()
										+ " is in segment " + arrayVar.getSegmentAcronym(), 45);
							}

							// validate the period parameter
							if (period.dataType != Symbol.DATATYPE_NUMERIC && period.dataType != Symbol.DATATYPE_UNKNOWN) {
								emitMessage(datm.getLine(), "converting argument 3 in %ShiftHistoryArray() to a number", 46);
							}

							// validate the result parameter
							Symbol resultVar = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, result.getText(), result.getLine(),
									Symbol.DATATYPE_NUMERIC, result.getText(), null, "NUMERIC");
							if (resultVar.getDataType() != Symbol.DATATYPE_NUMERIC && resultVar.getDataType() != Symbol.DATATYPE_UNKNOWN) {
								emitMessage(result.getLine(), "converting argument 4 in %ShiftHistoryArray() to a number", 47);
							}

							// TRAN_DATE and TRAN_TIME have no token of their own here, so their
							// messages are reported at the line of datm.
							if (datevar != null && datevar.dataType != Symbol.DATATYPE_NUMERIC
									&& datevar.dataType != Symbol.DATATYPE_UNKNOWN) {
								emitMessage(datm.getLine(),
										"the value supplied for TRAN_DATE= in %ShiftHistoryArray() is not numeric", 64);
							}
							if (timevar != null && timevar.dataType != Symbol.DATATYPE_NUMERIC
									&& timevar.dataType != Symbol.DATATYPE_UNKNOWN) {
								emitMessage(datm.getLine(),
										"the value supplied for TRAN_TIME= in %ShiftHistoryArray() is not numeric", 65);
							}
						}
					}

					Signature mac = registerSignature(Signature.SIGTYPE_ASSIGNMENT, m.getText(), m.getLine(), null, legalMacroMap);
					debug(3, "shift history array: " + mac);
					break;
					}
				case 17:
					// m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( ... ) '=' e2= expression )* RIGHT_PARENTHESIS ';'
					{
					m = input.LT(1);
					match(input, 49, FOLLOW_49_in_statement1690);
					// This flag stays set while the keyword clauses are parsed. It is cleared
					// again when the macro ends and also by the reset at the end of the statement.
					inActionHighlightWhere = true;
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement1706);
					k1 = input.LT(1);
					if (input.LA(1) >= 50 && input.LA(1) <= 53) {
						input.consume();
						errorRecovery = false;
						match(input, 25, FOLLOW_25_in_statement1829);
						pushFollow(FOLLOW_expression_in_statement1833);
						e1 = expression();
						_fsp--;
						checkHighlightClause(k1.getText(), e1.dataType, input.toString(e1.start, e1.stop), k1.getLine());
						while (true) {
							int alt18 = 2;
							int LA18_0 = input.LA(1);
							if (LA18_0 == 27) {
								alt18 = 1;
							}
							switch (alt18) {
								case 1:
									{
									match(input, 27, FOLLOW_27_in_statement1870);
									k2 = input.LT(1);
									if (input.LA(1) >= 50 && input.LA(1) <= 53) {
										input.consume();
										errorRecovery = false;
										match(input, 25, FOLLOW_25_in_statement1971);
										pushFollow(FOLLOW_expression_in_statement1975);
										e2 = expression();
										_fsp--;
										checkHighlightClause(k2.getText(), e2.dataType, input.toString(e2.start, e2.stop), k2.getLine());
										continue;
									}
									MismatchedSetException mse = new MismatchedSetException(null, input);
									recoverFromMismatchedSet(input, mse, FOLLOW_set_in_statement1874);
									throw mse;
									}
								default:
									{
									match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement2026);
									match(input, 26, FOLLOW_26_in_statement2028);
									registerSignature(Signature.SIGTYPE_ACTION, m.getText(), m.getLine(), stmtArgs, legalMacroMap);

									// stmtArgs and stmtKeywordValuePairs are never filled by this
									// method. They are filled by the calls made while the clauses
									// are parsed. A map keeps one entry per key, so a repeated
									// keyword leaves the map shorter than the list, and that is
									// reported as message 92.
									if (stmtArgs.size() != stmtKeywordValuePairs.size()) {
										// complain about using a duplicate keyword
										emitMessage(m.getLine(), "duplicate keyword argument is not valid in " + m.getText()
												+ " macro: " + stmtKeywordValuePairs, 92);
									}

									// then check the validity of the keywords...
									String keywords = new LinkedHashSet<>(stmtKeywordValuePairs.keySet()).toString();
									if (!LEGAL_HIGHLIGHT_KEYWORDS.contains(keywords.toUpperCase())) {
										emitMessage(m.getLine(), "invalid combination of keywords in macro "
												+ m.getText().toUpperCase() + ": " + keywords
												+ "\nValid combinations/orderings are:\n\t"
												+ StringUtils.join(LEGAL_HIGHLIGHT_KEYWORDS, "\n\t") + "\n", 93);
									}

									// the macro must be for a particular transaction type
									if (!highlightsOK) {
										emitMessage(m.getLine(), m.getText()
												+ " is legal only in XAMS and only in rules that are associated with a single transaction type", 95);
									}

									inActionHighlightWhere = false;
									debug(3, "action_highlight_where: " + stmtKeywordValuePairs);
									break l8;
									}
							}
						}
					}
					// This point is reached when the first keyword is not one of the four allowed
					// tokens (50 to 53).
					MismatchedSetException mse = new MismatchedSetException(null, input);
					recoverFromMismatchedSet(input, mse, FOLLOW_set_in_statement1729);
					throw mse;
					}
				case 18:
					// 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';'
					{
					match(input, 54, FOLLOW_54_in_statement2063);
					LOCAL_VARIABLE22 = input.LT(1);
					match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement2065);
					f = input.LT(1);
					if (input.LA(1) >= 12 && input.LA(1) <= 13) {
						input.consume();
						errorRecovery = false;
						match(input, 26, FOLLOW_26_in_statement2075);
						// FORMAT must come before any other use of the variable. An existing
						// symbol gives message 28, but the variable is still registered as
						// numeric.
						if (symbolTable.get(LOCAL_VARIABLE22.getText().toUpperCase()) != null) {
							emitMessage(LOCAL_VARIABLE22.getLine(),
									"Variable " + LOCAL_VARIABLE22.getText() + " has already been declared", 28);
						}

						// save the format name in the variable...
						String fmt = f.getText().toUpperCase();
						// The order of these tests matters, because "DATETIME" contains both
						// "TIME" and "DATE". For example, DATETIME20. gives DATETIME, TIME8. gives
						// TIME, MMDDYY10. gives DATE (through "YY"), and BEST12. gives an empty
						// class.
						if (fmt.contains("DATETIME")) {
							fmt = "DATETIME";
						} else if (fmt.contains("TIME")) {
							fmt = "TIME";
						} else if (!fmt.contains("DATE") && !fmt.contains("YY")) {
							fmt = "";
						} else {
							fmt = "DATE";
						}
						Symbol variable = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, LOCAL_VARIABLE22.getText(),
								LOCAL_VARIABLE22.getLine(), Symbol.DATATYPE_NUMERIC, null, null, fmt);
						debug(3, "declare format: " + variable);
						break;
					}
					MismatchedSetException mse = new MismatchedSetException(null, input);
					recoverFromMismatchedSet(input, mse, FOLLOW_set_in_statement2069);
					throw mse;
					}
				case 19:
					// m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';'
					{
					m = input.LT(1);
					match(input, 55, FOLLOW_55_in_statement2105);
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement2107);
					s = input.LT(1);
					match(input, 10, FOLLOW_STR_in_statement2112);
					match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement2115);
					match(input, 26, FOLLOW_26_in_statement2117);
					registerSignature(Signature.SIGTYPE_DECLARATION, m.getText(), m.getLine(), null, legalMacroMap);
					// The first and last characters of the STR token, its delimiters, are dropped.
					// For example, 'check it' gives the inner text check it.
					emitMessage(m.getLine(), "WARNING "
							+ StringUtils.capitalizeFirstChar(s.getText().substring(1, s.getText().length() - 1)), 71);
					debug(3, "warn macro: " + s.getText());
					break;
					}
				case 20:
					// (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' )
					{
					int alt19 = 3;
					int LA19_0 = input.LA(1);
					if (LA19_0 == 56) {
						int LA19_1 = input.LA(2);
						if (LA19_1 == 6) {
							int LA19_2 = input.LA(3);
							if (LA19_2 == 8) {
								alt19 = 3;
							} else {
								// These are the tokens that can begin an expression. Anything else
								// after '%sic (' other than ')' has no alternative.
								if (LA19_2 != 4 && (LA19_2 < 6 || LA19_2 > 7) && (LA19_2 < 10 || LA19_2 > 11)
										&& (LA19_2 < 14 || LA19_2 > 18) && LA19_2 != 20 && LA19_2 != 45
										&& (LA19_2 < 64 || LA19_2 > 65) && LA19_2 != 82
										&& (LA19_2 < 86 || LA19_2 > 89) && (LA19_2 < 91 || LA19_2 > 94)
										&& (LA19_2 < 98 || LA19_2 > 101)) {
									NoViableAltException nvae = new NoViableAltException("1474:8: (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' )",
											19, 2, input);
									throw nvae;
								}
								alt19 = 2;
							}
						} else {
							if (LA19_1 != 26) {
								NoViableAltException nvae = new NoViableAltException("1474:8: (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' )",
										19, 1, input);
								throw nvae;
							}
							alt19 = 1;
						}
						switch (alt19) {
							case 1:
								m = input.LT(1);
								match(input, 56, FOLLOW_56_in_statement2156);
								match(input, 26, FOLLOW_26_in_statement2158);
								break;
							case 2:
								{
								m = input.LT(1);
								match(input, 56, FOLLOW_56_in_statement2184);
								match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement2186);
								pushFollow(FOLLOW_expression_in_statement2188);
								expression();
								_fsp--;
								match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement2190);
								match(input, 26, FOLLOW_26_in_statement2192);
								break;
								}
							case 3:
								m = input.LT(1);
								match(input, 56, FOLLOW_56_in_statement2218);
								match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement2220);
								match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement2222);
								match(input, 26, FOLLOW_26_in_statement2224);
								break;
							default:
								break;
						}
						registerSignature(Signature.SIGTYPE_DECLARATION, m.getText(), m.getLine(), null, legalMacroMap);
						emitMessage(m.getLine(),
								"using the %SIC macro causes all rule syntax errors to be considered warnings and thus may allow the promotion of syntactically invalid code", 66);
						debug(3, "sic");
						break;
					}
					NoViableAltException nvae = new NoViableAltException("1474:8: (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' )",
							19, 0, input);
					throw nvae;
					}
				case 21:
					// (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' )
					{
					int alt21 = 3;
					int LA21_0 = input.LA(1);
					if (LA21_0 == 9) {
						int LA21_1 = input.LA(2);
						if (LA21_1 == 6) {
							int LA21_2 = input.LA(3);
							if (LA21_2 == 8) {
								alt21 = 2;
							} else {
								if (LA21_2 != 4 && (LA21_2 < 6 || LA21_2 > 7) && (LA21_2 < 10 || LA21_2 > 11)
										&& (LA21_2 < 14 || LA21_2 > 18) && LA21_2 != 20 && LA21_2 != 45
										&& (LA21_2 < 64 || LA21_2 > 65) && LA21_2 != 82
										&& (LA21_2 < 86 || LA21_2 > 89) && (LA21_2 < 91 || LA21_2 > 94)
										&& (LA21_2 < 98 || LA21_2 > 101)) {
									NoViableAltException nvae = new NoViableAltException("1487:8: (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' )",
											21, 2, input);
									throw nvae;
								}
								alt21 = 1;
							}
						} else {
							if (LA21_1 != 26) {
								NoViableAltException nvae = new NoViableAltException("1487:8: (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' )",
										21, 1, input);
								throw nvae;
							}
							alt21 = 3;
						}
						l24: switch (alt21) {
							case 1:
								{
								m = input.LT(1);
								match(input, 9, FOLLOW_ACTION_MAC_in_statement2262);
								match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement2264);
								pushFollow(FOLLOW_expression_in_statement2270);
								e1 = expression();
								_fsp--;
								// For this macro family, stmtArgs holds the data type of each
								// argument as an Integer, in order. It stays empty for the "()"
								// and bare forms.
								stmtArgs.add(new Integer(e1.dataType));
								while (true) {
									int alt20 = 2;
									int LA20_0 = input.LA(1);
									if (LA20_0 == 27) {
										alt20 = 1;
									}
									switch (alt20) {
										case 1:
											{
											match(input, 27, FOLLOW_27_in_statement2301);
											pushFollow(FOLLOW_expression_in_statement2305);
											e2 = expression();
											_fsp--;
											stmtArgs.add(new Integer(e2.dataType));
											continue;
											}
										default:
											match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement2312);
											match(input, 26, FOLLOW_26_in_statement2314);
											break l24;
									}
								}
								}
							case 2:
								m = input.LT(1);
								match(input, 9, FOLLOW_ACTION_MAC_in_statement2338);
								match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement2340);
								match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement2342);
								match(input, 26, FOLLOW_26_in_statement2344);
								break;
							case 3:
								m = input.LT(1);
								match(input, 9, FOLLOW_ACTION_MAC_in_statement2368);
								match(input, 26, FOLLOW_26_in_statement2370);
								break;
							default:
								break;
						}
						Signature sig = registerSignature(Signature.SIGTYPE_ACTION, m.getText(), m.getLine(), stmtArgs, legalMacroMap);

						// Both %ACTION_HIGHLIGHT and %ACTION_NOTE require highlightsOK, the same
						// condition that %action_highlight_where checks.
						if (m != null && "%ACTION_HIGHLIGHT %ACTION_NOTE".contains(m.getText().toUpperCase()) && !highlightsOK) {
							emitMessage(m.getLine(), m.getText()
									+ " is legal only in XAMS and only in rules associated with a single transaction type", 95);
						}

						// authorization macros need a character value in their code argument
						if (ACTION_AUTH_FAMILY.contains(sig.getName().toUpperCase())) {
							// %ACTION_AUTHORIZE macros carry their code in argument 2 (index 1),
							// while the rest of the family uses argument 1.
							int pos = sig.getName().startsWith("%ACTION_AUTHORIZE") ? 1 : 0;
							// The size test skips the check for the "()" and bare forms, which
							// have no arguments.
							if (stmtArgs.size() > pos && ((Integer) stmtArgs.get(pos)).intValue() != Symbol.DATATYPE_STRING) {
								emitMessage(m.getLine(), "argument " + (pos + 1) + " in the " + sig.getName()
										+ " macro must be a character value", 32);
							}
							// The length test is needed because contains alone would accept "012".
							// For example, "3" passes, while "12" and "7" are reported.
							if (pos == 1 && e1 != null && (input.toString(e1.start, e1.stop).length() != 1
									|| !"0123456".contains(input.toString(e1.start, e1.stop)))) {
								emitMessage(m.getLine(), "argument 1 in the " + sig.getName() + " is not a single digit 0-6", 73);
							}
						}
						// %ACTION_DEBUG reaches this point only in its expression,
						// empty-parenthesis or bare form, because a list of single names is taken
						// by alternative 13. Any use that lands here gets message 83.
						if (sig.getName().equals("%ACTION_DEBUG")) {
							emitMessage(m.getLine(), "arguments for " + sig.getName() + " must be single variable names", 83);
						}

						// e1 is non-null only in the expression form, so the "()" and bare forms
						// are never checked here.
						if (sig.getName().equals("%ACTION_SCRIPT") && e1 != null && (input.toString(e1.start, e1.stop).length() != 1
								|| !"1234".contains(input.toString(e1.start, e1.stop)))) {
							emitMessage(m.getLine(), "argument 1 in " + sig.getName() + " is not a single digit 1-4", 74);
						}

						// The argument text, upper-cased, must start with RUR_ and must also be a
						// key of legalVariableMap.
						if (sig.getName().equals("%ACTION_RETURN_RESULT") && e1 != null
								&& (!input.toString(e1.start, e1.stop).toUpperCase().startsWith("RUR_")
								|| !legalVariableMap.containsKey(input.toString(e1.start, e1.stop).toUpperCase()))) {
							emitMessage(m.getLine(), "Argument 1 " + input.toString(e1.start, e1.stop) + " in " + sig.getName()
									+ " must be a legal RUR variable", 79);
						}

						// e2 holds the last argument after the first. With three or more
						// arguments, only the first and the last are compared.
						if (sig.getName().equals("%ACTION_RETURN_RESULT") && e1 != null && e2 != null && e1.dataType != e2.dataType) {
							emitMessage(m.getLine(), "Both arguments in " + sig.getName()
									+ " must have the same data type (string or numeric)", 80);
						}

						debug(3, "action_* macro: " + sig);
						break;
					}
					NoViableAltException nvae = new NoViableAltException("1487:8: (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' )",
							21, 0, input);
					throw nvae;
					}
				case 22:
					// 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';'
					{
					match(input, 57, FOLLOW_57_in_statement2405);
					LOCAL_VARIABLE24 = input.LT(1);
					match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement2407);
					match(input, 58, FOLLOW_58_in_statement2409);
					match(input, 59, FOLLOW_59_in_statement2411);
					NUM23 = input.LT(1);
					match(input, 14, FOLLOW_NUM_in_statement2413);
					match(input, 26, FOLLOW_26_in_statement2415);

					// validate the length of the string
					double length = Double.parseDouble(NUM23.getText());
					// The range is inclusive, so 1 and 32767 are both accepted.
					if (length < 1.0 || length > 32767.0) {
						emitMessage(NUM23.getLine(), "character string variable length must be between 1 and 32767 inclusive", 68);
					}
					// ATTRIB must come before any other use of the variable. An existing symbol
					// gives message 69, but the variable is still registered as a string.
					if (symbolTable.get(LOCAL_VARIABLE24.getText().toUpperCase()) != null) {
						emitMessage(NUM23.getLine(), "The length of variable " + LOCAL_VARIABLE24.getText()
								+ " has already been set. Use the LENGTH statement as the very first statement to define the length of a local character variable", 69);
					}
					registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, LOCAL_VARIABLE24.getText(), LOCAL_VARIABLE24.getLine(),
							Symbol.DATATYPE_STRING, null, null);
					debug(3, "attrib stmt");
					break;
					}
				case 23:
					// m= ';'
					m = input.LT(1);
					match(input, 26, FOLLOW_26_in_statement2443);
					// A lone ';' reaches this point as a statement of its own, including when it
					// appears after THEN or ELSE.
					emitMessage(m.getLine(),
							"A semi-colon alone (with no other text) is not legal after THEN or ELSE or as a stand-alone statement", 72);
					debug(3, "NULL stmt");
					break;
				default:
					break;
			}
			// stop is the last token consumed. Callers pass start and stop to input.toString to
			// get the statement's source text. The reset below also clears the per-statement state
			// of any enclosing statement that is still being parsed.
			retval.stop = input.LT(-1);

			// reset the statement arguments
			stmtArgs = new ArrayList<>();
			stmtKeywordValuePairs = new LinkedHashMap<>();

			// reset the action_highlight_where state
			inActionHighlightWhere = false;

			inValue = false;
		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return retval;
	}
}
