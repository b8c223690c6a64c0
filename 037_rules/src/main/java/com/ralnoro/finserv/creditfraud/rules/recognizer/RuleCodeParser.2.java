package com.ralnoro.finserv.creditfraud.rules.recognizer;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.antlr.runtime.BitSet;
import org.antlr.runtime.Parser;

/**
 * Parser for rule code built on the ANTLR 3 runtime. The static tables here hold SQL translations
 * for WHERE-clause functions and operators, date and number formats, and the follow sets the
 * parser uses when matching tokens.
 */
public class RuleCodeParser extends Parser {
    /**
     * Keys are rule-language function names and values are the SQL function to emit. Both dialect
     * maps hold the same sixteen keys, so a key added to one and not the other leaves one dialect
     * without that function. These maps and DB2_LEGAL_WHERE_OPERATORS are created in their
     * declarations, before the static blocks that fill them. Java runs static initialisers in
     * textual order, so moving a declaration below its block would make put hit null and fail
     * class initialisation.
     */
    private static final Map<String, String> DB2_LEGAL_WHERE_FUNCTIONS    = new HashMap<String, String>();
    private static final Map<String, String> ORACLE_LEGAL_WHERE_FUNCTIONS = new HashMap<String, String>();
    static {
        DB2_LEGAL_WHERE_FUNCTIONS.put("abs", "abs");
        DB2_LEGAL_WHERE_FUNCTIONS.put("ceil", "ceil");
        DB2_LEGAL_WHERE_FUNCTIONS.put("day", "day");
        DB2_LEGAL_WHERE_FUNCTIONS.put("floor", "floor");
        DB2_LEGAL_WHERE_FUNCTIONS.put("hour", "hour");
        // This is the only key whose SQL name differs between the two dialects; the Oracle map
        // sends it to instr.
        DB2_LEGAL_WHERE_FUNCTIONS.put("index", "locate");
        DB2_LEGAL_WHERE_FUNCTIONS.put("length", "length");
        // The case-conversion names are renamed rather than passed through: lowcase becomes lower
        // and upcase becomes upper, in both dialects.
        DB2_LEGAL_WHERE_FUNCTIONS.put("lowcase", "lower");
        DB2_LEGAL_WHERE_FUNCTIONS.put("minute", "minute");
        DB2_LEGAL_WHERE_FUNCTIONS.put("mod", "mod");
        DB2_LEGAL_WHERE_FUNCTIONS.put("month", "month");
        DB2_LEGAL_WHERE_FUNCTIONS.put("second", "second");
        DB2_LEGAL_WHERE_FUNCTIONS.put("substr", "substr");
        DB2_LEGAL_WHERE_FUNCTIONS.put("trim", "trim");
        DB2_LEGAL_WHERE_FUNCTIONS.put("upcase", "upper");
        DB2_LEGAL_WHERE_FUNCTIONS.put("year", "year");

        // Same keys as the DB2 map. Only the value for "index" differs.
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

    /**
     * Keys are every spelling the rule language allows for an operator. Values are the SQL text to
     * emit in its place, so several keys share one value.
     */
    private static final Map<String, String> DB2_LEGAL_WHERE_OPERATORS     = new HashMap<String, String>();
    /**
     * Entries are upper case, and List.contains compares case-sensitively, so callers must
     * normalise case before looking up a name.
     */
    private static List                      STAT_FUNCTIONS;
    /**
     * These format fields are not final, but the static block below assigns each one exactly once.
     */
    private static DateFormat                TIME_FORMAT1;
    private static DateFormat                TIME_FORMAT2;
    private static DateFormat                TIME_FORMAT;
    private static DateFormat                DATE_FORMAT;
    private static DateFormat                DATE1_FORMAT;
    private static DateFormat                YYYYMMDD_FORMAT;
    private static DateFormat                DATETIME_FORMAT;

    private static DateFormat                DATETIME_SSS_FORMAT;
    private static DateFormat                TIMESTAMP_SSS_FORMAT;
    private static DateFormat                MONTHS_FORMAT;
    private static NumberFormat              NUMBER_FORMAT;
    private static NumberFormat              NUMBER_10_FORMAT;
    private static NumberFormat              Z5_FORMAT;
    static {
        // Word operators are padded with spaces on both sides so they stay separate words when
        // concatenated with operands: "a" + " and " + "b" gives "a and b". The symbolic
        // comparisons further down are not padded.
        DB2_LEGAL_WHERE_OPERATORS.put("&", " and ");
        DB2_LEGAL_WHERE_OPERATORS.put("and", " and ");
        DB2_LEGAL_WHERE_OPERATORS.put("|", " or ");
        DB2_LEGAL_WHERE_OPERATORS.put("or", " or ");

        // The "not" prefix and the "~" prefix are parallel spellings of the negated comparisons. A
        // new negated operator needs both spellings to behave the same way in either style.
        DB2_LEGAL_WHERE_OPERATORS.put("not=", "<>");
        DB2_LEGAL_WHERE_OPERATORS.put("not<", "!<");
        DB2_LEGAL_WHERE_OPERATORS.put("not>", "!>");
        DB2_LEGAL_WHERE_OPERATORS.put("noteq", "<>");
        DB2_LEGAL_WHERE_OPERATORS.put("notlt", "!<");
        DB2_LEGAL_WHERE_OPERATORS.put("notgt", "!>");
        DB2_LEGAL_WHERE_OPERATORS.put("notin", " not in ");

        DB2_LEGAL_WHERE_OPERATORS.put("~=", "!=");
        DB2_LEGAL_WHERE_OPERATORS.put("~<", "!<");
        DB2_LEGAL_WHERE_OPERATORS.put("~>", "!>");
        DB2_LEGAL_WHERE_OPERATORS.put("~eq", "<>");
        DB2_LEGAL_WHERE_OPERATORS.put("~lt", "!<");
        DB2_LEGAL_WHERE_OPERATORS.put("~gt", "!>");
        DB2_LEGAL_WHERE_OPERATORS.put("~in", " not in ");

        // Symbolic comparisons pass through unchanged.
        DB2_LEGAL_WHERE_OPERATORS.put("<", "<");
        DB2_LEGAL_WHERE_OPERATORS.put("<=", "<=");
        DB2_LEGAL_WHERE_OPERATORS.put("=", "=");
        DB2_LEGAL_WHERE_OPERATORS.put(">=", ">=");
        DB2_LEGAL_WHERE_OPERATORS.put(">", ">");

        // Two-letter mnemonics map onto the symbolic forms. "ne", "noteq" and "not=" all produce
        // "<>".
        DB2_LEGAL_WHERE_OPERATORS.put("lt", "<");
        DB2_LEGAL_WHERE_OPERATORS.put("le", "<=");
        DB2_LEGAL_WHERE_OPERATORS.put("eq", "=");
        DB2_LEGAL_WHERE_OPERATORS.put("ge", ">=");
        DB2_LEGAL_WHERE_OPERATORS.put("gt", ">");
        DB2_LEGAL_WHERE_OPERATORS.put("ne", "<>");
        // Like "and" and "or", "in" is space-padded because it is a word in SQL.
        DB2_LEGAL_WHERE_OPERATORS.put("in", " in ");

        // "||" is string concatenation and passes through unchanged. It is a separate key from
        // "|", which becomes " or ".
        DB2_LEGAL_WHERE_OPERATORS.put("||", "||");
        DB2_LEGAL_WHERE_OPERATORS.put("+", "+");
        DB2_LEGAL_WHERE_OPERATORS.put("-", "-");
        DB2_LEGAL_WHERE_OPERATORS.put("*", "*");
        DB2_LEGAL_WHERE_OPERATORS.put("/", "/");
        // Arrays.asList gives a fixed-size list, so add or remove on STAT_FUNCTIONS throws
        // UnsupportedOperationException.
        STAT_FUNCTIONS = Arrays.asList(new String[] { "MEAN", "SUM", "MIN", "MAX", "RANGE" });
        // Single pattern letters accept one or two digits when parsing, so "9:5:3" reads as
        // 09:05:03.
        TIME_FORMAT1 = new SimpleDateFormat("H:m:s");
        // "S" counts milliseconds, not a decimal fraction, so "1:2:3.5" parses as 5 ms past
        // 01:02:03, not 500 ms.
        TIME_FORMAT2 = new SimpleDateFormat("H:m:s.S");
        // Two-letter fields always format zero-padded, so 9:05:03 formats as "09:05:03".
        TIME_FORMAT = new SimpleDateFormat("HH:mm:ss");
        // "MMM" month abbreviations come from the JVM default locale when this class loads. Text
        // written in another locale's month names will not parse, and formatted output follows
        // that locale.
        DATE_FORMAT = new SimpleDateFormat("ddMMMyyyy");
        // Same as DATE_FORMAT except that "d" also accepts a one-digit day when parsing.
        DATE1_FORMAT = new SimpleDateFormat("dMMMyyyy");
        YYYYMMDD_FORMAT = new SimpleDateFormat("yyyy-MM-dd");
        DATETIME_FORMAT = new SimpleDateFormat("ddMMMyyyy:HH:mm:ss");
        // "SSS" formats milliseconds as three digits, so 7 ms prints as ".007".
        DATETIME_SSS_FORMAT = new SimpleDateFormat("ddMMMyyyy:HH:mm:ss.SSS");
        TIMESTAMP_SSS_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        MONTHS_FORMAT = new SimpleDateFormat("MMM");
        // No fraction digits and no grouping. DecimalFormat rounds HALF_EVEN by default, so 2.5
        // formats as "2" and 3.5 as "4".
        NUMBER_FORMAT = new DecimalFormat("0");
        // One required integer digit and no fraction, so 0.4 formats as "0". The leading '#'
        // characters do not cap the number of integer digits printed.
        NUMBER_10_FORMAT = new DecimalFormat("#########0");
        // Pads to at least five digits, for example 42 gives "00042". Longer values are not cut:
        // 123456 gives "123456".
        Z5_FORMAT = new DecimalFormat("00000");
    }

    /**
     * Each FOLLOW set names, after "FOLLOW_", the grammar element just matched, and lists the
     * token types that may come next. The runtime uses them mainly for error recovery when a match
     * fails. Bit n of word n/64 stands for token type n, so types 64 and up need a second long. A
     * set that disagrees with the grammar changes which tokens recovery will accept or resync on.
     */
    public static final BitSet FOLLOW_statements_in_ruleCode83                      = new BitSet(new long[] { 0L });
    /**
     * 2L sets only bit 1, which the runtime treats as the end-of-rule marker: the rule may finish
     * here.
     */
    public static final BitSet FOLLOW_EOF_in_ruleCode85                             = new BitSet(new long[] { 2L });
    /**
     * This is the statement start set from the later FOLLOW_statement_in_statement sets plus 2,
     * the end-of-rule bit, so a statement list may end after any statement.
     */
    public static final BitSet FOLLOW_statement_in_statements97                     = new BitSet(new long[] { 270877024984236722L });
    /**
     * 33554432 is 1L << 25, the single token type that the next constant, FOLLOW_25, names.
     */
    public static final BitSet FOLLOW_LOCAL_VARIABLE_in_statement146                = new BitSet(new long[] { 33554432L });
    /**
     * This two-word value recurs wherever an expression comes next, so it is the set of tokens
     * that can begin an expression. A change to what may start an expression has to be made in
     * every copy.
     */
    public static final BitSet FOLLOW_25_in_statement149                            = new BitSet(new long[] { 35184373648592L, 259774480387L });
    /**
     * 67108864 is 1L << 26: only the token FOLLOW_26 names may follow the expression.
     */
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
    /**
     * This is the statement start set 270877024984236720 plus 536870912 (1L << 29), the token
     * FOLLOW_29 names. That token can end the nested statement list, so the list may also be
     * empty.
     */
    public static final BitSet FOLLOW_26_in_statement347                            = new BitSet(new long[] { 270877025521107632L });
    public static final BitSet FOLLOW_statements_in_statement349                    = new BitSet(new long[] { 536870912L });
    public static final BitSet FOLLOW_29_in_statement351                            = new BitSet(new long[] { 67108864L });
    public static final BitSet FOLLOW_26_in_statement353                            = new BitSet(new long[] { 2L });
    public static final BitSet FOLLOW_28_in_statement381                            = new BitSet(new long[] { 1073741824L });
    /**
     * This value recurs before every atom and powExpr. It is a narrower start set than the
     * expression one because it covers a single operand.
     */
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

    static {
        // These follow sets are assigned in a static block, not at their declarations. Static
        // initialisers run in textual order, so every set is assigned before any parse can start.
        FOLLOW_LOCAL_VARIABLE_in_statement525 = new BitSet(new long[] { 33554432L });
        FOLLOW_25_in_statement527 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        // More than one bit is set here because the expression may be followed by FOLLOW_33,
        // FOLLOW_34 or FOLLOW_26, in the order the next constants name them.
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
        // Bit 1 is set as well as another token type, so the statement may end the rule here or be
        // followed by the token FOLLOW_39 names.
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
        // A negative literal only means bit 63 of the word is set. It is a bit pattern, not a
        // count.
        FOLLOW_comExpr_in_logExpr2552 = new BitSet(new long[] { -1152921504606846974L });
        FOLLOW_set_in_logExpr2568 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_comExpr_in_logExpr2610 = new BitSet(new long[] { -1152921504606846974L });
        // Bits 0 to 14 of the second word (32767) mark token types 64 to 78. The first word adds
        // FOLLOW_25's token and the end-of-rule bit.
        FOLLOW_incExpr_in_comExpr2670 = new BitSet(new long[] { 33554434L, 32767L });
        FOLLOW_set_in_comExpr2684 = new BitSet(new long[] { 33554432L, 32764L });
        FOLLOW_set_in_comExpr2693 = new BitSet(new long[] { 35184373648592L, 259774480387L });
        FOLLOW_incExpr_in_comExpr2754 = new BitSet(new long[] { 33554434L, 32767L });
        // Both words take part here: 2 in the first word lets the rule end, and 98307 in the
        // second word covers token types 64, 65, 79 and 80.
        FOLLOW_catExpr_in_incExpr2814 = new BitSet(new long[] { 2L, 98307L });
        FOLLOW_set_in_incExpr2831 = new BitSet(new long[] { 0L, 98304L });
        FOLLOW_set_in_incExpr2840 = new BitSet(new long[] { 64L });
        FOLLOW_LEFT_PARENTHESIS_in_incExpr2846 = new BitSet(new long[] { 508928L });
        FOLLOW_set_in_incExpr2850 = new BitSet(new long[] { 134217984L });
        FOLLOW_27_in_incExpr2909 = new BitSet(new long[] { 508928L });
        FOLLOW_set_in_incExpr2913 = new BitSet(new long[] { 134217984L });
        FOLLOW_RIGHT_PARENTHESIS_in_incExpr2961 = new BitSet(new long[] { 2L, 98307L });
        // 131072 in the second word is bit 17, token type 81, the one FOLLOW_81 names.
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
        // 2097152 in the second word is bit 21, token type 85, the one FOLLOW_85 names. The
        // following powExpr sets show that powExpr calls itself after that token, so the
        // right-hand side can repeat.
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
        // This is the expression start set with one extra bit in the first word, for the
        // ARRAY_ELEMENTS alternative that may appear in the same place.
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
        // The first word is 0 and only the second word has a bit set, so the only token allowed
        // here has a type of 64 or above.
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

}
