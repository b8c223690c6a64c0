package com.ralnoro.finserv.rest.controller.estimation;

import com.ralnoro.finserv.creditfraud.rules.domain.EstimationParameters;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntryImpl;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Object for parsing JSON data corresponding to the new estimation creation
 * request.
 */
public class NewEstimationParameters {

  /**
   * Stays null until set, which lets callers tell an unset option from an explicit false.
   */
  private Boolean enableUserVariablesCalculation = null;

  private Date endGmtDate = null;

  private String endGmtDateString = null;

  private String estimationName = "";

  /**
   * Starts at the helper's DEFAULT setting. The setter stores any int as given, including zero or
   * negative values.
   */
  private int firedTransactionsLimit =
          EstimationControllerHelper.FiredTransactionsSettings.DEFAULT.value;

  /**
   * Taken from the JVM default locale when the object is created, unless setLocale replaces it.
   */
  private Locale locale = Locale.getDefault();

  /**
   * In a HashSet, entries that are equal by RuleItemListEntryImpl equality collapse into one, and
   * iteration order is unspecified.
   */
  private final Collection<RuleItemListEntryImpl> rules = new HashSet<>();

  private String parallelizeBy = null;

  private Date startGmtDate = null;

  private String startGmtDateString = null;

  private boolean toExcludeTestingRules = false;

  /**
   * The default of 10 is meant together with the DAYS unit set below.
   */
  private int userVariablesPrimingDuration = 10;

  private EstimationParameters.PrimingUnits userVariablesPrimingUnit = EstimationParameters.PrimingUnits.DAYS;

  private boolean verboseLog = false;

  /**
   * Parses the end date string into a Java Date on first access.
   *
   * @return End date of estimation.
   */
  public Date getEndGmtDate() {
    // Parsed on first access and cached. A later setEndGmtDateString does not change a date that
    // was already parsed. A malformed string throws IllegalArgumentException from parseDate.
    if (endGmtDate == null) {
      endGmtDate = parseDate(endGmtDateString);
    }
    return endGmtDate;
  }

  public String getEstimationName() {
    return estimationName;
  }

  /**
   * @return The number of fired transactions for which the estimation will
   *          run.
   */
  public int getFiredTransactionsLimit() {
    return firedTransactionsLimit;
  }

  /**
   * @return Java {@link Locale} for estimation job.
   */
  public Locale getLocale() {
    return locale;
  }

  public String getParallelizeBy() {
    return parallelizeBy;
  }

  /**
   * @return Set of rule IDs included to the estimation(extracted from the
   *          estimation
   *          {@link #getRules() rule set}).
   */
  Collection<Integer> getRuleIds() {
    // Ids are collected into a set, so rules sharing an id are counted once.
    Collection<Integer> answer = new java.util.HashSet<>();
    for (RuleItemListEntryImpl rule : getRules()) {
      answer.add(rule.getId());
    }
    return answer;
  }

  /**
   * @return The rules which are executed during the rule estimation.
   */
  Collection<RuleItemListEntryImpl> getRules() {
    return rules;
  }

  /**
   * @return Start date of estimation.
   */
  public Date getStartGmtDate() {
    // Same caching as the end date: once parsed, the start date ignores later calls to
    // setStartGmtDateString.
    if (startGmtDate == null) {
      startGmtDate = parseDate(startGmtDateString);
    }
    return startGmtDate;
  }

  /**
   * @return The user variable priming value. The default value is 10(days).
   */
  public int getUserVariablesPrimingDuration() {
    return userVariablesPrimingDuration;
  }

  /**
   * @return The enumeration value representing unit in which user variable
   *          priming duration will be treated.
   */
  public EstimationParameters.PrimingUnits getUserVariablesPrimingUnit() {
    return userVariablesPrimingUnit;
  }

  /**
   * @return true if the "enable calculation of user variables" option is on,
   *          false otherwise.
   */
  public Boolean isEnableUserVariablesCalculation() {
    return enableUserVariablesCalculation;
  }

  /**
   * @return true if logging is set to be verbose, false otherwise.
   */
  public boolean isVerboseLog() {
    return verboseLog;
  }

  /**
   * @return The default value for this field is <code>false</code> which means
   *          testing rules are not excluded from the estimation run.
   */
  public boolean isToExcludeTestingRules() {
    return toExcludeTestingRules;
  }

  /**
   * @param enableUserVariablesCalculation Enables user variable calculation.
   */
  public void setEnableUserVariablesCalculation(Boolean enableUserVariablesCalculation) {
    this.enableUserVariablesCalculation = enableUserVariablesCalculation;
  }

  /**
   * @param endGmtDateString EndGMT date String.
   */
  public void setEndGmtDateString(String endGmtDateString) {
    this.endGmtDateString = endGmtDateString;
  }

  /**
   * @param estimationName Name of the estimation to set.
   */
  public void setEstimationName(String estimationName) {
    this.estimationName = estimationName;
  }

  /**
   * @param firedTransactionsLimit The number of fired transactions to run the
   *                                estimation for.
   */
  public void setFiredTransactionsLimit(int firedTransactionsLimit) {
    this.firedTransactionsLimit = firedTransactionsLimit;
  }

  /**
   * @param verboseLog true if logging is set to be verbose, false otherwise.
   */
  public void setVerboseLog(boolean verboseLog) {
    this.verboseLog = verboseLog;
  }

  /**
   * Sets new Java {@link Locale} for an estimation
   *
   * @param locale Java {@link Locale} for estimation creation
   */
  public void setLocale(Locale locale) {
    this.locale = locale;
  }

  /**
   * @param rules The rules to execute during this estimation. Must not be
   *              <code>null</code>.
   */
  public void setRules(@Nonnull Collection<RuleItemListEntryImpl> rules) {
    // Null is rejected before clearing, so a failed call leaves the previous rules in place. The
    // contents are copied in, so later changes to the caller's collection have no effect.
    Objects.requireNonNull(rules);
    this.rules.clear();
    this.rules.addAll(rules);
  }

  /**
   * @param parallelizeBy The variable name to be used to parallelize the run.
   */
  public void setParallelizeBy(String parallelizeBy) {
    this.parallelizeBy = parallelizeBy;
  }

  /**
   * @param startGmtDateString The date when estimation should start.
   */
  public void setStartGmtDateString(String startGmtDateString) {
    this.startGmtDateString = startGmtDateString;
  }

  /**
   * @param toExcludeTestingRules {@code true} if testing rules should be
   *                                          excluded from the estimation run
   */
  public void setToExcludeTestingRules(boolean toExcludeTestingRules) {
    this.toExcludeTestingRules = toExcludeTestingRules;
  }

  /**
   * @param duration The user variable priming duration.
   */
  public void setUserVariablesPrimingDuration(int duration) {
    userVariablesPrimingDuration = duration;
  }

  /**
   * @param userVariablesPrimingUnit The user variable priming duration of the
   *                                  enumerator, which defines how this
   *                                  duration
   *                                 is treated(e.g. in days or weeks).
   */
  public void setUserVariablesPrimingUnit(EstimationParameters.PrimingUnits userVariablesPrimingUnit) {
    this.userVariablesPrimingUnit = userVariablesPrimingUnit;
  }

  @Override
  public String toString() {
    // Shows only the cached dates, which stay null until the getters have parsed the strings.
    return "NewEstimationParameters [estimationName=" + estimationName + ", enableUserVariablesCalculation=" + enableUserVariablesCalculation
            + ", endGmtDate=" + endGmtDate + ", endGmtDateString=" + endGmtDateString + ", firedTransactionsLimit=" + firedTransactionsLimit
            + ", verboseLog=" + verboseLog + ", locale=" + locale + ", rules=" + rules + ", startGmtDate="
            + startGmtDate + ", startGmtDateString=" + startGmtDateString + ", toExcludeTestingRules=" + toExcludeTestingRules
            + ", userVariablesPrimingDuration=" + userVariablesPrimingDuration + ", userVariablesPrimingUnit=" + userVariablesPrimingUnit + ", parallelizeBy=" + parallelizeBy + "]";
  }

  final Date parseDate(String utcDateString) {
    // dateTimeParser accepts ISO-8601 text with an optional time and offset. Text without an
    // offset is read as UTC before being converted to an instant.
    DateTime dateTime = ISODateTimeFormat.dateTimeParser().withZoneUTC().parseDateTime(utcDateString);
    return dateTime.toDate();
  }

}
