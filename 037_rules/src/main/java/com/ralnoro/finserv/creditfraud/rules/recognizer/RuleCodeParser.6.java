package com.ralnoro.finserv.creditfraud.rules.recognizer;

import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;
import java.util.ArrayList;
import java.util.List;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

// Grammar rules for expressions: logical operators, comparisons, and the IN clause with its argument checks.
public class RuleCodeParser extends Parser {
    /**
     * Replaced with a new list for each IN clause, so it holds only the arguments of the most
     * recent clause.
     */
    List         inArgs             = null;
    /**
     * Used as the line number for type complaints instead of the operator token's line.
     */
    int          atomicLineNumber   = 0;
    /**
     * Must be a list before parsing starts. Comparison or IN operators containing ':' and a lone
     * '.' in an IN list add entries here.
     */
    List<String> badWheres          = null;

	public static class expression_return extends ParserRuleReturnScope {
		public int dataType;
	};

	public final expression_return expression( ) throws RecognitionException {
		expression_return retval = new expression_return();
		retval.start = input.LT( 1 );
		logExpr_return e1 = null;
		try {
			pushFollow( FOLLOW_logExpr_in_expression2503 );
			e1 = logExpr( );
			// Pops the follow set pushed before the call. Every pushFollow needs this so the
			// follow stack stays balanced for error recovery.
			_fsp--;
			retval.dataType = e1.dataType;
			debug( 5, "expression: " + Symbol.getDataTypeName( retval.dataType ) + " text=" + input.toString( e1.start, e1.stop ) );
			retval.stop = input.LT( -1 );
		} catch( RecognitionException re ) {
			// Reports and resynchronises instead of propagating. The caller still gets retval, but
			// stop and dataType may not be set.
			reportError( re );
			recover( input, re );
		} finally {}
		return ( retval );
	}
	public static class logExpr_return extends ParserRuleReturnScope {
		public int dataType;
	};

	public final logExpr_return logExpr( ) throws RecognitionException {
		logExpr_return retval = new logExpr_return();
		retval.start = input.LT( 1 );
		Token operator = null;
		comExpr_return e1 = null;
		comExpr_return e2 = null;
		try {
			pushFollow( FOLLOW_comExpr_in_logExpr2552 );
			e1 = comExpr( );
			_fsp--;
			retval.dataType = e1.dataType;
			debug( 5, "logExpr: " + Symbol.getDataTypeName( retval.dataType ) + " text=" + input.toString( e1.start, e1.stop ) );
			// Operators are applied left to right: one comExpr is read after each operator in 60
			// to 63 until no such operator follows.
			loop: do {
				int alt1 = 2;
				int LA1_0 = input.LA( 1 );
				if( ( ( ( LA1_0 >= 60 && LA1_0 <= 63 ) ) ) ) {
					alt1 = 1;
				}
				switch( alt1 ) {
				case 1:
					operator = input.LT( 1 );
					if( ( input.LA( 1 ) >= 60 && input.LA( 1 ) <= 63 ) ) {
						input.consume( );
						// Clears error-recovery mode after a token matches, so later syntax errors
						// are reported again instead of being suppressed.
						errorRecovery = false;
					} else {
						MismatchedSetException mse = new MismatchedSetException( null, input );
						recoverFromMismatchedSet( input, mse, FOLLOW_set_in_logExpr2568 );
						throw mse;
					}
					pushFollow( FOLLOW_comExpr_in_logExpr2610 );
					e2 = comExpr( );
					_fsp--;
					// Once any operator is applied, the result is numeric whatever the operand
					// types were.
					retval.dataType = Symbol.DATATYPE_NUMERIC;
					debug( 5, "logExpr: " + Symbol.getDataTypeName( retval.dataType ) + " text=" + input.toString( e2.start, e2.stop ) );
					// e1 stays the first operand, so each later operand is checked together with
					// the first one, not with the result so far.
					complainWhenNotNumeric( atomicLineNumber, e1.dataType, e2.dataType, "logical expression" );
					setDatabaseOperator( operator );
					break;
				default:
					break loop;
				}
			} while( true );
			retval.stop = input.LT( -1 );
		} catch( RecognitionException re ) {
			reportError( re );
			recover( input, re );
		} finally {}
		return ( retval );
	}
	public static class comExpr_return extends ParserRuleReturnScope {
		public int dataType;
	};

	public final comExpr_return comExpr( ) throws RecognitionException {
		comExpr_return retval = new comExpr_return();
		retval.start = input.LT( 1 );
		Token prefix = null;
		Token operator = null;
		incExpr_return e1 = null;
		incExpr_return e2 = null;
		try {
			pushFollow( FOLLOW_incExpr_in_comExpr2670 );
			e1 = incExpr( );
			_fsp--;
			retval.dataType = e1.dataType;
			debug( 5, "comExpr: " + Symbol.getDataTypeName( retval.dataType ) + " text=" + input.toString( e1.start, e1.stop ) );
			loop: do {
				int alt3 = 2;
				int LA3_0 = input.LA( 1 );
				if( ( ( LA3_0 == 25 || ( LA3_0 >= 64 && LA3_0 <= 78 ) ) ) ) {
					alt3 = 1;
				}
				switch( alt3 ) {
				case 1:
					int alt2 = 2;
					int LA2_0 = input.LA( 1 );
					// Optional prefix. If it is consumed, an operator from the set below must
					// follow or a MismatchedSetException is thrown.
					if( ( ( LA2_0 >= 64 && LA2_0 <= 65 ) ) ) {
						alt2 = 1;
					}
					switch( alt2 ) {
					case 1:
						prefix = input.LT( 1 );
						if( ( input.LA( 1 ) >= 64 && input.LA( 1 ) <= 65 ) ) {
							input.consume( );
							errorRecovery = false;
						} else {
							MismatchedSetException mse = new MismatchedSetException( null, input );
							recoverFromMismatchedSet( input, mse, FOLLOW_set_in_comExpr2684 );
							throw mse;
						}
						break;
					default:
						break;
					}
					operator = input.LT( 1 );
					if( ( input.LA( 1 ) == 25 || ( input.LA( 1 ) >= 66 && input.LA( 1 ) <= 78 ) ) ) {
						input.consume( );
						errorRecovery = false;
					} else {
						MismatchedSetException mse = new MismatchedSetException( null, input );
						recoverFromMismatchedSet( input, mse, FOLLOW_set_in_comExpr2693 );
						throw mse;
					}
					pushFollow( FOLLOW_incExpr_in_comExpr2754 );
					e2 = incExpr( );
					_fsp--;
					retval.dataType = Symbol.DATATYPE_NUMERIC;
					debug( 5, "comExpr: " + Symbol.getDataTypeName( retval.dataType ) + " text=" + input.toString( e2.start, e2.stop ) );
					complainWhenNotMatch( atomicLineNumber, e1.dataType, e2.dataType, "comparison" );
					if( operator != null && operator.getText( ).contains( ":" ) ) {
						badWheres.add( "Comparison operator " + operator.getText( ) );
					}
					setDatabaseOperator( operator, prefix );
					break;
				default:
					break loop;
				}
			} while( true );
			retval.stop = input.LT( -1 );
		} catch( RecognitionException re ) {
			reportError( re );
			recover( input, re );
		} finally {}
		return ( retval );
	}
	public static class incExpr_return extends ParserRuleReturnScope {
		public int dataType;
	};

	public final incExpr_return incExpr( ) throws RecognitionException {
		incExpr_return retval = new incExpr_return();
		retval.start = input.LT( 1 );
		Token prefix = null;
		Token operator = null;
		Token firstArg = null;
		Token nextArg = null;
		catExpr_return e1 = null;
		try {
			pushFollow( FOLLOW_catExpr_in_incExpr2814 );
			e1 = catExpr( );
			_fsp--;
			retval.dataType = e1.dataType;
			debug( 5, "comExpr: " + Symbol.getDataTypeName( retval.dataType ) + " text=" + input.toString( e1.start, e1.stop ) );
			loop: do {
				int alt6 = 2;
				int LA6_0 = input.LA( 1 );
				if( ( ( LA6_0 >= 64 && LA6_0 <= 65 ) ) ) {
					// A prefix token alone is not enough to enter this loop, because comExpr also
					// accepts it before a comparison operator. Only a prefix followed by token 79
					// or 80 is taken here; otherwise it is left for comExpr.
					int LA6_1 = input.LA( 2 );
					if( ( ( LA6_1 >= 79 && LA6_1 <= 80 ) ) ) {
						alt6 = 1;
					}
				} else if( ( ( LA6_0 >= 79 && LA6_0 <= 80 ) ) ) {
					alt6 = 1;
				}
				switch( alt6 ) {
				case 1:
					int alt5 = 2;
					int LA5_0 = input.LA( 1 );
					if( ( ( LA5_0 >= 64 && LA5_0 <= 65 ) ) ) {
						alt5 = 1;
					}
					switch( alt5 ) {
					case 1:
						prefix = input.LT( 1 );
						if( ( input.LA( 1 ) >= 64 && input.LA( 1 ) <= 65 ) ) {
							input.consume( );
							errorRecovery = false;
						} else {
							MismatchedSetException mse = new MismatchedSetException( null, input );
							recoverFromMismatchedSet( input, mse, FOLLOW_set_in_incExpr2831 );
							throw mse;
						}
						break;
					default:
						break;
					}
					operator = input.LT( 1 );
					if( ( input.LA( 1 ) >= 79 && input.LA( 1 ) <= 80 ) ) {
						input.consume( );
						errorRecovery = false;
					} else {
						MismatchedSetException mse = new MismatchedSetException( null, input );
						recoverFromMismatchedSet( input, mse, FOLLOW_set_in_incExpr2840 );
						throw mse;
					}
					match( input, 6, FOLLOW_LEFT_PARENTHESIS_in_incExpr2846 );
					firstArg = input.LT( 1 );
					if( ( input.LA( 1 ) == 10 || ( input.LA( 1 ) >= 14 && input.LA( 1 ) <= 18 ) ) ) {
						input.consume( );
						errorRecovery = false;
					} else {
						MismatchedSetException mse = new MismatchedSetException( null, input );
						recoverFromMismatchedSet( input, mse, FOLLOW_set_in_incExpr2850 );
						throw mse;
					}
					// The first argument is required, so the list is never empty when the type
					// loop below runs.
					inArgs = new ArrayList();
					inArgs.add( firstArg );
					// Set as soon as the first argument is read, before the rest of the list and
					// the closing parenthesis are matched.
					setDatabaseOperator( operator, prefix );
					argLoop: do {
						int alt4 = 2;
						int LA4_0 = input.LA( 1 );
						if( ( ( LA4_0 == 27 ) ) ) {
							alt4 = 1;
						}
						switch( alt4 ) {
						case 1:
							match( input, 27, FOLLOW_27_in_incExpr2909 );
							nextArg = input.LT( 1 );
							if( ( input.LA( 1 ) == 10 || ( input.LA( 1 ) >= 14 && input.LA( 1 ) <= 18 ) ) ) {
								input.consume( );
								errorRecovery = false;
							} else {
								MismatchedSetException mse = new MismatchedSetException( null, input );
								recoverFromMismatchedSet( input, mse, FOLLOW_set_in_incExpr2913 );
								throw mse;
							}
							inArgs.add( nextArg );
							break;
						default:
							break argLoop;
						}
					} while( true );
					match( input, 8, FOLLOW_RIGHT_PARENTHESIS_in_incExpr2961 );
					int dt = -1;
					String firstSymbolName = null;
					for( int k = 0; k < inArgs.size( ); k++ ) {
						Token inToken = (Token) inArgs.get( k );
						int inTokenType = inToken.getType( );
						int exprDataType = Symbol.DATATYPE_NUMERIC;
						if( inTokenType == 17 ) {
							// Passes the token text without its first character and last three
							// characters. For example, a 12-character token gives substring(1, 9),
							// 8 characters. Token text shorter than 4 characters would make
							// substring throw.
							exprDataType = verifyDateTime( inToken.getText( ).substring( 1, inToken.getText( ).length( ) - 3 ),
									inToken.getLine( ), inToken.getText( ), inToken );
						} else if( inTokenType == 15 ) {
							// Drops the first character and the last two. For example, a
							// 10-character token gives substring(1, 8), 7 characters.
							exprDataType = verifyHex( inToken.getText( ).substring( 1, inToken.getText( ).length( ) - 2 ),
									inToken.getLine( ), inToken.getText( ) );
						} else if( inTokenType == 16 ) {
							exprDataType = verifyDate( inToken.getText( ).substring( 1, inToken.getText( ).length( ) - 2 ),
									inToken.getLine( ), inToken.getText( ), inToken );
						} else if( inTokenType == 18 ) {
							exprDataType = verifyTime( inToken.getText( ).substring( 1, inToken.getText( ).length( ) - 2 ),
									inToken.getLine( ), inToken.getText( ), inToken );
						} else if( inTokenType == 14 ) {
							if( inToken.getText( ).equals( "." ) ) {
								badWheres.add( "Dot in IN clause" );
							}
							exprDataType = registerSymbol( Symbol.SYMTYPE_CONSTANT, inToken.getText( ), inToken.getLine( ),
									Symbol.DATATYPE_NUMERIC, null, null, "NUMERIC" ).getDataType( );
						} else if( inTokenType == 10 ) {
							exprDataType = registerSymbol( Symbol.SYMTYPE_CONSTANT, inToken.getText( ), inToken.getLine( ),
									Symbol.DATATYPE_STRING, null, null, "CHARACTER" ).getDataType( );
						} else {
							emitMessage( inToken.getLine( ), "unrecognized argument for IN clause " + inToken.getText( ) + " "
									+ inToken, 62 );
						}
						// The first argument sets the expected type. Every later argument of a
						// different type is reported on its own with message 63, so one clause can
						// give several messages.
						if( k == 0 ) {
							dt = exprDataType;
							firstSymbolName = inToken.getText( );
						} else {
							if( dt != exprDataType ) {
								emitMessage( inToken.getLine( ), firstSymbolName + " in the IN clause is "
										+ Symbol.getDataTypeLabel( dt ) + " value but " + inToken.getText( )
										+ " is " + Symbol.getDataTypeLabel( exprDataType ) + " value (data types must match)",
										63 );
							}
						}
					}
					// Compares the left operand with the type of the first IN argument only. dt
					// starts at -1, but it is always replaced because at least one argument is
					// read before this loop.
					complainWhenNotMatch( atomicLineNumber, e1.dataType, dt, "IN clause comparison" );
					if( operator != null && operator.getText( ).contains( ":" ) ) {
						badWheres.add( "IN operator " + operator.getText( ) );
					}
					// An IN test is numeric whatever the argument types are.
					retval.dataType = Symbol.DATATYPE_NUMERIC;
					debug( 5, "inExpr: " + Symbol.getDataTypeName( retval.dataType ) + " text=" + inArgs );
					break;
				default:
					break loop;
				}
			} while( true );
			retval.stop = input.LT( -1 );
		} catch( RecognitionException re ) {
			reportError( re );
			recover( input, re );
		} finally {}
		return ( retval );
	}
	public static class catExpr_return extends ParserRuleReturnScope {
		public int dataType;
	};

	public static final BitSet FOLLOW_logExpr_in_expression2503;
	public static final BitSet FOLLOW_comExpr_in_logExpr2552;
	public static final BitSet FOLLOW_set_in_logExpr2568;
	public static final BitSet FOLLOW_comExpr_in_logExpr2610;
	public static final BitSet FOLLOW_incExpr_in_comExpr2670;
	public static final BitSet FOLLOW_set_in_comExpr2684;
	public static final BitSet FOLLOW_set_in_comExpr2693;
	public static final BitSet FOLLOW_incExpr_in_comExpr2754;
	public static final BitSet FOLLOW_catExpr_in_incExpr2814;
	public static final BitSet FOLLOW_set_in_incExpr2831;
	public static final BitSet FOLLOW_set_in_incExpr2840;
	public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_incExpr2846;
	public static final BitSet FOLLOW_set_in_incExpr2850;
	public static final BitSet FOLLOW_27_in_incExpr2909;
	public static final BitSet FOLLOW_set_in_incExpr2913;
	public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_incExpr2961;
}
