package com.ralnoro.finserv.creditfraud.rules.recognizer;
import com.ralnoro.finserv.creditfraud.rules.domain.Symbol;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.antlr.runtime.Parser;
import org.antlr.runtime.Token;

/**
 * Parser for rule code that collects messages, statements, symbols and templates while it checks
 * constants and references. The legal* collections are set from outside before parsing, and the
 * getters hand back the live collections.
 */
public class RuleCodeParser extends Parser {
  Map legalFunctionMap = new HashMap<>();
  Map legalMacroMap = new HashMap<>();
  Map legalVariableMap = new HashMap<>();
  Map legalLookupListMap = new HashMap<>();
  Set legalFireCheckRuleSet = new HashSet<>();
  String workflow = "Coding";
  int testMsgLevel = 0;
  ArrayList messages = new ArrayList<>();
  List statements = new ArrayList<>();
  Map signatureTable = new HashMap<>();
  Map symbolTable = new HashMap<>();
  List templates = new ArrayList<>();
  Set fireCheckRuleSet = new HashSet<>();
  boolean inActionHighlightWhere = false;
  String ruleType = "";
  String alertType = "";
  int warningCount = 0;
  boolean highlightsOK;
  Integer maxHighlightExpressionLength;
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

  public ArrayList getMessages() {
    return messages;
  }
  public List getStatements() {
    return statements;
  }

  public Map getSymbolTable() {
    return symbolTable;
  }

  public Map getSignatureTable() {
    return signatureTable;
  }

  public Set getFireCheckRuleSet() {
    return fireCheckRuleSet;
  }

  public int getWarningCount() {
    return warningCount;
  }

  public List getTemplates() {
    return templates;
  }

  public void setLegalFireCheckRuleSet(Set legalFireCheckRuleSet) {
    this.legalFireCheckRuleSet = legalFireCheckRuleSet;
  }

  public void setWorkflow(String workflow) {
    this.workflow = workflow;
  }

  public void setLegalFunctionMap(Map legalFunctionMap) {
    this.legalFunctionMap = legalFunctionMap;
  }

  public void setLegalMacroMap(Map legalMacroMap) {
    this.legalMacroMap = legalMacroMap;
  }

  public void setLegalVariableMap(Map legalVariableMap) {
    this.legalVariableMap = legalVariableMap;
  }

  public void setLegalLookupListMap(Map legalLookupListMap) {
    this.legalLookupListMap = legalLookupListMap;
  }

  public void setRuleType(String ruleType) {
    this.ruleType = ruleType;
  }
  public void setAlertType(String alertType) {
    this.alertType = alertType;
  }

  public void setTestMsgLevel(int testMsgLevel) {
    this.testMsgLevel = testMsgLevel;
  }

  public void setHighlightsOK(boolean highlightsOK) {
    this.highlightsOK = highlightsOK;
  }

  /**
   * May be left null.
   */
  public void setMaxHighlightExpressionLength(Integer max) {
    maxHighlightExpressionLength = max;
  }

  /**
   * Only messages whose text starts with "WARNING " raise warningCount; the conversion messages
   * below never do. Output has the form "line N:0 text near line N [msgNum]".
   */
  private void emitMessage(int line, String string, int msgNum) {
    if (string.startsWith("WARNING ")) warningCount++;
    emitErrorMessage("line " + line + ":0 " + string + " near line " + line + " [" + msgNum + "]");
  }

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
   * DATATYPE_UNKNOWN on either side suppresses the message, and the overloads pass it as dataType2
   * when there is no second operand. Messages 1 and 2 tell the first operand from the second.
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
   * Only two known, differing types produce a message; unknown on either side is taken as
   * compatible.
   */
  private void complainWhenNotMatch(int line, int dataType1, int dataType2, String text) {
    if (dataType1 != dataType2 && dataType1 != Symbol.DATATYPE_UNKNOWN && dataType2 != Symbol.DATATYPE_UNKNOWN) {
      emitMessage(line, "converting " + Symbol.getDataTypeLabel(Symbol.DATATYPE_STRING) + " value to " + Symbol.getDataTypeLabel(Symbol.DATATYPE_NUMERIC) + " value for " + text, 3);
    }
  }
  /**
   * Accepts text like 01JAN2020:12:30:45: the first colon splits date from time, so four
   * colon-separated parts are required and a leading colon (position 0) is rejected.
   */
  private int verifyDateTime(String text, int line, String registerAs, Token dateTimeToken) {
    if (registerAs != null) {
      registerSymbol(Symbol.SYMTYPE_CONSTANT, registerAs, line, Symbol.DATATYPE_NUMERIC, null, null, "DATETIME");
    }
    int colonPos = text.indexOf(":");
    if (colonPos < 1 || text.split(":").length != 4) {
      emitMessage(line, "invalid datetime constant " + text, 61);
    } else {
      verifyDate(text.substring(0, colonPos), line, null, null);
      verifyTime(text.substring(colonPos + 1, text.length()), line, null, null);
      // The token is rewritten as a timestamp literal only inside an action highlight where
      // clause; elsewhere the text is just checked.
      if (inActionHighlightWhere && dateTimeToken != null) {
        ParsePosition ppos = new ParsePosition(0);
        Date dt = DATETIME_FORMAT.parse(text, ppos);
        // Falls back to the fractional-seconds format only when the plain format fails or leaves
        // characters unread; a fresh ParsePosition restarts the second try at 0.
        if (dt == null || ppos.getIndex() != text.length()) {
          ppos = new ParsePosition(0);
          dt = DATETIME_SSS_FORMAT.parse(text, ppos);
        }
        if (dt == null || ppos.getIndex() != text.length()) {
          emitMessage(line, "invalid datetime constant " + text + " at position " + ppos.getIndex(), 50);
        } else {
          dateTimeToken.setText("TIMESTAMP '" + TIMESTAMP_SSS_FORMAT.format(dt) + "'");
        }
      }
    }
    return Symbol.DATATYPE_NUMERIC;
  }
  private int verifyTime(String text, int line, String registerAs, Token timeToken) {
    if (registerAs != null) {
      registerSymbol(Symbol.SYMTYPE_CONSTANT, registerAs, line, Symbol.DATATYPE_NUMERIC, null, null, "TIME");
    }
    ParsePosition ppos = new ParsePosition(0);
    Date tm = TIME_FORMAT1.parse(text, ppos);
    if (tm == null || ppos.getIndex() != text.length()) {
      ppos.setIndex(0);
      tm = TIME_FORMAT2.parse(text, ppos);
      if (tm == null || ppos.getIndex() != text.length()) {
        emitMessage(line, "invalid time constant " + text + " (" + ppos.getIndex() + ")", 56);
        tm = null;
      }
    }
    if (tm != null) {
      // re-read hour, minute and second separately to range-check each field
      ppos.setIndex(0);
      Number our = NUMBER_FORMAT.parse(text, ppos);
      ppos.setIndex(ppos.getIndex() + 1);
      Number min = NUMBER_FORMAT.parse(text, ppos);
      ppos.setIndex(ppos.getIndex() + 1);
      Number sec = NUMBER_FORMAT.parse(text, ppos);
      // Trailing characters after the seconds make the whole constant invalid before any field is
      // range-checked.
      if (ppos.getIndex() != text.length()) {
        emitMessage(line, "invalid time constant " + text + " (" + ppos.getIndex() + ")", 57);
      } else if (our == null || our.longValue() > Integer.MAX_VALUE || our.longValue() < 0) {
        emitMessage(line, "invalid hour value " + our + " in time constant " + text, 58);
      } else if (min == null || min.longValue() > Integer.MAX_VALUE || min.longValue() < 0) {
        emitMessage(line, "invalid minute value " + min + " in time constant " + text, 59);
      } else if (sec == null || sec.longValue() < 0) {
        emitMessage(line, "invalid second value " + sec + " in time constant " + text, 60);
      }
      if (inActionHighlightWhere && timeToken != null) {
        timeToken.setText("TIME '" + TIME_FORMAT.format(tm) + "'");
      }
    }
    return Symbol.DATATYPE_NUMERIC;
  }
  /**
   * Requires an even count of hex digits, at least two, so 0A1F passes while ABC and an empty
   * string fail.
   */
  private int verifyHex(String text, int line, String registerAs) {
    if (registerAs != null) {
      registerSymbol(Symbol.SYMTYPE_CONSTANT, registerAs, line, Symbol.DATATYPE_NUMERIC, null, null, "CHARACTER");
    }
    if (text.length() < 2 || text.length() % 2 != 0 || !text.matches("[0-9a-fA-F]+")) {
      emitMessage(line, "invalid hex constant " + text, 82);
    }
    return Symbol.DATATYPE_STRING;
  }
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
        String oldDateStr = DATE1_FORMAT.format(dt);
        if (!oldDateStr.equalsIgnoreCase(newDateStr)) {
          emitMessage(line, "invalid date constant " + text + ", " + oldDateStr + " vs " + newDateStr, 55);
        }
      }
      // dt is non-null on this branch, since the null case was reported above.
      if (inActionHighlightWhere && dateToken != null && dt != null) {
        dateToken.setText("DATE '" + YYYYMMDD_FORMAT.format(dt) + "'");
      }
    }
    return Symbol.DATATYPE_NUMERIC;
  }
  /**
   * Lowercased first, so prefix tests and symbol names ignore case.
   */
  private Symbol registerSymbolReferenceFromText(String symText, int line) {
    symText = symText.toLowerCase();
    Symbol sym;
    if (symText.startsWith("&rule.")) {
      // Error 22 is reported when the returned local symbol is an array but is referenced here as
      // a scalar.
      sym = registerSymbol(Symbol.SYMTYPE_LOCAL_VARIABLE, symText, line, Symbol.DATATYPE_UNKNOWN, null, null);
      if (sym.isArray()) {
        emitMessage(line, "rule local variable " + sym.getName() + " is used as both an array and a scalar variable", 22);
      }
    } else if (symText.startsWith("&listvalue.")) {
      sym = registerSymbol(Symbol.SYMTYPE_LIST_VARIABLE, symText, line, Symbol.DATATYPE_UNKNOWN, null, null);
    } else if (symText.substring(0,1).matches("[\"|']")) {
      sym = registerSymbol(Symbol.SYMTYPE_CONSTANT, symText, line, Symbol.DATATYPE_STRING, null, null);
    } else {
      // Only global variables are looked up in legalVariableMap; the other kinds pass a null map.
      sym = registerSymbol(Symbol.SYMTYPE_GLOBAL_VARIABLE, symText, line, Symbol.DATATYPE_UNKNOWN, null, legalVariableMap);
    }
    return sym;
  }
  /**
   * Same as the seven-argument form with a null last argument.
   */
  private Symbol registerSymbol(int symType, String symName, int line, int exprDataType, String exprText, Map legalMap) {
    return registerSymbol(symType, symName, line, exprDataType, exprText, legalMap, null);
  }
}
