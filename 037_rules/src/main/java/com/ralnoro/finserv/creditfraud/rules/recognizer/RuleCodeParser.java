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

public class RuleCodeParser extends Parser {
    /**
     * Each name's index is its token type, so this order must match the constants below. For
     * example, index 9 is "ACTION_MAC" (ACTION_MAC = 9), and index 25 is "'='", the token that
     * FOLLOW_25_... refers to. From 25 on, entries are quoted literal spellings. EOF (-1) has no
     * slot.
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
     * The values are not in numeric order. Each must still equal its name's index in tokenNames,
     * or error messages will name the wrong token.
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
    /**
     * Negative, so it can never be an index into tokenNames.
     */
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
     * The token stream is handed to the runtime base class, which reads tokens from it for all
     * rule matching.
     */
    public RuleCodeParser(TokenStream input) {
        super(input);
    }

    public String[] getTokenNames() {
        return tokenNames;
    }

    /**
     * This fixed string is only reported as the grammar's source name; nothing here opens or
     * checks it.
     */
    public String getGrammarFileName() {
        return "C:\\dev\\f2rapt32\\sas.finserv.creditfraud.rules\\Source\\Java\\com\\ralnoro\\finserv\\creditfraud\\rules\\recognizer\\RuleCode.g";
    }

    Map legalFunctionMap = new HashMap();
    Map legalMacroMap = new HashMap();
    Map legalVariableMap = new HashMap();
    Map legalLookupListMap = new HashMap();
    Set legalFireCheckRuleSet = new HashSet();
    /**
     * Starts as "Coding" and testMsgLevel as 0 until a caller changes them.
     */
    String workflow = "Coding";
    int testMsgLevel = 0;
    int iteratorLevel = 0;
    /**
     * The containers below belong to one parser instance and are never cleared here, so a new
     * parser is needed for each independent parse.
     */
    ArrayList messages = new ArrayList();
    List statements = new ArrayList();
    Map signatureTable = new HashMap();
    Map symbolTable = new HashMap();
    List templates = new ArrayList();
    Set fireCheckRuleSet = new HashSet();
    boolean inActionHighlightWhere = false;
    int valueCount = 0;
    boolean inValue = false;
    List stmtArgs = null;
    Map stmtKeywordValuePairs = null;
    List inArgs = null;
    Stack atomStack = new Stack();
    String ruleType = "";
    String alertType = "";
    int atomicLineNumber = 0;
    int warningCount = 0;
    Set lookupListsEncountered = new HashSet();
    /**
     * Left at the Java defaults: highlightsOK is false and maxHighlightExpressionLength is null
     * until assigned. Unboxing the null would throw.
     */
    boolean highlightsOK;
    Integer maxHighlightExpressionLength;
    /**
     * Null rather than empty until set, so readers must test for null.
     */
    List<String> badWheres = null;
    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws. Lookups are case-sensitive
     * against these upper-case names.
     */
    private static List ACTION_AUTH_FAMILY = Arrays.asList(new String[]{"%ACTION_AUTHORIZE", "%ACTION_APPROVE", "%ACTION_VERIFY", "%ACTION_REFER", "%ACTION_DECLINE", "%ACTION_PICKUP", "%ACTION_EXCLUDE", "%ACTION_AUTHORIZE_UNTIL", "%ACTION_APPROVE_UNTIL", "%ACTION_VERIFY_UNTIL", "%ACTION_REFER_UNTIL", "%ACTION_DECLINE_UNTIL", "%ACTION_PICKUP_UNTIL", "%ACTION_EXCLUDE_UNTIL",});
    /**
     * Entries are spelled like a List's toString of upper-case keywords. A lookup matches only
     * with the same order, case and ", " separator. LinkedHashSet keeps them in this order for
     * listing.
     */
    private Set<String> LEGAL_HIGHLIGHT_KEYWORDS = new LinkedHashSet(Arrays.asList(new String[]{"[HIGHLIGHT_ID]", "[HIGHLIGHT_ID, LINK_ID]", "[HIGHLIGHT_ID, LINK_WHERE]", "[HIGHLIGHT_WHERE]", "[HIGHLIGHT_WHERE, LINK_ID]", "[HIGHLIGHT_WHERE, LINK_WHERE]",}));
    private static final Map<String, String> DB2_LEGAL_WHERE_FUNCTIONS = new HashMap<>();


    private static final Map<String, String> ORACLE_LEGAL_WHERE_FUNCTIONS;
    /**
     * This points at the same shared static map, not a copy, and starts as the DB2 rules. Changing
     * it through this field changes it for every instance.
     */
    private Map<String, String> legalWhereFunctions = DB2_LEGAL_WHERE_FUNCTIONS;
    private static final Map<String, String> DB2_LEGAL_WHERE_OPERATORS;


    /**
     * Like legalWhereFunctions, this starts out sharing the DB2 operator map.
     */
    private Map<String, String> legalWhereOperators = DB2_LEGAL_WHERE_OPERATORS;
    private static final String SYNTAX_HIDER = "@hideNextBytesForLength@";
    /**
     * Lower-case names; HashSet.contains is case-sensitive, so callers must compare lower-case
     * text.
     */
    private Set<String> ANSI_LEGAL_WHERE_FUNCTIONS = new HashSet(Arrays.asList(new String[]{"abs", "ceil", "day", "floor", "hour", "index", "length", "lowcase", "minute", "mod", "month", "second", "substr", "trim", "upcase", "year",}));
    private static List STAT_FUNCTIONS;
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
     * Each FOLLOW set lists the token types that may come after one element of a rule, named as
     * element_in_rule plus a position, with numbers standing for literal tokens. The runtime uses
     * them to resynchronise after a syntax error. For example, FOLLOW_26_in_statement154 is the
     * ';' ending a local assignment.
     */
    public static final BitSet FOLLOW_statements_in_ruleCode83;
    public static final BitSet FOLLOW_EOF_in_ruleCode85;
    public static final BitSet FOLLOW_statement_in_statements97;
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
    /**
     * "set" here means one of several alternative tokens at that point, such as 'leave' or
     * 'continue' before ';', not a SET_MAC call.
     */
    public static final BitSet FOLLOW_set_in_statement587;
    public static final BitSet FOLLOW_26_in_statement595;
    public static final BitSet FOLLOW_37_in_statement632;
    public static final BitSet FOLLOW_expression_in_statement634;
    public static final BitSet FOLLOW_38_in_statement636;
    /**
     * 'then' and 'else' are each followed by a single statement; several statements need a 'do'
     * ... 'end' block.
     */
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
}
