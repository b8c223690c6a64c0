/*
 * Parses rule code by ANTLR recursive descent: ruleCode, statements and statement, then expression
 * down the precedence chain logExpr, comExpr, incExpr, catExpr, pluExpr, mulExpr, unaExpr and
 * powExpr to atom, with each expression level returning a data type for conversion warnings. Along
 * the way registerSymbol and registerSignature fill symbolTable and signatureTable from
 * caller-supplied legal maps, and each problem becomes a string in messages instead of an
 * exception. Callers set the legal maps and options through setters, call ruleCode once, then read
 * results through getters. Per-statement fields are reset around each statement, and inside
 * %action_highlight_where token text is rewritten into SQL and stored in templates.
 */
package com.ralnoro.finserv.creditfraud.rules.recognizer;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.Parser;
import org.antlr.runtime.TokenStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;
import java.text.ParsePosition;
import java.util.Date;
import org.antlr.runtime.Token;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.rules.domain.Argument;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import org.antlr.runtime.IntStream;
import org.antlr.runtime.MismatchedTokenException;
import org.antlr.runtime.MismatchedTreeNodeException;
import org.antlr.runtime.NoViableAltException;
import org.antlr.runtime.ParserRuleReturnScope;
import org.antlr.runtime.RecognitionException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import org.antlr.runtime.CommonToken;
import org.antlr.runtime.EarlyExitException;
import org.antlr.runtime.FailedPredicateException;
import org.antlr.runtime.MismatchedSetException;

/**
 * Extends the ANTLR 3 runtime Parser and overrides emitErrorMessage, recoverFromMismatchedToken
 * and getErrorMessage, so the runtime's own syntax errors land in the same message list as the
 * semantic checks. All parse results live in instance fields that nothing here clears, so results
 * from a second ruleCode call on the same instance would pile onto the first.
 */
public class RuleCodeParser extends Parser {
    /**
     * Display names indexed by token type, which the runtime uses when it formats syntax errors;
     * literal keywords appear in quotes. The bare numbers in the parsing code below can be read
     * against this array: type 25 is '=', 26 is ';', 27 is ',', 9 is ACTION_MAC, and 50 to 53 are
     * the four highlight keywords.
     */
    public static final String[] tokenNames = new String[]{
            "<invalid>", "<EOR>", "<DOWN>", "<UP>", "LOCAL_VARIABLE", "SET_MAC", "LEFT_PARENTHESIS", "IDENTIFIER", "RIGHT_PARENTHESIS", "ACTION_MAC", "STR", "LIST_VARIABLE", "SAS_FORMAT_OR_INFORMAT", "SAS_FORMAT", "NUM",
            "HEX", "DATE", "DATETIME", "TIME", "RULE_ID", "ANY_FIRE_MAC", "ARRAY_ELEMENTS", "SAS_INFORMAT", "WS", "C_COMMENT", "'='", "';'", "','", "'do'", "'end'", "'over'", "'while'", "'until'", "'to'", "'by'",
            "'leave'", "'continue'", "'if'", "'then'", "'else'", "'select'", "'when'", "'otherwise'", "'putlog'", "'%declarearray'", "'-'", "'%shifthistoryarray'", "'tran_date'", "'tran_time'", "'%action_highlight_where'",
            "'highlight_id'", "'highlight_where'", "'link_id'", "'link_where'", "'format'", "'%rul_warn'", "'%sic'", "'attrib'", "'length='", "'$'", "'&'", "'and'", "'|'", "'or'", "'not'", "'~'", "'<'", "'<='", "'>='",
            "'>'", "'lt'", "'le'", "'eq'", "'ge'", "'gt'", "'ne'", "'eq:'", "'ne:'", "'=:'", "'in'", "'in:'", "'||'", "'+'", "'*'", "'/'", "'**'", "'%get'", "'%hasrulefired'", "'sum'", "'input'", "'??'", "'put'", "'hbound'",
            "'lbound'", "'%indexarray'", "'of'", "'{'", "'}'", "'%value'", "'%lookup'", "'%listcontains'", "'%listvalues'"
    };
    /**
     * Symbolic token types that match positions in tokenNames. The parsing methods mostly compare
     * against the literal numbers instead of these names, so any change to a type here has to be
     * matched in every switch and range test below. EOF is the runtime's end-of-input type, -1.
     */
    public static final int ACTION_MAC = 9;
    public static final int RULE_ID = 19;
    public static final int LEFT_PARENTHESIS = 6;
    public static final int WS = 23;
    public static final int SAS_FORMAT_OR_INFORMAT = 12;
    public static final int LIST_VARIABLE = 11;
    public static final int STR = 10;
    public static final int SAS_FORMAT = 13;
    public static final int SAS_INFORMAT = 22;
    public static final int TIME = 18;
    public static final int DATETIME = 17;
    public static final int ARRAY_ELEMENTS = 21;
    public static final int EOF = -1;
    public static final int SET_MAC = 5;
    public static final int NUM = 14;
    public static final int DATE = 16;
    public static final int RIGHT_PARENTHESIS = 8;
    public static final int ANY_FIRE_MAC = 20;
    public static final int C_COMMENT = 24;
    public static final int IDENTIFIER = 7;
    public static final int LOCAL_VARIABLE = 4;
    public static final int HEX = 15;

    /**
     * Takes the lexer's token stream. Every other setting comes from the setters, and they must be
     * called before ruleCode because a name is checked against the legal maps as soon as it is
     * first seen.
     */
    public RuleCodeParser(TokenStream input) {
        super(input);
    }

    /**
     * Lets the runtime turn token types into the names above when it builds error text.
     */
    public String[] getTokenNames() {
        return tokenNames;
    }

    /**
     * Returns the grammar source name that the runtime may ask for; nothing in this class reads
     * it.
     */
    public String getGrammarFileName() {
        return "C:\\dev\\f2rapt32\\sas.finserv.creditfraud.rules\\Source\\Java\\com\\ralnoro\\finserv\\creditfraud\\rules\\recognizer\\RuleCode.g";
    }

    /**
     * Legal functions looked up by trimmed upper-case name, with Signature values.
     * registerSignature reads it only on a name's first use and reuses the signatureTable entry
     * after that. The default map is empty, so unless setLegalFunctionMap is called every function
     * call draws message 9.
     */
    Map legalFunctionMap = new HashMap();
    /**
     * Legal macros, looked up the same way. Consulted for %set, the action macros, %declarearray,
     * %shifthistoryarray, %rul_warn, %sic and the % macros that appear inside expressions.
     */
    Map legalMacroMap = new HashMap();
    /**
     * Legal global and list variables, looked up by trimmed upper-case name, with Symbol values.
     * Those Symbol objects are put straight into symbolTable and then updated there (line number,
     * read and update counts), so the caller's instances change. %value and %ACTION_RETURN_RESULT
     * also test containsKey on this map with the upper-cased argument text.
     */
    Map legalVariableMap = new HashMap();
    /**
     * Lookup-list signatures, keyed by '@' followed by the trimmed upper-case list name, because
     * the list macros build the key as '@' plus the IDENTIFIER text.
     */
    Map legalLookupListMap = new HashMap();
    /**
     * Rule IDs that %hasrulefired may name, in the normalized form the parser produces: '#' plus
     * the ID with the leading '#', any lower-case a, v or q letters and any leading zeros removed.
     * For example, #a007 in the source is checked as #7.
     */
    Set legalFireCheckRuleSet = new HashSet();
    /**
     * Used only as text in the %hasrulefired error message.
     */
    String workflow = "Coding";
    /**
     * Threshold for debug output: debug(level, msg) prints only when level is no greater than this
     * value. Every call in this class uses level 3, 4 or 5, so the default of 0 prints nothing.
     */
    int testMsgLevel = 0;
    /**
     * Depth of iterating DO groups (over, while, until and the counted form). It goes up just
     * after 'do' is matched and down just after 'end', and LEAVE and CONTINUE read it. A plain
     * 'do;' block leaves it unchanged.
     */
    int iteratorLevel = 0;
    /**
     * Collects every diagnostic string. emitMessage formats one and the override of
     * emitErrorMessage appends it, and the runtime's recognition errors reach the same override.
     */
    ArrayList messages = new ArrayList();
    /**
     * Source text of every statement parsed through statements(), as rebuilt from the tokens after
     * any rewriting. A DO body calls statements() too, so its inner statements are added before
     * the enclosing DO statement is. Statements under IF, WHEN or OTHERWISE go straight through
     * statement() and are not listed on their own.
     */
    List statements = new ArrayList();
    /**
     * Signatures seen so far, keyed by upper-case name. The first use of a name copies its entry
     * from a legal map, or creates a placeholder Signature when the name is not in the map. Later
     * uses only count.
     */
    Map signatureTable = new HashMap();
    /**
     * Symbols seen so far. New entries are stored under Symbol.getName() and looked up under the
     * upper-cased source name, and the same table is tested by the format and attrib statements,
     * %declarearray and %value.
     */
    Map symbolTable = new HashMap();
    /**
     * One entry per highlight_where or link_where clause: the line number padded to ten
     * characters, then the clause's rewritten expression with the hidden sections removed.
     */
    List templates = new ArrayList();
    /**
     * The normalized rule IDs that %hasrulefired references and that were found in
     * legalFireCheckRuleSet.
     */
    Set fireCheckRuleSet = new HashSet();
    /**
     * True only while the arguments of %action_highlight_where are being parsed. While it is set,
     * operators, functions, dates, times and %value are rewritten into database syntax.
     * statement() clears it on entry and exit, so an error inside the macro cannot leave it set
     * for the next statement.
     */
    boolean inActionHighlightWhere = false;
    /**
     * Numbers the A.expression_arg_N placeholders that %value writes. checkHighlightClause resets
     * it to zero, so each keyword clause numbers its placeholders from 1.
     */
    int valueCount = 0;
    /**
     * True while the argument of %value is being parsed. Variable references inside that argument
     * are then neither flagged in badWheres nor renamed.
     */
    boolean inValue = false;
    /**
     * Arguments of the current statement, whose content depends on the statement. %declarearray
     * stores element Tokens (plus a String placeholder at the front), while the action macros and
     * highlight clauses store Integer data types. registerSignature type-checks the list only when
     * its first element is an Integer.
     */
    List stmtArgs = null;
    /**
     * Highlight keyword (lower case) mapped to its clause's expression text, in the order written.
     * A repeated keyword overwrites its earlier entry, so this map ends up smaller than stmtArgs,
     * and that difference is how duplicates are detected.
     */
    Map stmtKeywordValuePairs = null;
    /**
     * Tokens of the IN list currently being parsed; incExpr replaces it for every IN clause.
     */
    List inArgs = null;
    /**
     * One list of argument data types for each atom() call in progress. It is a stack because
     * arguments can hold further function calls, and each call must collect only its own
     * arguments' types.
     */
    Stack atomStack = new Stack();
    /**
     * Used only as text in messages 8 and 9.
     */
    String ruleType = "";
    /**
     * Added to message 9 when it is not blank.
     */
    String alertType = "";
    /**
     * Line of the most recently matched atom, or of its closing parenthesis. The binary operator
     * rules use it for their type warnings because they do not keep the operator's own line.
     */
    int atomicLineNumber = 0;
    /**
     * Counts the messages whose text starts with "WARNING "; among the messages built here, only
     * the one from %rul_warn has that prefix.
     */
    int warningCount = 0;
    /**
     * Upper-cased names of the lookup lists already referenced by %lookup, %listcontains or
     * %listvalues. registerSymbol rejects a variable that is tied to a list which is not yet in
     * this set (message 86).
     */
    Set lookupListsEncountered = new HashSet();
    /**
     * False by default, which makes %action_highlight_where, %ACTION_HIGHLIGHT and %ACTION_NOTE
     * draw message 95 unless setHighlightsOK(true) is called.
     */
    boolean highlightsOK;
    /**
     * Must be set before any highlight_where or link_where clause is parsed, because
     * checkHighlightClause unboxes it with intValue().
     */
    Integer maxHighlightExpressionLength;
    /**
     * Reasons why the expression being parsed cannot be sent to the database as a where clause,
     * such as local variables outside %value, hex constants, exponentiation or unmapped functions.
     * It fills during any expression, but checkHighlightClause reports it only for where clauses.
     * It is replaced with a new list at the start of each statement and after each highlight
     * clause.
     */
    List<String> badWheres = null;
    /**
     * Action macros whose code argument must be character. For names starting with
     * %ACTION_AUTHORIZE the code is the second argument and the first must be a single digit from
     * 0 to 6; for the others the code is the first argument.
     */
    private static List ACTION_AUTH_FAMILY = Arrays.asList(new String[]{"%ACTION_AUTHORIZE", "%ACTION_APPROVE", "%ACTION_VERIFY", "%ACTION_REFER", "%ACTION_DECLINE", "%ACTION_PICKUP", "%ACTION_EXCLUDE", "%ACTION_AUTHORIZE_UNTIL", "%ACTION_APPROVE_UNTIL", "%ACTION_VERIFY_UNTIL", "%ACTION_REFER_UNTIL", "%ACTION_DECLINE_UNTIL", "%ACTION_PICKUP_UNTIL", "%ACTION_EXCLUDE_UNTIL",});
    /**
     * Keyword combinations allowed in %action_highlight_where, written as the toString of an
     * ordered set and compared after upper-casing, so order matters. For example, highlight_where
     * then link_id gives "[HIGHLIGHT_WHERE, LINK_ID]", which is legal, but link_id then
     * highlight_where is not.
     */
    private Set<String> LEGAL_HIGHLIGHT_KEYWORDS = new LinkedHashSet(Arrays.asList(new String[]{"[HIGHLIGHT_ID]", "[HIGHLIGHT_ID, LINK_ID]", "[HIGHLIGHT_ID, LINK_WHERE]", "[HIGHLIGHT_WHERE]", "[HIGHLIGHT_WHERE, LINK_ID]", "[HIGHLIGHT_WHERE, LINK_WHERE]",}));
    /**
     * Rule-language function names mapped to the database function names that atom() writes inside
     * highlight where expressions; legalWhereFunctions points at this map, and no code in this
     * class points it elsewhere.
     */
    private static final Map<String, String> DB2_LEGAL_WHERE_FUNCTIONS = new HashMap<>();
    private static final Map<String, String> ORACLE_LEGAL_WHERE_FUNCTIONS = new HashMap<String, String>();
    /**
     * Looked up in atom() with the lower-cased function name. A miss adds the call to badWheres,
     * and the value locate causes the two arguments to be written in reverse order.
     */
    private Map<String, String> legalWhereFunctions = DB2_LEGAL_WHERE_FUNCTIONS;

    /**
     * Operator keys mapped to their database text. A key is the lower-cased operator, prefixed
     * with 'not' or '~' when one of those tokens comes just before the operator.
     */
    private static final Map<String, String> DB2_LEGAL_WHERE_OPERATORS     = new HashMap<String, String>();


    /**
     * The operator table that setDatabaseOperator consults.
     */
    private Map<String, String> legalWhereOperators = DB2_LEGAL_WHERE_OPERATORS;
    private static final String SYNTAX_HIDER = "@hideNextBytesForLength@";
    private Set<String> ANSI_LEGAL_WHERE_FUNCTIONS = new HashSet(Arrays.asList(new String[]{"abs", "ceil", "day", "floor", "hour", "index", "length", "lowcase", "minute", "mod", "month", "second", "substr", "trim", "upcase", "year",}));
    /**
     * Functions that may take an array reference written with the && prefix; atom() compares
     * against these names in upper case, and any other function given such an argument draws
     * message 36.
     */
    private static List STAT_FUNCTIONS;
    /**
     * Parsers and formatters shared by every instance of this class, assigned in the second static
     * block.
     */
    private static DateFormat TIME_FORMAT1;
    private static DateFormat TIME_FORMAT2;
    private static DateFormat TIME_FORMAT;
    private static DateFormat DATE_FORMAT;
    private static DateFormat DATE1_FORMAT;
    private static DateFormat YYYYMMDD_FORMAT;
    private static DateFormat DATETIME_FORMAT;
    private static DateFormat DATETIME_SSS_FORMAT;
    private static DateFormat TIMESTAMP_SSS_FORMAT;
    private static DateFormat MONTHS_FORMAT;
    private static NumberFormat NUMBER_FORMAT;
    private static NumberFormat NUMBER_10_FORMAT;
    private static NumberFormat Z5_FORMAT;
    private static final int D5 = 5;
    private static final int D4 = 4;
    private static final int D3 = 3;
    private static final int D2 = 2;
    private static final int D1 = 1;

    /**
     * FOLLOW sets for the runtime's error recovery. Each one lists the token types that may follow
     * a particular element, and match, pushFollow or recoverFromMismatchedSet passes it on so that
     * a syntax error can resynchronize. The name shows the element and the rule:
     * FOLLOW_25_in_statement149 follows an '=' inside statement.
     */
    public static final BitSet FOLLOW_statements_in_ruleCode83                      = new BitSet(new long[] { 0L });
    public static final BitSet FOLLOW_EOF_in_ruleCode85                             = new BitSet(new long[] { 2L });
    public static final BitSet FOLLOW_statement_in_statements97                     = new BitSet(new long[] { 270877024984236722L });
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_statement146                = new BitSet(new long[] { 33554432L });
    public static final BitSet FOLLOW_25_in_statement149                            = new BitSet(new long[] { 35184373648592L, 259774480387L });
    public static final BitSet FOLLOW_expression_in_statement152                    = new BitSet(new long[] { 67108864L });
    public static final BitSet FOLLOW_26_in_statement154                            = new BitSet(new long[] { 2L });
    public static final BitSet FOLLOW_SET_MAC_in_statement195                       = new BitSet(new long[] { 64L });
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement197              = new BitSet(new long[] { 128L });
    public static final BitSet FOLLOW_IDENTIFIER_in_statement199                    = new BitSet(new long[] { 256L });
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement201             = new BitSet(new long[] { 33554432L });
    public static final BitSet FOLLOW_25_in_statement203                            = new BitSet(new long[] { 35184373648592L, 259774480387L });
    public static final BitSet FOLLOW_expression_in_statement205                    = new BitSet(new long[] { 67108864L });
    public static final BitSet FOLLOW_26_in_statement207                            = new BitSet(new long[] { 2L });
    public static final BitSet FOLLOW_SET_MAC_in_statement247                       = new BitSet(new long[] { 64L });
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement249              = new BitSet(new long[] { 16L });
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_statement251                = new BitSet(new long[] { 134217728L });
    public static final BitSet FOLLOW_27_in_statement253                            = new BitSet(new long[] { 35184373648592L, 259774480387L });
    public static final BitSet FOLLOW_expression_in_statement257                    = new BitSet(new long[] { 256L });
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement259             = new BitSet(new long[] { 33554432L });
    public static final BitSet FOLLOW_25_in_statement261                            = new BitSet(new long[] { 35184373648592L, 259774480387L });
    public static final BitSet FOLLOW_expression_in_statement265                    = new BitSet(new long[] { 67108864L });
    public static final BitSet FOLLOW_26_in_statement267                            = new BitSet(new long[] { 2L });
    public static final BitSet FOLLOW_IDENTIFIER_in_statement309                    = new BitSet(new long[] { 33554432L });
    public static final BitSet FOLLOW_25_in_statement311                            = new BitSet(new long[] { 35184373648592L, 259774480387L });
    public static final BitSet FOLLOW_expression_in_statement313                    = new BitSet(new long[] { 67108864L });
    public static final BitSet FOLLOW_26_in_statement315                            = new BitSet(new long[] { 2L });
    public static final BitSet FOLLOW_28_in_statement345                            = new BitSet(new long[] { 67108864L });
    public static final BitSet FOLLOW_26_in_statement347                            = new BitSet(new long[] { 270877025521107632L });
    public static final BitSet FOLLOW_statements_in_statement349                    = new BitSet(new long[] { 536870912L });
    public static final BitSet FOLLOW_29_in_statement351                            = new BitSet(new long[] { 67108864L });
    public static final BitSet FOLLOW_26_in_statement353                            = new BitSet(new long[] { 2L });
    public static final BitSet FOLLOW_28_in_statement381                            = new BitSet(new long[] { 1073741824L });
    public static final BitSet FOLLOW_30_in_statement385                            = new BitSet(new long[] { 1559760L, 259774218240L });
    public static final BitSet FOLLOW_atom_in_statement387                          = new BitSet(new long[] { 67108864L });
    public static final BitSet FOLLOW_26_in_statement389                            = new BitSet(new long[] { 270877025521107632L });
    public static final BitSet FOLLOW_statements_in_statement391                    = new BitSet(new long[] { 536870912L });
    public static final BitSet FOLLOW_29_in_statement393                            = new BitSet(new long[] { 67108864L });
    public static final BitSet FOLLOW_26_in_statement397                            = new BitSet(new long[] { 2L });
    public static final BitSet FOLLOW_28_in_statement425                            = new BitSet(new long[] { 2147483648L });
    public static final BitSet FOLLOW_31_in_statement429                            = new BitSet(new long[] { 64L });
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement431              = new BitSet(new long[] { 35184373648592L, 259774480387L });
    public static final BitSet FOLLOW_expression_in_statement433                    = new BitSet(new long[] { 256L });
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement435             = new BitSet(new long[] { 67108864L });
    public static final BitSet FOLLOW_26_in_statement437                            = new BitSet(new long[] { 270877025521107632L });
    public static final BitSet FOLLOW_statements_in_statement439                    = new BitSet(new long[] { 536870912L });
    public static final BitSet FOLLOW_29_in_statement441                            = new BitSet(new long[] { 67108864L });
    public static final BitSet FOLLOW_26_in_statement445                            = new BitSet(new long[] { 2L });
    public static final BitSet FOLLOW_28_in_statement473                            = new BitSet(new long[] { 4294967296L });
    public static final BitSet FOLLOW_32_in_statement477                            = new BitSet(new long[] { 64L });
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement479              = new BitSet(new long[] { 35184373648592L, 259774480387L });
    public static final BitSet FOLLOW_expression_in_statement481                    = new BitSet(new long[] { 256L });
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement483             = new BitSet(new long[] { 67108864L });
    public static final BitSet FOLLOW_26_in_statement485                            = new BitSet(new long[] { 270877025521107632L });
    public static final BitSet FOLLOW_statements_in_statement487                    = new BitSet(new long[] { 536870912L });
    public static final BitSet FOLLOW_29_in_statement489                            = new BitSet(new long[] { 67108864L });
    public static final BitSet FOLLOW_26_in_statement493                            = new BitSet(new long[] { 2L });
    public static final BitSet FOLLOW_28_in_statement521                            = new BitSet(new long[] { 16L });
    /**
     * Declared without a value and assigned in a static block further down; Java allows a static
     * initializer to assign a final static field before the field is read.
     */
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
    public static final BitSet FOLLOW_37_in_statement632;
    public static final BitSet FOLLOW_expression_in_statement634;
    public static final BitSet FOLLOW_38_in_statement636;
    public static final BitSet FOLLOW_statement_in_statement640;
    public static final BitSet FOLLOW_39_in_statement643;
    public static final BitSet FOLLOW_statement_in_statement647;
    public static final BitSet FOLLOW_40_in_statement678;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement683;
    public static final BitSet FOLLOW_expression_in_statement687;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement689;
    public static final BitSet FOLLOW_26_in_statement695;
    public static final BitSet FOLLOW_41_in_statement710;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement713;
    public static final BitSet FOLLOW_expression_in_statement717;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement759;
    public static final BitSet FOLLOW_statement_in_statement761;
    public static final BitSet FOLLOW_42_in_statement777;
    public static final BitSet FOLLOW_statement_in_statement779;
    public static final BitSet FOLLOW_29_in_statement791;
    public static final BitSet FOLLOW_26_in_statement793;
    public static final BitSet FOLLOW_ACTION_MAC_in_statement846;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement848;
    public static final BitSet FOLLOW_set_in_statement852;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement863;
    public static final BitSet FOLLOW_26_in_statement865;
    public static final BitSet FOLLOW_43_in_statement908;
    public static final BitSet FOLLOW_STR_in_statement913;
    public static final BitSet FOLLOW_LIST_VARIABLE_in_statement915;
    public static final BitSet FOLLOW_25_in_statement917;
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_statement921;
    public static final BitSet FOLLOW_25_in_statement923;
    public static final BitSet FOLLOW_IDENTIFIER_in_statement927;
    public static final BitSet FOLLOW_25_in_statement929;
    public static final BitSet FOLLOW_26_in_statement934;
    public static final BitSet FOLLOW_44_in_statement966;
    static {
        DB2_LEGAL_WHERE_FUNCTIONS.put("abs", "abs");
        DB2_LEGAL_WHERE_FUNCTIONS.put("ceil", "ceil");
        DB2_LEGAL_WHERE_FUNCTIONS.put("day", "day");
        DB2_LEGAL_WHERE_FUNCTIONS.put("floor", "floor");
        DB2_LEGAL_WHERE_FUNCTIONS.put("hour", "hour");
        // index maps to locate, which atom() handles specially by writing LOCATE with its two
        // arguments swapped.
        DB2_LEGAL_WHERE_FUNCTIONS.put("index", "locate");
        DB2_LEGAL_WHERE_FUNCTIONS.put("length", "length");
        DB2_LEGAL_WHERE_FUNCTIONS.put("lowcase", "lower");
        DB2_LEGAL_WHERE_FUNCTIONS.put("minute", "minute");
        DB2_LEGAL_WHERE_FUNCTIONS.put("mod", "mod");
        DB2_LEGAL_WHERE_FUNCTIONS.put("month", "month");
        DB2_LEGAL_WHERE_FUNCTIONS.put("second", "second");
        DB2_LEGAL_WHERE_FUNCTIONS.put("substr", "substr");
        DB2_LEGAL_WHERE_FUNCTIONS.put("trim", "trim");
        DB2_LEGAL_WHERE_FUNCTIONS.put("upcase", "upper");
        DB2_LEGAL_WHERE_FUNCTIONS.put("year", "year");

        ORACLE_LEGAL_WHERE_FUNCTIONS.put("abs", "abs");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("ceil", "ceil");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("day", "day");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("floor", "floor");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("hour", "hour");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("index", "instr");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("length", "length");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("lowcase", "lower");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("minute", "minute");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("mod", "mod");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("month", "month");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("second", "second");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("substr", "substr");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("trim", "trim");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("upcase", "upper");
        ORACLE_LEGAL_WHERE_FUNCTIONS.put("year", "year");
    }
    static {
        // Logical operators get surrounding spaces in their replacement; for example, '&' is
        // written as ' and '.
        DB2_LEGAL_WHERE_OPERATORS.put("&", " and ");
        DB2_LEGAL_WHERE_OPERATORS.put("and", " and ");
        DB2_LEGAL_WHERE_OPERATORS.put("|", " or ");
        DB2_LEGAL_WHERE_OPERATORS.put("or", " or ");

        // Negated forms are looked up under one key made of the prefix and the operator: 'not'
        // followed by '=' gives the key not= and is written as <>.
        DB2_LEGAL_WHERE_OPERATORS.put("not=", "<>");
        DB2_LEGAL_WHERE_OPERATORS.put("not<", "!<");
        DB2_LEGAL_WHERE_OPERATORS.put("not>", "!>");
        DB2_LEGAL_WHERE_OPERATORS.put("noteq", "<>");
        DB2_LEGAL_WHERE_OPERATORS.put("notlt", "!<");
        DB2_LEGAL_WHERE_OPERATORS.put("notgt", "!>");
        DB2_LEGAL_WHERE_OPERATORS.put("notin", " not in ");

        // The same negations using '~' as the prefix; '~' followed by '=' becomes !=, and '~'
        // followed by 'in' becomes ' not in '.
        DB2_LEGAL_WHERE_OPERATORS.put("~=", "!=");
        DB2_LEGAL_WHERE_OPERATORS.put("~<", "!<");
        DB2_LEGAL_WHERE_OPERATORS.put("~>", "!>");
        DB2_LEGAL_WHERE_OPERATORS.put("~eq", "<>");
        DB2_LEGAL_WHERE_OPERATORS.put("~lt", "!<");
        DB2_LEGAL_WHERE_OPERATORS.put("~gt", "!>");
        DB2_LEGAL_WHERE_OPERATORS.put("~in", " not in ");

        // Symbolic comparison operators are written unchanged.
        DB2_LEGAL_WHERE_OPERATORS.put("<", "<");
        DB2_LEGAL_WHERE_OPERATORS.put("<=", "<=");
        DB2_LEGAL_WHERE_OPERATORS.put("=", "=");
        DB2_LEGAL_WHERE_OPERATORS.put(">=", ">=");
        DB2_LEGAL_WHERE_OPERATORS.put(">", ">");

        // Mnemonic comparisons become symbols, for example 'ge' becomes >= and 'ne' becomes <>.
        DB2_LEGAL_WHERE_OPERATORS.put("lt", "<");
        DB2_LEGAL_WHERE_OPERATORS.put("le", "<=");
        DB2_LEGAL_WHERE_OPERATORS.put("eq", "=");
        DB2_LEGAL_WHERE_OPERATORS.put("ge", ">=");
        DB2_LEGAL_WHERE_OPERATORS.put("gt", ">");
        DB2_LEGAL_WHERE_OPERATORS.put("ne", "<>");
        DB2_LEGAL_WHERE_OPERATORS.put("in", " in ");

        // Arithmetic and '||' are written unchanged. Operators such as 'eq:', '=:' and 'in:' have
        // no entry, so setDatabaseOperator reports them as message 98.
        DB2_LEGAL_WHERE_OPERATORS.put("||", "||");
        DB2_LEGAL_WHERE_OPERATORS.put("+", "+");
        DB2_LEGAL_WHERE_OPERATORS.put("-", "-");
        DB2_LEGAL_WHERE_OPERATORS.put("*", "*");
        DB2_LEGAL_WHERE_OPERATORS.put("/", "/");
        // The functions listed in the comment on the STAT_FUNCTIONS field.
        STAT_FUNCTIONS = Arrays.asList(new String[] { "MEAN", "SUM", "MIN", "MAX", "RANGE" });
        // Single-letter patterns accept one or more digits for each field, so 9:5:3 and 09:05:03
        // both parse; TIME_FORMAT2 also accepts a fraction after the seconds, as in 9:5:3.5.
        TIME_FORMAT1 = new SimpleDateFormat("H:m:s");
        TIME_FORMAT2 = new SimpleDateFormat("H:m:s.S");
        // Output format for TIME literals rewritten inside a highlight where clause, for example
        // TIME '09:05:03'.
        TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
        // Parses DATE literals such as 01JAN2020. DATE1_FORMAT prints the day without a leading
        // zero, so that verifyDate can compare its output with the fields as read back.
        DATE_FORMAT = new SimpleDateFormat("ddMMMyyyy");
        DATE1_FORMAT = new SimpleDateFormat("dMMMyyyy");
        // Output format for rewritten DATE literals, for example DATE '2020-01-01'.
        YYYYMMDD_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        // Parse formats for DATETIME literals, with and without milliseconds; verifyDateTime tries
        // them in that order.
        DATETIME_FORMAT = new SimpleDateFormat("ddMMMyyyy:HH:mm:ss");
        DATETIME_SSS_FORMAT = new SimpleDateFormat("ddMMMyyyy:HH:mm:ss.SSS");
        // Output format for rewritten DATETIME literals, always with milliseconds, for example
        // TIMESTAMP '2020-01-01 10:30:00.000'.
        TIMESTAMP_SSS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // Reads and prints just a month abbreviation when verifyDate re-reads a date's fields.
        MONTHS_FORMAT = new SimpleDateFormat("MMM");
        // Pattern 0 reads a number at a ParsePosition and stops at the first character that cannot
        // be part of it. verifyTime and verifyDate rely on that to step through the fields one at
        // a time.
        NUMBER_FORMAT = new DecimalFormat("0");
        NUMBER_10_FORMAT = new DecimalFormat("#########0");
        // Pads to five digits, for example 8 becomes 00008. That is the fixed-width length field
        // that follows the hide marker and that checkHighlightClause reads back.
        Z5_FORMAT = new DecimalFormat("00000");
    }

    /**
     * Also assigned in the static block that follows.
     */
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement968;
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_statement972;
    public static final BitSet FOLLOW_27_in_statement974;
    public static final BitSet FOLLOW_IDENTIFIER_in_statement1010;
    public static final BitSet FOLLOW_27_in_statement1041;
    public static final BitSet FOLLOW_IDENTIFIER_in_statement1045;
    public static final BitSet FOLLOW_IDENTIFIER_in_statement1113;
    public static final BitSet FOLLOW_45_in_statement1144;
    public static final BitSet FOLLOW_IDENTIFIER_in_statement1148;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement1223;
    public static final BitSet FOLLOW_26_in_statement1225;
    public static final BitSet FOLLOW_46_in_statement1264;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement1266;
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_statement1304;
    public static final BitSet FOLLOW_27_in_statement1308;
    public static final BitSet FOLLOW_IDENTIFIER_in_statement1312;
    public static final BitSet FOLLOW_27_in_statement1367;
    public static final BitSet FOLLOW_expression_in_statement1371;
    public static final BitSet FOLLOW_27_in_statement1426;
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_statement1430;
    public static final BitSet FOLLOW_27_in_statement1486;
    public static final BitSet FOLLOW_47_in_statement1488;
    public static final BitSet FOLLOW_25_in_statement1490;
    public static final BitSet FOLLOW_expression_in_statement1494;
    public static final BitSet FOLLOW_27_in_statement1550;
    public static final BitSet FOLLOW_48_in_statement1552;
    public static final BitSet FOLLOW_25_in_statement1554;
    public static final BitSet FOLLOW_expression_in_statement1558;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement1649;
    public static final BitSet FOLLOW_26_in_statement1651;
    public static final BitSet FOLLOW_49_in_statement1690;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement1706;
    public static final BitSet FOLLOW_set_in_statement1729;
    public static final BitSet FOLLOW_25_in_statement1829;
    public static final BitSet FOLLOW_expression_in_statement1833;
    public static final BitSet FOLLOW_27_in_statement1870;
    public static final BitSet FOLLOW_set_in_statement1874;
    public static final BitSet FOLLOW_25_in_statement1971;
    public static final BitSet FOLLOW_expression_in_statement1975;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement2026;
    public static final BitSet FOLLOW_26_in_statement2028;
    public static final BitSet FOLLOW_54_in_statement2063;
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_statement2065;
    public static final BitSet FOLLOW_set_in_statement2069;
    public static final BitSet FOLLOW_26_in_statement2075;
    public static final BitSet FOLLOW_55_in_statement2105;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement2107;
    public static final BitSet FOLLOW_STR_in_statement2112;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement2115;
    public static final BitSet FOLLOW_26_in_statement2117;
    public static final BitSet FOLLOW_56_in_statement2156;
    public static final BitSet FOLLOW_26_in_statement2158;
    public static final BitSet FOLLOW_56_in_statement2184;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement2186;
    public static final BitSet FOLLOW_expression_in_statement2188;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement2190;
    public static final BitSet FOLLOW_26_in_statement2192;
    public static final BitSet FOLLOW_56_in_statement2218;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement2220;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement2222;
    public static final BitSet FOLLOW_26_in_statement2224;
    public static final BitSet FOLLOW_ACTION_MAC_in_statement2262;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement2264;
    public static final BitSet FOLLOW_expression_in_statement2270;
    public static final BitSet FOLLOW_27_in_statement2301;
    public static final BitSet FOLLOW_expression_in_statement2305;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement2312;
    public static final BitSet FOLLOW_26_in_statement2314;
    public static final BitSet FOLLOW_ACTION_MAC_in_statement2338;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_statement2340;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_statement2342;
    public static final BitSet FOLLOW_26_in_statement2344;
    public static final BitSet FOLLOW_ACTION_MAC_in_statement2368;
    public static final BitSet FOLLOW_26_in_statement2370;
    public static final BitSet FOLLOW_57_in_statement2405;
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_statement2407;
    public static final BitSet FOLLOW_58_in_statement2409;
    public static final BitSet FOLLOW_59_in_statement2411;
    public static final BitSet FOLLOW_NUM_in_statement2413;
    public static final BitSet FOLLOW_26_in_statement2415;
    public static final BitSet FOLLOW_26_in_statement2443;
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_atom4697;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom4700;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom4731;
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_atom4734;
    public static final BitSet FOLLOW_27_in_atom4736;
    public static final BitSet FOLLOW_expression_in_atom4740;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom4743;
    public static final BitSet FOLLOW_88_in_atom4774;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom4776;
    public static final BitSet FOLLOW_95_in_atom4778;
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_atom4780;
    public static final BitSet FOLLOW_96_in_atom4782;
    public static final BitSet FOLLOW_83_in_atom4784;
    public static final BitSet FOLLOW_97_in_atom4786;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom4788;
    public static final BitSet FOLLOW_98_in_atom4819;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom4823;
    public static final BitSet FOLLOW_expression_in_atom4827;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom4829;
    public static final BitSet FOLLOW_set_in_atom4871;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom4877;
    public static final BitSet FOLLOW_IDENTIFIER_in_atom4879;
    public static final BitSet FOLLOW_27_in_atom4897;
    public static final BitSet FOLLOW_expression_in_atom4901;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom4909;
    public static final BitSet FOLLOW_101_in_atom4950;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom4952;
    public static final BitSet FOLLOW_IDENTIFIER_in_atom4954;
    public static final BitSet FOLLOW_27_in_atom4972;
    public static final BitSet FOLLOW_expression_in_atom4976;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom4984;
    public static final BitSet FOLLOW_LEFT_PARENTHESIS_in_atom5012;
    public static final BitSet FOLLOW_expression_in_atom5014;
    public static final BitSet FOLLOW_RIGHT_PARENTHESIS_in_atom5016;
    static {
        FOLLOW_LOCAL_VARIABLE_in_statement525 = new BitSet(new long[] { 33554432L });
        FOLLOW_25_in_statement527 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement531 = new BitSet(new long[] { 25836912640L });
        FOLLOW_33_in_statement534 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement538 = new BitSet(new long[] { 17246978048L });
        FOLLOW_34_in_statement543 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement547 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement551 = new BitSet(new long[] { 270877025521107632L });
        FOLLOW_statements_in_statement553 = new BitSet(new long[] { 536870912L });
        FOLLOW_29_in_statement555 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement559 = new BitSet(new long[] { 2L });
        FOLLOW_set_in_statement587 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement595 = new BitSet(new long[] { 2L });
        FOLLOW_37_in_statement632 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement634 = new BitSet(new long[] { 274877906944L });
        FOLLOW_38_in_statement636 = new BitSet(new long[] { 270877024984236720L });
        FOLLOW_statement_in_statement640 = new BitSet(new long[] { 549755813890L });
        FOLLOW_39_in_statement643 = new BitSet(new long[] { 270877024984236720L });
        FOLLOW_statement_in_statement647 = new BitSet(new long[] { 2L });
        FOLLOW_40_in_statement678 = new BitSet(new long[] { 67108928L });
        FOLLOW_LEFT_PARENTHESIS_in_statement683 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement687 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_statement689 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement695 = new BitSet(new long[] { 2199023255552L });
        FOLLOW_41_in_statement710 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_statement713 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement717 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_statement759 = new BitSet(new long[] { 270877024984236720L });
        FOLLOW_statement_in_statement761 = new BitSet(new long[] { 6597606637568L });
        FOLLOW_42_in_statement777 = new BitSet(new long[] { 270877024984236720L });
        FOLLOW_statement_in_statement779 = new BitSet(new long[] { 536870912L });
        FOLLOW_29_in_statement791 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement793 = new BitSet(new long[] { 2L });
        FOLLOW_ACTION_MAC_in_statement846 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_statement848 = new BitSet(new long[] { 3472L });
        FOLLOW_set_in_statement852 = new BitSet(new long[] { 3472L });
        FOLLOW_RIGHT_PARENTHESIS_in_statement863 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement865 = new BitSet(new long[] { 2L });
        FOLLOW_43_in_statement908 = new BitSet(new long[] { 67112080L });
        FOLLOW_STR_in_statement913 = new BitSet(new long[] { 67112080L });
        FOLLOW_LIST_VARIABLE_in_statement915 = new BitSet(new long[] { 100666512L });
        FOLLOW_25_in_statement917 = new BitSet(new long[] { 67112080L });
        FOLLOW_LOCAL_VARIABLE_in_statement921 = new BitSet(new long[] { 100666512L });
        FOLLOW_25_in_statement923 = new BitSet(new long[] { 67112080L });
        FOLLOW_IDENTIFIER_in_statement927 = new BitSet(new long[] { 100666512L });
        FOLLOW_25_in_statement929 = new BitSet(new long[] { 67112080L });
        FOLLOW_26_in_statement934 = new BitSet(new long[] { 2L });
        FOLLOW_44_in_statement966 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_statement968 = new BitSet(new long[] { 16L });
        FOLLOW_LOCAL_VARIABLE_in_statement972 = new BitSet(new long[] { 134217728L });
        FOLLOW_27_in_statement974 = new BitSet(new long[] { 128L });
        FOLLOW_IDENTIFIER_in_statement1010 = new BitSet(new long[] { 134217984L });
        FOLLOW_27_in_statement1041 = new BitSet(new long[] { 128L });
        FOLLOW_IDENTIFIER_in_statement1045 = new BitSet(new long[] { 134217984L });
        FOLLOW_IDENTIFIER_in_statement1113 = new BitSet(new long[] { 35184372088832L });
        FOLLOW_45_in_statement1144 = new BitSet(new long[] { 128L });
        FOLLOW_IDENTIFIER_in_statement1148 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_statement1223 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement1225 = new BitSet(new long[] { 2L });
        FOLLOW_46_in_statement1264 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_statement1266 = new BitSet(new long[] { 16L });
        FOLLOW_LOCAL_VARIABLE_in_statement1304 = new BitSet(new long[] { 134217984L });
        FOLLOW_27_in_statement1308 = new BitSet(new long[] { 128L });
        FOLLOW_IDENTIFIER_in_statement1312 = new BitSet(new long[] { 134217728L });
        FOLLOW_27_in_statement1367 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement1371 = new BitSet(new long[] { 134217728L });
        FOLLOW_27_in_statement1426 = new BitSet(new long[] { 16L });
        FOLLOW_LOCAL_VARIABLE_in_statement1430 = new BitSet(new long[] { 134217984L });
        FOLLOW_27_in_statement1486 = new BitSet(new long[] { 140737488355328L });
        FOLLOW_47_in_statement1488 = new BitSet(new long[] { 33554432L });
        FOLLOW_25_in_statement1490 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement1494 = new BitSet(new long[] { 134217728L });
        FOLLOW_27_in_statement1550 = new BitSet(new long[] { 281474976710656L });
        FOLLOW_48_in_statement1552 = new BitSet(new long[] { 33554432L });
        FOLLOW_25_in_statement1554 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement1558 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_statement1649 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement1651 = new BitSet(new long[] { 2L });
        FOLLOW_49_in_statement1690 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_statement1706 = new BitSet(new long[] { 16888498602639360L });
        FOLLOW_set_in_statement1729 = new BitSet(new long[] { 33554432L });
        FOLLOW_25_in_statement1829 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement1833 = new BitSet(new long[] { 134217984L });
        FOLLOW_27_in_statement1870 = new BitSet(new long[] { 16888498602639360L });
        FOLLOW_set_in_statement1874 = new BitSet(new long[] { 33554432L });
        FOLLOW_25_in_statement1971 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement1975 = new BitSet(new long[] { 134217984L });
        FOLLOW_RIGHT_PARENTHESIS_in_statement2026 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement2028 = new BitSet(new long[] { 2L });
        FOLLOW_54_in_statement2063 = new BitSet(new long[] { 16L });
        FOLLOW_LOCAL_VARIABLE_in_statement2065 = new BitSet(new long[] { 12288L });
        FOLLOW_set_in_statement2069 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement2075 = new BitSet(new long[] { 2L });
        FOLLOW_55_in_statement2105 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_statement2107 = new BitSet(new long[] { 1024L });
        FOLLOW_STR_in_statement2112 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_statement2115 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement2117 = new BitSet(new long[] { 2L });
        FOLLOW_56_in_statement2156 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement2158 = new BitSet(new long[] { 2L });
        FOLLOW_56_in_statement2184 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_statement2186 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement2188 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_statement2190 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement2192 = new BitSet(new long[] { 2L });
        FOLLOW_56_in_statement2218 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_statement2220 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_statement2222 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement2224 = new BitSet(new long[] { 2L });
        FOLLOW_ACTION_MAC_in_statement2262 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_statement2264 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement2270 = new BitSet(new long[] { 134217984L });
        FOLLOW_27_in_statement2301 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_statement2305 = new BitSet(new long[] { 134217984L });
        FOLLOW_RIGHT_PARENTHESIS_in_statement2312 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement2314 = new BitSet(new long[] { 2L });
        FOLLOW_ACTION_MAC_in_statement2338 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_statement2340 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_statement2342 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement2344 = new BitSet(new long[] { 2L });
        FOLLOW_ACTION_MAC_in_statement2368 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement2370 = new BitSet(new long[] { 2L });
        FOLLOW_57_in_statement2405 = new BitSet(new long[] { 16L });
        FOLLOW_LOCAL_VARIABLE_in_statement2407 = new BitSet(new long[] { 288230376151711744L });
        FOLLOW_58_in_statement2409 = new BitSet(new long[] { 576460752303423488L });
        FOLLOW_59_in_statement2411 = new BitSet(new long[] { 16384L });
        FOLLOW_NUM_in_statement2413 = new BitSet(new long[] { 67108864L });
        FOLLOW_26_in_statement2415 = new BitSet(new long[] { 2L });
        FOLLOW_26_in_statement2443 = new BitSet(new long[] { 2L });
        FOLLOW_logExpr_in_expression2503 = new BitSet(new long[] { 2L });
        FOLLOW_comExpr_in_logExpr2552 = new BitSet(new long[] { -1152921504606846974L });
        FOLLOW_set_in_logExpr2568 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_comExpr_in_logExpr2610 = new BitSet(new long[] { -1152921504606846974L });
        FOLLOW_incExpr_in_comExpr2670 = new BitSet(new long[] { 33554434L, 32767L });
        FOLLOW_set_in_comExpr2684 = new BitSet(new long[] { 33554432L, 32764L });
        FOLLOW_set_in_comExpr2693 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_incExpr_in_comExpr2754 = new BitSet(new long[] { 33554434L, 32767L });
        FOLLOW_catExpr_in_incExpr2814 = new BitSet(new long[] { 2L, 98307L });
        FOLLOW_set_in_incExpr2831 = new BitSet(new long[] { 0L, 98304L });
        FOLLOW_set_in_incExpr2840 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_incExpr2846 = new BitSet(new long[] { 508928L });
        FOLLOW_set_in_incExpr2850 = new BitSet(new long[] { 134217984L });
        FOLLOW_27_in_incExpr2909 = new BitSet(new long[] { 508928L });
        FOLLOW_set_in_incExpr2913 = new BitSet(new long[] { 134217984L });
        FOLLOW_RIGHT_PARENTHESIS_in_incExpr2961 = new BitSet(new long[] { 2L, 98307L });
        FOLLOW_pluExpr_in_catExpr3033 = new BitSet(new long[] { 2L, 131072L });
        FOLLOW_81_in_catExpr3047 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_pluExpr_in_catExpr3065 = new BitSet(new long[] { 2L, 131072L });
        FOLLOW_mulExpr_in_pluExpr3125 = new BitSet(new long[] { 35184372088834L, 262144L });
        FOLLOW_set_in_pluExpr3141 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_mulExpr_in_pluExpr3156 = new BitSet(new long[] { 35184372088834L, 262144L });
        FOLLOW_unaExpr_in_mulExpr3216 = new BitSet(new long[] { 2L, 1572864L });
        FOLLOW_set_in_mulExpr3232 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_unaExpr_in_mulExpr3247 = new BitSet(new long[] { 2L, 1572864L });
        FOLLOW_powExpr_in_unaExpr3307 = new BitSet(new long[] { 2L });
        FOLLOW_set_in_unaExpr3319 = new BitSet(new long[] { 1559760L, 259774218240L });
        FOLLOW_powExpr_in_unaExpr3332 = new BitSet(new long[] { 2L });
        FOLLOW_atom_in_powExpr3379 = new BitSet(new long[] { 2L, 2097152L });
        FOLLOW_85_in_powExpr3398 = new BitSet(new long[] { 1559760L, 259774218240L });
        FOLLOW_powExpr_in_powExpr3416 = new BitSet(new long[] { 2L });
        FOLLOW_NUM_in_atom3475 = new BitSet(new long[] { 2L });
        FOLLOW_STR_in_atom3504 = new BitSet(new long[] { 2L });
        FOLLOW_HEX_in_atom3533 = new BitSet(new long[] { 2L });
        FOLLOW_DATE_in_atom3562 = new BitSet(new long[] { 2L });
        FOLLOW_TIME_in_atom3591 = new BitSet(new long[] { 2L });
        FOLLOW_DATETIME_in_atom3620 = new BitSet(new long[] { 2L });
        FOLLOW_LOCAL_VARIABLE_in_atom3651 = new BitSet(new long[] { 2L });
        FOLLOW_LIST_VARIABLE_in_atom3680 = new BitSet(new long[] { 2L });
        FOLLOW_IDENTIFIER_in_atom3711 = new BitSet(new long[] { 2L });
        FOLLOW_86_in_atom3742 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_atom3744 = new BitSet(new long[] { 16L });
        FOLLOW_LOCAL_VARIABLE_in_atom3746 = new BitSet(new long[] { 134217728L });
        FOLLOW_27_in_atom3748 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_atom3750 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom3752 = new BitSet(new long[] { 2L });
        FOLLOW_87_in_atom3783 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_atom3785 = new BitSet(new long[] { 524288L });
        FOLLOW_RULE_ID_in_atom3787 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom3789 = new BitSet(new long[] { 2L });
        FOLLOW_ANY_FIRE_MAC_in_atom3823 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_atom3825 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom3827 = new BitSet(new long[] { 2L });
        FOLLOW_ANY_FIRE_MAC_in_atom3852 = new BitSet(new long[] { 2L });
        FOLLOW_IDENTIFIER_in_atom3899 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_atom3902 = new BitSet(new long[] { 35184375746000L, 259774480387L });
        FOLLOW_ARRAY_ELEMENTS_in_atom3947 = new BitSet(new long[] { 256L });
        FOLLOW_expression_in_atom4039 = new BitSet(new long[] { 134217984L });
        FOLLOW_27_in_atom4088 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_atom4092 = new BitSet(new long[] { 134217984L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom4204 = new BitSet(new long[] { 2L });
        FOLLOW_88_in_atom4240 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_atom4263 = new BitSet(new long[] { 35184375746000L, 259774480387L });
        FOLLOW_ARRAY_ELEMENTS_in_atom4308 = new BitSet(new long[] { 256L });
        FOLLOW_expression_in_atom4400 = new BitSet(new long[] { 134217984L });
        FOLLOW_27_in_atom4449 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_atom4453 = new BitSet(new long[] { 134217984L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom4565 = new BitSet(new long[] { 2L });
        FOLLOW_89_in_atom4593 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_atom4595 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_atom4600 = new BitSet(new long[] { 134217728L });
        FOLLOW_27_in_atom4602 = new BitSet(new long[] { 4198400L, 67108864L });
        FOLLOW_90_in_atom4604 = new BitSet(new long[] { 4198400L });
        FOLLOW_set_in_atom4607 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom4614 = new BitSet(new long[] { 2L });
        FOLLOW_91_in_atom4642 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_atom4644 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_atom4649 = new BitSet(new long[] { 134217728L });
        FOLLOW_27_in_atom4651 = new BitSet(new long[] { 12288L });
        FOLLOW_set_in_atom4653 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom4660 = new BitSet(new long[] { 2L });
        FOLLOW_set_in_atom4688 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_atom4694 = new BitSet(new long[] { 16L });
        FOLLOW_LOCAL_VARIABLE_in_atom4697 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom4700 = new BitSet(new long[] { 2L });
        FOLLOW_94_in_atom4728 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_atom4731 = new BitSet(new long[] { 16L });
        FOLLOW_LOCAL_VARIABLE_in_atom4734 = new BitSet(new long[] { 134217728L });
        FOLLOW_27_in_atom4736 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_atom4740 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom4743 = new BitSet(new long[] { 2L });
        FOLLOW_88_in_atom4774 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_atom4776 = new BitSet(new long[] { 0L, 2147483648L });
        FOLLOW_95_in_atom4778 = new BitSet(new long[] { 16L });
        FOLLOW_LOCAL_VARIABLE_in_atom4780 = new BitSet(new long[] { 0L, 4294967296L });
        FOLLOW_96_in_atom4782 = new BitSet(new long[] { 0L, 524288L });
        FOLLOW_83_in_atom4784 = new BitSet(new long[] { 0L, 8589934592L });
        FOLLOW_97_in_atom4786 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom4788 = new BitSet(new long[] { 2L });
        FOLLOW_98_in_atom4819 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_atom4823 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_atom4827 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom4829 = new BitSet(new long[] { 2L });
        FOLLOW_set_in_atom4871 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_atom4877 = new BitSet(new long[] { 128L });
        FOLLOW_IDENTIFIER_in_atom4879 = new BitSet(new long[] { 134217984L });
        FOLLOW_27_in_atom4897 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_atom4901 = new BitSet(new long[] { 134217984L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom4909 = new BitSet(new long[] { 2L });
        FOLLOW_101_in_atom4950 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_atom4952 = new BitSet(new long[] { 128L });
        FOLLOW_IDENTIFIER_in_atom4954 = new BitSet(new long[] { 134217984L });
        FOLLOW_27_in_atom4972 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_atom4976 = new BitSet(new long[] { 134217984L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom4984 = new BitSet(new long[] { 2L });
        FOLLOW_LEFT_PARENTHESIS_in_atom5012 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_expression_in_atom5014 = new BitSet(new long[] { 256L });
        FOLLOW_RIGHT_PARENTHESIS_in_atom5016 = new BitSet(new long[] { 2L });
    }

  public ArrayList getMessages() {
    return messages;
  }
  /**
   * The live list of statement texts described at the statements field.
   */
  public List getStatements() {
    return statements;
  }

  /**
   * The live symbol table, holding every constant, local, global and list variable, with its read
   * and update counts.
   */
  public Map getSymbolTable() {
    return symbolTable;
  }

  /**
   * The live signature table, holding every function, macro and lookup list that was referenced,
   * with its use count.
   */
  public Map getSignatureTable() {
    return signatureTable;
  }

  /**
   * Normalized IDs of the rules that %hasrulefired checked successfully.
   */
  public Set getFireCheckRuleSet() {
    return fireCheckRuleSet;
  }

  /**
   * Number of messages whose text starts with "WARNING ".
   */
  public int getWarningCount() {
    return warningCount;
  }

  /**
   * The highlight where templates built by checkHighlightClause.
   */
  public List getTemplates() {
    return templates;
  }

  /**
   * Replaces the set of legal rule IDs; its entries must already be in the normalized '#' form
   * that %hasrulefired produces.
   */
  public void setLegalFireCheckRuleSet(Set legalFireCheckRuleSet) {
    this.legalFireCheckRuleSet = legalFireCheckRuleSet;
  }

  /**
   * Sets the workflow name that appears in the %hasrulefired error message.
   */
  public void setWorkflow(String workflow) {
    this.workflow = workflow;
  }

  /**
   * Replaces the legal function map; it must be set before parsing because each name is looked up
   * on its first use only.
   */
  public void setLegalFunctionMap(Map legalFunctionMap) {
    this.legalFunctionMap = legalFunctionMap;
  }

  /**
   * Replaces the legal macro map under the same first-use rule.
   */
  public void setLegalMacroMap(Map legalMacroMap) {
    this.legalMacroMap = legalMacroMap;
  }

  /**
   * Replaces the legal variable map. Its Symbol objects become entries of symbolTable and are
   * updated in place during the parse.
   */
  public void setLegalVariableMap(Map legalVariableMap) {
    this.legalVariableMap = legalVariableMap;
  }

  /**
   * Replaces the lookup-list map, which must be keyed by '@' plus the upper-case list name.
   */
  public void setLegalLookupListMap(Map legalLookupListMap) {
    this.legalLookupListMap = legalLookupListMap;
  }

  /**
   * Sets the rule type named in messages 8 and 9.
   */
  public void setRuleType(String ruleType) {
    this.ruleType = ruleType;
  }
  /**
   * Sets the alert type that message 9 adds when it is not blank.
   */
  public void setAlertType(String alertType) {
    this.alertType = alertType;
  }

  /**
   * For example, 5 prints every debug line, 3 prints only the statement summaries, and 0 prints
   * none.
   */
  public void setTestMsgLevel(int testMsgLevel) {
    this.testMsgLevel = testMsgLevel;
  }

  /**
   * Must be true for %action_highlight_where, %ACTION_HIGHLIGHT and %ACTION_NOTE to pass without
   * message 95.
   */
  public void setHighlightsOK(boolean highlightsOK) {
    this.highlightsOK = highlightsOK;
  }

  /**
   * Longest allowed where expression in characters, measured after the hidden sections are
   * removed; it is required once any highlight_where or link_where clause is parsed.
   */
  public void setMaxHighlightExpressionLength(Integer max) {
    maxHighlightExpressionLength = max;
  }

  private void emitMessage(int line, String string, int msgNum) {
    if (string.startsWith("WARNING ")) warningCount++;
    emitErrorMessage("line " + line + ":0 " + string + " near line " + line + " [" + msgNum + "]");
  }

  /**
   * The overloads below fill in DATATYPE_UNKNOWN for a missing second operand, which the core
   * check ignores, so a single-operand call can never produce message 2.
   */
  private void complainWhenNotNumeric(int line, int dataType1, String text) {
    complainWhenNotDesired(line, Symbol.DATATYPE_NUMERIC, dataType1, Symbol.DATATYPE_UNKNOWN, text);
  }
  private void complainWhenNotNumeric(int line, int dataType1, int dataType2, String text) {
    complainWhenNotDesired(line, Symbol.DATATYPE_NUMERIC, dataType1, dataType2, text);
  }
  private void complainWhenNotString(int line, int dataType1, String text) {
    complainWhenNotDesired(line, Symbol.DATATYPE_STRING, dataType1, Symbol.DATATYPE_UNKNOWN, text);
  }
  private void complainWhenNotString(int line, int dataType1, int dataType2, String text) {
    complainWhenNotDesired(line, Symbol.DATATYPE_STRING, dataType1, dataType2, text);
  }
  private void complainWhenNotDesired(int line, int desiredType, int dataType1, String text) {
    complainWhenNotDesired(line, desiredType, dataType1, Symbol.DATATYPE_UNKNOWN, text);
  }
  /**
   * Emits up to two conversion messages: code 1 for the first operand and code 2 for the second.
   * Nothing is emitted for an operand whose type is unknown or already the desired one, or when
   * the desired type itself is unknown. Example: desired numeric with a string first operand and
   * an unknown second operand gives one message with code 1.
   */
  private void complainWhenNotDesired(int line, int desiredType, int dataType1, int dataType2, String text) {
    if (dataType1 != desiredType && desiredType != Symbol.DATATYPE_UNKNOWN && dataType1 != Symbol.DATATYPE_UNKNOWN) {
      emitMessage(line, "converting " + Symbol.getDataTypeLabel(dataType1) + " value to " + Symbol.getDataTypeLabel(desiredType) + " value for " + text, 1);
    }
    if (dataType2 != desiredType && desiredType != Symbol.DATATYPE_UNKNOWN && dataType2 != Symbol.DATATYPE_UNKNOWN) {
      emitMessage(line, "converting " + Symbol.getDataTypeLabel(dataType2) + " value to " + Symbol.getDataTypeLabel(desiredType) + " value for " + text, 2);
    }
  }
  /**
   * Emits message 3 only when both types are known and differ; nothing is reported when either
   * side is unknown.
   */
  private void complainWhenNotMatch(int line, int dataType1, int dataType2, String text) {
    if (dataType1 != dataType2 && dataType1 != Symbol.DATATYPE_UNKNOWN && dataType2 != Symbol.DATATYPE_UNKNOWN) {
      emitMessage(line, "converting " + Symbol.getDataTypeLabel(Symbol.DATATYPE_STRING) + " value to " + Symbol.getDataTypeLabel(Symbol.DATATYPE_NUMERIC) + " value for " + text, 3);
    }
  }
  /**
   * Checks a DATETIME literal given without the characters the caller strips. When registerAs is
   * not null, the full token text is first registered as a numeric constant with format DATETIME.
   * The text needs a colon after at least one character and exactly four colon-separated parts,
   * for example 01JAN2020:10:30:00; the part before the first colon is then checked as a date and
   * the rest as a time.
   */
  private int verifyDateTime(String text, int line, String registerAs, Token dateTimeToken) {
    if (registerAs != null) {
      registerSymbol(Symbol.SYMTYPE_CONSTANT, registerAs, line, Symbol.DATATYPE_NUMERIC, null, null, "DATETIME");
    }
    int colonPos = text.indexOf(":");
    // Also catches a literal that has no date part or that has too few or too many time fields,
    // before the separate date and time checks run.
    if (colonPos < 1 || text.split(":").length != 4) {
      emitMessage(line, "invalid datetime constant " + text, 61);
    } else {
      // The nested checks receive no registration name and no token, so they neither register nor
      // rewrite anything; only the full literal is rewritten below.
      verifyDate(text.substring(0, colonPos), line, null, null);
      verifyTime(text.substring(colonPos + 1, text.length()), line, null, null);
      // Rewriting happens only inside a highlight where clause. It needs the whole text to parse
      // with one of the two datetime formats, because the token is replaced by a single TIMESTAMP
      // literal.
      if (inActionHighlightWhere && dateTimeToken != null) {
        ParsePosition ppos = new ParsePosition(0);
        // A successful parse must also have consumed the whole text; SimpleDateFormat stops early
        // without failing, which is why the index is compared with the length.
        Date dt = DATETIME_FORMAT.parse(text, ppos);
        if (dt == null || ppos.getIndex() != text.length()) {
          ppos = new ParsePosition(0);
          dt = DATETIME_SSS_FORMAT.parse(text, ppos);
        }
        if (dt == null || ppos.getIndex() != text.length()) {
          emitMessage(line, "invalid datetime constant " + text + " at position " + ppos.getIndex(), 50);
        } else {
          // Example: 01JAN2020:10:30:00 becomes TIMESTAMP '2020-01-01 10:30:00.000', and later
          // input.toString calls over this token return that text.
          dateTimeToken.setText("TIMESTAMP '" + TIMESTAMP_SSS_FORMAT.format(dt) + "'");
        }
      }
    }
    // Always numeric, even when the literal was reported as invalid, so one bad constant does not
    // also trigger type warnings further up.
    return Symbol.DATATYPE_NUMERIC;
  }
  /**
   * Checks a TIME literal and, when registerAs is given, registers it as a numeric constant with
   * format TIME. It accepts H:m:s or H:m:s.S, where the whole text must be consumed, then re-reads
   * each field to check its range and, inside a highlight where clause, rewrites the token.
   */
  private int verifyTime(String text, int line, String registerAs, Token timeToken) {
    if (registerAs != null) {
      registerSymbol(Symbol.SYMTYPE_CONSTANT, registerAs, line, Symbol.DATATYPE_NUMERIC, null, null, "TIME");
    }
    ParsePosition ppos = new ParsePosition(0);
    // The ParsePosition is shared across both attempts, so its index is reset before the second
    // one.
    Date tm = TIME_FORMAT1.parse(text, ppos);
    if (tm == null || ppos.getIndex() != text.length()) {
      ppos.setIndex(0);
      // Second attempt, with fractional seconds, for example 10:30:05.25.
      tm = TIME_FORMAT2.parse(text, ppos);
      if (tm == null || ppos.getIndex() != text.length()) {
        emitMessage(line, "invalid time constant " + text + " (" + ppos.getIndex() + ")", 56);
        tm = null;
      }
    }
    if (tm != null) {
      // re-read hour, minute and second separately to range-check each field
      ppos.setIndex(0);
      // Each field is read as a plain number, and each colon is skipped by moving the index one
      // place. Example: for 9:5:3 the fields read 9, 5 and 3, and the index ends at 5, the length
      // of the text.
      Number our = NUMBER_FORMAT.parse(text, ppos);
      ppos.setIndex(ppos.getIndex() + 1);
      Number min = NUMBER_FORMAT.parse(text, ppos);
      ppos.setIndex(ppos.getIndex() + 1);
      Number sec = NUMBER_FORMAT.parse(text, ppos);
      if (ppos.getIndex() != text.length()) {
        emitMessage(line, "invalid time constant " + text + " (" + ppos.getIndex() + ")", 57);
      } else if (our == null || our.longValue() > Integer.MAX_VALUE || our.longValue() < 0) {
        emitMessage(line, "invalid hour value " + our + " in time constant " + text, 58);
      } else if (min == null || min.longValue() > Integer.MAX_VALUE || min.longValue() < 0) {
        emitMessage(line, "invalid minute value " + min + " in time constant " + text, 59);
      } else if (sec == null || sec.longValue() < 0) {
        emitMessage(line, "invalid second value " + sec + " in time constant " + text, 60);
      }
      // Only reached when one of the formats parsed, so tm is not null here. Fractional seconds do
      // not appear in the HH:mm:ss output.
      if (inActionHighlightWhere && timeToken != null) {
        timeToken.setText("TIME '" + TIME_FORMAT.format(tm) + "'");
      }
    }
    return Symbol.DATATYPE_NUMERIC;
  }
  /**
   * Registers the full token as a constant when asked, then checks the inner text: it must have an
   * even length of at least two and contain hex digits only. For example, 4A passes, while 4A1 and
   * 4G fail with message 82.
   */
  private int verifyHex(String text, int line, String registerAs) {
    if (registerAs != null) {
      registerSymbol(Symbol.SYMTYPE_CONSTANT, registerAs, line, Symbol.DATATYPE_NUMERIC, null, null, "CHARACTER");
    }
    if (text.length() < 2 || text.length() % 2 != 0 || !text.matches("[0-9a-fA-F]+")) {
      emitMessage(line, "invalid hex constant " + text, 82);
    }
    // The result is character, so hex literals combine with strings without a conversion warning.
    return Symbol.DATATYPE_STRING;
  }
  /**
   * Checks a DATE literal and, when registerAs is given, registers it as a numeric constant with
   * format DATE. The whole text must parse with ddMMMyyyy. Its day, month and year are then
   * re-read one by one and range-checked, and finally the date is printed back and compared with
   * the fields as written.
   */
  private int verifyDate(String text, int line, String registerAs, Token dateToken) {
    if (registerAs != null) {
      registerSymbol(Symbol.SYMTYPE_CONSTANT, registerAs, line, Symbol.DATATYPE_NUMERIC, null, null, "DATE");
    }
    ParsePosition ppos = new ParsePosition(0);
    Date dt = DATE_FORMAT.parse(text, ppos);
    if (dt == null || ppos.getIndex() != text.length()) {
      emitMessage(line, "invalid date constant " + text + " at position " + ppos.getIndex(), 50);
    } else {
      // re-read day, month and year separately to range-check each field
      ppos.setIndex(0);
      Number day = NUMBER_FORMAT.parse(text, ppos);
      // Reads the month abbreviation through the same ParsePosition, so after this call the index
      // sits at the start of the year digits.
      Date mon = MONTHS_FORMAT.parse(text, ppos);
      Number yar = NUMBER_FORMAT.parse(text, ppos);
      if (ppos.getIndex() != text.length()) {
        emitMessage(line, "invalid date constant " + text, 51);
      } else if (mon == null || mon.getMonth() > 11 || mon.getMonth() < 0) {
        emitMessage(line, "invalid month value in date constant " + text, 52);
      } else if (yar == null || yar.longValue() < 1000 || yar.longValue() > 20000) {
        emitMessage(line, "invalid year value " + yar + " in date constant " + text, 53);
      } else if (day == null || day.longValue() < 1 || day.longValue() > 64) {
        emitMessage(line, "invalid day value " + day + " in date constant " + text, 54);
      } else {
        // a lenient parse may roll over (e.g. 31FEB); compare against the fields as written
        String newDateStr = "" + day + MONTHS_FORMAT.format(mon) + yar;
        ppos.setIndex(0);
        // Example: 01JAN2020 gives the fields 1, Jan and 2020, so newDateStr is 1Jan2020, and
        // DATE1_FORMAT prints the parsed date as 1Jan2020, which matches ignoring case. For
        // 31FEB2021 the parsed date is 3 March, printed as 3Mar2021 against 31Feb2021, so message
        // 55 fires.
        String oldDateStr = DATE1_FORMAT.format(dt);
        if (!oldDateStr.equalsIgnoreCase(newDateStr)) {
          emitMessage(line, "invalid date constant " + text + ", " + oldDateStr + " vs " + newDateStr, 55);
        }
      }
      // The rewrite depends only on the first full parse, so it happens even when one of the range
      // checks above reported a problem.
      if (inActionHighlightWhere && dateToken != null && dt != null) {
        dateToken.setText("DATE '" + YYYYMMDD_FORMAT.format(dt) + "'");
      }
    }
    return Symbol.DATATYPE_NUMERIC;
  }
  /**
   * Registers a bare name taken from %action_debug arguments, with the kind chosen by its
   * lower-cased prefix: &rule. means a local variable, &listvalue. a list variable checked against
   * legalVariableMap, a leading double quote, single quote or '|' a string constant, and anything
   * else a global variable. Every kind is registered as a read.
   */
  private Symbol registerSymbolReferenceFromText(String symText, int line) {
    symText = symText.toLowerCase();
    Symbol sym;
    // A name declared with %declarearray but used here as a single value draws message 22.
    if (symText.startsWith("&rule.")) {
      sym = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, symText, line, Symbol.DATATYPE_UNKNOWN, null, null);
      if (sym.isArray()) {
        emitMessage(line, "rule local variable " + sym.getName() + " is used as both an array and a scalar variable", 22);
      }
    } else if (symText.startsWith("&listvalue.")) {
      sym = registerSymbol(Symbol.SYMTYPE_LIST_VARIABLE, symText, line, Symbol.DATATYPE_UNKNOWN, null, legalVariableMap);
    } else if (symText.substring(0,1).matches("[\"|']")) {
      sym = registerSymbol(Symbol.SYMTYPE_CONSTANT, symText, line, Symbol.DATATYPE_STRING, null, null);
    } else {
      // Global and list variables are looked up in legalVariableMap; the other kinds pass a null map.
      sym = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, symText, line, Symbol.DATATYPE_UNKNOWN, null, legalVariableMap);
    }
    return sym;
  }
  /**
   * Overload without a format; new symbols get a null format.
   */
  private Symbol registerSymbol(int symType, String symName, int line, int exprDataType, String exprText, Map legalMap) {
    return registerSymbol(symType, symName, line, exprDataType, exprText, legalMap, null);
  }

	/**
	 * Finds or creates the Symbol for a name and records one read (when exprText is null) or one
	 * write. Creation depends on the symbol type: global and list variables come from legalMap,
	 * local variables are made here, and constants are made never-write and read-only. The checks
	 * at creation run only on a name's first registration, while the read and write bookkeeping
	 * runs on every call.
	 */
	private Symbol registerSymbol(int symType, String symName, int line, int exprDataType, String exprText,
								  Map legalMap, String format) {

		Symbol variable;
		// The label is the symbol type's label, used only in debug output.
		String label = Symbol.getSymbolTypeLabel(symType);
		symName = symName.toLowerCase();

		// Lookups use the upper-cased name, so names that differ only in case share one entry.
		variable = (Symbol) symbolTable.get(symName.toUpperCase());

		if (variable == null) {

			// Global and list variables must come from the legal map; otherwise a writable
			// placeholder is created and message 5 is emitted, and since the placeholder is stored
			// in symbolTable the message appears only for the first use of the name.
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
					// A variable tied to a lookup list is valid only after %lookup, %listcontains
					// or %listvalues has named that list earlier in the code. In this case the
					// legal Symbol is still stored, but its line number is not updated.
					emitMessage(line, "variable " + symName + " is valid only after " +
									  "%ListContains(" + variable.getAssociatedLookupList() + ",...)",
								86);
				}

				else
					variable.setLineNumber(line);
			}

			else if (symType == Symbol.SYMTYPE_LOCAL_VARIABLE) {
				// 23 is the six characters of "&rule." plus the 17 that the message allows after
				// the prefix; for example, &rule. followed by 18 characters draws message 4. The
				// variable is still created.
				if (symName.length() > 23)
					emitMessage(line, "the portion of the variable name following \"&rule.\" in variable "
							+ symName.toUpperCase() + " is longer than 17 characters", 4);
				// The first reference fixes a new local variable's type. An expression of unknown
				// type, or a plain read, makes the variable numeric.
				if (exprDataType == Symbol.DATATYPE_UNKNOWN)
					exprDataType = Symbol.DATATYPE_NUMERIC;
				variable = new Symbol(symName, exprDataType, !Symbol.IS_NEVERWRITE, !Symbol.IS_READONLY, "",
						symType, line, format);
			}

			else if (symType == Symbol.SYMTYPE_CONSTANT) {
				// Constants can be neither assigned nor changed, so writing one draws message 7.
				variable = new Symbol(symName, exprDataType, Symbol.IS_NEVERWRITE, Symbol.IS_READONLY, "", symType,
						line, format);
			}

			else {
				// Any other symbol type is kept as a writable placeholder and reported with
				// message 31.
				variable = new Symbol(symName, exprDataType, !Symbol.IS_NEVERWRITE, !Symbol.IS_READONLY,
						"", symType, line, format);
				emitMessage(line, "unrecognized symbol type " + symType + " "
						+ symName.toUpperCase(), 31);
			}

			// Stored under the Symbol's own name, which can differ in case from the upper-cased
			// lookup key used above.
			symbolTable.put(variable.getName(), variable);
			debug(4, "new " + label + ": " + variable);
		}

		// A null exprText means a read. Any non-null text, even the empty string passed by
		// %shifthistoryarray, counts as a write.
		if (exprText == null) {
			variable.incrementReadCount();
			debug(5, "ref " + label + ": " + variable);
		} else {

			// The line number records the first write, so later writes do not move it.
			if (variable.getUpdateCount() == 0) variable.setLineNumber ( line );
			variable.incrementUpdateCount();
			variable.setText(exprText);

			// A write is compared against the type the variable already has, and the variable
			// keeps that type; for example, assigning a string to a numeric local variable draws
			// message 6, and the variable stays numeric.
			if (exprDataType != variable.getDataType() && exprDataType != Symbol.DATATYPE_UNKNOWN
					&& variable.getDataType() != Symbol.DATATYPE_UNKNOWN)
				emitMessage(line, "assigning " + Symbol.getDataTypeLabel(exprDataType) + " value to "
						+ Symbol.getDataTypeLabel(variable.getDataType()) + " variable for "
						+ variable.getName(), 6);

			// Never-write takes priority over read-only, so a variable flagged both ways gets
			// message 7 only.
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

	/**
	 * Overload used by every caller in this class; it leaves noargsOK false.
	 */
	private Signature registerSignature(int sigType, String sigName, int line, List argList,
			Map legalMap) {
		return registerSignature(sigType, sigName, line, argList, legalMap, false);
	}

	/**
	 * Finds or creates the Signature for a function, macro or lookup list, counts one use, and,
	 * when an argument list is given, checks the argument count and types. The Signature returned
	 * is never null: an unknown name gets a placeholder with no arguments, along with message 9.
	 */
	private Signature registerSignature(int sigType, String sigName, int line, List argList,
			Map legalMap, boolean noargsOK) {
		Signature sig;
		String label = Signature.getTypeLabel(sigType);
		sigName = sigName.toLowerCase();

		// Names are stored and looked up in upper case.
		sig = (Signature) signatureTable.get(sigName.toUpperCase());

		if (sig == null) {

			// The legal map is consulted only on a name's first use; after that the signatureTable
			// entry is reused even if a different legal map is passed.
			sig = (Signature) legalMap.get(sigName.toUpperCase().trim());

			// The placeholder is created with a null argument list, so the count and type checks
			// below rely only on whatever that Signature reports.
			if (sig == null) {
				sig = new Signature(sigName, sigType, null);
				// Message 9 includes the alert type only when one was set.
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
				// A Signature found in a legal map reports its own type label, which can differ
				// from the type the caller passed.
				label = sig.getTypeLabel();
			}

			signatureTable.put(sigName.toUpperCase(), sig);
			debug(4, "new " + label + ": " + sig);

		}

		else {
			label = sig.getTypeLabel();
		}

		// Counted on every use, including uses of unrecognized names.
		sig.incrementUseCount();

		// With a null list (the common case for macros) the count and type checks are skipped.
		if (argList != null && (!noargsOK || argList.size() != 0)) {

			// Example: a Signature that requires 2 arguments, called with 1, gives "specifies only
			// 1 arguments but requires 2 arguments", message 10.
			if (sig.getRequiredArgCount() > argList.size())
				emitMessage(line, label + " " + sig.getName() + " specifies only " + argList.size()
						+ " arguments but requires " + sig.getRequiredArgCount() + " arguments", 10);

			// A Signature flagged with a range argument, as %declarearray is after a range
			// declaration, accepts any number of arguments beyond its maximum.
			if (sig.getMaxArgCount() < argList.size() && !sig.getRangeArgumentInd())
				emitMessage(line, label + " " + sig.getName() + " specifies " + argList.size()
						+ " arguments but may have only " + sig.getMaxArgCount() + " arguments", 11);

			List sigArgs = sig.getArgs();

			// Types are compared only when the list holds Integer data types. %declarearray passes
			// a placeholder String followed by Tokens, so its arguments are counted but not
			// type-checked. Both known types must differ for message 12 to fire.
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

	/**
	 * Overload for operators that take no negation prefix.
	 */
	private void setDatabaseOperator(Token operator) {
		setDatabaseOperator(operator, null);
	}

	/**
	 * Inside a highlight where clause, rewrites an operator token to its database text and blanks
	 * any 'not' or '~' prefix token, so the expression text rebuilt later reads as SQL. Outside
	 * such a clause it does nothing.
	 */
	private void setDatabaseOperator(Token operator, Token prefix) {

		if (!inActionHighlightWhere) return;

		// A blank operator is reported as message 97 and left unchanged.
		if (operator == null || operator.getText().trim().length() == 0) {
			emitMessage(operator.getLine(), "missing operator in expression in macro %ACTION_HIGHLIGHT_WHERE", 97);
			return;
		}

		// Example: the prefix '~' with the operator 'IN' forms the key ~in, which maps to ' not in
		// '.
		String operatorKey = ((prefix == null) ? "" : prefix.getText().toLowerCase())
				+ operator.getText().toLowerCase();

		// Unknown keys, such as the colon comparisons, keep their original text and draw message
		// 98.
		String databaseOperator = legalWhereOperators.get(operatorKey);

		if (databaseOperator == null) {
			emitMessage(operator.getLine(),
					"illegal operator '" + ((prefix == null) ? "" : prefix.getText()) + " "
							+ operator.getText() + "' in macro " + "%ACTION_HIGHLIGHT_WHERE expression: " + operatorKey,
					98);
			return;
		}

		// The runtime rebuilds text from each token's current text, so this change shows up in
		// every later input.toString over a range that includes this token. That is how the SQL
		// form reaches checkHighlightClause and templates.
		operator.setText(databaseOperator);

		// The prefix has already been folded into the operator's new text, so it is emptied rather
		// than removed.
		if (prefix != null) prefix.setText("");

	}

	/**
	 * Handles one keyword=expression clause of %action_highlight_where. It records the clause as
	 * one argument and one keyword entry; for a where keyword it also reports everything in
	 * badWheres, removes the hidden sections, enforces the length limit and adds a template. It
	 * then resets the per-clause state.
	 */
	private void checkHighlightClause(String kText, int eDataType, String eText, int line) {

		// Each clause counts as one argument, so registerSignature later checks the number of
		// clauses against the macro's limits.
		stmtArgs.add(Integer.valueOf(eDataType));

		kText = kText.toLowerCase();

		// The key is lower-case here, and it is upper-cased again later for the check of keyword
		// combinations.
		stmtKeywordValuePairs.put(kText, eText);

		// Matches highlight_where and link_where. The id keywords only record their type and text,
		// and any badWheres entries gathered for them are dropped at the reset below.
		if (kText.contains("where")) {

			// Example: a hex constant inside highlight_where gives "HEX constant ... is not legal
			// in the HIGHLIGHT_WHERE= expression in macro %ACTION_HIGHLIGHT_WHERE", message 90.
			for (String badOne : badWheres)
				emitMessage(line, badOne + " is not legal in the " + kText.toUpperCase()
								+ "= expression in macro %ACTION_HIGHLIGHT_WHERE", 90);

				// Strips a copy; eText itself, with its markers, was already stored in
				// stmtKeywordValuePairs.
				String finalExpr = eText;
				// strip each hidden section: marker, 5-digit length, then that many bytes
				for (int startHidden = finalExpr.indexOf("@hideNextBytesForLength@"); startHidden > 0; ) {
					// The five characters after the marker are a zero-padded count of the source
					// characters that follow. Example: %value(x) is rewritten to
					// "A.expression_arg_1", the marker and "00003", followed by the original
					// "(x)". Removing the marker, the digits and those 3 characters leaves
					// "A.expression_arg_1".
					int startLength = startHidden + "@hideNextBytesForLength@".length();
					int endLength = startLength + 5;
					try {
						int hiddenLength = Integer.parseInt(finalExpr.substring(startLength, endLength));
						int endHidden = endLength + hiddenLength;
						// The text after the hidden section is joined directly onto the text
						// before the marker; the count covers exactly the characters that the
						// rewritten token no longer needs.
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
					// Searches again from the start, since the text has just shrunk.
					startHidden = finalExpr.indexOf("@hideNextBytesForLength@");
				}

				// Measured after stripping. Example: with a limit of 20 and a 25-character
				// expression, message 96 fires and the template keeps the first 17 characters plus
				// "...".
				if (finalExpr.length() > maxHighlightExpressionLength.intValue()) {
					emitMessage(line, "Expression in %ACTION_HIGHLIGHT_WHERE is longer than "
							+ maxHighlightExpressionLength + " bytes: " + kText + "=" + eText, 96);
					finalExpr = finalExpr.substring(0, ((maxHighlightExpressionLength.intValue() - 3)))
							+ "...";
				}

				templates.add(((line + "          ").substring(0, 10)) + finalExpr);
		}

		// Restarting the count makes each clause number its %value placeholders from 1, to match
		// the per-clause template.
		valueCount = 0;

		// A fresh list means the next clause reports only its own problems.
		badWheres = new ArrayList<String>();

	}

	/**
	 * Debug lines logged without a level use the most verbose level, 5.
	 */
	private void debug(String msg) {
		debug(5, msg);
	}

	/**
	 * The parameter shadows the field, so the field is reached through this.testMsgLevel. Output
	 * goes to standard out as "D<level>: msg".
	 */
	private void debug(int testMsgLevel, String msg) {
		if (testMsgLevel <= this.testMsgLevel)
			System.out.println("D" + testMsgLevel + ": " + msg);
	}

	/**
	 * Replaces the runtime's default printing of errors. Syntax errors the runtime reports are
	 * collected here without a bracketed message code and without touching warningCount.
	 */
	public void emitErrorMessage(String string) {
		messages.add(string);
	}

	/**
	 * Custom single-token recovery for a mismatched token: if the token just after the bad one has
	 * the expected type, the bad token is treated as extra. Otherwise the runtime's element
	 * recovery is tried, and if that also fails the exception goes to the calling rule.
	 */
	public void recoverFromMismatchedToken(IntStream input, RecognitionException e, int tokenType, BitSet follow)
			throws RecognitionException {

		// Example: expecting ';' while the input reads "x ;". The error is reported, x is skipped
		// inside a resync bracket, and ';' is consumed as the matched token, so parsing carries on
		// after it.
		if (input.LA(2) == tokenType ) {
			reportError(e);
			beginResync();
			input.consume();
			endResync();
			input.consume();
		} else {

			// Lets the runtime continue from the follow set when it can, for example by treating
			// the expected token as missing.
			if ( recoverFromMismatchedElement(input, e, follow) ) {
				return;
			}

			// Rethrown so that the enclosing rule's catch block reports the error and
			// resynchronizes.
			throw e;
		}

	}

	/**
	 * Only a no-viable-alternative error gets custom wording, naming the offending token; the
	 * statement grammar behind such errors is too long to show to a rule writer. Every other error
	 * type uses the runtime's message.
	 */
	@Override

	public String getErrorMessage(RecognitionException e, String[] tokenNames) {
		String msg = null;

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
		// Entry point. Parses every statement and then requires end of input. A recognition error
		// that reaches this level is reported and recovered from here instead of being thrown, so
		// callers learn of problems only through getMessages.
		try {
			{
			// pushFollow saves the follow set for error recovery before a sub-rule is called, and
			// the _fsp-- after the call pops it again; every rule call below uses the same
			// pattern.
			pushFollow(FOLLOW_statements_in_ruleCode83);
			statements();
			_fsp--;

			// A token that cannot start a statement, such as a stray 'end', stops statements() and
			// then fails this match, which reports it as a syntax error.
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

	/**
	 * Carries only the start and stop tokens, which callers use to rebuild the text of the
	 * statements.
	 */
	public static class statements_return extends ParserRuleReturnScope {
	};

	// statements : ( statement )* ;
	public final RuleCodeParser.statements_return statements() throws RecognitionException {
		// Parses zero or more statements and returns the span they cover. DO bodies call this too,
		// so the loop also ends at the 'end' of an enclosing DO.
		RuleCodeParser.statements_return retval = new statements_return();
		retval.start = input.LT(1);

		RuleCodeParser.statement_return statementResult = null;

		try {
			{
			loop1:
			while (true) {
				int alt1=2;
				int LA1_0 = input.LA(1);
				// Token types that can begin a statement: LOCAL_VARIABLE, SET_MAC, IDENTIFIER,
				// ACTION_MAC, ';', 'do', 'leave', 'continue', 'if', 'select', 'putlog',
				// '%declarearray', '%shifthistoryarray', '%action_highlight_where', 'format',
				// '%rul_warn', '%sic' and 'attrib'. Anything else ends the loop without an error
				// here.
				if ( ((LA1_0>=4 && LA1_0<=5)||LA1_0==7||LA1_0==9||LA1_0==26||LA1_0==28||(LA1_0>=35 && LA1_0<=37)||LA1_0==40||(LA1_0>=43 && LA1_0<=44)||LA1_0==46||LA1_0==49||(LA1_0>=54 && LA1_0<=57)) ) {
					alt1=1;
				}

				switch (alt1) {
				case 1 :
					{
					pushFollow(FOLLOW_statement_in_statements97);
					statementResult=statement();
					_fsp--;

					// Saves the text of each statement after it is parsed, so rewrites made during
					// parsing, such as NULL in place of '.', are already in the saved text.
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
			// An error that escapes statement() is reported here, and the runtime then skips
			// tokens until one that can follow statements, before this call returns.
			reportError(re);
			recover(input,re);

			}
		finally {
		}
		return retval;
	}

	/**
	 * Carries the start and stop tokens, which the IF branch uses to rebuild the text of the THEN
	 * statement for debug output.
	 */
	public static class statement_return extends ParserRuleReturnScope {
	}

	/**
	 * Parses one statement out of 23 alternatives, choosing among them with up to six tokens of
	 * lookahead, and runs the alternative's checks once its tokens are matched. It calls itself
	 * for IF branches and SELECT arms, and calls statements() for DO bodies.
	 */
	public final statement_return statement() throws RecognitionException {
		statement_return retval = new statement_return();
		retval.start = input.LT(1);

		// Holders for the tokens and sub-results of every alternative. Only those of the chosen
		// alternative are set, which is why the checks test values such as et and eb for null
		// before using them.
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
		// Argument tokens collected by the %action_debug alternative.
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
		// Cleared here too, so problems flagged by an earlier statement are not reported for a
		// highlight clause in this one.
		badWheres = new ArrayList<>();

		// reset the action_highlight_where state
		inActionHighlightWhere = false;

		// Cleared in case an error inside %value left it set.
		inValue = false;

		try {
			// predict which alternative of the statement rule applies
			int alt22 = 23;
			// Chooses the alternative from the first token. SET_MAC, ACTION_MAC and 'do' need more
			// lookahead, and any other token that cannot start a statement raises a
			// no-viable-alternative error.
			switch (input.LA(1)) {
			case 4:
				alt22 = 1;
				break;
			// %set( is followed by an IDENTIFIER for a global assignment (alternative 2) or by a
			// LOCAL_VARIABLE for an array element assignment (alternative 3).
			case 5:
				{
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
			// An action macro is either the bare-argument debug form (alternative 13) or the
			// general expression form (alternative 21). The debug form is chosen when bare
			// variables or strings follow one another with no operator, or when a single argument
			// is closed by ') ;' and the macro's text is %action_debug. Example:
			// %action_debug(&rule.a _u_b); chooses 13, while %action_decline('x'); chooses 21.
			case 9:
				{
				int LA22_8 = input.LA(2);
				if (LA22_8 == 6) {
					switch (input.LA(3)) {
					case 4:
						// One bare argument followed by another bare argument can only belong to
						// the debug form. Any macro written that way is sent to alternative 13,
						// where its predicate rejects names other than %action_debug.
						switch (input.LA(4)) {
						case 4: case 7: case 10: case 11:
							alt22 = 13;
							break;
						case 8:
							{
							int LA22_34 = input.LA(5);
							if (LA22_34 == 26) {
								input.LA(6);
								// The text check that separates %action_debug from the other
								// macros; a one-argument call of any other macro goes to the
								// expression form.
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
						// An operator, '=', '-' or ',' after the first argument means an
						// expression list.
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
					// A first argument that only an expression can start with, such as a number,
					// '(' or a function macro, goes straight to the expression form.
					case 6: case 14: case 15: case 16: case 17: case 18: case 20: case 45: case 64:
					case 65: case 82: case 86: case 87: case 88: case 89: case 91: case 92: case 93:
					case 94: case 98: case 99: case 100: case 101:
						alt22 = 21;
						break;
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
				// Macro followed directly by ';' takes no argument list and uses the expression
				// form's third branch.
				if (LA22_8 == 26) {
					alt22 = 21;
					break;
				}
				NoViableAltException nvae = new NoViableAltException("1046:1: statement : ( LOCAL_VARIABLE ( '=' ) expression ';' | SET_MAC LEFT_PARENTHESIS IDENTIFIER RIGHT_PARENTHESIS '=' expression ';' | SET_MAC LEFT_PARENTHESIS LOCAL_VARIABLE ',' e1= expression RIGHT_PARENTHESIS '=' e2= expression ';' | g= IDENTIFIER '=' expression ';' | 'do' ';' statements 'end' ';' | d= 'do' 'over' atom ';' statements 'end' ';' | d= 'do' 'while' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' 'until' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' statements 'end' ';' | d= 'do' LOCAL_VARIABLE '=' ei= expression ( 'to' et= expression )? ( 'by' eb= expression )? ';' statements 'end' ';' | x= ( 'leave' | 'continue' ) ';' | i= 'if' expression 'then' t= statement ( 'else' e= statement )? | s= 'select' ( LEFT_PARENTHESIS se= expression RIGHT_PARENTHESIS )? ';' (w= 'when' LEFT_PARENTHESIS we= expression RIGHT_PARENTHESIS statement )+ ( 'otherwise' statement )? 'end' ';' | {...}? (m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';' ) | {...}?m= 'putlog' (o+= ( STR | LIST_VARIABLE ( '=' )? | LOCAL_VARIABLE ( '=' )? | IDENTIFIER ( '=' )? ) )* ';' | (m= '%declarearray' LEFT_PARENTHESIS LOCAL_VARIABLE ',' (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER ) RIGHT_PARENTHESIS ';' ) | (m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';' ) | (m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e2= expression )* RIGHT_PARENTHESIS ';' ) | 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';' | (m= '%rul_warn' LEFT_PARENTHESIS s= STR RIGHT_PARENTHESIS ';' ) | (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' ) | (m= ACTION_MAC LEFT_PARENTHESIS e1= expression ( ',' e2= expression )* RIGHT_PARENTHESIS ';' | m= ACTION_MAC LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' | m= ACTION_MAC ';' ) | 'attrib' LOCAL_VARIABLE 'length=' '$' NUM ';' | m= ';' );",
						22, 8, input);
				throw nvae;
				}
			// A lone ';' is parsed as a statement of its own so that it can be reported with
			// message 72.
			case 26:
				alt22 = 23;
				break;
			// The token after 'do' picks the form: a LOCAL_VARIABLE for the counted loop, ';' for
			// a plain block, or 'over', 'while' or 'until'.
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
			// 'leave' and 'continue' share one alternative.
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

			l8: switch (alt22) {
				case 1:
					// LOCAL_VARIABLE '=' expression ';'
					{
					// Captured before match() consumes the token, so its text and line are still
					// available for registration once the whole assignment has been parsed.
					LOCAL_VARIABLE2 = input.LT(1);
					match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement146);
					match(input, 25, FOLLOW_25_in_statement149);
					pushFollow(FOLLOW_expression_in_statement152);
					expression3 = expression();
					_fsp--;
					match(input, 26, FOLLOW_26_in_statement154);
					// Registered after the right side, so a use of the same variable on the right
					// is recorded as a read first. Example: the first "&rule.n = &rule.n + 1;"
					// creates &rule.n as a numeric read, then records the write.
					Symbol sym = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, LOCAL_VARIABLE2.getText(),
							LOCAL_VARIABLE2.getLine(), expression3.dataType,
							input.toString(expression3.start, expression3.stop), null);

					// issue a warning if the symbol is a scalar and is used as an array
					if (sym.isArray()) {
						// Message 13 is emitted when the name was declared with %declarearray.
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
					// The global target must be in legalVariableMap. If it is read-only or
					// never-write, registerSymbol emits message 8 or 7.
					registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, IDENTIFIER4.getText(), IDENTIFIER4.getLine(),
							expression5.dataType, input.toString(expression5.start, expression5.stop), legalVariableMap);
					// The macro is registered without an argument list, so no count or type check
					// applies to %set.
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
					// If the array was never declared, this registration creates a scalar local
					// variable under its name, so a later %declarearray of the same name draws
					// message 24.
					Symbol arraySym = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, LOCAL_VARIABLE7.getText(),
							LOCAL_VARIABLE7.getLine(), e2.dataType, input.toString(e2.start, e2.stop), null);

					// issue a warning if the symbol is a not an array
					if (!arraySym.isArray()) {
						// The elements are left unmarked when the name is not an array.
						emitMessage(LOCAL_VARIABLE7.getLine(), "local variable " + arraySym.getName()
								+ " in %SET macro has not been declared as an array using %DeclareArray()", 33);
					} else {
						// register the individual array elements in the symbol table
						List arrayElements = arraySym.getArrayElements();
						// The index is known only at run time, so every element is registered as
						// written.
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
					Symbol sym = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, g.getText(), g.getLine(),
							expression9.dataType, input.toString(expression9.start, expression9.stop), legalVariableMap);
					// The assignment is still recorded, so the variable's counts and checks stay
					// correct, and then message 14 is always added because a global target must go
					// through %set.
					emitMessage(g.getLine(), "target of assignment statement " + sym.getName() + " must use %SET()", 14);
					debug(3, "Bad assignment statement=" + input.toString(expression9.start, expression9.stop));
					break;
					}
				case 5:
					// 'do' ';' statements 'end' ';'
					match(input, 28, FOLLOW_28_in_statement345);
					// A plain DO block does not change iteratorLevel, so LEAVE inside it passes
					// only when an enclosing loop exists.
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
					// Raised between 'do' and 'end', so LEAVE or CONTINUE anywhere in the body,
					// including inside nested IF branches, passes the check.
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
						// Checked on the atom's source text, ignoring case, so any other atom
						// parses but draws message 85.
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
					// Conditions of unknown type pass; only a known non-numeric condition draws
					// message 15, or message 16 for DO UNTIL.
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
					// In the counted form, the loop variable and its start value are followed by
					// an optional 'to' limit and an optional 'by' step, in that order.
					iteratorLevel++;
					LOCAL_VARIABLE17 = input.LT(1);
					match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement525);
					match(input, 25, FOLLOW_25_in_statement527);
					pushFollow(FOLLOW_expression_in_statement531);
					ei = expression();
					_fsp--;

					// ( 'to' et= expression )?
					int alt2 = 2;
					// Each optional part is taken only when its keyword is the next token;
					// otherwise et or eb stays null and is skipped by the checks below.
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

					// Registered only after the body has been parsed, so any reference inside the
					// body creates the variable first as a numeric read. The format NUMERIC is
					// applied only when this call creates the symbol.
					Symbol variable = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, LOCAL_VARIABLE17.getText(),
							LOCAL_VARIABLE17.getLine(), ei.dataType, input.toString(ei.start, ei.stop), null, "NUMERIC");
					// Messages 17, 18 and 19 check the start value, the limit and the step in
					// turn; unknown types pass.
					if (ei.dataType != Symbol.DATATYPE_NUMERIC && ei.dataType != Symbol.DATATYPE_UNKNOWN) {
						emitMessage(d.getLine(), "using " + Symbol.getDataTypeLabel(ei.dataType)
								+ " value instead of a numeric expression as the initial value in an interative DO statement", 17);
					}
					if (et != null && et.dataType != Symbol.DATATYPE_NUMERIC && et.dataType != Symbol.DATATYPE_UNKNOWN) {
						emitMessage(d.getLine(), "using " + Symbol.getDataTypeLabel(et.dataType)
								+ " value instead of a numeric expression as the limit value in an interative DO statement", 18);
					}
					if (eb != null && eb.dataType != Symbol.DATATYPE_NUMERIC && eb.dataType != Symbol.DATATYPE_UNKNOWN) {
						emitMessage(d.getLine(), "using " + Symbol.getDataTypeLabel(eb.dataType)
								+ " value instead of a numeric expression as the increment value in an interative DO statement", 19);
					}
					// A loop variable that was declared as an array draws message 20.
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
					// The set check is repeated after prediction; consume and clearing
					// errorRecovery is the runtime's way of accepting a token chosen from a set.
					if (input.LA(1) >= 35 && input.LA(1) <= 36) {
						input.consume();
						errorRecovery = false;
						match(input, 26, FOLLOW_26_in_statement595);
						// Example: "leave;" outside any counted, OVER, WHILE or UNTIL loop draws
						// message 67.
						if (iteratorLevel <= 0) {
							// complain about a LEAVE or CONTINUE outside an iterating DO group
							emitMessage(x.getLine(), x.getText().toUpperCase() + " may appear only within an iterating DO group", 67);
						}
						debug(3, "ITERATOR-EXIT: " + x.getText());
						break;
					}
					// Reached only when prediction chose this alternative but the token is not in
					// the set.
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
					// The THEN branch is a full nested statement, so a nested IF takes the next
					// 'else' first. For "if a then if b then x; else y;", the else belongs to the
					// inner IF.
					t = statement();
					_fsp--;

					// ( 'else' e= statement )?
					int alt4 = 2;
					int LA4_0 = input.LA(1);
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

					// As with DO WHILE, only a known non-numeric condition is reported.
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
					// The selector in parentheses is optional, and whether it is present changes
					// how each WHEN value is checked.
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
					// At least one WHEN arm is required; each arm is a condition in parentheses
					// followed by one nested statement.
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
								// Without a selector each WHEN value is a condition and must be
								// numeric (message 38). With one, it must match the selector's
								// type (message 37). Example: select(&rule.code); when('A') with a
								// numeric &rule.code draws 37.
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
								// After the last WHEN arm, an optional OTHERWISE statement, then
								// 'end' and ';'.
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
								// The runtime's error for a '+' loop that matched nothing: a
								// SELECT with no WHEN arm.
								EarlyExitException eee = new EarlyExitException(6, input);
								throw eee;
								}
						}
					}
					}
				case 13:
					// {...}? m= ACTION_MAC LEFT_PARENTHESIS (o+= ( STR | LOCAL_VARIABLE | LIST_VARIABLE | IDENTIFIER ) )* RIGHT_PARENTHESIS ';'
					if (!"%action_debug".equalsIgnoreCase(input.LT(1).getText())) {
						// Prediction can send other macros here, as described at the ACTION_MAC
						// prediction; they fail with a FailedPredicateException.
						throw new FailedPredicateException(input, "statement",
								" \"\\%action_debug\".equalsIgnoreCase(((Token)input.LT(1)).getText()) ");
					}
					m = input.LT(1);
					match(input, 9, FOLLOW_ACTION_MAC_in_statement846);
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement848);
					while (true) {
						int alt8 = 2;
						int LA8_0 = input.LA(1);
						// Accepts LOCAL_VARIABLE, IDENTIFIER, STR or LIST_VARIABLE tokens, any
						// number of them, with no separators.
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
								// Created lazily, so it stays null when no arguments are given,
								// and registration is then skipped.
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
										// Each argument is registered as a read, with its kind
										// chosen from its text by registerSymbolReferenceFromText.
										registerSymbolReferenceFromText(symName, m.getLine());
									}
								}
								// Registered without an argument list, so the bare arguments are
								// not counted against the macro's limits.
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
					// Unlike %action_debug, only the token type is required here; prediction sends
					// every 'putlog' token to this alternative.
					m = input.LT(1);
					match(input, 43, FOLLOW_43_in_statement908);
					// Accepts any mix of strings and variables, each variable optionally followed
					// by '='. The loop ends at the first other token, which must then be ';'.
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
					// Declares a local array whose elements are global variables, listed with
					// commas or given as a range such as _u_bal_1 - _u_bal_4. Every element is
					// validated, the macro's signature is checked, and the element Symbols are
					// stored on the array symbol.
					m = input.LT(1);
					match(input, 44, FOLLOW_44_in_statement966);
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement968);
					LOCAL_VARIABLE20 = input.LT(1);
					match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement972);
					match(input, 27, FOLLOW_27_in_statement974);
					int alt15 = 2;
					int LA15_0 = input.LA(1);
					// Looking one token past the first element decides the form: '-' means a
					// range, while ',' or ')' means a list.
					if (LA15_0 == 7) {
						int LA15_1 = input.LA(2);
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
								// Element tokens go into stmtArgs both for validation and so that
								// registerSignature can count them.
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
								// A range keeps both end tokens for now; the one at the high end
								// is swapped for the expanded names below.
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

						// Expands a range. Example: _u_bal_1 - _u_bal_4 splits both names at the
						// last underscore, which gives the stem _u_bal_, a start of 1 and an end
						// of 4. The end token is dropped and _u_bal_2, _u_bal_3 and _u_bal_4 are
						// generated, four elements in all.
						if (sep != null && "-".equals(sep.getText())) {
							// drop the end point of the range; the elements of the range are generated below
							stmtArgs.remove(1);
							// Both ends stay 0 if the first name does not end in an integer, so
							// message 75 is then followed by message 76 as well.
							int startRep = 0;
							int endRep = 0;
							String stem1 = "";
							String stem2 = "";
							try {
								String[] parts = g1.getText().split("_");
								startRep = Integer.parseInt(parts[parts.length - 1]);
								// The stem is everything before the number, underscore included;
								// both names need the same stem, or message 77 is emitted.
								stem1 = g1.getText().substring(0, g1.getText().length() - parts[parts.length - 1].length());
								parts = g2.getText().split("_");
								endRep = Integer.parseInt(parts[parts.length - 1]);
								stem2 = g2.getText().substring(0, g2.getText().length() - parts[parts.length - 1].length());
							} catch (NumberFormatException nfx) {
								emitMessage(RIGHT_PARENTHESIS21.getLine(),
										"the names of the array element variables specifying a range of variables for array "
										+ LOCAL_VARIABLE20.getText()
										+ " do not both end with an underscore followed by an integer: " + g1.getText() + " - "
										+ g2.getText(), 75);
							}

							// the range must go from a low value to a high value
							if (startRep >= endRep) {
								// A reversed or one-element range, such as _x_5 - _x_5, expands to
								// nothing more than the first name.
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
								// An oversized range is cut back to its first element, so the
								// expansion loop adds nothing.
								endRep = startRep;
							}

							// in effect, generate the array elements that we need (based on end points)
							for (int r = 1; r <= endRep - startRep; r++) {
								// Generated names are CommonTokens of type 0 that carry only text;
								// the validation below reads nothing from them but their text.
								Token newArg = new CommonToken(0);
								newArg.setText(stem1 + (startRep + r));
								stmtArgs.add(newArg);
							}
						}

						// The first element sets the data type and segment that every later
						// element must match.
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
							String argName = argTok.getText().toLowerCase();

							// register the element so that we know what variable we are referencing when we use the array later on
							Symbol argSym = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, argName, m.getLine(),
									Symbol.DATATYPE_UNKNOWN, null, legalVariableMap);
							// Registering each element as a read looks it up in legalVariableMap,
							// so an unknown element draws message 5 there.
							arrayElements.add(argSym);

							// get the data type and the segment for this element...
							int argDataType = argSym.getDataType();
							String argSegment = argSym.getSegmentAcronym();
							// Element 1 is the reference point, so with three elements that
							// conflict, the messages compare 1 with 2 and 1 with 3.
							if (iiarg == 0) {
								// keep the first value we see
								firstArgDataType = argDataType;
								firstArgName = argName;
								firstArgSegment = argSegment;
							} else {
								// make sure all elements are of the same data type
								if (argDataType != firstArgDataType && argDataType != Argument.ARGTYPE_UNKNOWN
										&& firstArgDataType != Argument.ARGTYPE_UNKNOWN) {
									// Message 25 only when both types are known.
									emitMessage(RIGHT_PARENTHESIS21.getLine(), "the data types of elements 1 and " + (iiarg + 1)
											+ " in array " + LOCAL_VARIABLE20.getText() + " do not match (" + firstArgName + " is "
											+ Symbol.getDataTypeLabel(firstArgDataType) + " variable and " + argName + " is "
											+ Symbol.getDataTypeLabel(argDataType) + " variable)", 25);
								}
								// make sure all elements are in the same segment
								if (!argSegment.equals(firstArgSegment)) {
									// Segment acronyms must match exactly (message 49).
									emitMessage(RIGHT_PARENTHESIS21.getLine(), "elements 1 and " + (iiarg + 1) + " in array "
											+ LOCAL_VARIABLE20.getText() + " are not in the same segment (" + firstArgName
											+ " is in segment " + firstArgSegment + " and " + argName + " is in segment "
											+ argSegment + ")", 49);
								}
							}

							// every element must begin with an underscore
							if (!argName.startsWith("_")) {
								// Element names must start with an underscore (message 26).
								emitMessage(RIGHT_PARENTHESIS21.getLine(), "array element " + (iiarg + 1) + " " + argName
										+ " in array " + LOCAL_VARIABLE20.getText() + " is not a user variable", 26);
							}
							// make sure that the same variable does not appear more than once
							if (foundSoFar.contains(argName.toUpperCase())) {
								// Duplicates are compared ignoring case; for example, _u_a and
								// _U_A in one list draw message 27.
								emitMessage(RIGHT_PARENTHESIS21.getLine(), "array element " + (iiarg + 1) + " " + argName
										+ " appears multiple times in array " + LOCAL_VARIABLE20.getText(), 27);
							} else {
								foundSoFar.add(argName.toUpperCase());
							}
						}

						// prepend a placeholder for the array name in argument 0
						stmtArgs.add(0, "placeholder");
						// The placeholder stands for the array name, so the count that
						// registerSignature checks equals the macro's written arguments. Example:
						// %declarearray(&rule.a, _x_1, _x_2) gives a count of 3.
						Signature sig = registerSignature(Signature.SIGTYPE_DECLARATION, m.getText(), m.getLine(), stmtArgs, legalMacroMap);
						// The flag is stored on the shared Signature and is set only after
						// registerSignature has checked this call's count.
						sig.setRangeArgumentInd(sep != null && "-".equals(sep.getText()));

						// register the array symbol; the array elements are kept in the array symbol itself
						ary = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, LOCAL_VARIABLE20.getText(),
								LOCAL_VARIABLE20.getLine(), firstArgDataType, null, null);
						// The element Symbols are stored on the array, so %set, %get, %indexarray,
						// SUM and the stat functions can mark them later.
						ary.setArrayElements(arrayElements);
						ary.setSegmentAcronym(firstArgSegment);

						debug(3, "declare array: " + sig + " " + ary);
						break;
					}
					// Reached when no element name follows the comma.
					NoViableAltException nvae = new NoViableAltException("1238:21: (g1= IDENTIFIER (sep= ',' g2= IDENTIFIER )* | g1= IDENTIFIER sep= '-' g2= IDENTIFIER )",
							15, 0, input);
					throw nvae;
					}
				case 16:
					// m= '%shifthistoryarray' LEFT_PARENTHESIS a= LOCAL_VARIABLE ( ',' datm= IDENTIFIER ',' period= expression ',' result= LOCAL_VARIABLE ( ',' 'tran_date' '=' datevar= expression ',' 'tran_time' '=' timevar= expression )? )? RIGHT_PARENTHESIS ';'
					{
					// Shifts a declared history array. Either the array is the only argument, or
					// it is followed by a date variable, a period expression and a result
					// variable, optionally ending with tran_date= and tran_time= expressions.
					m = input.LT(1);
					match(input, 46, FOLLOW_46_in_statement1264);
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement1266);
					a = input.LT(1);
					match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement1304);
					// The long form starts only when a ',' follows the array; the tran_date= and
					// tran_time= pair then needs a further ','.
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
					// The empty-string text counts as a write to the array. Every check below
					// depends on the array having been declared.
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
							// Each element is written with its own name as the expression text,
							// keeping its existing data type.
							registerSymbol(element.getSymbolType(), element.getName(), a.getLine(), element.getDataType(),
									element.getName(), legalVariableMap);
						}

						// The extra checks apply only to the long form.
						if (datm != null) {
							// validate the date/month parameter
							Symbol datmVar = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, datm.getText(), datm.getLine(),
									Symbol.DATATYPE_NUMERIC, datm.getText(), legalVariableMap);
							// The date variable is registered as a write, so it must also be
							// writable.
							if (!datmVar.getName().startsWith("_")) {
								// every arg must begin with an underscore
								emitMessage(datm.getLine(), "variable " + datmVar.getName() + " is not a user variable", 43);
							}
							if (datmVar.getDataType() != Symbol.DATATYPE_NUMERIC) {
								// must be numeric data
								emitMessage(datm.getLine(), "variable " + datmVar.getName() + " is not numeric", 44);
							}
							// The date variable has to be in the same segment as the array's
							// elements (message 45).
							if (!datmVar.getSegmentAcronym().equals(arrayVar.getSegmentAcronym())) {
								// variable must be in the same segment as the array elements
								emitMessage(datm.getLine(), "variable " + datmVar.getName() + " is in segment "
										+ datmVar.getSegmentAcronym() + " but array " + arrayVar.getName()
										+ " is in segment " + arrayVar.getSegmentAcronym(), 45);
							}

							// validate the period parameter
							if (period.dataType != Symbol.DATATYPE_NUMERIC && period.dataType != Symbol.DATATYPE_UNKNOWN) {
								// The period may be numeric or unknown; anything else draws
								// message 46.
								emitMessage(datm.getLine(), "converting argument 3 in %ShiftHistoryArray() to a number", 46);
							}

							// validate the result parameter
							Symbol resultVar = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, result.getText(), result.getLine(),
									Symbol.DATATYPE_NUMERIC, result.getText(), null, "NUMERIC");
							// The result variable is created as numeric here if new, so message 47
							// fires only when an earlier declaration, such as attrib, made it
							// character.
							if (resultVar.getDataType() != Symbol.DATATYPE_NUMERIC && resultVar.getDataType() != Symbol.DATATYPE_UNKNOWN) {
								emitMessage(result.getLine(), "converting argument 4 in %ShiftHistoryArray() to a number", 47);
							}

							// tran_date= and tran_time= draw messages 64 and 65 only when present
							// and of a known non-numeric type.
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

					// Registered whether or not the array checks passed, with no argument list.
					Signature mac = registerSignature(Signature.SIGTYPE_ASSIGNMENT, m.getText(), m.getLine(), null, legalMacroMap);
					debug(3, "shift history array: " + mac);
					break;
					}
				case 17:
					// m= '%action_highlight_where' LEFT_PARENTHESIS k1= ( 'highlight_id' | 'highlight_where' | 'link_id' | 'link_where' ) '=' e1= expression ( ',' k2= ( ... ) '=' e2= expression )* RIGHT_PARENTHESIS ';'
					{
					// Builds database highlight conditions from keyword=expression clauses. Every
					// clause is checked by checkHighlightClause, and then the statement as a whole
					// is checked for argument count, duplicate keywords, keyword combination and
					// highlight permission.
					m = input.LT(1);
					match(input, 49, FOLLOW_49_in_statement1690);
					// Set right after the macro token and before any clause is parsed, so every
					// operator, function, literal and %value in the clauses is rewritten into
					// database form.
					inActionHighlightWhere = true;
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement1706);
					k1 = input.LT(1);
					// Keyword tokens 50 to 53: highlight_id, highlight_where, link_id and
					// link_where.
					if (input.LA(1) >= 50 && input.LA(1) <= 53) {
						input.consume();
						errorRecovery = false;
						match(input, 25, FOLLOW_25_in_statement1829);
						pushFollow(FOLLOW_expression_in_statement1833);
						e1 = expression();
						_fsp--;
						// Handled as soon as the clause is parsed, while badWheres still holds
						// only this clause's entries.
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
									// Further clauses are separated by commas; each needs a
									// keyword and '='.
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
									// stmtArgs holds one Integer data type per clause, so the
									// macro's argument limits and argument types apply to the
									// clauses.
									registerSignature(Signature.SIGTYPE_ACTION, m.getText(), m.getLine(), stmtArgs, legalMacroMap);

									// A repeated keyword replaced its earlier map entry, so the
									// map has fewer entries than stmtArgs has clauses.
									if (stmtArgs.size() != stmtKeywordValuePairs.size()) {
										// complain about using a duplicate keyword
										emitMessage(m.getLine(), "duplicate keyword argument is not valid in " + m.getText()
												+ " macro: " + stmtKeywordValuePairs, 92);
									}

									// then check the validity of the keywords...
									String keywords = new LinkedHashSet<>(stmtKeywordValuePairs.keySet()).toString();
									// The keywords' order and set must match an entry exactly.
									// Example: highlight_id then link_where forms "[HIGHLIGHT_ID,
									// LINK_WHERE]", which is legal; a lone link_id forms
									// "[LINK_ID]", which is not, and draws message 93.
									if (!LEGAL_HIGHLIGHT_KEYWORDS.contains(keywords.toUpperCase())) {
										emitMessage(m.getLine(), "invalid combination of keywords in macro "
												+ m.getText().toUpperCase() + ": " + keywords
												+ "\nValid combinations/orderings are:\n\t"
												+ StringUtils.join(LEGAL_HIGHLIGHT_KEYWORDS, "\n\t") + "\n", 93);
									}

									// the macro must be for a particular transaction type
									if (!highlightsOK) {
										// Checked after parsing, so the clauses are still
										// validated even when highlights are not allowed.
										emitMessage(m.getLine(), m.getText()
												+ " is legal only in XAMS and only in rules that are associated with a single transaction type", 95);
									}

									// Cleared here on success. statement() clears it again at its
									// end, and on entry to the next statement in case of errors.
									inActionHighlightWhere = false;
									debug(3, "action_highlight_where: " + stmtKeywordValuePairs);
									break l8;
									}
							}
						}
					}
					// Reached when the token after '(' is not one of the four keywords.
					MismatchedSetException mse = new MismatchedSetException(null, input);
					recoverFromMismatchedSet(input, mse, FOLLOW_set_in_statement1729);
					throw mse;
					}
				case 18:
					// 'format' LOCAL_VARIABLE f= ( SAS_FORMAT_OR_INFORMAT | SAS_FORMAT ) ';'
					{
					// Declares a local numeric variable with a display format. The format token is
					// reduced to a category that %value later uses to wrap the variable.
					match(input, 54, FOLLOW_54_in_statement2063);
					LOCAL_VARIABLE22 = input.LT(1);
					match(input, 4, FOLLOW_LOCAL_VARIABLE_in_statement2065);
					f = input.LT(1);
					// Token types 12 and 13, a format or a name that could be either a format or
					// an informat.
					if (input.LA(1) >= 12 && input.LA(1) <= 13) {
						input.consume();
						errorRecovery = false;
						match(input, 26, FOLLOW_26_in_statement2075);
						// The declaration has to be the variable's first reference; otherwise
						// message 28 fires and the format below is not stored.
						if (symbolTable.get(LOCAL_VARIABLE22.getText().toUpperCase()) != null) {
							emitMessage(LOCAL_VARIABLE22.getLine(),
									"Variable " + LOCAL_VARIABLE22.getText() + " has already been declared", 28);
						}

						// save the format name in the variable...
						String fmt = f.getText().toUpperCase();
						// Category by substring of the upper-cased format. Example: DATETIME20.
						// gives DATETIME, TIME8. gives TIME, YYMMDD10. or DATE9. gives DATE, and
						// 8.2 gives an empty category. DATETIME is tested first because it also
						// contains DATE and TIME.
						if (fmt.contains("DATETIME")) {
							fmt = "DATETIME";
						} else if (fmt.contains("TIME")) {
							fmt = "TIME";
						} else if (!fmt.contains("DATE") && !fmt.contains("YY")) {
							fmt = "";
						} else {
							fmt = "DATE";
						}
						// Registered as a read with a numeric type; the format is applied only
						// when this call creates the symbol.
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
					// Turns a string argument into a user-defined warning message.
					match(input, 55, FOLLOW_55_in_statement2105);
					match(input, 6, FOLLOW_LEFT_PARENTHESIS_in_statement2107);
					s = input.LT(1);
					match(input, 10, FOLLOW_STR_in_statement2112);
					match(input, 8, FOLLOW_RIGHT_PARENTHESIS_in_statement2115);
					match(input, 26, FOLLOW_26_in_statement2117);
					registerSignature(Signature.SIGTYPE_DECLARATION, m.getText(), m.getLine(), null, legalMacroMap);
					// The first and last characters of the string, its quotes, are dropped and the
					// first letter is capitalized. Example: %rul_warn('check limits'); gives
					// "WARNING Check limits", which the prefix makes count in warningCount.
					emitMessage(m.getLine(), "WARNING "
							+ StringUtils.capitalizeFirstChar(s.getText().substring(1, s.getText().length() - 1)), 71);
					debug(3, "warn macro: " + s.getText());
					break;
					}
				case 20:
					// (m= '%sic' ';' | m= '%sic' LEFT_PARENTHESIS expression RIGHT_PARENTHESIS ';' | m= '%sic' LEFT_PARENTHESIS RIGHT_PARENTHESIS ';' )
					{
					// The three %sic forms: bare, with one expression, or with empty parentheses.
					// Which one applies is chosen from the second and third tokens.
					int alt19 = 3;
					int LA19_0 = input.LA(1);
					if (LA19_0 == 56) {
						int LA19_1 = input.LA(2);
						if (LA19_1 == 6) {
							int LA19_2 = input.LA(3);
							if (LA19_2 == 8) {
								alt19 = 3;
							} else {
								// The third token must be able to start an expression; any other
								// token is a syntax error.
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
								// The expression is parsed so that its symbols are registered, but
								// its value and type are not used.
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
						// Message 66 is emitted on every use, whatever the form.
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
					// The three general action-macro forms: with expression arguments, with empty
					// parentheses, or followed directly by ';'.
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
								// Each argument's data type becomes an Integer in stmtArgs, so
								// registerSignature checks both the count and the types against
								// the macro's Signature.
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
						// For the empty and bare forms stmtArgs is empty but not null, so a macro
						// that requires arguments draws message 10.
						Signature sig = registerSignature(Signature.SIGTYPE_ACTION, m.getText(), m.getLine(), stmtArgs, legalMacroMap);

						// Tested as containment in the combined string, comparing the upper-cased
						// macro text.
						if (m != null && "%ACTION_HIGHLIGHT %ACTION_NOTE".contains(m.getText().toUpperCase()) && !highlightsOK) {
							emitMessage(m.getLine(), m.getText()
									+ " is legal only in XAMS and only in rules associated with a single transaction type", 95);
						}

						// authorization macros need a character value in their code argument
						if (ACTION_AUTH_FAMILY.contains(sig.getName().toUpperCase())) {
							// For the %ACTION_AUTHORIZE family the code is argument 2 (index 1);
							// for the rest of the family it is argument 1 (index 0).
							int pos = sig.getName().startsWith("%ACTION_AUTHORIZE") ? 1 : 0;
							// When the macro has fewer arguments than the position needs, only the
							// argument count check in registerSignature applies.
							if (stmtArgs.size() > pos && ((Integer) stmtArgs.get(pos)).intValue() != Symbol.DATATYPE_STRING) {
								emitMessage(m.getLine(), "argument " + (pos + 1) + " in the " + sig.getName()
										+ " macro must be a character value", 32);
							}
							// Checked on e1's source text. Example: %action_authorize(3, 'A')
							// passes, while %action_authorize(7, 'A') or %action_authorize(03,
							// 'A') draws message 73.
							if (pos == 1 && e1 != null && (input.toString(e1.start, e1.stop).length() != 1
									|| !"0123456".contains(input.toString(e1.start, e1.stop)))) {
								emitMessage(m.getLine(), "argument 1 in the " + sig.getName() + " is not a single digit 0-6", 73);
							}
						}
						// Reaching this alternative means %action_debug was written with
						// expressions, an empty list or no parentheses, so message 83 is always
						// emitted.
						if (sig.getName().equals("%ACTION_DEBUG")) {
							emitMessage(m.getLine(), "arguments for " + sig.getName() + " must be single variable names", 83);
						}

						// The first argument's text must be exactly one of the digits 1 to 4.
						if (sig.getName().equals("%ACTION_SCRIPT") && e1 != null && (input.toString(e1.start, e1.stop).length() != 1
								|| !"1234".contains(input.toString(e1.start, e1.stop)))) {
							emitMessage(m.getLine(), "argument 1 in " + sig.getName() + " is not a single digit 1-4", 74);
						}

						// The first argument must be written as a RUR_ variable name, compared in
						// upper case, that is also in legalVariableMap.
						if (sig.getName().equals("%ACTION_RETURN_RESULT") && e1 != null
								&& (!input.toString(e1.start, e1.stop).toUpperCase().startsWith("RUR_")
								|| !legalVariableMap.containsKey(input.toString(e1.start, e1.stop).toUpperCase()))) {
							emitMessage(m.getLine(), "Argument 1 " + input.toString(e1.start, e1.stop) + " in " + sig.getName()
									+ " must be a legal RUR variable", 79);
						}

						// e2 holds the last argument parsed, so with two arguments this compares
						// the first and second types exactly, unknown included.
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
					// Declares a local character variable with a length, in the form attrib name
					// length=$ n;.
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
					// The length is read from the NUM text as a double, so 10.5 passes the range
					// check while 0 or 40000 draws message 68.
					if (length < 1.0 || length > 32767.0) {
						emitMessage(NUM23.getLine(), "character string variable length must be between 1 and 32767 inclusive", 68);
					}
					// Must be the variable's first reference, because registration below only sets
					// the type on creation.
					if (symbolTable.get(LOCAL_VARIABLE24.getText().toUpperCase()) != null) {
						emitMessage(NUM23.getLine(), "The length of variable " + LOCAL_VARIABLE24.getText()
								+ " has already been set. Use the LENGTH statement as the very first statement to define the length of a local character variable", 69);
					}
					// Registered as a read that creates the variable as character; an existing
					// variable keeps its type.
					registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, LOCAL_VARIABLE24.getText(), LOCAL_VARIABLE24.getLine(),
							Symbol.DATATYPE_STRING, null, null);
					debug(3, "attrib stmt");
					break;
					}
				case 23:
					// m= ';'
					m = input.LT(1);
					match(input, 26, FOLLOW_26_in_statement2443);
					// Parsed only so that it can be reported; a lone ';' is never accepted.
					emitMessage(m.getLine(),
							"A semi-colon alone (with no other text) is not legal after THEN or ELSE or as a stand-alone statement", 72);
					debug(3, "NULL stmt");
					break;
				default:
					break;
			}
			// The stop token marks the end of the text that statements() saves.
			retval.stop = input.LT(-1);

			// reset the statement arguments
			stmtArgs = new ArrayList<>();
			// Cleared again on exit. Only alternatives with no nested statement use these fields,
			// so a nested statement clearing them never wipes data its enclosing statement still
			// needs.
			stmtKeywordValuePairs = new LinkedHashMap<>();

			// reset the action_highlight_where state
			inActionHighlightWhere = false;

			inValue = false;
		} catch (RecognitionException re) {
			// A recognition error inside any alternative ends up here; the runtime reports it and
			// skips ahead to a token that can follow a statement.
			reportError(re);
			recover(input, re);
		}
		return retval;
	}

	/**
	 * Result of expression(): the start and stop tokens plus the Symbol data type constant of the
	 * value. Callers rebuild the source text with input.toString(start, stop). The other *_return
	 * classes below have the same shape.
	 */
	public static class expression_return extends ParserRuleReturnScope {
		public int dataType;
	}

	/**
	 * Top of the expression chain; it passes the data type of logExpr through unchanged.
	 */
	public final expression_return expression( ) throws RecognitionException {
		expression_return retval = new expression_return();
		retval.start = input.LT( 1 );
		logExpr_return e1 = null;
		try {
			pushFollow( FOLLOW_logExpr_in_expression2503 );
			e1 = logExpr( );
			_fsp--;
			retval.dataType = e1.dataType;
			debug( 5, "expression: " + Symbol.getDataTypeName( retval.dataType ) + " text=" + input.toString( e1.start, e1.stop ) );
			retval.stop = input.LT( -1 );
		} catch( RecognitionException re ) {
			reportError( re );
			recover( input, re );
		} finally {}
		return ( retval );
	}
	public static class logExpr_return extends ParserRuleReturnScope {
		public int dataType;
	}

	/**
	 * Parses comparisons joined by '&', 'and', '|' or 'or' (types 60 to 63), left to right. Any
	 * join makes the result numeric, warns when an operand is known to be another type, and inside
	 * a highlight where clause rewrites the operator, for example '&' to ' and '.
	 */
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
			loop: do {
				int alt1 = 2;
				int LA1_0 = input.LA( 1 );
				// The loop continues while the next token is a logical operator, so "a & b | c" is
				// parsed as "(a & b) | c".
				if( ( ( ( LA1_0 >= 60 && LA1_0 <= 63 ) ) ) ) {
					alt1 = 1;
				}
				switch( alt1 ) {
				case 1:
					operator = input.LT( 1 );
					if( ( input.LA( 1 ) >= 60 && input.LA( 1 ) <= 63 ) ) {
						input.consume( );
						errorRecovery = false;
					} else {
						MismatchedSetException mse = new MismatchedSetException( null, input );
						recoverFromMismatchedSet( input, mse, FOLLOW_set_in_logExpr2568 );
						throw mse;
					}
					pushFollow( FOLLOW_comExpr_in_logExpr2610 );
					e2 = comExpr( );
					_fsp--;
					retval.dataType = Symbol.DATATYPE_NUMERIC;
					debug( 5, "logExpr: " + Symbol.getDataTypeName( retval.dataType ) + " text=" + input.toString( e2.start, e2.stop ) );
					// Uses atomicLineNumber, the line of the last atom parsed. The check pairs the
					// first operand with the newest right-hand operand.
					complainWhenNotNumeric( atomicLineNumber, e1.dataType, e2.dataType, "logical expression" );
					// Logical operators never take a prefix.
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
	}

	/**
	 * Parses relational comparisons left to right. Each comparison gives a numeric result and
	 * warns when the two sides have different known types. A comparison may be negated with a
	 * 'not' or '~' prefix, which setDatabaseOperator folds into the operator.
	 */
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
				// Continues on '=' (25) or types 64 to 78, which cover 'not', '~', the symbolic
				// and mnemonic comparisons, and the colon forms 'eq:', 'ne:' and '=:'.
				if( ( ( LA3_0 == 25 || ( LA3_0 >= 64 && LA3_0 <= 78 ) ) ) ) {
					alt3 = 1;
				}
				switch( alt3 ) {
				case 1:
					int alt2 = 2;
					int LA2_0 = input.LA( 1 );
					// An optional negation prefix in front of the operator.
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
					// A prefix must be followed by a comparison operator; "a not b" fails here.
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
					// A comparison yields a numeric truth value whatever the operand types.
					retval.dataType = Symbol.DATATYPE_NUMERIC;
					debug( 5, "comExpr: " + Symbol.getDataTypeName( retval.dataType ) + " text=" + input.toString( e2.start, e2.stop ) );
					// Compares e1, the first operand, with e2, the newest one.
					complainWhenNotMatch( atomicLineNumber, e1.dataType, e2.dataType, "comparison" );
					// Colon comparisons have no database equivalent, so they are recorded as not
					// pushable, in addition to the message 98 from the operator lookup.
					if( operator != null && operator.getText( ).contains( ":" ) ) {
						badWheres.add( "Comparison operator " + operator.getText( ) );
					}
					// Example: "a not = b" passes the key not= and is rewritten as <>.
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
	}

	/**
	 * Parses an optional IN test after a concatenation: [not|~] in or in: followed by a
	 * parenthesized list of literal constants. Each literal is verified and registered, every one
	 * must share the first one's type, and that type must match the left side's type.
	 */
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
				// 'not' or '~' is taken here only when 'in' or 'in:' follows it; otherwise it is
				// left for comExpr as a comparison prefix.
				if( ( ( LA6_0 >= 64 && LA6_0 <= 65 ) ) ) {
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
					// The list must start right after '(' and contain at least one constant.
					match( input, 6, FOLLOW_LEFT_PARENTHESIS_in_incExpr2846 );
					firstArg = input.LT( 1 );
					// Only STR, NUM, HEX, DATE, DATETIME or TIME tokens (types 10 and 14 to 18)
					// are allowed, never variables or expressions.
					if( ( input.LA( 1 ) == 10 || ( input.LA( 1 ) >= 14 && input.LA( 1 ) <= 18 ) ) ) {
						input.consume( );
						errorRecovery = false;
					} else {
						MismatchedSetException mse = new MismatchedSetException( null, input );
						recoverFromMismatchedSet( input, mse, FOLLOW_set_in_incExpr2850 );
						throw mse;
					}
					inArgs = new ArrayList();
					inArgs.add( firstArg );
					// Rewritten before the list is read, so "x not in (...)" becomes " not in "
					// with the prefix blanked.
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
						// The literal text, minus its first character and its last three
						// (datetime) or two (hex, date, time) characters, goes to the verify
						// methods. Those methods also register the full token as a constant and,
						// in a highlight where clause, rewrite date and time tokens in place.
						if( inTokenType == 17 ) {
							exprDataType = verifyDateTime( inToken.getText( ).substring( 1, inToken.getText( ).length( ) - 3 ),
									inToken.getLine( ), inToken.getText( ), inToken );
						} else if( inTokenType == 15 ) {
							exprDataType = verifyHex( inToken.getText( ).substring( 1, inToken.getText( ).length( ) - 2 ),
									inToken.getLine( ), inToken.getText( ) );
						} else if( inTokenType == 16 ) {
							exprDataType = verifyDate( inToken.getText( ).substring( 1, inToken.getText( ).length( ) - 2 ),
									inToken.getLine( ), inToken.getText( ), inToken );
						} else if( inTokenType == 18 ) {
							exprDataType = verifyTime( inToken.getText( ).substring( 1, inToken.getText( ).length( ) - 2 ),
									inToken.getLine( ), inToken.getText( ), inToken );
						} else if( inTokenType == 14 ) {
							// A NUM written as '.' is recorded as not pushable. atom() would
							// rewrite it to NULL, but IN lists do not go through atom().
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
						// Example: x in (1, 'a') makes 1 the reference, so 'a' draws message 63
						// naming both values.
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
					// The left side is compared with the type of the first literal.
					complainWhenNotMatch( atomicLineNumber, e1.dataType, dt, "IN clause comparison" );
					// 'in:' has no database form, so it is recorded as not pushable.
					if( operator != null && operator.getText( ).contains( ":" ) ) {
						badWheres.add( "IN operator " + operator.getText( ) );
					}
					// An IN test yields a numeric truth value.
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
	}

	/**
	 * Also assigned in the earlier static block.
	 */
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

	public static final BitSet FOLLOW_pluExpr_in_catExpr3033;
	public static final BitSet FOLLOW_81_in_catExpr3047;
	public static final BitSet FOLLOW_pluExpr_in_catExpr3065;

	// catExpr returns [int dataType] : e1= pluExpr ( '|' e2= pluExpr )* ;
	public final RuleCodeParser.catExpr_return catExpr() throws RecognitionException {
		// Parses '||' concatenations (token 81) left to right. Any concatenation makes the result
		// character and warns about each operand known to be numeric.
		RuleCodeParser.catExpr_return retval = new RuleCodeParser.catExpr_return();
		retval.start = input.LT(1);

		RuleCodeParser.pluExpr_return e1 = null;

		RuleCodeParser.pluExpr_return e2 = null;

		try {
			{
				pushFollow(FOLLOW_pluExpr_in_catExpr3033);
				e1 = pluExpr();

				_fsp--;

				retval.dataType = e1.dataType;
				debug(5, "catExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(e1.start, e1.stop));
				loop6: while (true) {
					int alt6 = 2;
					int LA6_0 = input.LA(1);

					// Token 81 is '||'; the single '|' is the logical or handled in logExpr.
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

						// Concatenation forces the result to character, whatever the operand
						// types.
						retval.dataType = Symbol.DATATYPE_STRING;
						debug(5, "catExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(e2.start, e2.stop));
						complainWhenNotString(atomicLineNumber, e1.dataType, e2.dataType, "concatenation");

					}
						break;

					default:
						break loop6;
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

	////////////////////////
	// The + and - have medium preferences
	public static final BitSet FOLLOW_mulExpr_in_pluExpr3125;
	/**
	 * Assigned in the earlier static block.
	 */
	public static final BitSet FOLLOW_set_in_pluExpr3141;
	public static final BitSet FOLLOW_mulExpr_in_pluExpr3156;

	public static class pluExpr_return extends ParserRuleReturnScope {
		public int dataType;
	}

	// pluExpr returns [int dataType] : e1= mulExpr ( ( '+' | '-' ) e2= mulExpr )* ;
	public final RuleCodeParser.pluExpr_return pluExpr() throws RecognitionException {
		// Parses '+' and '-' left to right over multiplicative terms. Any such operator makes the
		// result numeric and warns about each operand known to be character.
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
				loop7: while (true) {
					int alt7 = 2;
					int LA7_0 = input.LA(1);

					// '-' is type 45 and '+' is type 82.
					if ((LA7_0 == 45 || LA7_0 == 82)) {
						alt7 = 1;
					}

					switch (alt7) {
					case 1:
					{
						o = input.LT(1);
						if ((input.LA(1) == 45 || input.LA(1) == 82)) {
							input.consume();
							errorRecovery = false;
						} else {
							MismatchedSetException mse = new MismatchedSetException(null, input);
							recoverFromMismatchedSet(input, mse, FOLLOW_set_in_pluExpr3141);
							throw mse;
						}
						pushFollow(FOLLOW_mulExpr_in_pluExpr3156);
						e2 = mulExpr();

						_fsp--;

						// Arithmetic always yields numeric, even on character operands.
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

	/**
	 * Assigned in the earlier static block.
	 */
	public static final BitSet FOLLOW_unaExpr_in_mulExpr3216;
	public static final BitSet FOLLOW_set_in_mulExpr3232;
	public static final BitSet FOLLOW_unaExpr_in_mulExpr3247;

	public static class mulExpr_return extends ParserRuleReturnScope {
		public int dataType;
	}

	// mulExpr returns [int dataType] : e1= unaExpr ( ( '*' | '/' ) e2= unaExpr )* ;
	public final RuleCodeParser.mulExpr_return mulExpr() throws RecognitionException {
		// Parses '*' and '/' (types 83 and 84) left to right over unary terms, with the same
		// numeric result and warnings as pluExpr.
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

	/**
	 * Assigned in the earlier static block.
	 */
	public static final BitSet FOLLOW_powExpr_in_unaExpr3307;
	public static final BitSet FOLLOW_set_in_unaExpr3319;
	public static final BitSet FOLLOW_powExpr_in_unaExpr3332;

	public static class unaExpr_return extends ParserRuleReturnScope {
		public int dataType;
	}

	// unaExpr returns [int dataType] : (e1= powExpr | u= ( 'not' | '~' | '+' | '-' ) e2= powExpr );
	public final RuleCodeParser.unaExpr_return unaExpr() throws RecognitionException {
		// Parses an optional single unary operator ('-', 'not', '~' or '+') applied to a power
		// expression. The operator binds looser than '**', so "-a**2" is parsed as "-(a**2)".
		RuleCodeParser.unaExpr_return retval = new RuleCodeParser.unaExpr_return();
		retval.start = input.LT(1);

		Token u = null;
		RuleCodeParser.powExpr_return e1 = null;

		RuleCodeParser.powExpr_return e2 = null;

		try {
			// tokens that start a plain powExpr pick alternative 1, unary operators pick 2
			int alt9 = 2;
			// Token types that can start an atom choose the plain form.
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
			// Unary operators: '-' (45), 'not' (64), '~' (65) and '+' (82). Only one is accepted,
			// because a second one would reach atom(), which has no alternative for it.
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
				e2 = powExpr();

				_fsp--;

				// A unary operator always yields numeric.
				retval.dataType = Symbol.DATATYPE_NUMERIC;
				debug(5, "unaExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(e2.start, e2.stop));
				// The second type is given as numeric so that only the operand is checked.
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

	/**
	 * Assigned in the earlier static block.
	 */
	public static final BitSet FOLLOW_atom_in_powExpr3379;
	public static final BitSet FOLLOW_85_in_powExpr3398;
	public static final BitSet FOLLOW_powExpr_in_powExpr3416;

	public static class powExpr_return extends ParserRuleReturnScope {
		public int dataType;
	}

	// powExpr returns [int dataType] : a= atom ( '**' e= powExpr )? ;
	public final RuleCodeParser.powExpr_return powExpr() throws RecognitionException {
		// Parses an atom optionally followed by '**' and another power expression. Because of the
		// recursion, "2**3**2" groups as "2**(3**2)".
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

				// '**' is type 85.
				if ((LA10_0 == 85)) {
					alt10 = 1;
				}
				switch (alt10) {
				case 1:
				{
					match(input, 85, FOLLOW_85_in_powExpr3398);
					pushFollow(FOLLOW_powExpr_in_powExpr3416);
					// The right side recursion makes exponentiation right-associative.
					e = powExpr();

					_fsp--;

					retval.dataType = Symbol.DATATYPE_NUMERIC;
					debug(5, "powExpr: " + Symbol.getDataTypeName(retval.dataType) + " text=" + input.toString(e.start, e.stop));
					complainWhenNotNumeric(atomicLineNumber, a.dataType, e.dataType, "exponentiation");
					// Exponentiation is always recorded as not pushable; outside where clauses
					// nothing reports the entry.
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
	}


    /**
     * Assigned in the earlier static block.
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

    /**
     * Parses one operand: a literal, a variable, a function call or macro, or a parenthesized
     * expression. Each alternative registers what it references, sets atomicLineNumber for the
     * operator warnings above, adds entries to badWheres for anything that cannot go to the
     * database, and returns the operand's data type. Inside a highlight where clause it also
     * rewrites literals, functions and %value.
     */
    public final RuleCodeParser.atom_return atom() throws RecognitionException {
        RuleCodeParser.atom_return retval = new RuleCodeParser.atom_return();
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
        // Alternatives are picked from the first token, with more lookahead only for IDENTIFIER
        // and 'sum'.
        try {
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
                // IDENTIFIER followed by '(' is a function call. Followed by a token that can end
                // an operand, it is a global variable; anything else is a syntax error.
                case 7: {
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
                // 'sum' followed by '(' and then 'of' is the array form SUM(OF &rule.a{*});
                // otherwise it is an ordinary call that takes expressions or an array reference.
                case 88: {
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
                    // NUM literal, registered as a numeric constant with format NUMERIC.
                    NUM26 = input.LT(1);
                    match(this.input, 14, FOLLOW_NUM_in_atom3475);

                    atomicLineNumber = NUM26.getLine();
                    Symbol con = registerSymbol(Symbol.SYMTYPE_CONSTANT,
                            NUM26.getText(), NUM26.getLine(),
                            Symbol.DATATYPE_NUMERIC, (String) null,
                            (Map) null, "NUMERIC");
                    // in case user misuses MISSING constant dot to represent the NULL constant
                    if (NUM26.getText().equals(".")) {
                        // The token is rewritten wherever it appears, not only in highlight
                        // clauses, so the saved statement text shows NULL in place of '.'.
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
                    // String literals are registered with their quotes as part of the name.
                    Symbol con = registerSymbol(Symbol.SYMTYPE_CONSTANT,
                            STR27.getText(), STR27.getLine(),
                            Symbol.DATATYPE_STRING, (String) null, (Map) null,
                            "CHARACTER");

                    retval.dataType = con.getDataType();
                }
                    break;
                case 3: // HEX
                {
                    HEX28 = input.LT(1);
                    match(this.input, 15, FOLLOW_HEX_in_atom3533);

                    atomicLineNumber = HEX28.getLine();
                    // Hex literals are never pushable. The inner text passed to verifyHex drops
                    // the first character and the last two.
                    this.badWheres.add("HEX constant " + HEX28.getText());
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
                    // Date, time and datetime literals pass their own token so that verification
                    // can rewrite it inside a highlight where clause.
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
                    // Registered as a read; a new local variable becomes numeric.
                    Symbol var = registerSymbol(
                            Symbol.SYMTYPE_LOCAL_VARIABLE, v.getText(), v
                                    .getLine(), Symbol.DATATYPE_UNKNOWN,
                            (String) null, (Map) null);
                    // cannot use as scalar
                    if (var.isArray()) {
                        emitMessage(
                                v.getLine(),
                                "rule local variable " + v.getText()
                                        + " is used as both an array and a scalar variable",
                                29);
                    }

                    // Outside %value, a local variable cannot be sent to the database, so it is
                    // recorded as not pushable.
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
                    // List variables must be in legalVariableMap and, when tied to a lookup list,
                    // come after that list has been named.
                    Symbol var = registerSymbol(Symbol.SYMTYPE_LIST_VARIABLE,
                            LIST_VARIABLE32.getText(), LIST_VARIABLE32.getLine(),
                            Symbol.DATATYPE_UNKNOWN,(String) null,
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
                    // Global variables are looked up in legalVariableMap, and unknown names draw
                    // message 5 once.
                    Symbol var = registerSymbol(
                            Symbol.SYMTYPE_GLOBAL_VARIABLE, g.getText(), g
                                    .getLine(), Symbol.DATATYPE_UNKNOWN,
                            (String) null, this.legalVariableMap);
                    // TODO this treatment might not apply to a global
                    // variable used on LHS of user AS
                    if (!inValue && inActionHighlightWhere) {
                        // Inside a highlight where clause and outside %value, names starting with
                        // rrr or rur are not pushable, and other names starting with an underscore
                        // are flagged as user variables, except that names starting with _u_ are
                        // replaced by the Symbol's field name so the rebuilt text refers to the
                        // database column. Other names pass unchanged. The prefix tests are
                        // case-sensitive.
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

                    pushFollow(FOLLOW_expression_in_atom3750);
                    expression35 = this.expression();
                    _fsp--;

                    RIGHT_PARENTHESIS33 = input.LT(1);
                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom3752);

                    // %get(array, index): reads one element of a declared array.
                    this.atomicLineNumber = RIGHT_PARENTHESIS33.getLine();
                    // warn against referencing undeclared array
                    Symbol var = this.registerSymbol(
                            Symbol.SYMTYPE_LOCAL_VARIABLE,
                            LOCAL_VARIABLE34.getText(),
                            LOCAL_VARIABLE34.getLine(), expression35.dataType,
                            (String) null, (Map) null);
                    // An undeclared name was just created as a scalar local variable, so message
                    // 39 fires.
                    if (!var.isArray()) { // bark loudly
                        this.emitMessage(LOCAL_VARIABLE34.getLine(),
                                "local variable " + var.getName()
                                        + " in %GET macro has not been declared as an array using %DeclareArray()",
                                39);
                    } else { // set the subscript symbols as updated
                        List arrayElements = var.getArrayElements();

                        Symbol element;
                        // Every element is registered as read (exprText is null), because the
                        // index is known only at run time.
                        for (Iterator i = arrayElements.iterator(); i
                                .hasNext(); this.registerSymbol(element
                                .getSymbolType(), element.getName(),
                                LOCAL_VARIABLE34.getLine(), expression35.dataType,
                                (String) null, legalVariableMap)) {
                            element = (Symbol) i.next();
                        }
                    } // an array

                    // return type is carried in the macro, only
                    int returnType = var.getDataType() == Symbol.DATATYPE_NUMERIC ? Signature.SIGTYPE_RETURNS_NUM
                            : (var.getDataType() == Symbol.DATATYPE_STRING ? Signature.SIGTYPE_RETURNS_STR
                                    : Signature.SIGTYPE_RETURNS_UNK);
                    // The macro's signature type follows the array's data type, so %get returns
                    // numeric, character or unknown to match.
                    this.registerSignature(returnType, m.getText(), m
                            .getLine(), (List) null, this.legalMacroMap);

                    // The index must be numeric.
                    this.complainWhenNotNumeric(LOCAL_VARIABLE34.getLine(),
                            expression35.dataType, this.input
                                        .toString(expression35.start, expression35.stop));

                    // Array access cannot be sent to the database.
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

                    // The rule ID is normalized next. Example: #a007 loses "#", the a and the
                    // leading zeros, then gets '#' back in front, giving #7, which must be in
                    // legalFireCheckRuleSet.
                    this.atomicLineNumber = RIGHT_PARENTHESIS36.getLine();
                    // normalize the rule ID
                    String rid = '#'
                            + RULE_ID37.getText().replaceAll("^#(a|v|q)*0*",
                                    "");
                    // validate legal fire check rule
                    if (!this.legalFireCheckRuleSet.contains(rid)) {
                        // An unlisted ID is reported with the whole legal set and is not added to
                        // fireCheckRuleSet.
                        emitMessage(m.getLine(),
                                rid
                                        + " is not a legal rule ID for %HasRuleFired in "
                                        + this.workflow + "."
                                        + " Legal rules are: "
                                        + this.legalFireCheckRuleSet, 30);
                    } else
                        this.fireCheckRuleSet.add(rid);
                    // Always registered as returning numeric.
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
                    // The macro may be written with empty parentheses or bare. Bare is accepted
                    // only when the next token can end an operand.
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

                    // Both forms register the same numeric signature and are not pushable.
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

                    // ARRAY_ELEMENTS (type 21) is a whole-array argument such as &&name; anything
                    // else is an argument list, which may be empty.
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
                            // An empty list is allowed: "f()" matches ')' straight away, and no
                            // types are pushed.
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
                                    // Each argument's type goes into this atom's own list on
                                    // atomStack; nested calls push and use their own lists.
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
                    // An array argument: the two leading characters are dropped to get the local
                    // variable's name, which is registered as a numeric read.
                    if (ARRAY_ELEMENTS39 != null) { // warn against array
                                                    // that is not declared
                        Symbol var = this.registerSymbol(
                                Symbol.SYMTYPE_LOCAL_VARIABLE,
                                ARRAY_ELEMENTS39.getText().substring(2),
                                ARRAY_ELEMENTS39.getLine(),
                                Symbol.DATATYPE_NUMERIC, (String) null,
                                (Map) null);
                        // Message 34 fires when the name was never declared with %declarearray.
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

                            // With an array argument, each element counts as a numeric read.
                            List arrayElements = var.getArrayElements();

                            Symbol element;
                            for (Iterator i = arrayElements.iterator(); i
                                    .hasNext(); this.registerSymbol(element
                                    .getSymbolType(), element.getName(),
                                    ARRAY_ELEMENTS39.getLine(),
                                    Symbol.DATATYPE_NUMERIC, (String) null,
                                    this.legalVariableMap)) {
                                element = (Symbol) i.next();
                            }
                        } // is array

                        // The array form is registered without argument types, so the function's
                        // count and type limits are not checked against the elements.
                        funcDef = this.registerSignature(Signature.SIGTYPE_RETURNS_NUM,
                                f.getText(), f.getLine(), (List) null,
                                this.legalFunctionMap);
                    } else { // conventional function reference
                        // A conventional call passes its collected argument types for count and
                        // type checks, and the function's Signature supplies the result type.
                        funcDef = this.registerSignature(
                                Signature.SIGTYPE_RETURNS_UNK,
                                f.getText(), f.getLine(),
                                (List) this.atomStack.peek(),
                                this.legalFunctionMap);
                    }

                    // Inside a highlight where clause the function is either renamed to its
                    // database name or recorded as not pushable.
                    if (this.inActionHighlightWhere) {
                        // check if function appears in legal database functions
                        String databaseFunction = legalWhereFunctions
                                .get(f.getText().toLowerCase());
                        // Unmapped functions, and index called with fewer than two arguments,
                        // cannot be pushed to the database.
                        if (databaseFunction == null || (databaseFunction.equals("locate") && e2 == null)) {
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
                            // Example: upcase(x) becomes UPPER(x), since only the name token
                            // changes and the argument tokens keep their text.
                            f.setText(databaseFunction.toUpperCase());
                        }
                    }

                    // The result type comes from the function's Signature, and the placeholder for
                    // an unknown function supplies it too.
                    retval.dataType = funcDef.getReturnType();
                    this.debug(5, "Function: " + funcDef);
                }
                    break;
                case 14: // f= 'sum' LEFT_PARENTHESIS ( ARRAY_ELEMENTS | (e1= expression ( ',' e2= expression )* )? )
                         // RIGHT_PARENTHESIS
                {
                    // SUM called with expressions or an array reference. It is handled like an
                    // IDENTIFIER function call, but is always recorded as not pushable and never
                    // renamed.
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
                    // Same array handling as the IDENTIFIER call: declaration check,
                    // STAT_FUNCTIONS check and numeric reads of the elements.
                    if (ARRAY_ELEMENTS41 != null) { // warn against array
                                                    // that is not declared
                        Symbol var = this.registerSymbol(
                                Symbol.SYMTYPE_LOCAL_VARIABLE,
                                ARRAY_ELEMENTS41.getText().substring(2),
                                ARRAY_ELEMENTS41.getLine(),
                                Symbol.DATATYPE_NUMERIC, (String) null,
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
                                    Symbol.DATATYPE_NUMERIC, (String) null,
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

                    // SUM is never pushable, even inside a highlight where clause.
                    badWheres.add("Macro invocation " + f.getText().toUpperCase());
                    retval.dataType = funcDef.getReturnType();
                    this.debug(5, "Function: " + funcDef);
                }
                    break;
                case 15: // f= 'input' LEFT_PARENTHESIS e= expression ',' ( '??' )?
                         // ( SAS_FORMAT_OR_INFORMAT | SAS_INFORMAT ) RIGHT_PARENTHESIS
                {
                    // input(value, [??] informat): converts a value using an informat, and always
                    // registers a numeric signature.
                    f = input.LT(1);
                    this.match(this.input, 89, FOLLOW_89_in_atom4593);

                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom4595);

                    this.pushFollow(FOLLOW_expression_in_atom4600);
                    e = this.expression();
                    _fsp--;

                    this.match(this.input, 27, FOLLOW_27_in_atom4602);

                    // The optional '??' token before the informat is matched without further
                    // checks.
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

                    // The informat must be token type 12 or 22.
                    if (this.input.LA(1) != 12 && this.input.LA(1) != 22) {
                        MismatchedSetException mse = new MismatchedSetException(
                                (BitSet) null, this.input);
                        this.recoverFromMismatchedSet(this.input, mse,
                                FOLLOW_set_in_atom4607);
                        throw mse;
                    }

                    this.input.consume();
                    errorRecovery = false;
                    RIGHT_PARENTHESIS42 = input.LT(1);
                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom4614);

                    this.atomicLineNumber = RIGHT_PARENTHESIS42.getLine();
                    Signature funcDef = this.registerSignature(
                            Signature.SIGTYPE_RETURNS_NUM,
                            f.getText(), f.getLine(), (List) null,
                            this.legalFunctionMap);
                    // The value is expected to be character; anything else, including unknown,
                    // draws message 65.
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
                    // put(value, format): formats a value, and registers a signature returning
                    // character.
                    f = input.LT(1);
                    this.match(this.input, 91, FOLLOW_91_in_atom4642);

                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom4644);

                    this.pushFollow(FOLLOW_expression_in_atom4649);
                    e = this.expression();
                    _fsp--;

                    this.match(this.input, 27, FOLLOW_27_in_atom4651);

                    // The format must be token type 12 or 13.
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
                    // The value is expected to be numeric; anything else, including unknown, draws
                    // message 70.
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
                    // hbound and lbound share one alternative, and each takes a single local array
                    // name.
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
                                (String) null, (Map) null);
                        // The name is registered as a read, so an undeclared name becomes a scalar
                        // local variable and draws message 35.
                        if (!var.isArray()) { // bark loudly
                            this.emitMessage(LOCAL_VARIABLE44.getLine(),
                                    "local variable " + var.getName()
                                            + " has not been declared as an array using %DeclareArray()",
                                    35);
                        }

                        // The result type comes from the function's Signature in the legal
                        // function map.
                        Signature funcDef = this.registerSignature(
                                Signature.SIGTYPE_RETURNS_NUM, f.getText(),
                                f.getLine(), (List) null, this.legalFunctionMap);

                        this.badWheres.add("Function call "
                                + f.getText().toUpperCase());
                        retval.dataType = funcDef.getReturnType();
                        this.debug(5, "Input: " + funcDef);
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
                    // %indexarray(array, expression): the array is registered with the
                    // expression's type, and every element counts as read.
                    Symbol var = this.registerSymbol(
                            Symbol.SYMTYPE_LOCAL_VARIABLE,
                            LOCAL_VARIABLE45.getText(), LOCAL_VARIABLE45
                                    .getLine(), e.dataType, (String) null,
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
                                (String) null, this.legalVariableMap)) {
                            element = (Symbol) i.next();
                        }
                    } // an array

                    // Registered as returning numeric.
                    this.registerSignature(Signature.SIGTYPE_RETURNS_NUM, m
                            .getText(), m.getLine(), (List) null,
                            this.legalMacroMap);

                    // f is not assigned in this alternative, so the entry names it as null.
                    this.badWheres.add("Macro call " + (f != null? f.getText().toUpperCase(): "null"));
                    retval.dataType = Symbol.DATATYPE_NUMERIC;
                }
                    break;
                case 19: // m= 'sum' LEFT_PARENTHESIS 'of' LOCAL_VARIABLE '{' '*' '}' RIGHT_PARENTHESIS
                {
                    m = input.LT(1);
                    this.match(this.input, 88, FOLLOW_88_in_atom4774);

                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom4776);

                    this.match(this.input, 95, FOLLOW_95_in_atom4778);

                    LOCAL_VARIABLE47 = input.LT(1);
                    this.match(this.input, 4, FOLLOW_LOCAL_VARIABLE_in_atom4780);

                    this.match(this.input, 96, FOLLOW_96_in_atom4782);

                    this.match(this.input, 83, FOLLOW_83_in_atom4784);

                    this.match(this.input, 97, FOLLOW_97_in_atom4786);

                    RIGHT_PARENTHESIS46 = input.LT(1);
                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom4788);

                    this.atomicLineNumber = RIGHT_PARENTHESIS46.getLine();
                    // sum(of array{*}): sums every element of a declared array.
                    Symbol var = this.registerSymbol(
                            Symbol.SYMTYPE_LOCAL_VARIABLE,
                            LOCAL_VARIABLE47.getText(), LOCAL_VARIABLE47
                                    .getLine(), Symbol.DATATYPE_NUMERIC,
                            (String) null, (Map) null);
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
                                Symbol.DATATYPE_NUMERIC, (String) null,
                                this.legalVariableMap)) {
                            element = (Symbol) i.next();
                        }
                    } // an array

                    // Registered against the legal function map as returning numeric.
                    int returnType = Signature.SIGTYPE_RETURNS_NUM;
                    this.registerSignature(returnType, m.getText(), m
                            .getLine(), (List) null, this.legalFunctionMap);

                    this.badWheres.add("Function call "
                            + m.getText().toUpperCase());
                    // The result takes the array symbol's type, which is numeric when this call
                    // created it.
                    retval.dataType = var.getDataType();
                }
                    break;
                case 20: // m= '%value' LEFT_PARENTHESIS e= expression RIGHT_PARENTHESIS
                {
                    m = input.LT(1);
                    this.match(this.input, 98, FOLLOW_98_in_atom4819);

                    // Set before the argument is parsed, so the variable inside is neither flagged
                    // nor renamed by the variable alternatives.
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
                    // The argument's upper-cased text must name a legal or already-seen variable,
                    // and must not start with a digit or a single quote unless it starts with
                    // &RULE. Example: %value(_u_amt) passes if _U_AMT is known, while %value(1+x)
                    // draws message 89.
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
                    // The signature type follows the argument's type.
                    this.registerSignature(returnType, m.getText(), m
                            .getLine(), (List) null, this.legalMacroMap);

                    /*
                     * flag the macro when it is not in the correct place
                     */
                    if (!this.inActionHighlightWhere) {
                        // Allowed only inside %action_highlight_where (message 91 otherwise), but
                        // the argument is still parsed and checked.
                        emitMessage(atomicLineNumber, m.getText().toUpperCase()
                                + "() is valid only in macro %ACTION_HIGHLIGHT_WHERE", 91);
                    }

                    /*
                     * convert into expression_arg_N and attach a flag specifying the number of
                     * characters to hide
                     */
                    Symbol varSymbol = (Symbol) this.symbolTable.get(varName);
                    // Rewrites only when the variable is in symbolTable. The macro token becomes a
                    // numbered placeholder followed by the hide marker and 2 plus the argument's
                    // length, which covers the remaining "(arg)" tokens that checkHighlightClause
                    // strips.
                    if (varSymbol != null) {
                        String fmt = varSymbol.getFormat();
                        // dates and times are wrapped in the database function of the same name
                        if (!StringUtil.isEmptyIgnoreSpace(fmt) && "DATE TIME DATETIME".contains(fmt)) {
                            String function;
                            // DATE and TIME formats wrap the placeholder in the function of the
                            // same name, and DATETIME uses TIMESTAMP. Numeric variables are cast,
                            // for example %value(_u_amt) as the first in its clause becomes
                            // CAST(A.expression_arg_1 AS DECIMAL(22,6)) with hide length 00008.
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
                    // The result keeps the argument's type.
                    retval.dataType = e.dataType;
                }
                    break;
                case 21: // m= ( '%lookup' | '%listcontains' ) LEFT_PARENTHESIS IDENTIFIER ( ',' e= expression )*
                         // RIGHT_PARENTHESIS
                {
                    m = this.input.LT(1);
                    // %lookup and %listcontains share this alternative: a list name, then any
                    // number of key expressions whose types are checked against the list's
                    // Signature.
                    if (this.input.LA(1) >= 99 && this.input.LA(1) <= 100) {
                        this.input.consume();
                        errorRecovery = false;
                        this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom4877);

                        IDENTIFIER50 = input.LT(1);
                        this.match(this.input, 7, FOLLOW_IDENTIFIER_in_atom4879);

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
                                    // The list's Signature is looked up under '@' plus its name in
                                    // legalLookupListMap, with the key types collected on
                                    // atomStack.
                                    Signature listDef = this.registerSignature(
                                            Signature.SIGTYPE_LOOKUP_UNK, '@' + IDENTIFIER50.getText(),
                                            RIGHT_PARENTHESIS49.getLine(), (List) this.atomStack.peek(),
                                            this.legalLookupListMap);
                                    // Recorded before the columns below are registered, so column
                                    // variables tied to this list pass the check that emits
                                    // message 86.
                                    this.lookupListsEncountered.add(IDENTIFIER50.getText().toUpperCase());

                                    // The macro's text decides the result type: %lookup returns
                                    // the list's declared return type, and %listcontains returns
                                    // numeric.
                                    boolean isLookup = m.getText().toLowerCase()
                                            .contains("lookup");
                                    // lookup list returns the column type declared in the list signature
                                    // listcontains() always returns a number
                                    int macroSigType = isLookup ? Signature.SIGTYPE_RETURNS_UNK
                                            : Signature.SIGTYPE_RETURNS_NUM;
                                    // The type is set on the Signature after registration,
                                    // overriding whatever the legal macro map held.
                                    Signature mac = this.registerSignature(macroSigType,
                                            m.getText(), m.getLine(), (List) null,
                                            this.legalMacroMap);
                                    // force the signature type of the macro
                                    mac.setType(macroSigType);

                                    // registerSignature never returns null, so the loop below
                                    // always runs, and an unknown list's placeholder supplies the
                                    // column list.
                                    if (listDef != null) {
                                        // iterate over the columns and erect symbols for them
                                        List<String> colList = listDef.getColumnList();
                                        for (String col : colList) {
                                            // escape variable markers out of columns
                                            if (col.contains("@")) {
                                                // Example: a column written as @acct_no$ registers
                                                // &listvalue.acct_no, with '@', '$' and '#' removed
                                                // and the name cut to 28 characters. It counts as an
                                                // update because the lookup assigns it.
                                                String nakedCol = col.replaceAll("[@\\$#]", "");
                                                // keep at most 28 characters of the column name
                                                int len = Math.min(nakedCol.length(), 28);
                                                nakedCol = nakedCol.substring(0, len);
                                                Symbol var = this.registerSymbol(
                                                        Symbol.SYMTYPE_GLOBAL_VARIABLE,
                                                        "&listvalue." + nakedCol, this.atomicLineNumber,
                                                        Symbol.DATATYPE_UNKNOWN, (String) null, this.legalVariableMap);
                                                // it is an update in the context of the rule that carries out the lookup
                                                var.incrementUpdateCount();
                                            }
                                        }

                                        // %lookup returns the list's type and %listcontains
                                        // returns numeric.
                                        if (isLookup)
                                            retval.dataType = listDef.getReturnType();
                                        else
                                            retval.dataType = Symbol.DATATYPE_NUMERIC;
                                    } else
                                        retval.dataType = Symbol.DATATYPE_NUMERIC;

                                    this.badWheres.add("Macro call "
                                            + (f != null? f.getText().toUpperCase(): "null"));
                                    this.debug(5, "LookList: " + listDef);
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
                                // %listvalues registers the list and its columns the same way as
                                // %lookup, but always returns a list type, which DO OVER expects.
                                Signature listDef = this.registerSignature(
                                        Signature.SIGTYPE_LOOKUP_UNK, '@' + IDENTIFIER52.getText(),
                                        RIGHT_PARENTHESIS51.getLine(), (List) this.atomStack.peek(),
                                        this.legalLookupListMap);
                                // Must come before the columns are registered, for the same reason
                                // as in %lookup.
                                this.lookupListsEncountered.add(IDENTIFIER52.getText().toUpperCase());

                                // The macro signature is always forced to return numeric.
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
                                                    Symbol.DATATYPE_UNKNOWN, (String) null,
                                                    this.legalVariableMap);
                                            // it is an update in the context of the rule that carries out the lookup
                                            var.incrementUpdateCount();

                                        }
                                    }

                                    // The operand's type is the list type whatever the list's
                                    // Signature says.
                                    retval.dataType = Symbol.DATATYPE_LIST;

                                } else
                                    retval.dataType = Symbol.DATATYPE_LIST;

                                this.badWheres.add("Macro call " + (f != null?f.getText().toUpperCase(): "null"));
                                this.debug(5, "ListValues: " + listDef);
                                break alternatives;
                        }
                    } while (true);
                }

                case 23: // LEFT_PARENTHESIS expression RIGHT_PARENTHESIS
                {
                    // A parenthesized expression passes its type through.
                    this.match(this.input, 6, FOLLOW_LEFT_PARENTHESIS_in_atom5012);

                    this.pushFollow(FOLLOW_expression_in_atom5014);
                    expression54 = this.expression();
                    _fsp--;

                    RIGHT_PARENTHESIS53 = input.LT(1);
                    this.match(this.input, 8, FOLLOW_RIGHT_PARENTHESIS_in_atom5016);

                    // The closing parenthesis's line is used for the operator warnings that
                    // follow.
                    this.atomicLineNumber = RIGHT_PARENTHESIS53.getLine();
                    retval.dataType = expression54.dataType;
                    this.debug(5, "(): " + Symbol.getDataTypeName(retval.dataType)
                            + " ()");
                }
                    break;
            }

            // Stop token for input.toString over this atom; the argument list pushed on entry is
            // popped next, after a successful parse.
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
