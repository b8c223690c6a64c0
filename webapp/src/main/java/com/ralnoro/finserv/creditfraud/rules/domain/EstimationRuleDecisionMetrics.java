/*
 * Decision matrices for one rule version, keyed by an ID such as "12.3" that the constructor
 * splits into base rule 12 and revision 3.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class EstimationRuleDecisionMetrics {
    @JsonProperty("version")
	private int restSchemaVersion = 1;

	public EstimationRule rule;
    /**
     * Both transaction matrices start at zero, so a rule that never gets a matching row still has
     * one; the entity matrix stays null unless one is set.
     */
    public ConfusionMatrix transactionDecisionCounts = new ConfusionMatrix(Long.valueOf(0), Long.valueOf(0), Long.valueOf(0), Long.valueOf(0));
    public ConfusionMatrix transactionDecisionValues = new ConfusionMatrix(Long.valueOf(0), Long.valueOf(0), Long.valueOf(0), Long.valueOf(0));
    public ConfusionMatrix entityDecisionCounts = null;

	/**
	 * Pattern.quote is needed because split takes a regex, where a bare "." matches any character.
	 * A non-numeric part throws NumberFormatException, and an ID with no dot throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public EstimationRuleDecisionMetrics(String ruleVerId) {
    	String[] parts = ruleVerId.split(Pattern.quote("."));
		rule = new EstimationRule(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
	}
}
