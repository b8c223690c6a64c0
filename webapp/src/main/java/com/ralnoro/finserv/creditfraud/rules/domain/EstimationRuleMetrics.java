/*
 * Builds per-rule decision metrics for one estimate from the rows of the SQL that getSQL returns.
 * For a current-version estimate, that SQL is a union of three selects with one shared column
 * layout: transaction counts, transaction amounts and entity counts. Otherwise only the count
 * select runs and legacyResults is set. The constructor groups rows by the "base.revision" rule
 * key, one EstimationRuleDecisionMetrics each. It fills the matrix chosen by each row's first
 * column.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class EstimationRuleMetrics {
    @JsonProperty("version")
	private int restSchemaVersion = 1;
    
	public Integer estimationId;
    public Collection<EstimationRuleDecisionMetrics> ruleMetrics = new ArrayList<EstimationRuleDecisionMetrics>();
    public boolean legacyResults;

    /**
     * Rule name and alert type share column 2: transaction-count rows put the rule name there, and
     * entity rows put the alert type.
     */
    public static final int
        CATEGORY_INDEX = 1,
        RULE_NAME_INDEX = 2,
    	ALERT_TYPE_CODE_INDEX = 2,
        RULE_ID_INDEX = 3,
        RULE_STATE_INDEX = 4,
        RULE_ID_VER_INDEX = 5,
        TOTAL_POPULATION_INDEX = 6,
        CONDITION_POSITIVE_INDEX = 7,
        PREDICTED_CONDITION_INDEX = 8,
        TP_INDEX = 9;

    /**
     * The left join keeps selected rules that have no summary row; their result columns come back
     * NULL. Only summary rows with a missing fraud_type_code are kept.
     */
    private static final String FROM_RULE_RESULTS = 
            "   from RESULTS.selected_rules S" +
            "   left join RESULTS.SUMMARY_TRX_ARD R" +
            "   on R.rule_id_ver = S.rule_id_ver" +
            "    where missing(fraud_type_code) ";

    /**
     * Column aliases do not matter to the constructor, which reads by index. Each select in the
     * union must keep the same column order and types.
     */
    private static final String SELECT_TRANSACTION_DECISION_MATRIX = 
            "   select " + 
    		"      'transactionDecisionMatrix'            as catergory," +
            "      s.rule_name                            as subCategory," +
            "      s.rule_id                              as rule_id," +
            "      s.rule_state                           as rule_state," +
            "      catx('.', s.base_rule_id, s.rule_version_nbr)  as rule," +
            "      r.processed_count                      as totalPopulation," +
            "      r.fraud_count                          as          conditionPositive," +
            "      r.raw_fired_count                      as predictedConditionPositive," +
            "      r.fired_fraud_count                    as TP " +
            FROM_RULE_RESULTS;

    /**
     * The "." literal is a missing numeric value and ' ' a blank string, so rule_id and rule_state
     * keep the types the union needs.
     */
    private static final String SELECT_TRANSACTION_DECISION_VALUE_MATRIX = 
            "   select " + 
    		"      'transactionValueMatrix'               as catergory," +
            "      ' '                                    as subCategory," +
            "      .                                      as rule_id," +
            "      ' '                                    as rule_state," +
            "      catx('.', s.base_rule_id, s.rule_version_nbr)  as rule," +
            "      r.processed_amt                        as totalPopulation," +
            "      r.fraud_amt                            as        conditionPositive," +
            "      r.raw_fired_amt                        as predictedConditionPositive," +
            "      r.fired_fraud_amt                      as TP " +
            FROM_RULE_RESULTS;


    /**
     * Reads the SUMMARY_RA table with no filter on fraud type, unlike the two transaction selects.
     */
    private static final String SELECT_ENTITY_DECISION_MATRIX = 
            "   select" +
    		"     'entityDecisionMatrix'                  as category," +
            "      s.alert_type                           as subCategory," +
            "      .                                      as rule_id," +
            "      ' '                                    as rule_state," +
            "      catx('.', s.base_rule_id, s.rule_version_nbr)  as rule," +
            "      r.processed_count                      as totalPopulation," +
            "      r.fraud_count                          as          conditionPositive," +
            "      r.raw_fired_count                      as predictedConditionPositive," +
            "      r.fired_fraud_count                    as TP " +
            "   from RESULTS.selected_rules S" +
            "   left join RESULTS.SUMMARY_RA R" +
            "   on R.rule_id_ver = S.rule_id_ver ";

    public static String getSQL(RuleEstimate estimate) {
    	// For example, a legacy estimate yields only transactionDecisionMatrix rows, so its value
    	// matrices stay zero and its entity matrices stay null.
    	if (!estimate.isCurrentversion()) {
    		return SELECT_TRANSACTION_DECISION_MATRIX;
    	}
    	
        StringBuilder sql = new StringBuilder();
        sql.append(SELECT_TRANSACTION_DECISION_MATRIX);
        sql.append(" union ");
        sql.append(SELECT_TRANSACTION_DECISION_VALUE_MATRIX);
        sql.append(" union ");
        sql.append(SELECT_ENTITY_DECISION_MATRIX);

        return sql.toString();
    }

    public EstimationRuleMetrics(RuleEstimate estimate, ResultSet result) throws SQLException {
    	// Set before reading any rows so that the flag matches the SQL that getSQL chose for this
    	// estimate.
    	legacyResults = !estimate.isCurrentversion();
        Map<String, EstimationRuleDecisionMetrics> rulesMetricMap = new HashMap<String, EstimationRuleDecisionMetrics>();

        estimationId = estimate.getId();
        
        while (result.next()) {
        	// The "base.revision" key built by catx, e.g. "12.3"; trimmed before use as the map
        	// key so padded values group together.
        	String ruleVerId = result.getString(RULE_ID_VER_INDEX).trim();

            if (!rulesMetricMap.containsKey(ruleVerId)) {
            	rulesMetricMap.put(ruleVerId, new EstimationRuleDecisionMetrics(ruleVerId));
            }
            EstimationRuleDecisionMetrics ruleMetric = rulesMetricMap.get(ruleVerId);

            // The three category checks are independent ifs, and each row matches at most one of
            // them.
            if (result.getString(CATEGORY_INDEX).startsWith("transactionDecisionMatrix")) {
            	ruleMetric.rule.setName(result.getString(RULE_NAME_INDEX).trim());
            	ruleMetric.rule.setId(result.getInt(RULE_ID_INDEX));
            	ruleMetric.rule.setWorkflowState(result.getString(RULE_STATE_INDEX).trim());

            	// Columns go in as 6, 8, 7, 9: total population, predicted positives, condition
            	// positives, true positives. getDouble returns 0 for a NULL from the left join,
            	// and the cast to long drops any fraction, so 12.9 becomes 12.
            	ConfusionMatrix transactionDecisionCounts = new ConfusionMatrix(
                	Long.valueOf((long)result.getDouble(TOTAL_POPULATION_INDEX)),
                	Long.valueOf((long)result.getDouble(PREDICTED_CONDITION_INDEX)),
                	Long.valueOf((long)result.getDouble(CONDITION_POSITIVE_INDEX)),
                	Long.valueOf((long)result.getDouble(TP_INDEX)));
            	ruleMetric.transactionDecisionCounts = transactionDecisionCounts;
            }
            if (result.getString(CATEGORY_INDEX).startsWith("transactionValueMatrix")) {
                ruleMetric.transactionDecisionValues = new ConfusionMatrix(
                    	Long.valueOf((long)result.getDouble(TOTAL_POPULATION_INDEX)),
                    	Long.valueOf((long)result.getDouble(PREDICTED_CONDITION_INDEX)),
                    	Long.valueOf((long)result.getDouble(CONDITION_POSITIVE_INDEX)),
                    	Long.valueOf((long)result.getDouble(TP_INDEX)));
            	// The amount matrix keeps its amounts but has its four rate fields set to null.
            	ruleMetric.transactionDecisionValues.falseNegativeRate = null;
            	ruleMetric.transactionDecisionValues.falsePositiveRate = null;
            	ruleMetric.transactionDecisionValues.truePositiveRate = null;
            	ruleMetric.transactionDecisionValues.trueNegativeRate = null;
            }
            if (result.getString(CATEGORY_INDEX).startsWith("entityDecisionMatrix")) {
            	ruleMetric.rule.setAlertTypeCode(result.getString(ALERT_TYPE_CODE_INDEX).trim());
            	
            	// Entity rows give no total population, so null is passed for it.
            	ruleMetric.entityDecisionCounts = new ConfusionMatrix(
    				null,
                	Long.valueOf((long)result.getDouble(PREDICTED_CONDITION_INDEX)),
                	Long.valueOf((long)result.getDouble(CONDITION_POSITIVE_INDEX)),
                	Long.valueOf((long)result.getDouble(TP_INDEX)));
            }
        }
        // Replaces the initial empty ArrayList with the map's values view; order is unspecified,
        // and no rows gives an empty collection.
        ruleMetrics = rulesMetricMap.values();
    }
}
