package com.ralnoro.finserv.rest.controller.estimation;

import com.ralnoro.finserv.creditfraud.rules.domain.EstimationRule;
import com.ralnoro.finserv.creditfraud.rules.domain.EstimationTimeMetrics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Extended wrapper for {@link EstimationTimeMetrics}.
 */
class EstimationTimingMetricsDto {

  static class RulePerformance {

    private final int percent;

    private final EstimationRule rule;

    private final double timeInMilliseconds;

    public RulePerformance(EstimationRule rule,
            double timeInMilliseconds,
            int percent) {
      this.rule = rule;
      this.timeInMilliseconds = timeInMilliseconds;
      this.percent = percent;
    }

    /**
     * Returns EstimationCode average percent in the whole run time for this
     * estimation code.
     *
     * @return The rounded percent of the whole run time taken by this
     *          estimation code.
     */
    public Integer getPercent() {
      return percent;
    }

    /**
     * EstimationCode(rule or rule set).
     */
    public EstimationRule getRule() {
      return rule;
    }

    /**
     * Returns average time of completion for all the transactions, that impacts
     * by this EstimationCode.
     *
     * @return The average time of execution for this estimation code(by
     *          different transactions).
     */
    public double getTimeInMilliseconds() {
      return timeInMilliseconds;
    }

  }

  static class EstimationTimingMetricsDtoBuilder {

    final EstimationSummary estimationSummary;

    final EstimationTimeMetrics estimationTimeMetrics;

    EstimationTimingMetricsDtoBuilder(@Nonnull EstimationSummary estimationSummary,
            @Nonnull EstimationTimeMetrics estimationTimeMetrics) {
      this.estimationSummary = estimationSummary;
      this.estimationTimeMetrics = estimationTimeMetrics;
    }

    EstimationTimingMetricsDto build() {
      List<RulePerformance> rulesPerformance = new ArrayList<RulePerformance>();
      // Metrics whose rule is null are dropped, so the result can hold fewer entries than
      // ruleMetrics.
      for (EstimationTimeMetrics.RuleTimeMetric ruleMetric : estimationTimeMetrics.ruleMetrics) {
        EstimationRule rule = ruleMetric.rule;

        if (rule != null) {
          // Time is rounded half-up to 3 decimals and percent to the nearest whole number, e.g.
          // 12.3456 ms becomes 12.346 and 49.5 percent becomes 50.
          RulePerformance rulePerformance =
                  new RulePerformance(rule,
                          roundDoubleTo3DecimalPlaces(ruleMetric.averageElapsedTime),
                          (int) Math.round(ruleMetric.percent));
          rulesPerformance.add(rulePerformance);
        }
      }
      return new EstimationTimingMetricsDto(estimationSummary.id,
              estimationSummary.name,
              rulesPerformance);
    }

    /**
     * Linear search of the summary's criteria rules by base id; returns null when none matches. A
     * rule with a null id throws NullPointerException when it is unboxed for the comparison.
     */
    EstimationSummary.Rule getRule(int id) {
      for (EstimationSummary.Rule rule : estimationSummary.criteria.rules) {

      if (rule.id == id) {
          return rule;
        }
      }
      return null;
    }

    /**
     * By default we need to show time in milliseconds and the value should be
     * of type: x.xxx i.e. having 3 digits after decimal point.
     *
     * @param aDouble Number to be rounded.
     * @return Resulting number rounded to 3 digits after decimal point.
     */
    static double roundDoubleTo3DecimalPlaces(double aDouble) {
      // Going through Double.toString rounds the shortest decimal form, not the exact binary
      // value, so 1.0005 gives 1.001 rather than 1.0. NaN or infinity throw NumberFormatException.
      return new BigDecimal(Double.toString(aDouble))
              .setScale(3, RoundingMode.HALF_UP)
              .doubleValue();
    }

  }

  private final Integer id;

  private final String name;

  private final List<RulePerformance> timingMetrics;

  public EstimationTimingMetricsDto(Integer id,
          String name, List<RulePerformance> timingMetrics) {
    // Copies the caller's list, so later changes to it do not show here. The getter returns this
    // internal list itself.
    this.timingMetrics = new ArrayList<RulePerformance>();
    this.id = id;
    this.name = name;
    this.timingMetrics.addAll(timingMetrics);
  }

  public Integer getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public List<RulePerformance> getTimingMetrics() {
    return timingMetrics;
  }

}
