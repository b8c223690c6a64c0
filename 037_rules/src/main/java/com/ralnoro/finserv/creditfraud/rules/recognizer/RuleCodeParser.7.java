package com.ralnoro.finserv.creditfraud.rules.recognizer;
import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;
import java.util.List;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Expression levels from loosest to tightest binding: '|', then '+'/'-', then '*'/'/', then unary
 * operators, then '**'. Each level passes a dataType up so operand types can be checked as the
 * parse goes.
 */
@SuppressWarnings("all")
public class RuleCodeParser extends org.antlr.runtime.Parser {
	int atomicLineNumber = 0;
	List<String> badWheres = null;

	public static final BitSet FOLLOW_pluExpr_in_catExpr3033;
	public static final BitSet FOLLOW_81_in_catExpr3047;
	public static final BitSet FOLLOW_pluExpr_in_catExpr3065;

	////////////////////////
	// The | goes lowest
	public static class catExpr_return extends ParserRuleReturnScope {
		public int dataType;
	};

	// catExpr returns [int dataType] : e1= pluExpr ( '|' e2= pluExpr )* ;
	public final RuleCodeParser.catExpr_return catExpr() throws RecognitionException {
		RuleCodeParser.catExpr_return retval = new RuleCodeParser.catExpr_return();
		retval.start = input.LT(1);

		RuleCodeParser.pluExpr_return e1 = null;

		RuleCodeParser.pluExpr_return e2 = null;

		try {
			{
				pushFollow(FOLLOW_pluExpr_in_catExpr3033);
				e1 = pluExpr();

				// Pops the follow set pushed just before the call. Every pushFollow needs exactly
				// one pop, or error recovery later reads the wrong follow set.
				_fsp--;

				retval.dataType = e1.dataType;
				debug(5, "catExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(e1.start, e1.stop));
				loop6: while (true) {
					int alt6 = 2;
					int LA6_0 = input.LA(1);

					if ((LA6_0 == 81)) {
						alt6 = 1;
					}

					switch (alt6) {
					case 1:
					{
						match(input, 81, FOLLOW_81_in_catExpr3047);
						pushFollow(FOLLOW_pluExpr_in_catExpr3065);
						e2 = pluExpr();

						_fsp--;

						// Any use of '|' makes the whole expression a string, whatever the operand
						// types were.
						retval.dataType = Symbol.DATATYPE_STRING;
						debug(5, "catExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(e2.start, e2.stop));
						// This checks the first operand against each later one, not the running
						// result. For "a | b | c" it checks a with b, then a with c.
						complainWhenNotString(atomicLineNumber, e1.dataType, e2.dataType, "concatenation");

					}
						break;

					default:
						break loop6;
					}
				}

			}

			// The last consumed token, so start..stop covers the whole expression for callers that
			// print it.
			retval.stop = input.LT(-1);

		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return retval;
	}

	////////////////////////
	// The + and - have medium preferences
	public static final BitSet FOLLOW_mulExpr_in_pluExpr3125;
	public static final BitSet FOLLOW_set_in_pluExpr3141;
	public static final BitSet FOLLOW_mulExpr_in_pluExpr3156;

	public static class pluExpr_return extends ParserRuleReturnScope {
		public int dataType;
	};

	// pluExpr returns [int dataType] : e1= mulExpr ( ( '+' | '-' ) e2= mulExpr )* ;
	public final RuleCodeParser.pluExpr_return pluExpr() throws RecognitionException {
		RuleCodeParser.pluExpr_return retval = new RuleCodeParser.pluExpr_return();
		retval.start = input.LT(1);

		Token o = null;
		RuleCodeParser.mulExpr_return e1 = null;

		RuleCodeParser.mulExpr_return e2 = null;

		try {
			{
				pushFollow(FOLLOW_mulExpr_in_pluExpr3125);
				e1 = mulExpr();

				_fsp--;

				retval.dataType = e1.dataType;
				debug(5, "pluExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(e1.start, e1.stop));
				// Loops build a left-associative chain, so a - b + c is (a - b) + c.
				loop7: while (true) {
					int alt7 = 2;
					int LA7_0 = input.LA(1);

					if ((LA7_0 == 45 || LA7_0 == 82)) {
						alt7 = 1;
					}

					switch (alt7) {
					case 1:
					{
						o = input.LT(1);
						if ((input.LA(1) == 45 || input.LA(1) == 82)) {
							input.consume();
							// Consuming an expected token ends recovery mode, so later errors are
							// reported again.
							errorRecovery = false;
						} else {
							MismatchedSetException mse = new MismatchedSetException(null, input);
							recoverFromMismatchedSet(input, mse, FOLLOW_set_in_pluExpr3141);
							throw mse;
						}
						pushFollow(FOLLOW_mulExpr_in_pluExpr3156);
						e2 = mulExpr();

						_fsp--;

						// Any '+' or '-' makes the result numeric, even when an operand was not.
						retval.dataType = Symbol.DATATYPE_NUMERIC;
						debug(5, "pluExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(e2.start, e2.stop));
						complainWhenNotNumeric(atomicLineNumber, e1.dataType, e2.dataType, "subtraction/addition");

					}
						break;

					default:
						break loop7;
					}
				}

			}

			retval.stop = input.LT(-1);

		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return retval;
	}

	public static final BitSet FOLLOW_unaExpr_in_mulExpr3216;
	public static final BitSet FOLLOW_set_in_mulExpr3232;
	public static final BitSet FOLLOW_unaExpr_in_mulExpr3247;

	public static class mulExpr_return extends ParserRuleReturnScope {
		public int dataType;
	};

	// mulExpr returns [int dataType] : e1= unaExpr ( ( '*' | '/' ) e2= unaExpr )* ;
	public final RuleCodeParser.mulExpr_return mulExpr() throws RecognitionException {
		RuleCodeParser.mulExpr_return retval = new RuleCodeParser.mulExpr_return();
		retval.start = input.LT(1);

		Token o = null;
		RuleCodeParser.unaExpr_return e1 = null;

		RuleCodeParser.unaExpr_return e2 = null;

		try {
			{
				pushFollow(FOLLOW_unaExpr_in_mulExpr3216);
				e1 = unaExpr();

				_fsp--;

				retval.dataType = e1.dataType;
				debug(5, "mulExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(e1.start, e1.stop));
				loop8: while (true) {
					int alt8 = 2;
					int LA8_0 = input.LA(1);

					if (((LA8_0 >= 83 && LA8_0 <= 84))) {
						alt8 = 1;
					}

					switch (alt8) {
					case 1:
					{
						o = input.LT(1);
						if ((input.LA(1) >= 83 && input.LA(1) <= 84)) {
							input.consume();
							errorRecovery = false;
						} else {
							MismatchedSetException mse = new MismatchedSetException(null, input);
							recoverFromMismatchedSet(input, mse, FOLLOW_set_in_mulExpr3232);
							throw mse;
						}
						pushFollow(FOLLOW_unaExpr_in_mulExpr3247);
						e2 = unaExpr();

						_fsp--;

						// As with '+'/'-', the result is numeric as soon as one operator is seen.
						retval.dataType = Symbol.DATATYPE_NUMERIC;
						debug(5, "mulExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(e2.start, e2.stop));
						complainWhenNotNumeric(atomicLineNumber, e1.dataType, e2.dataType, "multiplication/division");

					}
						break;

					default:
						break loop8;
					}
				}

			}

			retval.stop = input.LT(-1);

		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return retval;
	}

	public static final BitSet FOLLOW_powExpr_in_unaExpr3307;
	public static final BitSet FOLLOW_set_in_unaExpr3319;
	public static final BitSet FOLLOW_powExpr_in_unaExpr3332;

	public static class unaExpr_return extends ParserRuleReturnScope {
		public int dataType;
	};

	// unaExpr returns [int dataType] : (e1= powExpr | u= ( 'not' | '~' | '+' | '-' ) e2= powExpr );
	public final RuleCodeParser.unaExpr_return unaExpr() throws RecognitionException {
		RuleCodeParser.unaExpr_return retval = new RuleCodeParser.unaExpr_return();
		retval.start = input.LT(1);

		Token u = null;
		RuleCodeParser.powExpr_return e1 = null;

		RuleCodeParser.powExpr_return e2 = null;

		try {
			// tokens that start a plain powExpr pick alternative 1, unary operators pick 2
			int alt9 = 2;
			switch (input.LA(1)) {
			case 4:
			case 6:
			case 7:
			case 10:
			case 11:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 20:
			case 86:
			case 87:
			case 88:
			case 89:
			case 91:
			case 92:
			case 93:
			case 94:
			case 98:
			case 99:
			case 100:
			case 101: {
				alt9 = 1;
			}
				break;
			case 45:
			case 64:
			case 65:
			case 82: {
				alt9 = 2;
			}
				break;
			default:
				NoViableAltException nvae = new NoViableAltException("1658:1: unaExpr returns [int dataType] : (e1= powExpr | u= ( 'not' | '~' | '+' | '-' ) e2= powExpr );", 32, 0, input);

				throw nvae;
			}

			switch (alt9) {
			case 1:
			{
				pushFollow(FOLLOW_powExpr_in_unaExpr3307);
				e1 = powExpr();

				_fsp--;

				retval.dataType = e1.dataType;
				debug(5, "unaExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(e1.start, e1.stop));

			}
				break;
			case 2:
			{
				u = input.LT(1);
				if (input.LA(1) == 45 || (input.LA(1) >= 64 && input.LA(1) <= 65) || input.LA(1) == 82) {
					input.consume();
					errorRecovery = false;
				} else {
					MismatchedSetException mse = new MismatchedSetException(null, input);
					recoverFromMismatchedSet(input, mse, FOLLOW_set_in_unaExpr3319);
					throw mse;
				}
				pushFollow(FOLLOW_powExpr_in_unaExpr3332);
				// The operand is a powExpr, so -a ** b parses as -(a ** b) and unary operators
				// bind looser than '**'.
				e2 = powExpr();

				_fsp--;

				retval.dataType = Symbol.DATATYPE_NUMERIC;
				debug(5, "unaExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(e2.start, e2.stop));
				// NUMERIC is passed as the second type so that only the real operand can trigger
				// the complaint.
				complainWhenNotNumeric(atomicLineNumber, e2.dataType, Symbol.DATATYPE_NUMERIC, "unary minus/plus/not operator");

			}
				break;

			}
			retval.stop = input.LT(-1);

		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return retval;
	}

	public static final BitSet FOLLOW_atom_in_powExpr3379;
	public static final BitSet FOLLOW_85_in_powExpr3398;
	public static final BitSet FOLLOW_powExpr_in_powExpr3416;

	public static class powExpr_return extends ParserRuleReturnScope {
		public int dataType;
	};

	// powExpr returns [int dataType] : a= atom ( '**' e= powExpr )? ;
	public final RuleCodeParser.powExpr_return powExpr() throws RecognitionException {
		RuleCodeParser.powExpr_return retval = new RuleCodeParser.powExpr_return();
		retval.start = input.LT(1);

		RuleCodeParser.powExpr_return e = null;

		RuleCodeParser.atom_return a = null;

		try {
			{
				pushFollow(FOLLOW_atom_in_powExpr3379);
				a = atom();

				_fsp--;

				retval.dataType = a.dataType;
				debug(5, "powExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(a.start, a.stop));
				int alt10 = 2;
				int LA10_0 = input.LA(1);

				if ((LA10_0 == 85)) {
					alt10 = 1;
				}
				switch (alt10) {
				case 1:
				{
					match(input, 85, FOLLOW_85_in_powExpr3398);
					pushFollow(FOLLOW_powExpr_in_powExpr3416);
					// Recursing into powExpr instead of looping makes '**' right-associative: a **
					// b ** c is a ** (b ** c).
					e = powExpr();

					_fsp--;

					retval.dataType = Symbol.DATATYPE_NUMERIC;
					debug(5, "powExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(e.start, e.stop));
					complainWhenNotNumeric(atomicLineNumber, a.dataType, e.dataType, "exponentiation");
					// Records each use of '**' in badWheres. String concatenation runs left to
					// right, so the two chars append as text, giving "Exponentiation operator **".
					badWheres.add("Exponentiation operator" + " " + '*' + '*');

				}
					break;

				}

			}

			retval.stop = input.LT(-1);

		} catch (RecognitionException re) {
			reportError(re);
			recover(input, re);
		}
		return retval;
	}

	public static class atom_return extends ParserRuleReturnScope {
		public int dataType;
	};
}
