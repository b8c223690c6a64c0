package com.ralnoro.finserv.rest.controller.estimation;

import com.ralnoro.finserv.creditfraud.rules.domain.EstimationParameters;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimateImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimateRuleItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Estimation summary item. Properties of every estimation summary item are
 * immutable!
 *
 * Includes:
 * <ul>
 *   <li>Base information from the {@link RuleEstimate} object.</li>
 *   <li>Estimation criteria.</li>
 *   <li>Estimation result.</li>
 * </ul>
 */
class EstimationSummary {

  /**
   * Snapshot of the run settings, taken from the estimation when the summary is built. Boxed
   * fields keep whatever the getters return, including null.
   */
  static class EstimationCriteria {

    public final long duration;

    public final Date endDate;

    public final Boolean forceUserVariableRecalculation;

    /**
     * Variable name the estimation run is parallelized by.
     */
    public final String parallelizeBy;

    public final Boolean logWithAdditionalDetails;

    public final Integer firedTransactionLimit;

    public final List<Rule> rules;

    public final Date startDate;

    public final Integer userVariablePrimingDuration;

    public final EstimationParameters.PrimingUnits userVariablePrimingUnit;

    /**
     * unmodifiableList wraps the given list rather than copying it. It stays fixed only because
     * build passes a freshly created list each time.
     */
    EstimationCriteria(@Nonnull RuleEstimate estimation, @Nonnull List<Rule> rules) {
      this.rules = Collections.unmodifiableList(rules);
      startDate = estimation.getRangeStartDate();
      endDate = estimation.getRangeEndDate();
      duration = estimation.getDaysInRun();
      firedTransactionLimit = estimation.getFiredTransactionLimit();
      logWithAdditionalDetails = estimation.isVerbose();
      userVariablePrimingDuration = estimation.getUserVariablePrimingValue();
      userVariablePrimingUnit = estimation.getUserVariablePrimingUnits();
      parallelizeBy = estimation.getParallelizeBy();
      forceUserVariableRecalculation = estimation.forceUserVariableRecalculation();
    }

  }

  static class EstimationResult {

    /**
     * Flag indicating that estimation have run via slow-path.
     */
    public final boolean isSlowPath;

    /**
     * The id of job, under which estimation was started.
     */
    public final Integer jobId;

    /**
     * Date when job of estimation had ended.
     */
    public final Date jobEnded;

    /**
     * The number of transactions over which estimation was taken.
     */
    public final Integer transactionProcessed;

    /**
     * The number of transactions that are fired by at least one rule.
     */
    public final Integer transactionsFiredOn;

    /**
     * Informative text that would indicates the status of the estimation.
     */
    public final String status;

    EstimationResult(@Nonnull RuleEstimateImpl estimation) {
      jobId = estimation.getJobId();
      jobEnded = estimation.getJobEndTime();
      isSlowPath = estimation.isSlowPath();
      transactionProcessed = estimation.getTransactionCount();
      transactionsFiredOn = estimation.getTransactionFiredCount();
      status = estimation.getStatus();
    }

  }

  /**
   * Initializes EstimationSummary from rule estimation and rule estimation
   * rules.
   */
  static class EstimationSummaryBuilder {

    private final RuleEstimateImpl estimation;

    private final List<RuleEstimateRuleItem> estimationRules;

    /**
     * A null estimation fails here with NullPointerException, before any rules can be added.
     */
    public EstimationSummaryBuilder(@Nonnull RuleEstimateImpl estimation) {
      estimationRules = new ArrayList<RuleEstimateRuleItem>();
      this.estimation = Objects.requireNonNull(estimation);
    }

    /**
     * Rules accumulate across calls and duplicates are kept. A null list throws
     * NullPointerException from addAll.
     */
    public EstimationSummaryBuilder withRules(List<RuleEstimateRuleItem> rules) {
      estimationRules.addAll(rules);
      return this;
    }

    /**
     * Builds the summary from the estimation and the rules added so far.
     *
     * @return Immutable estimation summary for this estimation.
     */
    public EstimationSummary build() {
      // The collected rules are converted again on each build, so summaries built earlier do not
      // change when withRules is called later.
      EstimationCriteria critiera = new EstimationCriteria(estimation, getRules());
      EstimationResult resultSummary =
          new EstimationResult(estimation);
      return new EstimationSummary(estimation, critiera, resultSummary);
    }

    private List<Rule> getRules() {
      List<Rule> rules = new ArrayList<Rule>();
      for (RuleEstimateRuleItem each : estimationRules) {
        // The display id joins base id and version with a dot, e.g. base 42, version 3 gives
        // "42.3". Rule.id keeps only the base id, so versions of one rule share it.
        String displayId = each.getBaseRuleId() + "." + each.getVersion();
        Rule rule = new EstimationSummary.Rule(each.getBaseRuleId(), displayId,
                each.getName(), each.getDescription(), each.getWorkflowState());
        rules.add(rule);
      }
      return rules;
    }

  }

  static class Rule {

    public final String description;

    public final String displayId;

    public final Integer id;

    public final String name;

    public final String state;

    Rule(Integer id, String displayId, String name, String description,
            String state) {
      this.id = id;
      this.displayId = displayId;
      this.name = name;
      this.description = description;
      this.state = state;
    }

  }

  /**
   * Estimation author.
   */
  public final String author;

  public final Date created;

  public final EstimationCriteria criteria;

  public final Integer id;

  public final String name;

  public final EstimationResult resultSummary;

  /**
   * Private, so summaries come only from the builder. Criteria and result are stored as passed,
   * without null checks.
   */
  private EstimationSummary(RuleEstimate estimation,
          EstimationCriteria criteria,
          EstimationResult resultSummary) {
    Objects.requireNonNull(estimation);
    author = estimation.getCreateUser();
    created = estimation.getCreateTimestamp();
    id = estimation.getId();
    name = estimation.getName();
    this.criteria = criteria;
    this.resultSummary = resultSummary;
  }

}
