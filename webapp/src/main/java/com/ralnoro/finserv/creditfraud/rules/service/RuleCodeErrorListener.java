package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.creditfraud.mapper.validators.ValidationError;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.InputMismatchException;
import org.antlr.v4.runtime.NoViableAltException;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.atn.ATNConfigSet;
import org.antlr.v4.runtime.dfa.DFA;

/**
 * Collects syntax errors as ValidationErrors for display. Ambiguity, full-context and
 * context-sensitivity reports are diagnostics, not errors, so those callbacks do nothing.
 */
public class RuleCodeErrorListener implements ANTLRErrorListener {

  /**
   * Keeps errors in the order they were reported. Whether repeated errors collapse depends on
   * ValidationError equality.
   */
  private Set<ValidationError> lexerErrors = new LinkedHashSet<ValidationError>();

  public RuleCodeErrorListener() {
  }

  /**
   * @see org.antlr.v4.runtime.ANTLRErrorListener#reportAmbiguity(
   *org.antlr.v4.runtime.Parser, org.antlr.v4.runtime.dfa.DFA, int, int, boolean, java.util.BitSet, org.antlr.v4.runtime.atn.ATNConfigSet)
   *
   * @param recognizer param
   * @param dfa param
   * @param startIndex param
   * @param stopIndex param
   * @param exact param
   * @param ambigAlts param
   * @param configs param
   */
  @Override
  public void reportAmbiguity(Parser recognizer,
                              DFA dfa,
                              int startIndex,
                              int stopIndex,
                              boolean exact,
                              BitSet ambigAlts,
                              ATNConfigSet configs) {
  }

  /**
   * @see org.antlr.v4.runtime.ANTLRErrorListener#reportAttemptingFullContext(
   *org.antlr.v4.runtime.Parser, org.antlr.v4.runtime.dfa.DFA, int, int, java.util.BitSet, org.antlr.v4.runtime.atn.ATNConfigSet)
   *
   * @param recognizer param
   * @param dfa param
   * @param startIndex param
   * @param stopIndex param
   * @param conflictingAlts param
   * @param configs param
   */
  @Override
  public void reportAttemptingFullContext(Parser recognizer,
                                          DFA dfa,
                                          int startIndex,
                                          int stopIndex,
                                          BitSet conflictingAlts,
                                          ATNConfigSet configs) {
  }

  /**
   * @see org.antlr.v4.runtime.ANTLRErrorListener#reportContextSensitivity(
   *org.antlr.v4.runtime.Parser, org.antlr.v4.runtime.dfa.DFA, int, int, int, org.antlr.v4.runtime.atn.ATNConfigSet)
   *
   * @param recognizer param
   * @param dfa param
   * @param startIndex param
   * @param stopIndex param
   * @param prediction param
   * @param configs param
   */
  @Override
  public void reportContextSensitivity(Parser recognizer,
                                       DFA dfa,
                                       int startIndex,
                                       int stopIndex,
                                       int prediction,
                                       ATNConfigSet configs) {
  }

  /**
   * @see org.antlr.v4.runtime.ANTLRErrorListener#syntaxError(
   *org.antlr.v4.runtime.Recognizer, java.lang.Object, int, int, java.lang.String, org.antlr.v4.runtime.RecognitionException)
   *
   * @param recognizer param
   * @param offendingSymbol param
   * @param line param
   * @param charPositionInLine param
   * @param msg param
   * @param e param
   */
  @Override
  public void syntaxError(Recognizer<?, ?> recognizer,
                          Object offendingSymbol,
                          int line,
                          int charPositionInLine,
                          String msg,
                          RecognitionException e) {
    // Only this callback records anything, so the set holds syntax errors alone.
    lexerErrors.add(getErrorMessage(line, e, msg));
  }

  /**
   * Gets the error messages for the syntax exception.
   *
   * @return The messages
   */
  @Deprecated
  public Collection<String> getMessages() {
    // Returns a fresh copy of the message texts in report order; the other ValidationError fields
    // are dropped.
    Collection<String> ret = new ArrayList<String>();

    for (ValidationError validationError : lexerErrors) {
      ret.add(validationError.getMessage());
    }
    return ret;
  }

  public Collection<ValidationError> getValidationMessages() {
    // Returns the live set, not a copy: changes made by the caller change this listener's state,
    // and errors pile up if the listener is reused across parses.
    return lexerErrors;
  }

  /**
   * Returns the error text
   *
   * @param line The line that the error occurred on
   * @param e The exception used to create the message
   * @param msg The message to use if no rule messages can be ascertained
   * @return The error message that will be sent to the end user
   */
  public ValidationError getErrorMessage(int line, RecognitionException e, String msg) {
    String m = msg;

    // For these two parser exceptions the message is rebuilt from the offending token, and the
    // line is taken from that token rather than from the reported line.
    if (e != null && (e instanceof NoViableAltException || e instanceof InputMismatchException)) {
      RecognitionException re = e;
      m = "text is invalid or used out of proper order: '" + re.getOffendingToken().getText() + "'";
      line = re.getOffendingToken().getLine();
    } else if (m.startsWith("token recognition error")) {
      m = "text is invalid or used out of proper order: " + m.substring(m.indexOf(":") + 1);
    }

    //strip off fluff
    int exp = m.lastIndexOf("expecting {");
    if (exp != -1) {
      m = m.substring(0, exp);
    }

    // Keeps only the first line of multi-line token text and closes the quote again, so "...:
    // 'abc\r\ndef'" becomes "...: 'abc'".
    if (m.contains("\r")) {
      m = m.substring(0, m.indexOf("\r")) + "'";
    }

    // ANTLR escapes control characters in its messages, so a carriage return can also appear as
    // the two characters backslash and r; that form is cut the same way.
    if (m.contains("\\r")) {
      m = m.substring(0, m.indexOf("\\r")) + "'";
    }

    // The column is always reported as 0, whatever charPositionInLine was. For example, an error
    // on line 3 reads "line 3:0 text is invalid ...".
    return new ValidationError(0, false, "line " + line + ":0 " + m, (Object[]) null);
  }
}
