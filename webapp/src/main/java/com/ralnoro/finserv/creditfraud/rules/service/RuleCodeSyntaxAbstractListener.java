package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.rules.RuleCodeBaseListener;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.mapper.validators.ValidationError;
import com.ralnoro.finserv.creditfraud.rules.domain.Argument;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.antlr.v4.runtime.Token;

/**
 * The Class RuleCodeSyntaxAbstractListener.
 * 
 * This class contains the shared state, helper methods and static arrays used by the rule code listeners that extend it
 * to do semantic checking of the rule code entered by the user.
 */
public abstract class RuleCodeSyntaxAbstractListener extends RuleCodeBaseListener {

	/** The legal function map. */
	Map<String, Signature> legalFunctionMap = new HashMap<>();

	/** The legal macro map. */
	Map<String, Signature> legalMacroMap = new HashMap<>();

	/** The legal variable map. */
	Map<String, Symbol> legalVariableMap = new HashMap<>();

	/** The legal lookup list map. */
	Map<String, Signature> legalLookupListMap = new HashMap<>();

	/** The legal fire check rule set. */
	Set<String> legalFireCheckRuleSet = new HashSet<>();

	/** The workflow. */
	String workflow = "Coding";

	/** The test msg level. */
	int testMsgLevel = 0;

	/** The iterator level. */
	int iteratorLevel = 0;

	/** The if level. */
	int ifLevel = 0;

	/** The messages. */
	ArrayList<String> messages = new ArrayList<>();

	/** The statements. */
	List<String> statements = new ArrayList<>();

	/** The signature table. */
	Map<String, Signature> signatureTable = new HashMap<>();

	/** The symbol table. */
	Map<String, Symbol> symbolTable = new HashMap<>();

	/** The fire check rule set. */
	Set<String> fireCheckRuleSet = new HashSet<>();

	/** The stmt arg tokens. */
	// List of arguments for functions, macros, datalist functions
	List<Token> stmtArgTokens = new ArrayList<>();

	/** The stmt arg integers. */
	List<Integer> stmtArgIntegers = new ArrayList<>();

	/** The in args. */
	List<Token> inArgs = null;

	/** The atom stack. */
	Stack<ArrayList<Integer>> atomStack = new Stack<>();

	/** The rule type. */
	String ruleType = "";

	/** The alert type. */
	String alertType = "";

	/** The base rule id. */
	Integer baseRuleId = null;

	/** The atomic line number. */
	int atomicLineNumber = 0;

	/** The warning count. */
	int warningCount = 0;

	/** The lookup lists encountered. */
	Set<String> lookupListsEncountered = new HashSet<>(); // set of all lookup
															// lists encountered
															// to date

	/** The rule buffer. */
	StringBuilder ruleBuffer = new StringBuilder();

	/** The bfr line length. */
	int bfrLineLength = 0;
	
	/** The Constant MAXLINELENGTH. */
	public static final int MAXLINELENGTH = 80;

	/** The Constant ACTION_AUTH_FAMILY. */
	protected static List<String> ACTION_AUTH_FAMILY = Arrays.asList("%ACTION_AUTHORIZE", "%ACTION_APPROVE",
			"%ACTION_VERIFY",
			"%ACTION_REFER", "%ACTION_DECLINE", "%ACTION_PICKUP", "%ACTION_EXCLUDE",
			"%ACTION_AUTHORIZE_UNTIL", "%ACTION_APPROVE_UNTIL",
			"%ACTION_VERIFY_UNTIL",
			"%ACTION_REFER_UNTIL", "%ACTION_DECLINE_UNTIL", "%ACTION_PICKUP_UNTIL", "%ACTION_EXCLUDE_UNTIL");

	/** The Constant INEXECUTABLES. */
	protected final static String[] INEXECUTABLES = { "%declarearray", "format", "attrib" };

	/** The Constant STAT_FUNCTIONS. */
	protected static List<String> STAT_FUNCTIONS = Arrays.asList("MEAN", "SUM", "MIN", "MAX", "RANGE");

	/** The time format1. */
	private DateFormat TIME_FORMAT1 = new SimpleDateFormat("H:m:s");

	/** The time format2. */
	private DateFormat TIME_FORMAT2 = new SimpleDateFormat("H:m:s.S");

	/** The date format. */
	private DateFormat DATE_FORMAT = new SimpleDateFormat("ddMMMyyyy");

	/** The date1 format. */
	private DateFormat DATE1_FORMAT = new SimpleDateFormat("dMMMyyyy");

	/** The months format. */
	private DateFormat MONTHS_FORMAT = new SimpleDateFormat("MMM");

	/** The number format. */
	private static NumberFormat NUMBER_FORMAT = new DecimalFormat("0");

	/** The Constant D5. */
	protected static final int D5 = 5;

	/** The Constant D4. */
	protected static final int D4 = 4;

	/** The Constant D3. */
	protected static final int D3 = 3;

	/** The Constant D2. */
	protected static final int D2 = 2;

	/** The Constant D1. */
	protected static final int D1 = 1;

	/**
	 * Gets the messages.
	 *
	 * @return the messages
	 */
	public ArrayList<String> getMessages() {
		// The live list is returned, so callers see later additions and can change it.
		return messages;
	}

	/**
	 * Gets the statements.
	 *
	 * @return the statements
	 */
	public List<String> getStatements() {
		return statements;
	}

	/**
	 * Gets the symbol table.
	 *
	 * @return the symbol table
	 */
	public Map<String, Symbol> getSymbolTable() {
		return symbolTable;
	}

	/**
	 * Gets the signature table.
	 *
	 * @return the signature table
	 */
	public Map<String, Signature> getSignatureTable() {
		return signatureTable;
	}

	/**
	 * Gets the fire check rule set.
	 *
	 * @return the fire check rule set
	 */
	public Set<String> getFireCheckRuleSet() {
		return fireCheckRuleSet;
	}

	/**
	 * Gets the warning count.
	 *
	 * @return the warning count
	 */
	public int getWarningCount() {
		return warningCount;
	}

	/**
	 * Gets the lookup lists encountered.
	 *
	 * @return the lookup lists encountered
	 */
	public Set<String> getLookupListsEncountered() {
		return lookupListsEncountered;
	}

	/**
	 * Sets the legal fire check rule set.
	 *
	 * @param legalFireCheckRuleSet the new legal fire check rule set
	 */
	public void setLegalFireCheckRuleSet(Set<String> legalFireCheckRuleSet) {
		this.legalFireCheckRuleSet = legalFireCheckRuleSet;
	}

	/**
	 * Sets the workflow.
	 *
	 * @param workflow the new workflow
	 */
	public void setWorkflow(String workflow) {
		this.workflow = workflow;
	}

	/**
	 * Sets the legal function map.
	 *
	 * @param legalFunctionMap the legal function map
	 */
	public void setLegalFunctionMap(Map<String, Signature> legalFunctionMap) {
		this.legalFunctionMap = legalFunctionMap;
	}

	/**
	 * Sets the legal macro map.
	 *
	 * @param legalMacroMap the legal macro map
	 */
	public void setLegalMacroMap(Map<String, Signature> legalMacroMap) {
		this.legalMacroMap = legalMacroMap;
	}

	/**
	 * Sets the legal variable map.
	 *
	 * @param legalVariableMap the legal variable map
	 */
	public void setLegalVariableMap(Map<String, Symbol> legalVariableMap) {
		// This stores the caller's map itself. Symbols taken from it are mutated during
		// registration.
		this.legalVariableMap = legalVariableMap;
	}

	/**
	 * Sets the legal lookup list map.
	 *
	 * @param legalLookupListMap the legal lookup list map
	 */
	public void setLegalLookupListMap(Map<String, Signature> legalLookupListMap) {
		this.legalLookupListMap = legalLookupListMap;
	}

	/**
	 * Sets the rule type.
	 *
	 * @param ruleType the new rule type
	 */
	public void setRuleType(String ruleType) {
		this.ruleType = ruleType;
	}

	/**
	 * Sets the alert type.
	 *
	 * @param alertType the new alert type
	 */
	public void setAlertType(String alertType) {
		this.alertType = alertType;
	}

	/**
	 * Sets the base rule id.
	 *
	 * @param baseRuleId the new base rule id
	 */
	public void setBaseRuleId(Integer baseRuleId) {
		this.baseRuleId = baseRuleId;
	}

	/**
	 * Sets the test msg level.
	 *
	 * @param testMsgLevel the new test msg level
	 */
	public void setTestMsgLevel(int testMsgLevel) {
		this.testMsgLevel = testMsgLevel;
	}

	/**
	 * Gets the rule data.
	 *
	 * @return the rule data
	 */
	public String getRuleData() {
		return ruleBuffer.toString();
	}
	
	/**
	 * Gets the validation errors.
	 *
	 * @return the validation errors
	 */
	public Collection<ValidationError> getValidationErrors() {
		Collection<ValidationError> ret = new ArrayList<>();
		// Every message, counted as a warning or not, becomes a ValidationError built the same
		// way. Line and message number stay embedded in the text.
		for (String msg : getMessages()) {
			ret.add(new ValidationError(0, false, msg, null));
		}
		return ret;
	}

	/**
	 * Emit message.
	 *
	 * @param line the line
	 * @param string the string
	 * @param msgNum the msg num
	 */
	protected void emitMessage(int line, String string, int msgNum) {
		// Only messages starting with exactly "WARNING " (upper case, trailing space) are counted
		// as warnings.
		if (string.startsWith("WARNING ")) {
			warningCount++;
		}
		// For example, emitMessage(7, "invalid hex constant ZZ", 82) adds "line 7:0 invalid hex
		// constant ZZ [82]".
		messages.add("line " + line + ":0 " + string + " [" + msgNum + "]");
	}

	/**
	 * Complain when not numeric.
	 *
	 * @param line the line
	 * @param dataType1 the data type1
	 * @param string the string
	 */
	protected void complainWhenNotNumeric(int line, int dataType1, String string) {
		complainWhenNotDesired(line, Symbol.DATATYPE_NUMERIC, dataType1, Symbol.DATATYPE_UNKNOWN, string);
	}

	/**
	 * Complain when not numeric.
	 *
	 * @param line the line
	 * @param dataType1 the data type1
	 * @param dataType2 the data type2
	 * @param string the string
	 */
	protected void complainWhenNotNumeric(int line, int dataType1, int dataType2, String string) {
		complainWhenNotDesired(line, Symbol.DATATYPE_NUMERIC, dataType1, dataType2, string);
	}

	/**
	 * Complain when not string.
	 *
	 * @param line the line
	 * @param dataType1 the data type1
	 * @param string the string
	 */
	protected void complainWhenNotString(int line, int dataType1, String string) {
		complainWhenNotDesired(line, Symbol.DATATYPE_STRING, dataType1, Symbol.DATATYPE_UNKNOWN, string);
	}

	/**
	 * Complain when not string.
	 *
	 * @param line the line
	 * @param dataType1 the data type1
	 * @param dataType2 the data type2
	 * @param string the string
	 */
	protected void complainWhenNotString(int line, int dataType1, int dataType2, String string) {
		complainWhenNotDesired(line, Symbol.DATATYPE_STRING, dataType1, dataType2, string);
	}

	/**
	 * Complain when not desired.
	 *
	 * @param line the line
	 * @param desiredType the desired type
	 * @param dataType1 the data type1
	 * @param string the string
	 */
	protected void complainWhenNotDesired(int line, int desiredType, int dataType1, String string) {
		complainWhenNotDesired(line, desiredType, dataType1, Symbol.DATATYPE_UNKNOWN, string);
	}

	/**
	 * Complain when not desired.
	 *
	 * @param line the line
	 * @param desiredType the desired type
	 * @param dataType1 the data type1
	 * @param dataType2 the data type2
	 * @param string the string
	 */
	private void complainWhenNotDesired(int line, int desiredType, int dataType1, int dataType2, String string) {
		// No message is emitted when the desired type or the operand type is unknown. The first
		// operand reports as message 1 and the second as message 2. The overloads without a second
		// type pass unknown, so only one operand is checked.
		if ((dataType1 != desiredType) && (desiredType != Symbol.DATATYPE_UNKNOWN) && (dataType1 != Symbol.DATATYPE_UNKNOWN)) {
			emitMessage(line, "converting " + Symbol.getDataTypeLabel(dataType1) + " value to " + Symbol.getDataTypeLabel(desiredType) + " value for " + string,
					1);
		}
		if ((dataType2 != desiredType) && (desiredType != Symbol.DATATYPE_UNKNOWN) && (dataType2 != Symbol.DATATYPE_UNKNOWN)) {
			emitMessage(line, "converting " + Symbol.getDataTypeLabel(dataType2) + " value to " + Symbol.getDataTypeLabel(desiredType) + " value for " + string,
					2);
		}
	}

	/**
	 * Complain when not match.
	 *
	 * @param line the line
	 * @param dataType1 the data type1
	 * @param dataType2 the data type2
	 * @param string the string
	 */
	protected void complainWhenNotMatch(int line, int dataType1, int dataType2, String string) {
		// This is reported only when both types are known and differ.
		if ((dataType1 != dataType2) && (dataType1 != Symbol.DATATYPE_UNKNOWN) && (dataType2 != Symbol.DATATYPE_UNKNOWN)) {
			emitMessage(line,
					"converting " + Symbol.getDataTypeLabel(Symbol.DATATYPE_STRING) + " value to " + Symbol.getDataTypeLabel(Symbol.DATATYPE_NUMERIC)
							+ " value for " + string,
					3);
		}
	}

	/**
	 * Verify date time.
	 *
	 * @param text the text
	 * @param line the line
	 * @param registerAs the register as
	 * @param dateTimeToken the date time token
	 * @return the int
	 */
	protected int verifyDateTime(String text, int line, String registerAs, Token dateTimeToken) {
		// The constant is registered before its text is checked, so an invalid constant still
		// lands in the symbol table.
		if (registerAs != null) {
			registerSymbol(Symbol.SYMTYPE_CONSTANT, registerAs, line, Symbol.DATATYPE_NUMERIC, null, null, "DATETIME");
		}
		int colonPos = text.indexOf(":");
		// Exactly three colons are required, and the first must follow at least one character.
		// 01JAN2020:12:30:45 splits into the date 01JAN2020 and the time 12:30:45. Each part is
		// checked on its own and may add its own messages.
		if (((colonPos < 1) || (text.split(":").length != 4))) {
			emitMessage(line, "invalid datetime constant " + text, 61);
		} else {
			verifyDate(text.substring(0, colonPos), line, null, null);
			verifyTime(text.substring(colonPos + 1, text.length()), line, null, null);
		}
		return (Symbol.DATATYPE_NUMERIC);
	}

	/**
	 * Verify time.
	 *
	 * @param text the text
	 * @param line the line
	 * @param registerAs the register as
	 * @param timeToken the time token
	 * @return the int
	 */
	protected int verifyTime(String text, int line, String registerAs, Token timeToken) {
		if (registerAs != null) {
			registerSymbol(Symbol.SYMTYPE_CONSTANT, registerAs, line, Symbol.DATATYPE_NUMERIC, null, null, "TIME");
		}
		ParsePosition ppos = new ParsePosition(0);
		// The whole text must match H:m:s, or else H:m:s.S. Trailing characters count as a
		// failure, and the reported position comes from the second attempt.
		Date tm = TIME_FORMAT1.parse(text, ppos);
		if ((tm == null) || (ppos.getIndex() != text.length())) {
			ppos.setIndex(0);
			tm = TIME_FORMAT2.parse(text, ppos);
			if ((tm == null) || (ppos.getIndex() != text.length())) {
				emitMessage(line, "invalid time constant " + text + " (" + ppos.getIndex() + ")", 56);
				tm = null;
			}
		}
		if (tm != null) {
			ppos.setIndex(0);
			// Hour and minute are read as numbers, with exactly one separator character skipped
			// after each. Seconds may carry a fraction: 12:30:45.5 gives 12, 30 and 45.5.
			Number our = NUMBER_FORMAT.parse(text, ppos);
			ppos.setIndex(ppos.getIndex() + 1);
			Number min = NUMBER_FORMAT.parse(text, ppos);
			ppos.setIndex(ppos.getIndex() + 1);
			Number sec = NUMBER_FORMAT.parse(text, ppos);
			if (ppos.getIndex() != text.length()) {
				emitMessage(line, "invalid time constant " + text + " (" + ppos.getIndex() + ")", 57);
			} else {
				// Hour and minute are checked only to be non-negative and within int range, and
				// seconds only to be non-negative. No upper bound such as 23 or 59 is applied
				// here.
				if ((our == null) || (our.longValue() > Integer.MAX_VALUE) || (our.longValue() < 0)) {
					emitMessage(line, "invalid hour value " + our + " in time constant " + text, 58);
				} else if ((min == null) || (min.longValue() > Integer.MAX_VALUE) || (min.longValue() < 0)) {
					emitMessage(line, "invalid minute value " + min + " in time constant " + text, 59);
				} else if ((sec == null) || (sec.longValue() < 0)) {
					emitMessage(line, "invalid second value " + sec + " in time constant " + text, 60);
				}
			}
		}
		return (Symbol.DATATYPE_NUMERIC);
	}

	/**
	 * Verify hex.
	 *
	 * @param text the text
	 * @param line the line
	 * @param registerAs the register as
	 * @return the int
	 */
	protected int verifyHex(String text, int line, String registerAs) {
		if (registerAs != null) {
			registerSymbol(Symbol.SYMTYPE_CONSTANT, registerAs, line, Symbol.DATATYPE_NUMERIC, null, null, "CHARACTER");
		}
		// At least two hex digits are needed, in an even count: 0A1F passes, while ABC (odd
		// length) and the empty string fail.
		if ((text.length() < 2) || (text.length() % 2 != 0) || (!text.matches("[0-9a-fA-F]+"))) {
			emitMessage(line, "invalid hex constant " + text, 82);
		}
		return (Symbol.DATATYPE_STRING);
	}

	/**
	 * Verify date.
	 *
	 * @param text the text
	 * @param line the line
	 * @param registerAs the register as
	 * @param dateToken the date token
	 * @return the int
	 */
	protected int verifyDate(String text, int line, String registerAs, Token dateToken) {
		if (registerAs != null) {
			registerSymbol(Symbol.SYMTYPE_CONSTANT, registerAs, line, Symbol.DATATYPE_NUMERIC, null, null, "DATE");
		}
		ParsePosition ppos = new ParsePosition(0);
		// DATE_FORMAT parses leniently, so a value like 31FEB2020 is accepted here and rolled into
		// March; the checks below catch that. Month names such as JAN are matched in the JVM
		// default locale.
		Date dt = DATE_FORMAT.parse(text, ppos);
		if ((dt == null) || (ppos.getIndex() != text.length())) {
			emitMessage(line, "invalid date constant '" + text + "' at position " + ppos.getIndex(), 50);
		} else {
			// Re-parse the same text piece by piece: leading day digits, then a month
			// abbreviation, then year digits. All of the text must be consumed.
			ppos.setIndex(0);
			Number day = NUMBER_FORMAT.parse(text, ppos);
			Date mon = MONTHS_FORMAT.parse(text, ppos);
			Number yar = NUMBER_FORMAT.parse(text, ppos);
			if (ppos.getIndex() != text.length()) {
				emitMessage(line, "invalid date constant " + text, 51);
			} else if ((mon == null) || (mon.getMonth() > 11) || (mon.getMonth() < 0)) {
				emitMessage(line, "invalid month value in date constant " + text, 52);
			} else if ((yar == null) || (yar.longValue() < 1000) || (yar.longValue() > 20000)) {
				emitMessage(line, "invalid year value " + yar + " in date constant " + text, 53);
			} else if ((day == null) || (day.longValue() < 1) || (day.longValue() > 64)) {
				emitMessage(line, "invalid day value " + day + " in date constant " + text, 54);
			} else {
				// rebuild the date from its parts and compare with the lenient parse to catch rolled-over values
				String newDateStr = day + MONTHS_FORMAT.format(mon) + yar;
				ppos.setIndex(0);
				String oldDateStr = DATE1_FORMAT.format(dt);
				// The rebuilt text has no leading zero on the day, matching DATE1_FORMAT's "d". In
				// an English locale, 01JAN2020 gives 1Jan2020 on both sides. For 31FEB2020 the
				// lenient date formats as 2Mar2020, which differs from 31Feb2020, so message 55 is
				// emitted. Case is ignored because the input month may be upper case.
				if (!oldDateStr.equalsIgnoreCase(newDateStr)) {
					emitMessage(line, "invalid date constant " + text + ", " + oldDateStr + " vs " + newDateStr, 55);
				}
			}
		}
		return (Symbol.DATATYPE_NUMERIC);
	}

	/**
	 * Register symbol reference from text.
	 *
	 * @param symText the sym text
	 * @param line the line
	 * @return the symbol
	 */
	protected Symbol registerSymbolReferenceFromText(String symText, int line) {
		// Names are matched case-insensitively. symText must be non-empty, since the quote test
		// below takes its first character.
		symText = symText.toLowerCase();
		Symbol sym;

		if (symText.startsWith("&rule.")) {
			sym = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, symText, line, Symbol.DATATYPE_UNKNOWN, null, null);
			// A local variable flagged as an array but reached through this scalar path gets
			// message 22.
			if (sym.isArray()) {
				emitMessage(line, "rule local variable " + sym.getName() + " is used as both an array and a scalar variable", 22);
			}
		} else if (symText.startsWith("&listvalue.")) {
			sym = registerSymbol(Symbol.SYMTYPE_LIST_VARIABLE, symText, line, Symbol.DATATYPE_UNKNOWN, null, legalVariableMap);
		} else if (symText.substring(0, 1).matches("[\"|']")) {
			sym = registerSymbol(Symbol.SYMTYPE_CONSTANT, symText, line, Symbol.DATATYPE_STRING, null, null);
		} else {
			sym = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, symText, line, Symbol.DATATYPE_UNKNOWN, null, legalVariableMap);
		}
		return (sym);
	}

	/**
	 * Register symbol.
	 *
	 * @param symType the sym type
	 * @param symName the sym name
	 * @param line the line
	 * @param exprDataType the expr data type
	 * @param exprText the expr text
	 * @param legalMap the legal map
	 * @return the symbol
	 */
	protected Symbol registerSymbol(int symType, String symName, int line, int exprDataType, String exprText, Map<String, Symbol> legalMap) {
		return (registerSymbol(symType, symName, line, exprDataType, exprText, legalMap, null));
	}

	/**
	 * Register symbol.
	 *
	 * @param symType the sym type
	 * @param symName the sym name
	 * @param line the line
	 * @param exprDataType the expr data type
	 * @param exprText the expr text
	 * @param legalMap the legal map
	 * @param format the format
	 * @return the symbol
	 */
	protected Symbol registerSymbol(int symType, String symName, int line, int exprDataType, String exprText, Map<String, Symbol> legalMap, String format) {
		Symbol variable;
		String label = Symbol.getSymbolTypeLabel(symType);

		// A null legalMap acts as an empty one: any global or list variable not already in the
		// symbol table is then reported as unrecognized (message 5).
		if (legalMap == null) {
			legalMap = new HashMap<String, Symbol>();
		}

		symName = symName.toLowerCase();
		variable = symbolTable.get(symName.toUpperCase());
		if (variable == null) {
			if ((symType == Symbol.SYMTYPE_GLOBAL_VARIABLE) || (symType == Symbol.SYMTYPE_LIST_VARIABLE)) {
				// The legal map is keyed by the trimmed upper-case name. The Symbol found there is
				// stored and mutated itself, so read counts, update counts and text also change on
				// the legal map's entry.
				variable = legalMap.get(symName.toUpperCase().trim());
				if (variable == null) {
					variable = new Symbol(symName, exprDataType, !Symbol.IS_NEVERWRITE, !Symbol.IS_READONLY, "", symType, line, format);
					emitMessage(line, "variable " + variable.getName() + " is unrecognized or illegal for this rule's selected components, multi-org, or business unit",
							5);
				} else if (variable.getAssociatedLookupList() != null && !lookupListsEncountered.contains(variable.getAssociatedLookupList())) {
					emitMessage(line,
							"variable " + symName + " is valid only after %ListContains(" + variable.getAssociatedLookupList() + ",...)", 86);
				} else {
					variable.setLineNumber(line);
				}
			} else if (symType == Symbol.SYMTYPE_LOCAL_VARIABLE) {
				// 23 is the six characters of "&rule." plus 17. So &rule.abcdefghijklmnopq (23
				// characters) passes, and one more character triggers message 4; the symbol is
				// still created.
				if (symName.length() > 23) {
					emitMessage(line, "the portion of the variable name following \"&rule.\" in variable " + symName.toUpperCase() + " is longer than 17 characters", 4);
				}
				// A local variable of unknown type defaults to numeric.
				if (exprDataType == Symbol.DATATYPE_UNKNOWN) {
					exprDataType = Symbol.DATATYPE_NUMERIC;
				}
				variable = new Symbol(symName, exprDataType, !Symbol.IS_NEVERWRITE, !Symbol.IS_READONLY, "", symType, line, format);
			} else if (symType == Symbol.SYMTYPE_CONSTANT) {
				// Constants are never-write and read-only, so assigning to one yields message 7.
				variable = new Symbol(symName, exprDataType, Symbol.IS_NEVERWRITE, Symbol.IS_READONLY, "", symType, line, format);
			} else {
				// An unknown symbol type is reported but still gets a writable symbol, so this
				// method never returns null.
				emitMessage(line, "unrecognized symbol type " + symType + " " + symName.toUpperCase(), 31);
				variable = new Symbol(symName, exprDataType, !Symbol.IS_NEVERWRITE, !Symbol.IS_READONLY, "", symType, line, format);
			}
			symbolTable.put(variable.getName(), variable);
			debug(4, "new " + label + ": " + variable);
		}
		// A null exprText means a read. Any non-null text, even an empty one, counts as an
		// assignment.
		if (exprText == null) {
			variable.incrementReadCount();
			debug(5, "ref " + label + ": " + variable);
		} else {
			// The recorded line number is that of the first assignment.
			if (variable.getUpdateCount() == 0) {
				variable.setLineNumber(line);
			}
			variable.incrementUpdateCount();
			variable.setText(exprText);
			// A type mismatch is only reported; the variable keeps its original data type. An
			// unknown type on either side never triggers message 6.
			if ((exprDataType != variable.getDataType()) && (exprDataType != Symbol.DATATYPE_UNKNOWN) && (variable.getDataType() != Symbol.DATATYPE_UNKNOWN)) {
				emitMessage(line, "assigning " + Symbol.getDataTypeLabel(exprDataType) + " value to " + Symbol.getDataTypeLabel(variable.getDataType())
						+ " variable for " + variable.getName(), 6);
			}
			// Never-write takes precedence over read-only, so at most one of messages 7 and 8 is
			// emitted.
			if (variable.isNeverWrite()) {
				emitMessage(line, "variable " + variable.getName() + " is not legal as an assignment statement target", 7);
			} else if (variable.isReadOnly()) {
				emitMessage(line, "variable " + variable.getName() + " is not legal as an assignment statement target in " + ruleType + " rules", 8);
			}
			debug(3, label + " assignment: name=" + variable.getName() + " " + Symbol.getDataTypeName(exprDataType) + " expression=" + exprText);
		}
		return (variable);
	}

	/**
	 * Register signature.
	 *
	 * @param sigType the sig type
	 * @param sigName the sig name
	 * @param line the line
	 * @param argList the arg list
	 * @param legalMap the legal map
	 * @return the signature
	 */
	protected Signature registerSignature(int sigType, String sigName, int line, List<? extends Object> argList, Map<String, Signature> legalMap) {
		return (registerSignature(sigType, sigName, line, argList, legalMap, false));
	}

	/**
	 * Register signature.
	 *
	 * @param sigType the sig type
	 * @param sigName the sig name
	 * @param line the line
	 * @param argList the arg list
	 * @param legalMap the legal map
	 * @param noargsOK the noargs ok
	 * @return the signature
	 */
	protected Signature registerSignature(int sigType, String sigName, int line, List<? extends Object> argList, Map<String, Signature> legalMap,
			boolean noargsOK) {
		Signature sig;
		String label = Signature.getTypeLabel(sigType);

		sigName = sigName.toLowerCase();
		sig = signatureTable.get(sigName.toUpperCase());
		if (sig == null) {
			// Unlike in registerSymbol, legalMap must not be null here.
			sig = legalMap.get(sigName.toUpperCase().trim());
			// An unrecognized name is still cached in signatureTable, so message 9 appears only at
			// its first use; later calls find the cached signature.
			if (sig == null) {
				sig = new Signature(sigName, sigType, null);
				if (StringUtil.isEmptyIgnoreSpace(alertType)) {
					emitMessage(line, label + " " + sig.getName() + " is unrecognized or illegal for rule type " + ruleType, 9);
				} else {
					emitMessage(line, label + " " + sig.getName() + " is unrecognized or illegal for rule type " + ruleType + ", alert type " + alertType,
							9);
				}
			} else {
				label = sig.getTypeLabel();
			}
			signatureTable.put(sigName.toUpperCase(), sig);
			debug(4, "new " + label + ": " + sig);
		} else {
			label = sig.getTypeLabel();
		}
		// The use count grows on every call, including calls with unrecognized names.
		sig.incrementUseCount();

		// A null argList skips all argument checks. With noargsOK, an empty list skips them too,
		// so a call without arguments is not held to the required count.
		if ((argList != null) && ((noargsOK == false) || (argList.size() != 0))) {
			// For example, a signature requiring 2 arguments called with 1 gives message 10.
			if (sig.getRequiredArgCount() > argList.size()) {
				emitMessage(line, label + " " + sig.getName() + " specifies only " + argList.size() + " arguments but requires " + sig.getRequiredArgCount()
						+ " arguments", 10);
			}
			// The maximum applies only when the signature has no range argument: a maximum of 2
			// with three arguments gives message 11.
			if ((sig.getMaxArgCount() < argList.size()) && (sig.getRangeArgumentInd() == false)) {
				emitMessage(line, label + " " + sig.getName() + " specifies " + argList.size() + " arguments but may have only " + sig.getMaxArgCount()
						+ " arguments", 11);
			}

			List sigArgs = sig.getArgs();
			// Per-argument type checks run only when the list holds Integer data types, judged by
			// its first element; token lists skip them. Arguments beyond the shorter of the two
			// lists are not compared.
			if ((sigArgs != null) && (argList.size() > 0) && (argList.get(0) instanceof Integer)) {
				for (int iiarg = 0; (iiarg < sigArgs.size()) && (iiarg < argList.size()); ++iiarg) {
					int sigArgDataType = ((Argument) sigArgs.get(iiarg)).getArgType();
					int actArgDataType = ((Integer) argList.get(iiarg)).intValue();
					if ((sigArgDataType != Argument.ARGTYPE_UNKNOWN) && (actArgDataType != Argument.ARGTYPE_UNKNOWN) && (sigArgDataType != actArgDataType)) {
						emitMessage(line, "converting argument " + (iiarg + 1) + " for " + label + " " + sig.getName() + " from "
								+ Symbol.getDataTypeLabel(actArgDataType) + " value to " + Symbol.getDataTypeLabel(sigArgDataType) + " value", 12);
					}
				}
			}
		}
		return (sig);
	}

	/**
	 * Debug.
	 *
	 * @param msg the msg
	 */
	protected void debug(String msg) {
		debug(5, msg);
	}

	/**
	 * Debug.
	 *
	 * @param testMsgLevel the test msg level
	 * @param msg the msg
	 */
	protected void debug(int testMsgLevel, String msg) {
		// The parameter shadows the field: a message prints only when its level is at most the
		// configured testMsgLevel. With the default of 0, the level 3 to 5 calls in this class
		// print nothing.
		if (testMsgLevel <= this.testMsgLevel) {
			System.out.println("D" + testMsgLevel + ": " + msg);
		}
	}
}
