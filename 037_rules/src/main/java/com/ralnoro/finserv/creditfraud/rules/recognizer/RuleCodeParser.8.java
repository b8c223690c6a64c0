package com.ralnoro.finserv.creditfraud.rules.recognizer;

import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.MismatchedSetException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.Parser;
import org.antlr.runtime.RecognitionException;
import org.antlr.runtime.Token;

/**
 * Recognizes rule code. atom() parses one operand, returns its data type, registers symbols and
 * signatures, records constructs that cannot go into a database WHERE clause, and rewrites token
 * text for %ACTION_HIGHLIGHT_WHERE output.
 */
public class RuleCodeParser extends Parser {
    Map                 legalFunctionMap                           = new HashMap();
    Map                 legalMacroMap                              = new HashMap();
    Map                 legalVariableMap                           = new HashMap();
    Map                 legalLookupListMap                         = new HashMap();
    /**
     * These are the rule IDs accepted by %HasRuleFired, in normalized #digits form.
     */
    Set                 legalFireCheckRuleSet                      = new HashSet();
    /**
     * The workflow name is used only in the %HasRuleFired error message.
     */
    String              workflow                                   = "Coding";
    Map                 symbolTable                                = new HashMap();
    /**
     * This set collects the normalized IDs of legal rules referenced through %HasRuleFired.
     */
    Set                 fireCheckRuleSet                           = new HashSet();
    /**
     * flag whether we are in %ACTION_HIGHLIGHT_WHERE
     */
    boolean             inActionHighlightWhere                     = false;
    /**
     * used to number the expression_arg_N placeholders generated for %VALUE()
     */
    int                 valueCount                                 = 0;
    /**
     * inValue is true only while the argument of %VALUE is being parsed.
     */
    boolean             inValue                                    = false;

    /**
     * atomStack holds one list of argument data types for each atom currently being parsed,
     * innermost on top.
     */
    Stack               atomStack                                  = new Stack();

    int                 atomicLineNumber                           = 0;

    /**
     * lookupListsEncountered holds the uppercase names of lookup lists used by %lookup,
     * %listcontains and %listvalues.
     */
    Set                 lookupListsEncountered                     = new HashSet();

    /**
     * descriptions of the constructs that cannot be pushed into a database WHERE clause
     */
    List<String>        badWheres                                  = null;

    /**
     * This map goes from a lowercase rule function name to its database function name. The value
     * "locate" triggers the argument swap in the function-call alternative.
     */
    private Map<String, String>        legalWhereFunctions                        = DB2_LEGAL_WHERE_FUNCTIONS;

    /**
     * STAT_FUNCTIONS holds the uppercase function names that may take an array reference as their
     * argument.
     */
    private static List STAT_FUNCTIONS;

    private static NumberFormat Z5_FORMAT;


    /**
     * Follow sets are passed to match() and pushFollow() for error recovery. Each name gives the
     * expected token and its position in the atom rule.
     */
    public static final BitSet FOLLOW_NUM_in_atom3475;
    public static final BitSet FOLLOW_STR_in_atom3504;
    public static final BitSet FOLLOW_HEX_in_atom3533;
    public static final BitSet FOLLOW_DATE_in_atom3562;
    public static final BitSet FOLLOW_TIME_in_atom3591;
    public static final BitSet FOLLOW_DATETIME_in_atom3620;
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_atom3651;
    public static final BitSet FOLLOW_LIST_VARIABLE_in_atom3680;
    public static final BitSet FOLLOW_IDENTIFIER_in_atom3711;
    public static final BitSet FOLLOW_86_in_atom3742;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom3744;
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_atom3746;
    public static final BitSet FOLLOW_27_in_atom3748;
    public static final BitSet FOLLOW_expression_in_atom3750;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom3752;
    public static final BitSet FOLLOW_87_in_atom3783;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom3785;
    public static final BitSet FOLLOW_RULE_ID_in_atom3787;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom3789;
    public static final BitSet FOLLOW_ANY_FIRE_MAC_in_atom3823;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom3825;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom3827;
    public static final BitSet FOLLOW_ANY_FIRE_MAC_in_atom3852;
    public static final BitSet FOLLOW_IDENTIFIER_in_atom3899;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom3902;
    public static final BitSet FOLLOW_ARRAY_ELEMENTS_in_atom3947;
    public static final BitSet FOLLOW_expression_in_atom4039;
    public static final BitSet FOLLOW_27_in_atom4088;
    public static final BitSet FOLLOW_expression_in_atom4092;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom4204;
    public static final BitSet FOLLOW_88_in_atom4240;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom4263;
    public static final BitSet FOLLOW_ARRAY_ELEMENTS_in_atom4308;
    public static final BitSet FOLLOW_expression_in_atom4400;
    public static final BitSet FOLLOW_27_in_atom4449;
    public static final BitSet FOLLOW_expression_in_atom4453;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom4565;
    public static final BitSet FOLLOW_89_in_atom4593;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom4595;
    public static final BitSet FOLLOW_expression_in_atom4600;
    public static final BitSet FOLLOW_27_in_atom4602;
    public static final BitSet FOLLOW_90_in_atom4604;
    public static final BitSet FOLLOW_set_in_atom4607;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom4614;
    public static final BitSet FOLLOW_91_in_atom4642;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom4644;
    public static final BitSet FOLLOW_expression_in_atom4649;
    public static final BitSet FOLLOW_27_in_atom4651;
    public static final BitSet FOLLOW_set_in_atom4653;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom4660;
    public static final BitSet FOLLOW_set_in_atom4688;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom4694;
    public static final BitSet FOLLOW_94_in_atom4728;

    public final RuleCodeParser.atom_return atom() throws RecognitionException {
        RuleCodeParser.atom_return retval = new RuleCodeParser.atom_return();
        // start is taken before anything is consumed, so start..stop spans the whole atom.
        retval.start = input.LT(1);

        Token v = null;
        Token g = null;
        Token m = null;
        Token f = null;
        Token NUM26 = null;
        Token STR27 = null;
        Token HEX28 = null;
        Token DATE29 = null;
        Token TIME30 = null;
        Token DATETIME31 = null;
        Token LIST_VARIABLE32 = null;
        Token RIGHT_PARENTHESIS33 = null;
        Token LOCAL_VARIABLE34 = null;
        Token RIGHT_PARENTHESIS36 = null;
        Token RULE_ID37 = null;
        Token RIGHT_PARENTHESIS38 = null;
        Token ARRAY_ELEMENTS39 = null;
        Token RIGHT_PARENTHESIS40 = null;
        Token ARRAY_ELEMENTS41 = null;
        Token RIGHT_PARENTHESIS42 = null;
        Token RIGHT_PARENTHESIS43 = null;
        Token LOCAL_VARIABLE44 = null;
        Token LOCAL_VARIABLE45 = null;
        Token RIGHT_PARENTHESIS46 = null;
        Token LOCAL_VARIABLE47 = null;
        Token RIGHT_PARENTHESIS48 = null;
        Token RIGHT_PARENTHESIS49 = null;
        Token IDENTIFIER50 = null;
        Token RIGHT_PARENTHESIS51 = null;
        Token IDENTIFIER52 = null;
        Token RIGHT_PARENTHESIS53 = null;
        RuleCodeParser.expression_return e1 = null;

        RuleCodeParser.expression_return e2 = null;

        RuleCodeParser.expression_return e = null;

        RuleCodeParser.expression_return expression35 = null;

        RuleCodeParser.expression_return expression54 = null;

        // build a list upon which the data types of this atom's arguments are placed
        atomStack.push(new ArrayList());
        try {
            // The first token picks one of the 23 alternatives. A ( (token 6) selects the
            // parenthesized expression.
            int alt23 = 23;
            switch (input.LA(1)) {
                case 4: {
                    alt23 = 7;
                }
                    break;
                case 6: {
                    alt23 = 23;
                }
                    break;
                case 7: {
                    // An IDENTIFIER needs a second token of lookahead. A following ( (token 6)
                    // makes it a function call. A token from the follow set (such as ), comma or
                    // an operator) makes it a plain variable. Anything else is a syntax error.
                    int LA23_9 = input.LA(2);
                    if (LA23_9 == 6) {
                        alt23 = 13;
                    } else if (LA23_9 == 8 || (LA23_9 >= 25 && LA23_9 <= 27) || (LA23_9 >= 33 && LA23_9 <= 34)
                            || LA23_9 == 38 || LA23_9 == 45 || (LA23_9 >= 60 && LA23_9 <= 85)) {
                        alt23 = 9;
                    } else {
                        NoViableAltException nvae = new NoViableAltException("1675:1: atom returns [int dataType] : ( NUM | STR | HEX | DATE | TIME | DATETIME | v= LOCAL_VARIABLE | LIST_VARIABLE | g= IDENTIFIER | m= '%get' LEFT_PARENTHESIS LOCAL_VARIABLE ',' expression RIGHT_PARENTHESIS | m= '%hasrulefired' LEFT_PARENTHESIS RULE_ID RIGHT_PARENTHESIS | (m= ANY_FIRE_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS | m= ANY_FIRE_MAC ) | f= IDENTIFIER LEFT_PARENTHESIS ( ARRAY_ELEMENTS | (e1= expression ( ',' e2= expression )* )? ) RIGHT_PARENTHESIS | f= 'sum' LEFT_PARENTHESIS ( ARRAY_ELEMENTS | (e1= expression ( ',' e2= expression )* )? ) RIGHT_PARENTHESIS | f= 'input' LEFT_PARENTHESIS e= expression ',' ( '??' )? ( SAS_FORMAT_OR_INFORMAT | SAS_INFORMAT ) RIGHT_PARENTHESIS | f= 'put' LEFT_PARENTHESIS e= expression ',' ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) RIGHT_PARENTHESIS | f= ( 'hbound' | 'lbound' ) LEFT_PARENTHESIS LOCAL_VARIABLE RIGHT_PARENTHESIS | m= '%indexarray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' e= expression RIGHT_PARENTHESIS | m= 'sum' LEFT_PARENTHESIS 'of' LOCAL_VARIABLE '{' '*' '}' RIGHT_PARENTHESIS | m= '%value' LEFT_PARENTHESIS e= expression RIGHT_PARENTHESIS | m= ( '%lookup' | '%listcontains' ) LEFT_PARENTHESIS IDENTIFIER ( ',' e= expression )* RIGHT_PARENTHESIS | m= '%listvalues' LEFT_PARENTHESIS IDENTIFIER ( ',' e= expression )* RIGHT_PARENTHESIS | LEFT_PARENTHESIS expression RIGHT_PARENTHESIS );",
                                44, 9, input);
                        throw nvae;
                    }
                }
                    break;
                case 10: {
                    alt23 = 2;
                }
                    break;
                case 11: {
                    alt23 = 8;
                }
                    break;
                case 14: {
                    alt23 = 1;
                }
                    break;
                case 15: {
                    alt23 = 3;
                }
                    break;
                case 16: {
                    alt23 = 4;
                }
                    break;
                case 17: {
                    alt23 = 6;
                }
                    break;
                case 18: {
                    alt23 = 5;
                }
                    break;
                case 20: {
                    alt23 = 12;
                }
                    break;
                case 86: {
                    alt23 = 10;
                }
                    break;
                case 87: {
                    alt23 = 11;
                }
                    break;
                case 88: {
                    // 'sum' needs up to three tokens of lookahead. sum ( of selects the array form
                    // sum(of x{*}). sum ( followed by an expression start or ARRAY_ELEMENTS
                    // selects the ordinary function form. Anything else is an error.
                    int LA23_15 = input.LA(2);

                    if (LA23_15 == 6) {
                        int LA23_16 = input.LA(3);

                        if (LA23_16 == 95) {
                            alt23 = 19;
                        } else if (LA23_16 == 4 || (LA23_16 >= 6 && LA23_16 <= 8) || (LA23_16 >= 10 && LA23_16 <= 11)
                                || (LA23_16 >= 14 && LA23_16 <= 18) || (LA23_16 >= 20 && LA23_16 <= 21)
                                || LA23_16 == 45 || (LA23_16 >= 64 && LA23_16 <= 65) || LA23_16 == 82
                                || (LA23_16 >= 86 && LA23_16 <= 89) || (LA23_16 >= 91 && LA23_16 <= 94)
                                || (LA23_16 >= 98 && LA23_16 <= 101)) {
                            alt23 = 14;
                        } else {
                            NoViableAltException nvae = new NoViableAltException("1675:1: atom returns [int dataType] : ( NUM | STR | HEX | DATE | TIME | DATETIME | v= LOCAL_VARIABLE | LIST_VARIABLE | g= IDENTIFIER | m= '%get' LEFT_PARENTHESIS LOCAL_VARIABLE ',' expression RIGHT_PARENTHESIS | m= '%hasrulefired' LEFT_PARENTHESIS RULE_ID RIGHT_PARENTHESIS | (m= ANY_FIRE_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS | m= ANY_FIRE_MAC ) | f= IDENTIFIER LEFT_PARENTHESIS ( ARRAY_ELEMENTS | (e1= expression ( ',' e2= expression )* )? ) RIGHT_PARENTHESIS | f= 'sum' LEFT_PARENTHESIS ( ARRAY_ELEMENTS | (e1= expression ( ',' e2= expression )* )? ) RIGHT_PARENTHESIS | f= 'input' LEFT_PARENTHESIS e= expression ',' ( '??' )? ( SAS_FORMAT_OR_INFORMAT | SAS_INFORMAT ) RIGHT_PARENTHESIS | f= 'put' LEFT_PARENTHESIS e= expression ',' ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) RIGHT_PARENTHESIS | f= ( 'hbound' | 'lbound' ) LEFT_PARENTHESIS LOCAL_VARIABLE RIGHT_PARENTHESIS | m= '%indexarray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' e= expression RIGHT_PARENTHESIS | m= 'sum' LEFT_PARENTHESIS 'of' LOCAL_VARIABLE '{' '*' '}' RIGHT_PARENTHESIS | m= '%value' LEFT_PARENTHESIS e= expression RIGHT_PARENTHESIS | m= ( '%lookup' | '%listcontains' ) LEFT_PARENTHESIS IDENTIFIER ( ',' e= expression )* RIGHT_PARENTHESIS | m= '%listvalues' LEFT_PARENTHESIS IDENTIFIER ( ',' e= expression )* RIGHT_PARENTHESIS | LEFT_PARENTHESIS expression RIGHT_PARENTHESIS );",
                                    44, 24, input);
                            throw nvae;
                        }
                    } else {
                        NoViableAltException nvae = new NoViableAltException("1675:1: atom returns [int dataType] : ( NUM | STR | HEX | DATE | TIME | DATETIME | v= LOCAL_VARIABLE | LIST_VARIABLE | g= IDENTIFIER | m= '%get' LEFT_PARENTHESIS LOCAL_VARIABLE ',' expression RIGHT_PARENTHESIS | m= '%hasrulefired' LEFT_PARENTHESIS RULE_ID RIGHT_PARENTHESIS | (m= ANY_FIRE_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS | m= ANY_FIRE_MAC ) | f= IDENTIFIER LEFT_PARENTHESIS ( ARRAY_ELEMENTS | (e1= expression ( ',' e2= expression )* )? ) RIGHT_PARENTHESIS | f= 'sum' LEFT_PARENTHESIS ( ARRAY_ELEMENTS | (e1= expression ( ',' e2= expression )* )? ) RIGHT_PARENTHESIS | f= 'input' LEFT_PARENTHESIS e= expression ',' ( '??' )? ( SAS_FORMAT_OR_INFORMAT | SAS_INFORMAT ) RIGHT_PARENTHESIS | f= 'put' LEFT_PARENTHESIS e= expression ',' ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) RIGHT_PARENTHESIS | f= ( 'hbound' | 'lbound' ) LEFT_PARENTHESIS LOCAL_VARIABLE RIGHT_PARENTHESIS | m= '%indexarray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' e= expression RIGHT_PARENTHESIS | m= 'sum' LEFT_PARENTHESIS 'of' LOCAL_VARIABLE '{' '*' '}' RIGHT_PARENTHESIS | m= '%value' LEFT_PARENTHESIS e= expression RIGHT_PARENTHESIS | m= ( '%lookup' | '%listcontains' ) LEFT_PARENTHESIS IDENTIFIER ( ',' e= expression )* RIGHT_PARENTHESIS | m= '%listvalues' LEFT_PARENTHESIS IDENTIFIER ( ',' e= expression )* RIGHT_PARENTHESIS | LEFT_PARENTHESIS expression RIGHT_PARENTHESIS );",
                                44, 13, input);
                        throw nvae;
                    }
                }
                    break;
                case 89: {
                    alt23 = 15;
                }
                    break;
                case 91: {
                    alt23 = 16;
                }
                    break;
                case 92:
                case 93: {
                    alt23 = 17;
                }
                    break;
                case 94: {
                    alt23 = 18;
                }
                    break;
                case 98: {
                    alt23 = 20;
                }
                    break;
                case 99:
                case 100: {
                    alt23 = 21;
                }
                    break;
                case 101: {
                    alt23 = 22;
                }
                    break;
                default:
                    NoViableAltException nvae = new NoViableAltException("1675:1: atom returns [int dataType] : ( NUM | STR | HEX | DATE | TIME | DATETIME | v= LOCAL_VARIABLE | LIST_VARIABLE | g= IDENTIFIER | m= '%get' LEFT_PARENTHESIS LOCAL_VARIABLE ',' expression RIGHT_PARENTHESIS | m= '%hasrulefired' LEFT_PARENTHESIS RULE_ID RIGHT_PARENTHESIS | (m= ANY_FIRE_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS | m= ANY_FIRE_MAC ) | f= IDENTIFIER LEFT_PARENTHESIS ( ARRAY_ELEMENTS | (e1= expression ( ',' e2= expression )* )? ) RIGHT_PARENTHESIS | f= 'sum' LEFT_PARENTHESIS ( ARRAY_ELEMENTS | (e1= expression ( ',' e2= expression )* )? ) RIGHT_PARENTHESIS | f= 'input' LEFT_PARENTHESIS e= expression ',' ( '??' )? ( SAS_FORMAT_OR_INFORMAT | SAS_INFORMAT ) RIGHT_PARENTHESIS | f= 'put' LEFT_PARENTHESIS e= expression ',' ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) RIGHT_PARENTHESIS | f= ( 'hbound' | 'lbound' ) LEFT_PARENTHESIS LOCAL_VARIABLE RIGHT_PARENTHESIS | m= '%indexarray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' e= expression RIGHT_PARENTHESIS | m= 'sum' LEFT_PARENTHESIS 'of' LOCAL_VARIABLE '{' '*' '}' RIGHT_PARENTHESIS | m= '%value' LEFT_PARENTHESIS e= expression RIGHT_PARENTHESIS | m= ( '%lookup' | '%listcontains' ) LEFT_PARENTHESIS IDENTIFIER ( ',' e= expression )* RIGHT_PARENTHESIS | m= '%listvalues' LEFT_PARENTHESIS IDENTIFIER ( ',' e= expression )* RIGHT_PARENTHESIS | LEFT_PARENTHESIS expression RIGHT_PARENTHESIS );",
                            44, 0, input);
                    throw nvae;
            }

            alternatives:
            switch (alt23) {
                case 1: // NUM
                {
                    NUM26 = input.LT(1);
                    match(this.input, 14, FOLLOW_NUM_in_atom3475);

                    // atomicLineNumber holds the line of the atom just parsed. Later messages,
                    // such as the %VALUE checks, report against it.
                    atomicLineNumber = NUM26.getLine();
                    // The constant is registered with its original text. Only afterwards is a lone
                    // dot rewritten to NULL in the token, so the output text changes but the
                    // symbol table does not.
                    Symbol con = registerSymbol(Symbol.SYMTYPE_CONSTANT,
                            NUM26.getText(), NUM26.getLine(),
                            Symbol.DATATYPE_NUMERIC, (List) null,
                            (Map) null, "NUMERIC");
                    // in case user misuses MISSING constant dot to represent the NULL constant
                    if (NUM26.getText().equals(".")) {
                        NUM26.setText("NULL");
                    }

                    retval.dataType = con.getDataType();
                }
                    break;
                case 2: // STR
                {
                    STR27 = input.LT(1);
                    match(this.input, 10, FOLLOW_STR_in_atom3504);

                    atomicLineNumber = STR27.getLine();
                    Symbol con = registerSymbol(Symbol.SYMTYPE_CONSTANT,
                            STR27.getText(), STR27.getLine(),
                            Symbol.DATATYPE_STRING, (List) null, (Map) null,
                            "CHARACTER");

                    retval.dataType = con.getDataType();
                }
                    break;
                case 3: // HEX
                {
                    HEX28 = input.LT(1);
                    match(this.input, 15, FOLLOW_HEX_in_atom3533);

                    atomicLineNumber = HEX28.getLine();
                    // A HEX constant is always recorded as unusable in a database WHERE clause,
                    // even inside %VALUE. badWheres must be non-null before atom() runs.
                    this.badWheres.add("HEX constant " + HEX28.getText());
                    // substring(1, length - 2) drops the opening quote and the closing quote plus
                    // the one-letter suffix. For example, '0A'x gives 0A.
                    retval.dataType = this.verifyHex(HEX28.getText()
                            .substring(1, HEX28.getText().length() - 2), HEX28
                            .getLine(), HEX28.getText());
                }
                    break;
                case 4: // DATE
                {
                    DATE29 = input.LT(1);
                    match(this.input, 16, FOLLOW_DATE_in_atom3562);

                    atomicLineNumber = DATE29.getLine();
                    // Like HEX, this strips the quotes and a one-letter suffix before validation,
                    // and passes the full text and token for messages.
                    retval.dataType = this.verifyDate(
                            DATE29.getText().substring(1,
                                    DATE29.getText().length() - 2), DATE29
                                    .getLine(), DATE29.getText(), DATE29);
                }
                    break;
                case 5: // TIME
                {
                    TIME30 = input.LT(1);
                    match(this.input, 18, FOLLOW_TIME_in_atom3591);

                    atomicLineNumber = TIME30.getLine();
                    retval.dataType = this.verifyTime(
                            TIME30.getText().substring(1,
                                    TIME30.getText().length() - 2), TIME30
                                    .getLine(), TIME30.getText(), TIME30);
                }
                    break;
                case 6: // DATETIME
                {
                    DATETIME31 = input.LT(1);
                    match(this.input, 17, FOLLOW_DATETIME_in_atom3620);

                    atomicLineNumber = DATETIME31.getLine();
                    retval.dataType = this.verifyDateTime(
                            DATETIME31.getText().substring(1,
                                    DATETIME31.getText().length() - 3),
                            DATETIME31.getLine(), DATETIME31.getText(),
                            DATETIME31);
                }
                    break;
                case 7: // v= LOCAL_VARIABLE
                {
                    v = input.LT(1);
                    match(this.input, 4, FOLLOW_LOCAL_VARIABLE_in_atom3651);

                    atomicLineNumber = v.getLine();
                    Symbol var = registerSymbol(
                            Symbol.SYMTYPE_LOCAL_VARIABLE, v.getText(), v
                                    .getLine(), Symbol.DATATYPE_UNKNOWN,
                            (List) null, (Map) null);
                    // cannot use as scalar
                    if (var.isArray()) {
                        emitMessage(
                                v.getLine(),
                                "rule local variable " + v.getText()
                                        + " is used as both an array and a scalar variable",
                                29);
                    }

                    // Local and list variables can only reach the WHERE clause through %VALUE, so
                    // outside it they are recorded in badWheres.
                    if (!inValue) {
                        this.badWheres.add("Rule local variable "
                                            + v.getText());
                    }

                    retval.dataType = var.getDataType();
                }
                    break;
                case 8: // LIST_VARIABLE
                {
                    LIST_VARIABLE32 = input.LT(1);
                    match(this.input, 11, FOLLOW_LIST_VARIABLE_in_atom3680);

                    atomicLineNumber = LIST_VARIABLE32.getLine();
                    Symbol var = registerSymbol(Symbol.SYMTYPE_LIST_VARIABLE,
                            LIST_VARIABLE32.getText(), LIST_VARIABLE32.getLine(),
                            Symbol.DATATYPE_UNKNOWN,(List) null,
                            this.legalVariableMap);
                    if (!inValue)
                        this.badWheres.add("List variable "
                                + LIST_VARIABLE32.getText());

                    retval.dataType = var.getDataType();
                }
                    break;
                case 9: // g= IDENTIFIER
                {
                    g = input.LT(1);
                    match(this.input, 7, FOLLOW_IDENTIFIER_in_atom3711);

                    atomicLineNumber = g.getLine();
                    Symbol var = registerSymbol(
                            Symbol.SYMTYPE_GLOBAL_VARIABLE, g.getText(), g
                                    .getLine(), Symbol.DATATYPE_UNKNOWN,
                            (List) null, this.legalVariableMap);
                    // TODO this treatment might not apply to a global
                    // variable used on LHS of user AS
                    if (!inValue && inActionHighlightWhere) {
                        // These checks apply only inside %ACTION_HIGHLIGHT_WHERE and outside
                        // %VALUE. Names starting with rrr or rur are recorded as unusable in the
                        // WHERE clause.
                        if (g.getText().startsWith("rrr")
                                || g.getText().startsWith("rur")) // these
                                                                    // are only
                                                                    // wrappable
                                                                    // using
                                                                    // %VALUE
                            this.badWheres.add("Rule response variable outside %VALUE "
                                    + g.getText());
                        else if (g.getText().startsWith("_u_")) {
                            // solve variable name disconnect, whereby name is
                            // prefixed with _u_, lest we have just
                            // _u, itself an error
                            g.setText(var.getFieldName());
                        } else if (g.getText().startsWith("_"))
                             // catch bad user variable names
                            this.badWheres.add("User variable outside %VALUE "
                                    + g.getText());
                    }

                    retval.dataType = var.getDataType();
                }
                    break;
                case 10: // m= '%get' LEFT_PARENTHESIS LOCAL_VARIABLE ',' expression RIGHT_PARENTHESIS
                {
                    m = input.LT(1);
                    match(this.input, 86, FOLLOW_86_in_atom3742);

                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom3744);

                    LOCAL_VARIABLE34 = input.LT(1);
                    this.match(this.input, 4, FOLLOW_LOCAL_VARIABLE_in_atom3746);

                    this.match(this.input, 27, FOLLOW_27_in_atom3748);

                    // Every pushFollow before a nested expression() call is matched by _fsp--
                    // after it. Dropping either leaves the follow stack used for error recovery
                    // out of step.
                    pushFollow(FOLLOW_expression_in_atom3750);
                    expression35 = this.expression();
                    _fsp--;

                    RIGHT_PARENTHESIS33 = input.LT(1);
                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom3752);

                    this.atomicLineNumber = RIGHT_PARENTHESIS33.getLine();
                    // warn against referencing undeclared array
                    Symbol var = this.registerSymbol(
                            Symbol.SYMTYPE_LOCAL_VARIABLE,
                            LOCAL_VARIABLE34.getText(),
                            LOCAL_VARIABLE34.getLine(), expression35.dataType,
                            (List) null, (Map) null);
                    // An undeclared array is only reported. Parsing continues, and the result type
                    // falls back to whatever the symbol carries.
                    if (!var.isArray()) { // bark loudly
                        this.emitMessage(LOCAL_VARIABLE34.getLine(),
                                "local variable " + var.getName()
                                        + " in %GET macro has not been declared as an array using %DeclareArray()",
                                39);
                    } else { // set the subscript symbols as updated
                        List arrayElements = var.getArrayElements();

                        Symbol element;
                        // The registration sits in the loop's update clause, so it runs once for
                        // each element after the element is fetched. An empty element list
                        // registers nothing.
                        for (Iterator i = arrayElements.iterator(); i
                                .hasNext(); this.registerSymbol(element
                                .getSymbolType(), element.getName(),
                                LOCAL_VARIABLE34.getLine(), expression35.dataType,
                                (List) null, legalVariableMap)) {
                            element = (Symbol) i.next();
                        }
                    } // an array

                    // return type is carried in the macro, only
                    int returnType = var.getDataType() == Symbol.DATATYPE_NUMERIC ? Signature.SIGTYPE_RETURNS_NUM
                            : (var.getDataType() == Symbol.DATATYPE_STRING ? Signature.SIGTYPE_RETURNS_STR
                                    : Signature.SIGTYPE_RETURNS_UNK);
                    this.registerSignature(returnType, m.getText(), m
                            .getLine(), (List) null, this.legalMacroMap);

                    this.complainWhenNotNumeric(LOCAL_VARIABLE34.getLine(),
                            expression35.dataType, this.input
                                        .toString(expression35.start, expression35.stop));

                    this.badWheres.add("Array access "
                            + m.getText().toUpperCase());
                    retval.dataType = var.getDataType();
                }
                    break;
                case 11: // m= '%hasrulefired' LEFT_PARENTHESIS RULE_ID RIGHT_PARENTHESIS
                {
                    m = input.LT(1);
                    match(this.input, 87, FOLLOW_87_in_atom3783);

                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom3785);

                    RULE_ID37 = input.LT(1);
                    this.match(this.input, 19, FOLLOW_RULE_ID_in_atom3787);

                    RIGHT_PARENTHESIS36 = input.LT(1);
                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom3789);

                    this.atomicLineNumber = RIGHT_PARENTHESIS36.getLine();
                    // normalize the rule ID
                    String rid = '#'
                            + RULE_ID37.getText().replaceAll("^#(a|v|q)*0*",
                                    "");
                    // validate legal fire check rule
                    if (!this.legalFireCheckRuleSet.contains(rid)) {
                        // An illegal ID is only reported, not added to fireCheckRuleSet. The macro
                        // signature below is still registered either way.
                        emitMessage(m.getLine(),
                                rid
                                        + " is not a legal rule ID for %HasRuleFired in "
                                        + this.workflow + "."
                                        + " Legal rules are: "
                                        + this.legalFireCheckRuleSet, 30);
                    } else
                        this.fireCheckRuleSet.add(rid);
                    this.registerSignature(Signature.SIGTYPE_RETURNS_NUM, m
                            .getText(), m.getLine(), (List) null,
                            this.legalMacroMap);

                    this.badWheres.add("Firing check macro "
                            + m.getText().toUpperCase());
                    retval.dataType = Symbol.DATATYPE_NUMERIC;
                    this.debug(5, "HasRuleFired: " + rid);
                }
                    break;
                case 12: // (m= ANY_FIRE_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS | m= ANY_FIRE_MAC )
                {
                    // ANY_FIRE_MAC may be written with an empty pair of parentheses or bare. The
                    // token after it decides which form applies, and both forms are handled the
                    // same afterwards.
                    int alt21 = 2;
                    int LA21_0 = this.input.LA(1);

                    if (LA21_0 == 20) {
                        int LA21_1 = this.input.LA(2);

                        if (LA21_1 == 6) {
                            alt21 = 1;
                        } else if (LA21_1 == 8
                                || LA21_1 >= 25 && LA21_1 <= 27
                                || LA21_1 >= 33 && LA21_1 <= 34
                                || LA21_1 == 38
                                || LA21_1 == 45
                                || LA21_1 >= 60 && LA21_1 <= 85) {
                            alt21 = 2;
                        } else {
                            NoViableAltException nvae = new NoViableAltException(
                                    "1821:8: (m= ANY_FIRE_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS | m= ANY_FIRE_MAC )",
                                    34, 1, this.input);
                            throw nvae;
                        }
                    } else {
                        NoViableAltException nvae = new NoViableAltException(
                                "1821:8: (m= ANY_FIRE_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS | m= ANY_FIRE_MAC )",
                                34, 0, this.input);
                        throw nvae;
                    }

                    switch (alt21) {
                        case 1: // m= ANY_FIRE_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS
                        {
                            m = input.LT(1);
                            this.match(this.input, 20,
                                    FOLLOW_ANY_FIRE_MAC_in_atom3823);

                            this.match(this.input, 6,
                                    FOLLOW_LEFT_PARENTHESIS_in_atom3825);

                            this.match(this.input, 8,
                                    FOLLOW_RIGHT_PARENTHESIS_in_atom3827);
                        }
                            break;
                        case 2: // m= ANY_FIRE_MAC
                        {
                            m = input.LT(1);
                            this.match(this.input, 20,
                                    FOLLOW_ANY_FIRE_MAC_in_atom3852);
                        }
                            break;
                    }

                    this.atomicLineNumber = m.getLine();
                    this.registerSignature(Signature.SIGTYPE_RETURNS_NUM, m
                            .getText(), m.getLine(), (List) null,
                            this.legalMacroMap);
                    retval.dataType = Symbol.DATATYPE_NUMERIC;

                    this.badWheres.add("Firing check macro "
                            + m.getText().toUpperCase());

                    this.debug(5, "HasAnyRuleFired");
                }
                    break;
                case 13: // f= IDENTIFIER LEFT_PARENTHESIS ( ARRAY_ELEMENTS | (e1= expression ( ',' e2= expression )* )? )
                         // RIGHT_PARENTHESIS
                {
                    f = input.LT(1);
                    this.match(this.input, 7, FOLLOW_IDENTIFIER_in_atom3899);

                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom3902);

                    int alt18 = 2;
                    int LA18_0 = this.input.LA(1);

                    if (LA18_0 == 21) {
                        alt18 = 1;
                    } else if (LA18_0 == 4
                            || LA18_0 >= 6 && LA18_0 <= 8
                            || LA18_0 >= 10 && LA18_0 <= 11
                            || LA18_0 >= 14 && LA18_0 <= 18 || LA18_0 == 20
                            || LA18_0 == 45 || LA18_0 >= 64 && LA18_0 <= 65
                            || LA18_0 == 82 || LA18_0 >= 86 && LA18_0 <= 89
                            || LA18_0 >= 91 && LA18_0 <= 94 || LA18_0 >= 98
                            && LA18_0 <= 101) {
                        alt18 = 2;
                    } else {
                        NoViableAltException nvae = new NoViableAltException(
                                "1836:39: ( ARRAY_ELEMENTS | (e1= expression ( ',' e2= expression )* )? )",
                                37, 0, this.input);
                        throw nvae;
                    }

                    switch (alt18) {
                        case 1: // ARRAY_ELEMENTS
                        {
                            ARRAY_ELEMENTS39 = input.LT(1);
                            this.match(this.input, 21,
                                    FOLLOW_ARRAY_ELEMENTS_in_atom3947);
                        }
                            break;
                        case 2: // (e1= expression ( ',' e2= expression )* )?
                        {
                            int alt17 = 2;
                            int LA17_0 = this.input.LA(1);

                            if (LA17_0 == 4
                                    || LA17_0 >= 6 && LA17_0 <= 7
                                    || LA17_0 >= 10 && LA17_0 <= 11
                                    || LA17_0 >= 14 && LA17_0 <= 18 || LA17_0 == 20
                                    || LA17_0 == 45
                                    || LA17_0 >= 64 && LA17_0 <= 65
                                    || LA17_0 == 82 || LA17_0 >= 86
                                    && LA17_0 <= 89 || LA17_0 >= 91
                                    && LA17_0 <= 94 || LA17_0 >= 98
                                    && LA17_0 <= 101) {
                                alt17 = 1;
                            }

                            switch (alt17) {
                                case 1: // e1= expression ( ',' e2= expression )*
                                {
                                    this.pushFollow(FOLLOW_expression_in_atom4039);
                                    e1 = this.expression();
                                    _fsp--;

                                    ((List) (this.atomStack.peek())).add(
                                            new Integer(e1.dataType));

                                    // ( ',' e2= expression )*
                                    loop16:
                                    do {
                                        int alt16 = 2;
                                        int LA16_0 = this.input.LA(1);

                                        if (LA16_0 == 27) {
                                            alt16 = 1;
                                        }

                                        switch (alt16) {
                                            case 1: // ',' e2= expression
                                            {
                                                this.match(this.input, 27, FOLLOW_27_in_atom4088);

                                                this.pushFollow(FOLLOW_expression_in_atom4092);
                                                e2 = this.expression();
                                                _fsp--;

                                                ((List) (this.atomStack.peek())).add(
                                                        new Integer(e2.dataType));
                                            }
                                                break;
                                            default:
                                                break loop16;
                                        }
                                    } while (true);
                                }
                                    break;
                            }

                        }
                            break;
                    }

                    RIGHT_PARENTHESIS38 = input.LT(1);
                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom4204);

                    this.atomicLineNumber = RIGHT_PARENTHESIS38.getLine();
                    Signature funcDef;
                    // ARRAY_ELEMENTS is non-null only when the argument was written as an array
                    // reference. substring(2) drops the two-character prefix, so &&arr is looked
                    // up as arr, and the message puts && back.
                    if (ARRAY_ELEMENTS39 != null) { // warn against array
                                                    // that is not declared
                        Symbol var = this.registerSymbol(
                                Symbol.SYMTYPE_LOCAL_VARIABLE,
                                ARRAY_ELEMENTS39.getText().substring(2),
                                ARRAY_ELEMENTS39.getLine(),
                                Symbol.DATATYPE_NUMERIC, (List) null,
                                (Map) null);
                        if (!var.isArray()) { // bark loudly
                            this.emitMessage(ARRAY_ELEMENTS39.getLine(),
                                    "local variable &&" + var.getName()
                                            + " has not been declared as an array using %DeclareArray()",
                                    34);
                        } else {
                            // check if the array can be used within the function name
                            if (!STAT_FUNCTIONS
                                    .contains(f.getText().toUpperCase()))
                                emitMessage(
                                        f.getLine(),
                                        "array reference "
                                                + var.getName()
                                                + " is not a legal argument for function "
                                                + f.getText().toUpperCase(), 36);

                            List arrayElements = var.getArrayElements();

                            Symbol element;
                            for (Iterator i = arrayElements.iterator(); i
                                    .hasNext(); this.registerSymbol(element
                                    .getSymbolType(), element.getName(),
                                    ARRAY_ELEMENTS39.getLine(),
                                    Symbol.DATATYPE_NUMERIC, (List) null,
                                    this.legalVariableMap)) {
                                element = (Symbol) i.next();
                            }
                        } // is array

                        // The array form always registers a numeric return and no argument list.
                        // The conventional form below passes the argument types collected on
                        // atomStack, and the return type comes from the resulting signature.
                        funcDef = this.registerSignature(Signature.SIGTYPE_RETURNS_NUM,
                                f.getText(), f.getLine(), (List) null,
                                this.legalFunctionMap);
                    } else { // conventional function reference
                        funcDef = this.registerSignature(
                                Signature.SIGTYPE_RETURNS_UNK,
                                f.getText(), f.getLine(),
                                (List) this.atomStack.peek(),
                                this.legalFunctionMap);
                    }

                    // Inside %ACTION_HIGHLIGHT_WHERE, the function name is translated through
                    // legalWhereFunctions using its lowercase name. Functions missing from that
                    // map make the whole call unusable in the WHERE clause.
                    if (this.inActionHighlightWhere) {
                        // check if function appears in legal database functions
                        String databaseFunction = (String) legalWhereFunctions
                                .get(f.getText().toLowerCase());
                        if (databaseFunction == null) {
                            // designate the entire function and its arguments as unsafe to push to the database
                            this.badWheres.add("Function call "
                                    + f.getText().toUpperCase());
                        } else if (databaseFunction.equals("locate")) {
                            // LOCATE takes its two arguments in reverse order
                            f.setText("LOCATE("
                                    + this.input.toString(e2.start,
                                            e2.stop)+ ","
                                    + this.input.toString(e1.start,
                                            e1.stop)+ ")"+ "@hideNextBytesForLength@"
                                    + Z5_FORMAT.format(3 + this.input.toString(e1.start,
                                                e1.stop).length()
                                            + this.input.toString(e2.start,
                                                    e2.stop).length()));
                        } else {
                            // Every other mapped function is renamed to its uppercase database
                            // name, and its argument text is kept as written.
                            f.setText(databaseFunction.toUpperCase());
                        }
                    }

                    retval.dataType = funcDef.getReturnType();
                    this.debug(5, "Function: " + funcDef);
                }
                    break;
                case 14: // f= 'sum' LEFT_PARENTHESIS ( ARRAY_ELEMENTS | (e1= expression ( ',' e2= expression )* )? )
                         // RIGHT_PARENTHESIS
                {
                    f = input.LT(1);
                    this.match(this.input, 88, FOLLOW_88_in_atom4240);

                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom4263);

                    int alt19 = 2;
                    int LA19_0 = this.input.LA(1);

                    if (LA19_0 == 21) {
                        alt19 = 1;
                    } else if (LA19_0 == 4
                            || LA19_0 >= 6 && LA19_0 <= 8
                            || LA19_0 >= 10 && LA19_0 <= 11
                            || LA19_0 >= 14 && LA19_0 <= 18 || LA19_0 == 20
                            || LA19_0 == 45 || LA19_0 >= 64 && LA19_0 <= 65
                            || LA19_0 == 82 || LA19_0 >= 86 && LA19_0 <= 89
                            || LA19_0 >= 91 && LA19_0 <= 94 || LA19_0 >= 98
                            && LA19_0 <= 101) {
                        alt19 = 2;
                    } else {
                        NoViableAltException nvae = new NoViableAltException(
                                "1895:39: ( ARRAY_ELEMENTS | (e1= expression ( ',' e2= expression )* )? )",
                                40, 0, this.input);
                        throw nvae;
                    }

                    switch (alt19) {
                        case 1: // ARRAY_ELEMENTS
                        {
                            ARRAY_ELEMENTS41 = input.LT(1);
                            this.match(this.input, 21,
                                    FOLLOW_ARRAY_ELEMENTS_in_atom4308);
                        }
                            break;
                        case 2: // (e1= expression ( ',' e2= expression )* )?
                        {
                            int alt20 = 2;
                            int i = this.input.LA(1);

                            if (i == 4
                                    || i >= 6 && i <= 7
                                    || i >= 10 && i <= 11
                                    || i >= 14 && i <= 18 || i == 20
                                    || i == 45 || i >= 64
                                    && i <= 65 || i == 82 || i >= 86
                                    && i <= 89 || i >= 91 && i <= 94
                                    || i >= 98 && i <= 101) {
                                alt20 = 1;
                            }

                            switch (alt20) {
                                case 1: // e1= expression ( ',' e2= expression )*
                                {
                                    this.pushFollow(FOLLOW_expression_in_atom4400);
                                    e1 = this.expression();
                                    _fsp--;

                                    ((List) (this.atomStack.peek())).add(
                                            new Integer(e1.dataType));

                                    // ( ',' e2= expression )*
                                    loop16:
                                    do {
                                        int alt15 = 2;
                                        int LA15_0 = this.input.LA(1);

                                        if (LA15_0 == 27) {
                                            alt15 = 1;
                                        }

                                        switch (alt15) {
                                            case 1: // ',' e2= expression
                                            {
                                                this.match(this.input, 27, FOLLOW_27_in_atom4449);

                                                this.pushFollow(FOLLOW_expression_in_atom4453);
                                                e2 = this.expression();
                                                _fsp--;

                                                ((List) (this.atomStack.peek())).add(
                                                        new Integer(e2.dataType));
                                            }
                                                break;
                                            default:
                                                break loop16;
                                        }
                                    } while (true);
                                }
                                    break;
                            }

                        }
                            break;
                    }

                    RIGHT_PARENTHESIS40 = input.LT(1);
                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom4565);

                    this.atomicLineNumber = RIGHT_PARENTHESIS40.getLine();
                    Signature funcDef;
                    if (ARRAY_ELEMENTS41 != null) { // warn against array
                                                    // that is not declared
                        Symbol var = this.registerSymbol(
                                Symbol.SYMTYPE_LOCAL_VARIABLE,
                                ARRAY_ELEMENTS41.getText().substring(2),
                                ARRAY_ELEMENTS41.getLine(),
                                Symbol.DATATYPE_NUMERIC, (List) null,
                                (Map) null);
                        if (!var.isArray()) { // bark loudly
                            this.emitMessage(ARRAY_ELEMENTS41.getLine(),
                                    "local variable &&" + var.getName()
                                            + " has not been declared as an array using %DeclareArray()",
                                    34);
                        } else {
                            // check if the array can be used within the function name
                            if ( ! STAT_FUNCTIONS.contains(f.getText().toUpperCase()) )
                                emitMessage(
                                        f.getLine(),
                                        "array reference "
                                                + var.getName()
                                                + " is not a legal argument for function "
                                                + f.getText().toUpperCase(), 36);

                            List arrayElements = var.getArrayElements();

                            Symbol element;
                            for (Iterator i = arrayElements.iterator(); i
                                    .hasNext(); this.registerSymbol(element
                                    .getSymbolType(), element.getName(),
                                    ARRAY_ELEMENTS41.getLine(),
                                    Symbol.DATATYPE_NUMERIC, (List) null,
                                    this.legalVariableMap)) {
                                element = (Symbol) i.next();
                            }
                        } // is array

                        funcDef = this.registerSignature(Signature.SIGTYPE_RETURNS_NUM,
                                f.getText(), f.getLine(), (List) null,
                                this.legalFunctionMap);
                    } else { // conventional function reference
                        funcDef = this.registerSignature(
                                Signature.SIGTYPE_RETURNS_UNK,
                                f.getText(), f.getLine(),
                                (List) this.atomStack.peek(),
                                this.legalFunctionMap);
                    }

                    // The function form of sum is always recorded in badWheres, and it gets no
                    // database-name translation inside %ACTION_HIGHLIGHT_WHERE.
                    badWheres.add("Macro invocation " + f.getText().toUpperCase());
                    retval.dataType = funcDef.getReturnType();
                    this.debug(5, "Function: " + funcDef);
                }
                    break;
                case 15: // f= 'input' LEFT_PARENTHESIS e= expression ',' ( '??' )?
                         // ( SAS_FORMAT_OR_INFORMAT | SAS_INFORMAT ) RIGHT_PARENTHESIS
                {
                    f = input.LT(1);
                    this.match(this.input, 89, FOLLOW_89_in_atom4593);

                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom4595);

                    this.pushFollow(FOLLOW_expression_in_atom4600);
                    e = this.expression();
                    _fsp--;

                    this.match(this.input, 27, FOLLOW_27_in_atom4602);

                    // The optional ?? token (type 90) comes between the comma and the informat.
                    int alt22 = 2;
                    int LA22_0 = this.input.LA(1);

                    if (LA22_0 == 90) {
                        alt22 = 1;
                    }

                    switch (alt22) {
                        case 1: // '??'
                        {
                            this.match(this.input, 90, FOLLOW_90_in_atom4604);
                        }
                            break;
                    }

                    // The informat must be one of the two token types allowed by the rule,
                    // SAS_FORMAT_OR_INFORMAT or SAS_INFORMAT. Any other token raises
                    // MismatchedSetException after recovery is attempted.
                    if (this.input.LA(1) != 12 && this.input.LA(1) != 22) {
                        MismatchedSetException mse = new MismatchedSetException(
                                (BitSet) null, this.input);
                        this.recoverFromMismatchedSet(this.input, mse,
                                FOLLOW_set_in_atom4607);
                        throw mse;
                    }

                    this.input.consume();
                    // Consuming a matched set token ends any error-recovery mode, as match()
                    // would.
                    errorRecovery = false;
                    RIGHT_PARENTHESIS42 = input.LT(1);
                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom4614);

                    this.atomicLineNumber = RIGHT_PARENTHESIS42.getLine();
                    Signature funcDef = this.registerSignature(
                            Signature.SIGTYPE_RETURNS_NUM,
                            f.getText(), f.getLine(), (List) null,
                            this.legalFunctionMap);
                    // input expects a character argument. Any other type only produces message 65,
                    // and the result is still numeric.
                    if (e.dataType != Symbol.DATATYPE_STRING) {
                        emitMessage(
                                f.getLine(),
                                "converting "
                                        + Symbol.getDataTypeLabel(e.dataType)
                                        + " value to "
                                        + Symbol.getDataTypeLabel(Symbol.DATATYPE_STRING)
                                        + " value for "
                                        + f.getText(), 65);
                    }

                    this.badWheres.add("Function call "
                            + f.getText().toUpperCase());
                    retval.dataType = funcDef.getReturnType();
                    this.debug(5, "Input: " + funcDef);
                }
                    break;
                case 16: // f= 'put' LEFT_PARENTHESIS e= expression ',' ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT )
                         // RIGHT_PARENTHESIS
                {
                    f = input.LT(1);
                    this.match(this.input, 91, FOLLOW_91_in_atom4642);

                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom4644);

                    this.pushFollow(FOLLOW_expression_in_atom4649);
                    e = this.expression();
                    _fsp--;

                    this.match(this.input, 27, FOLLOW_27_in_atom4651);

                    // put accepts only token types 12 and 13, the two format alternatives named in
                    // the rule.
                    if (this.input.LA(1) < 12
                            || this.input.LA(1) > 13) {
                        MismatchedSetException mse = new MismatchedSetException(
                                (BitSet) null, this.input);
                        this.recoverFromMismatchedSet(this.input, mse,
                                FOLLOW_set_in_atom4653);
                        throw mse;
                    }

                    this.input.consume();
                    errorRecovery = false;
                    RIGHT_PARENTHESIS43 = input.LT(1);
                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom4660);

                    this.atomicLineNumber = RIGHT_PARENTHESIS43.getLine();
                    Signature funcDef = this.registerSignature(
                            Signature.SIGTYPE_RETURNS_STR, f
                                    .getText(), f.getLine(),
                            (List) null, this.legalFunctionMap);
                    // put expects a numeric argument. Otherwise message 70 is emitted, and the
                    // result is still a string.
                    if (e.dataType != Symbol.DATATYPE_NUMERIC) {
                        emitMessage(
                                f.getLine(),
                                "converting "
                                        + Symbol.getDataTypeLabel(e.dataType)
                                        + " value to "
                                        + Symbol.getDataTypeLabel(Symbol.DATATYPE_NUMERIC)
                                        + " value for "
                                        + f.getText(), 70);
                    }

                    this.badWheres.add("Function call "
                            + f.getText().toUpperCase());
                    retval.dataType = funcDef.getReturnType();
                    this.debug(5, "Input: " + funcDef);
                }
                    break;
                case 17: // f= ( 'hbound' | 'lbound' ) LEFT_PARENTHESIS LOCAL_VARIABLE RIGHT_PARENTHESIS
                {
                    f = this.input.LT(1);
                    // hbound and lbound share one alternative. The matched token's own text
                    // decides which function is registered.
                    if (this.input.LA(1) >= 92 && this.input.LA(1) <= 93) {
                        this.input.consume();
                        errorRecovery = false;
                        this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom4694);

                        LOCAL_VARIABLE44 = input.LT(1);
                        this.match(this.input, 4, FOLLOW_LOCAL_VARIABLE_in_atom4697);

                        this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom4700);

                        this.atomicLineNumber = f.getLine();
                        // TODO does not register subscripts properly? register like HasRuleFired()?
                        Symbol var = this.registerSymbol(
                                Symbol.SYMTYPE_LOCAL_VARIABLE,
                                LOCAL_VARIABLE44.getText(), LOCAL_VARIABLE44
                                        .getLine(), Symbol.DATATYPE_UNKNOWN,
                                (List) null, (Map) null);
                        if (!var.isArray()) { // bark loudly
                            this.emitMessage(LOCAL_VARIABLE44.getLine(),
                                    "local variable " + var.getName()
                                            + " has not been declared as an array using %DeclareArray()",
                                    35);
                        }

                        Signature funcDef = this.registerSignature(
                                Signature.SIGTYPE_RETURNS_NUM, f.getText(),
                                f.getLine(), (List) null, this.legalFunctionMap);

                        this.badWheres.add("Function call "
                                + f.getText().toUpperCase());
                        retval.dataType = funcDef.getReturnType();
                        this.debug(5, "Input: " + funcDef);
                        // This break leaves the switch on success. The mismatch below is reached
                        // only if the lookahead token is not hbound or lbound.
                        break;
                    }

                    MismatchedSetException mse = new MismatchedSetException(
                            (BitSet) null, this.input);
                    this.recoverFromMismatchedSet(this.input, mse,
                            FOLLOW_set_in_atom4688);
                    throw mse;
                }
                case 18: // m= '%indexarray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' e= expression RIGHT_PARENTHESIS
                {
                    m = input.LT(1);
                    this.match(this.input, 94, FOLLOW_94_in_atom4728);

                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom4731);

                    LOCAL_VARIABLE45 = input.LT(1);
                    this.match(this.input, 4, FOLLOW_LOCAL_VARIABLE_in_atom4734);

                    this.match(this.input, 27, FOLLOW_27_in_atom4736);

                    this.pushFollow(FOLLOW_expression_in_atom4740);
                    e = this.expression();
                    _fsp--;

                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom4743);

                    this.atomicLineNumber = m.getLine();
                    // As with %GET, the array is registered with the index expression's type, and
                    // each element is marked with that type.
                    Symbol var = this.registerSymbol(
                            Symbol.SYMTYPE_LOCAL_VARIABLE,
                            LOCAL_VARIABLE45.getText(), LOCAL_VARIABLE45
                                    .getLine(), e.dataType, (List) null,
                            (Map) null);
                    if (!var.isArray()) { // bark loudly
                        this.emitMessage(LOCAL_VARIABLE45.getLine(),
                                "local variable " + var.getName()
                                        + " has not been declared as an array using %DeclareArray()",
                                35);
                    } else { // set the subscript symbols as updated
                        List arrayElements = var.getArrayElements();

                        Symbol element;
                        for (Iterator i = arrayElements.iterator(); i
                                .hasNext(); this.registerSymbol(element
                                .getSymbolType(), element.getName(),
                                LOCAL_VARIABLE45.getLine(), e.dataType,
                                (List) null, this.legalVariableMap)) {
                            element = (Symbol) i.next();
                        }
                    } // an array

                    this.registerSignature(Signature.SIGTYPE_RETURNS_NUM, m
                            .getText(), m.getLine(), (List) null,
                            this.legalMacroMap);

                    this.badWheres.add("Macro call " + (f != null? f.getText().toUpperCase(): "null"));
                    retval.dataType = Symbol.DATATYPE_NUMERIC;
                }
                    break;
                case 19: // m= 'sum' LEFT_PARENTHESIS 'of' LOCAL_VARIABLE '{' '*' '}' RIGHT_PARENTHESIS
                {
                    m = input.LT(1);
                    this.match(this.input, 88, FOLLOW_88_in_atom4774);

                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom4776);

                    // The array form of sum takes the exact token sequence sum ( of name { * } ).
                    // Each token is matched in order and nothing between them is optional.
                    this.match(this.input, 95, FOLLOW_95_in_atom4778);

                    LOCAL_VARIABLE47 = input.LT(1);
                    this.match(this.input, 4, FOLLOW_LOCAL_VARIABLE_in_atom4780);

                    this.match(this.input, 96, FOLLOW_96_in_atom4782);

                    this.match(this.input, 83, FOLLOW_83_in_atom4784);

                    this.match(this.input, 97, FOLLOW_97_in_atom4786);

                    RIGHT_PARENTHESIS46 = input.LT(1);
                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom4788);

                    this.atomicLineNumber = RIGHT_PARENTHESIS46.getLine();
                    Symbol var = this.registerSymbol(
                            Symbol.SYMTYPE_LOCAL_VARIABLE,
                            LOCAL_VARIABLE47.getText(), LOCAL_VARIABLE47
                                    .getLine(), Symbol.DATATYPE_NUMERIC,
                            (List) null, (Map) null);
                    if (!var.isArray()) { // bark loudly
                        this.emitMessage(LOCAL_VARIABLE47.getLine(),
                                "local variable "+ var.getName()
                                        + " in SUM function has not been declared as an array using %DeclareArray()",
                                81);
                    } else { // set the subscript symbols as updated
                        List arrayElements = var.getArrayElements();

                        Symbol element;
                        for (Iterator i = arrayElements.iterator(); i
                                .hasNext(); this.registerSymbol(element
                                .getSymbolType(), element.getName(),
                                LOCAL_VARIABLE47.getLine(),
                                Symbol.DATATYPE_NUMERIC, (List) null,
                                this.legalVariableMap)) {
                            element = (Symbol) i.next();
                        }
                    } // an array

                    int returnType = Signature.SIGTYPE_RETURNS_NUM;
                    this.registerSignature(returnType, m.getText(), m
                            .getLine(), (List) null, this.legalFunctionMap);

                    this.badWheres.add("Function call "
                            + m.getText().toUpperCase());
                    // The result is the array symbol's data type. The array was registered as
                    // numeric just above.
                    retval.dataType = var.getDataType();
                }
                    break;
                case 20: // m= '%value' LEFT_PARENTHESIS e= expression RIGHT_PARENTHESIS
                {
                    m = input.LT(1);
                    this.match(this.input, 98, FOLLOW_98_in_atom4819);

                    // inValue is set before the argument is parsed, so atoms nested inside %VALUE
                    // skip the "outside %VALUE" badWheres entries. It is cleared again once the
                    // argument and its rewriting are done.
                    this.inValue = true;
                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom4823);

                    this.pushFollow(FOLLOW_expression_in_atom4827);
                    e = this.expression();
                    _fsp--;

                    RIGHT_PARENTHESIS48 = input.LT(1);
                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom4829);

                    this.atomicLineNumber = RIGHT_PARENTHESIS48.getLine();
                    /*
                     * flag an error when the argument is not an identifier.
                     */
                    String varName = this.input.toString(e.start, e.stop).toUpperCase();
                    // This check fails when the name is unknown to both the legal variable map and
                    // the symbol table. It also fails when the text starts with a digit or a
                    // quote, which catches a literal passed where a variable name is expected.
                    // varName is uppercased, so only uppercase keys in those maps can match it.
                    if ((!this.legalVariableMap.containsKey(varName) && !this.symbolTable.containsKey(varName))
                            || (varName.matches("^([1234567890]|').*") && !varName.startsWith("&RULE"))) {
                        emitMessage(atomicLineNumber,
                                m.getText().toUpperCase()
                                        + "() must specify a single defined variable name as its argument", 89);
                    }

                    /*
                     * register signature of the macro
                     */
                    int returnType = (e.dataType == Symbol.DATATYPE_NUMERIC ? Signature.SIGTYPE_RETURNS_NUM
                            : (e.dataType == Symbol.DATATYPE_STRING ? Signature.SIGTYPE_RETURNS_STR
                                    : Signature.SIGTYPE_RETURNS_UNK));
                    this.registerSignature(returnType, m.getText(), m
                            .getLine(), (List) null, this.legalMacroMap);

                    /*
                     * flag the macro when it is not in the correct place
                     */
                    if (!this.inActionHighlightWhere) {
                        // %VALUE outside %ACTION_HIGHLIGHT_WHERE is reported but still registered
                        // and rewritten.
                        emitMessage(atomicLineNumber, m.getText().toUpperCase()
                                + "() is valid only in macro %ACTION_HIGHLIGHT_WHERE", 91);
                    }

                    /*
                     * convert into expression_arg_N and attach a flag specifying the number of
                     * characters to hide
                     */
                    Symbol varSymbol = (Symbol) this.symbolTable.get(varName);
                    // When the variable has no symbol-table entry, the token text is left
                    // unchanged and only the message above reports the problem.
                    if (varSymbol != null) {
                        String fmt = varSymbol.getFormat();
                        // dates and times are wrapped in the database function of the same name
                        if (!StringUtil.isEmptyIgnoreSpace(fmt) && "DATE TIME DATETIME".contains(fmt)) {
                            String function;
                            if (fmt.equals("DATETIME"))
                                function = "TIMESTAMP";
                            else
                                function = fmt;
                            // use the actual format name
                            m.setText(function + "(A.expression_arg_" + ++valueCount + ")"
                                    + "@hideNextBytesForLength@" + Z5_FORMAT.format(2 + input.toString(e.start,
                                            e.stop).length()));
                        } else if (varSymbol.getDataType() == Symbol.DATATYPE_NUMERIC) {
                            // if it is a number variable, we should cast it
                            // to avoid undesirable type conversion
                            m.setText("CAST(A.expression_arg_" + ++valueCount + " AS DECIMAL(22,6))"
                                    + "@hideNextBytesForLength@" + Z5_FORMAT.format(2 + input.toString(e.start,
                                            e.stop).length()));
                        } else {
                            // otherwise, just use the argument
                            m.setText("A.expression_arg_" + ++valueCount + "@hideNextBytesForLength@"
                                    + Z5_FORMAT.format(2 + input.toString(e.start, e.stop).length()));
                        }
                    }

                    /*
                     * annul the flag for next firing of the macro
                     */
                    this.inValue = false;
                    retval.dataType = e.dataType;
                }
                    break;
                case 21: // m= ( '%lookup' | '%listcontains' ) LEFT_PARENTHESIS IDENTIFIER ( ',' e= expression )*
                         // RIGHT_PARENTHESIS
                {
                    m = this.input.LT(1);
                    if (this.input.LA(1) >= 99 && this.input.LA(1) <= 100) {
                        this.input.consume();
                        errorRecovery = false;
                        this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom4877);

                        IDENTIFIER50 = input.LT(1);
                        this.match(this.input, 7, FOLLOW_IDENTIFIER_in_atom4879);

                        // Each extra comma-separated argument adds its type to this atom's list.
                        // The first token that is not a comma must be the closing parenthesis.
                        do {
                            int alt25 = 2;
                            int LA25_0 = this.input.LA(1);

                            if (LA25_0 == 27) {
                                alt25 = 1;
                            }

                            switch (alt25) {
                                case 1: // ',' e= expression
                                {
                                    this.match(this.input, 27, FOLLOW_27_in_atom4897);

                                    this.pushFollow(FOLLOW_expression_in_atom4901);
                                    e = this.expression();
                                    _fsp--;

                                    ((List) (this.atomStack.peek())).add(new Integer(e.dataType));
                                }
                                    break;

                                default:
                                    RIGHT_PARENTHESIS49 = input.LT(1);
                                    this.match(this.input, 8,
                                            FOLLOW_RIGHT_PARENTHESIS_in_atom4909);

                                    this.atomicLineNumber = RIGHT_PARENTHESIS49.getLine();
                                    Signature listDef = this.registerSignature(
                                            Signature.SIGTYPE_LOOKUP_UNK, '@' + IDENTIFIER50.getText(),
                                            RIGHT_PARENTHESIS49.getLine(), (List) this.atomStack.peek(),
                                            this.legalLookupListMap);
                                    // The recorded list names are uppercased, so the same list
                                    // written in different case is recorded once.
                                    this.lookupListsEncountered.add(IDENTIFIER50.getText().toUpperCase());

                                    // The distinction between %lookup and %listcontains rests only
                                    // on whether the macro text contains "lookup", in any case.
                                    boolean isLookup = m.getText().toLowerCase()
                                            .contains("lookup");
                                    // lookup list returns the column type declared in the list signature
                                    // listcontains() always returns a number
                                    int macroSigType = isLookup ? Signature.SIGTYPE_RETURNS_UNK
                                            : Signature.SIGTYPE_RETURNS_NUM;
                                    Signature mac = this.registerSignature(macroSigType,
                                            m.getText(), m.getLine(), (List) null,
                                            this.legalMacroMap);
                                    // force the signature type of the macro
                                    mac.setType(macroSigType);

                                    if (listDef != null) {
                                        // iterate over the columns and erect symbols for them
                                        List<String> colList = listDef.getColumnList();
                                        for (String col : colList) {
                                            // escape variable markers out of columns
                                            if (col.contains("@")) {
                                                // Column names that contain @ become global
                                                // variables named &listvalue.<column>, with the @, $
                                                // and # markers removed. For example, @acct$no
                                                // becomes &listvalue.acctno.
                                                String nakedCol = col.replaceAll("[@\\$#]", "");
                                                // keep at most 28 characters of the column name
                                                int len = Math.min(nakedCol.length(), 28);
                                                nakedCol = nakedCol.substring(0, len);
                                                Symbol var = this.registerSymbol(
                                                        Symbol.SYMTYPE_GLOBAL_VARIABLE,
                                                        "&listvalue." + nakedCol, this.atomicLineNumber,
                                                        Symbol.DATATYPE_UNKNOWN, (List) null, this.legalVariableMap);
                                                // it is an update in the context of the rule that carries out the lookup
                                                var.incrementUpdateCount();
                                            }
                                        }

                                        // When the list is not found, listDef is null, and the
                                        // result is numeric for both macros.
                                        if (isLookup)
                                            retval.dataType = listDef.getReturnType();
                                        else
                                            retval.dataType = Symbol.DATATYPE_NUMERIC;
                                    } else
                                        retval.dataType = Symbol.DATATYPE_NUMERIC;

                                    this.badWheres.add("Macro call "
                                            + (f != null? f.getText().toUpperCase(): "null"));
                                    this.debug(5, "LookList: " + listDef);
                                    // This labelled break leaves the outer alternatives switch. A
                                    // plain break would only leave the inner switch, and the
                                    // do/while would loop forever.
                                    break alternatives;
                            }
                        } while (true);
                    }

                    MismatchedSetException mse = new MismatchedSetException(
                            (BitSet) null, this.input);
                    this.recoverFromMismatchedSet(this.input, mse,
                            FOLLOW_set_in_atom4871);
                    throw mse;
                }
                case 22: // m= '%listvalues' LEFT_PARENTHESIS IDENTIFIER ( ',' e= expression )* RIGHT_PARENTHESIS
                {
                    m = input.LT(1);
                    this.match(this.input, 101, FOLLOW_101_in_atom4950);

                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom4952);

                    IDENTIFIER52 = input.LT(1);
                    this.match(this.input, 7, FOLLOW_IDENTIFIER_in_atom4954);

                    do {
                        int alt26 = 2;
                        int LA26_0 = this.input.LA(1);

                        if (LA26_0 == 27) {
                            alt26 = 1;
                        }

                        switch (alt26) {
                            case 1: // ',' e= expression
                            {
                                this.match(this.input, 27, FOLLOW_27_in_atom4972);

                                this.pushFollow(FOLLOW_expression_in_atom4976);
                                e = this.expression();
                                _fsp--;

                                ((List) (this.atomStack.peek())).add(new Integer(e.dataType));
                            }
                                break;

                            default:
                                RIGHT_PARENTHESIS51 = input.LT(1);
                                this.match(this.input, 8,
                                        FOLLOW_RIGHT_PARENTHESIS_in_atom4984);

                                this.atomicLineNumber = RIGHT_PARENTHESIS51.getLine();
                                Signature listDef = this.registerSignature(
                                        Signature.SIGTYPE_LOOKUP_UNK, '@' + IDENTIFIER52.getText(),
                                        RIGHT_PARENTHESIS51.getLine(), (List) this.atomStack.peek(),
                                        this.legalLookupListMap);
                                this.lookupListsEncountered.add(IDENTIFIER52.getText().toUpperCase());

                                int macroSigType = Signature.SIGTYPE_RETURNS_NUM;
                                Signature mac = this.registerSignature(macroSigType,
                                        "%listvalues", this.atomicLineNumber,
                                        (List) null, this.legalMacroMap);
                                mac.setType(macroSigType);

                                if (listDef != null) {
                                    // iterate over the columns and erect symbols for them
                                    List<String> colList = listDef.getColumnList();
                                    for (String col : colList) {
                                        // escape variable markers out of columns
                                        if (col.contains("@")) {
                                            String nakedCol = col.replaceAll("[@\\$#]", "");
                                            // keep at most 28 characters of the column name
                                            int len = Math.min(nakedCol.length(), 28);
                                            nakedCol = nakedCol.substring(0, len);
                                            Symbol var = this.registerSymbol(
                                                    Symbol.SYMTYPE_GLOBAL_VARIABLE,
                                                    "&listvalue." + nakedCol, this.atomicLineNumber,
                                                    Symbol.DATATYPE_UNKNOWN, (List) null,
                                                    this.legalVariableMap);
                                            // it is an update in the context of the rule that carries out the lookup
                                            var.incrementUpdateCount();

                                        }
                                    }

                                    // %listvalues yields DATATYPE_LIST whether or not the list
                                    // definition was found.
                                    retval.dataType = Symbol.DATATYPE_LIST;

                                } else
                                    retval.dataType = Symbol.DATATYPE_LIST;

                                this.badWheres.add("Macro call " + (f != null?f.getText().toUpperCase(): "null"));
                                this.debug(5, "ListValues: " + listDef);
                                // The labelled break is needed for the same reason as in %lookup:
                                // it ends the loop and the alternative together.
                                break alternatives;
                        }
                    } while (true);
                }

                // A parenthesized expression passes the inner expression's type through unchanged
                // and adds no badWheres entry of its own.
                case 23: // LEFT_PARENTHESIS expression RIGHT_PARENTHESIS
                {
                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom5012);

                    this.pushFollow(FOLLOW_expression_in_atom5014);
                    expression54 = this.expression();
                    _fsp--;

                    RIGHT_PARENTHESIS53 = input.LT(1);
                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom5016);

                    this.atomicLineNumber = RIGHT_PARENTHESIS53.getLine();
                    retval.dataType = expression54.dataType;
                    this.debug(5, "(): " + Symbol.getDataTypeName(retval.dataType)
                            + " ()");
                }
                    break;
            }

            // stop is the last token consumed. Callers rely on start and stop to recover the
            // atom's source text through input.toString(start, stop).
            retval.stop = this.input.LT(-1);

            // pop the argument list pushed above
            this.atomStack.pop();
        } catch (RecognitionException re) {
            this.reportError(re);
            this.recover(this.input, re);
        }

        return retval;
    }
}
