/*
 * Summarizes whether stored historical transactions can be used to evaluate a set of rules: it
 * holds the earliest transaction date, deployment events for rule variables and required rules,
 * the variables set by authorization rules, and two reference flags. Instances come only from
 * RuleTransactionInfoBuilder, whose build() reorders the events (future first, then past newest
 * first) and then computes and caches the slow-path flag and the earliest recommended date. That
 * order matters, because the recommended date reads the first event as the most recent one. The
 * slow path is required when there are no transactions, when any variable is set by an auth rule,
 * or when any event is still in the future.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class RuleTransactionInfo {
  protected enum RuleRelatedEventType {
    UV_FIRST_DEPLOYED,
    RULE_AVAILABLE,
  }

  /**
   * Base for dated events; a null date marks an event that has not happened yet, and such events
   * sort ahead of all dated ones.
   */
  public abstract static class RuleRelatedEvent {
    private final Date when; // null means in the future
    private final RuleRelatedEventType eventType;

    protected RuleRelatedEvent(Date when, RuleRelatedEventType eventType) {
      this.when = when;
      this.eventType = eventType;
    }

    public Date getWhen() {
      return when;
    }

    public RuleRelatedEventType getEventType() {
      return eventType;
    }

    public boolean isFutureEvent() {
      return when == null;
    }
  }

  public static class RuleVariableDeploymentEvent extends RuleRelatedEvent {
    private final RuleVariable ruleVariable;

    public RuleVariableDeploymentEvent(Date when,RuleVariable ruleVariable) {
      super(when, RuleRelatedEventType.UV_FIRST_DEPLOYED);
      this.ruleVariable = ruleVariable;
    }

    public RuleVariable getRuleVariable() {
      return ruleVariable;
    }
  }
  public static class RequiredRuleDeploymentEvent extends RuleRelatedEvent {
    private final RuleDependency rule;

    public RequiredRuleDeploymentEvent(Date when,RuleDependency rule) {
      super(when, RuleRelatedEventType.RULE_AVAILABLE);
      this.rule = rule;
    }
    public RuleDependency getRuleDependency() {
      return rule;
    }
  }

  private final Date earliestPossibleTrxDate;
  /**
   * Null serves both as not-computed and as a real result, so a null answer is recomputed on every
   * getter call.
   */
  private Date earliestRecommendedTrxDate = null;
  private final List<RuleRelatedEvent> ruleRelatedEvents;
  /**
   * Null means not yet computed; isSlowPathRequired fills it once and nothing resets it.
   */
  private Boolean slowPathRequired = null;
  private final boolean transactionsPresent;
  /**
   * Variables assigned by authorization rules; any entry forces the slow path.
   */
  private final List<RuleVariable> userVariablesSetByAuthRule;
  private final boolean rulesReferenceUserVariables;
  private final boolean rulesReferenceNonRoiRules;

  public Date getEarliestPossibleTrxDate() {
    return earliestPossibleTrxDate;
  }
  
  public Date getEarliestRecommendedTrxDate() {
    if (earliestRecommendedTrxDate == null) {
      earliestRecommendedTrxDate = determineEarliestRecommendedTrxDate();
    }
    return earliestRecommendedTrxDate;
  }

  public List<RuleRelatedEvent> getRuleRelatedEvents() {
    return ruleRelatedEvents;
  }
  
  public List<RuleVariable> getUserVariablesSetByAuthRule() {
    return userVariablesSetByAuthRule;
  }
  
  /**
   * Builds a fresh filtered list on every call, so it reflects the current events list.
   */
  public boolean isHasFutureEvent()
  {
    return !getFutureRuleRelatedEvents().isEmpty();
  }

  public boolean isRulesReferenceNonRoiRules() {
    return rulesReferenceNonRoiRules;
  }
  public boolean isRulesReferenceUserVariables() {
    return rulesReferenceUserVariables;
  }

  public boolean isSlowPathRequired() {
    if (slowPathRequired == null) {
      slowPathRequired = determineSlowPathRequired();
    }
    return slowPathRequired;
  }
  public boolean isTransactionsPresent() {
    return transactionsPresent;
  }
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();

    // Counts future events of each kind while printing, for the slow-path reasons listed at the
    // end.
    int futureRuleDeploymentEvents = 0;
    int undeployedVariables = 0;

    sb.append("earliest possible transaction date = "
            + (isTransactionsPresent() ? earliestPossibleTrxDate : "null") + "\n");
    sb.append("earliest recommended transaction date = "
        + (earliestRecommendedTrxDate != null ? earliestRecommendedTrxDate : "null") + "\n");
    for (RuleRelatedEvent e : ruleRelatedEvents) {
      final boolean isFutureEvent = e.isFutureEvent();
      final String when = isFutureEvent
          ? "-------- future ----------: "
              : e.when + ": ";
      final String deployed = isFutureEvent
          ? ""
              : " deployed";
      final String message;
      // RequiredRuleDeploymentEvent sets RULE_AVAILABLE and RuleVariableDeploymentEvent sets
      // UV_FIRST_DEPLOYED; the casts in both branches rely on that pairing.
      if (e.eventType == RuleRelatedEventType.RULE_AVAILABLE) {
        if (isFutureEvent) {
          futureRuleDeploymentEvents++;
        }
        RequiredRuleDeploymentEvent reqRuleEvent = (RequiredRuleDeploymentEvent) e;
        message = when + "Required rule " + reqRuleEvent.rule.getBaseRuleId() + deployed + "\n";
      }
      else {
        RuleVariableDeploymentEvent varEvent = (RuleVariableDeploymentEvent) e;
        if (isFutureEvent) {
          undeployedVariables++;
        }
        // A variable that is neither user nor client-input is labelled Unknown; User wins when
        // both indicators are set.
        String varType= "Unknown";
        if(varEvent.ruleVariable.isUserVariable())
        {
          varType = "User";
        }
        else if(varEvent.ruleVariable.isClientInputVar()) {
          varType = "Client Input";
        }
        // Membership uses RuleVariable equals, which for RuleVariableImpl compares variable ids
        // only.
        String setByAuth = userVariablesSetByAuthRule.contains(varEvent.ruleVariable)
            ? "***set by auth rule***"
                : "";
        message = when + varType + " variable " +  varEvent.ruleVariable.getVariableId() + deployed + setByAuth + "\n";
      }
      sb.append(message);
    }

    sb.append("Do rules reference non-Roi rules?  " + (isRulesReferenceNonRoiRules() ? "Yes" : "No"))
    .append("\n").append("Do rules reference user variables? " + (isRulesReferenceUserVariables() ? "Yes" : "No"))
    .append("\n").append("Is slow path required? " + (isSlowPathRequired() ? "Yes" : "No"))
    .append("\n");
    // Each reason line appears only when its count is non-zero; with no transactions and no other
    // cause, the header prints with no reasons under it.
    if (isSlowPathRequired()) {
      sb.append("Slow path is required because:\n");
      if (!userVariablesSetByAuthRule.isEmpty()) {
        sb.append(String.format("    %d user variables are set by auth rules%n", userVariablesSetByAuthRule.size()));
      }
      if (undeployedVariables > 0) {
        sb.append(String.format("    %d user/civ variables have not been deployed yet%n", undeployedVariables));
      }
      if (futureRuleDeploymentEvents > 0) {
        sb.append(String.format("    %d required rules have not been deployed yet%n", futureRuleDeploymentEvents));
      }
    } else if (!isTransactionsPresent()) {
      sb.append("Historical Transactions do not support estimtating these rules because:\n")
        .append("    there are no transaction in transaction tables\n");
    }
    return sb.toString();
  }
  
  
  public static class RuleTransactionInfoBuilder {
    private Date earliestPossibleTrxDate = null;
    private List<RuleRelatedEvent> ruleRelatedEvents = null;
    private List<RuleVariable> userVariablesSetByAuthRule = null;
    private boolean rulesReferenceUserVariables = false;
    private boolean rulesReferenceNonRoiRules = false;

    public RuleTransactionInfoBuilder() {}
    /**
     * Takes a boxed Boolean, so passing null throws NullPointerException on unboxing.
     */
    public RuleTransactionInfoBuilder withRulesReferenceOtherRules(Boolean rulesReferenceNonRoiRules) {
      this.rulesReferenceNonRoiRules = rulesReferenceNonRoiRules;
      return this;
    }
    public RuleTransactionInfoBuilder withRulesReferenceUserVariables(boolean rulesReferenceUserVariables) {
      this.rulesReferenceUserVariables = rulesReferenceUserVariables;
      return this;
    }
    public RuleTransactionInfoBuilder withEarliestPossibleTrxDate(Date earliestPossibleTrxDate) {
      this.earliestPossibleTrxDate = earliestPossibleTrxDate;
      return this;
    }
    public RuleTransactionInfoBuilder withRuleRelatedEvents(List<RuleRelatedEvent> ruleRelatedEvents) {
      this.ruleRelatedEvents= ruleRelatedEvents;
      return this;
    }
    public RuleTransactionInfoBuilder withUserVariablesSetByAuthRule(List<RuleVariable> userVariablesSetByAuthRule) {
      this.userVariablesSetByAuthRule = userVariablesSetByAuthRule;
      return this;
    }

    /**
     * Creates a new RuleTransactionInfo instance.
     * @return a new RuleTransactionInfo object
     */
    public RuleTransactionInfo build() {
      final RuleTransactionInfo ruleTransactionInfo = new RuleTransactionInfo(
          earliestPossibleTrxDate
          , ruleRelatedEvents
          , userVariablesSetByAuthRule
          , rulesReferenceUserVariables
          , rulesReferenceNonRoiRules);
      // Sorting must run before the two calls below, because the recommended date takes the first
      // event as the most recent; those calls only fill the caches.
      ruleTransactionInfo.arrangeEventsInTimeSequenceOrder();
      ruleTransactionInfo.getEarliestRecommendedTrxDate();
      ruleTransactionInfo.isSlowPathRequired();
      return ruleTransactionInfo;
    }
  }

  private RuleTransactionInfo(
      Date earliestPossibleTrxDate
    , List<RuleRelatedEvent> ruleRelatedEvents
    , List<RuleVariable> userVariablesSetByAuthRule
    , boolean rulesReferenceUserVariables
    , boolean rulesReferenceNonRoiRules) {
    this.rulesReferenceUserVariables = rulesReferenceUserVariables;
    this.earliestPossibleTrxDate = earliestPossibleTrxDate;
    // Null lists become fresh empty lists; a non-null list is kept as passed, so build() reorders
    // the caller's list in place.
    this.ruleRelatedEvents = ruleRelatedEvents != null ? ruleRelatedEvents : new ArrayList<RuleRelatedEvent>();
    // Whether transactions exist is inferred solely from a non-null earliest date.
    this.transactionsPresent = (earliestPossibleTrxDate != null);
    this.userVariablesSetByAuthRule = userVariablesSetByAuthRule != null ? userVariablesSetByAuthRule : new ArrayList<RuleVariable>();
    this.rulesReferenceNonRoiRules = rulesReferenceNonRoiRules;
  }

  List<RuleRelatedEvent> getFutureRuleRelatedEvents() {
    final List<RuleRelatedEvent> answer = new ArrayList<>();
    for (RuleRelatedEvent ruleRelatedEvent : ruleRelatedEvents) {
      if (ruleRelatedEvent.isFutureEvent()) {
        answer.add(ruleRelatedEvent);
      }
    }
    return answer;
  }

  List<RuleRelatedEvent> getPastRuleRelatedEvents() {
    final List<RuleRelatedEvent> answer = new ArrayList<>();
    for (RuleRelatedEvent ruleRelatedEvent : ruleRelatedEvents) {
      if (!ruleRelatedEvent.isFutureEvent()) {
        answer.add(ruleRelatedEvent);
      }
    }
    return answer;
  }

  /**
   * Rewrites ruleRelatedEvents in place: future events keep their original relative order and come
   * first, then past events sorted ascending and reversed, so past times t2, t5, t1 plus one
   * future event become [future, t5, t2, t1].
   */
  void arrangeEventsInTimeSequenceOrder() {
    final List<RuleRelatedEvent> pastEvents = getPastRuleRelatedEvents();
    // most recent first
    Collections.sort(pastEvents,new Comparator<RuleRelatedEvent>() {
      @Override
      public int compare(RuleRelatedEvent event1, RuleRelatedEvent event2) {
        return event1.getWhen().compareTo(event2.getWhen());
      }
    });
    Collections.reverse(pastEvents);
    // future events first, then past events most recent first
    final List<RuleRelatedEvent> sortedEvents = new ArrayList<>();
    sortedEvents.addAll(getFutureRuleRelatedEvents());
    sortedEvents.addAll(pastEvents);
    ruleRelatedEvents.clear();
    ruleRelatedEvents.addAll(sortedEvents);
  }

  private Date determineEarliestRecommendedTrxDate() {
    // Returning null when the slow path is required also guarantees below that no future events
    // exist, so after sorting the first event has a non-null date.
    if (isSlowPathRequired()) {
      return null;
    }
    if (!isTransactionsPresent()) {
      return null;
    }
    // Starts from the earliest possible date and moves later only if the newest event is after it:
    // earliest t3 with newest event t7 gives t7, with newest event t2 it stays t3, and with an
    // empty list it stays t3.
    Date answer = earliestPossibleTrxDate;
    if (!ruleRelatedEvents.isEmpty()) {
      final Date mostRecentEvent = ruleRelatedEvents.get(0).when;
      if (mostRecentEvent.after(earliestPossibleTrxDate)) {
        answer = mostRecentEvent;
      }
    }
    return answer;
  }

  private boolean determineSlowPathRequired()
  {
    // Any one condition suffices; missing transactions alone force the slow path, so having no
    // transactions always yields a null recommended date.
    return (!isTransactionsPresent() || !userVariablesSetByAuthRule.isEmpty() || isHasFutureEvent());
  }
}
