/*
 * Builds a union SQL query over estimation result tables and turns its rows into transaction and
 * entity confusion matrices plus decision distributions, which Jackson serializes. getSQL joins
 * three fragments, and each fragment has a legacy and a current variant picked by
 * estimate.isCurrentversion(). The entity fragment is included only when the estimate has a
 * KeyTypes option. Every row carries a category label in column 1, and the constructor routes it
 * by that label. After reading all rows, the constructor derives the totals from the collected
 * values.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.ags.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Jackson writes the public fields and the annotated version field in this order. The private
 * estimate field has no annotation, so default field visibility leaves it out.
 */
@JsonAutoDetect
@JsonPropertyOrder({
	"version",
	"estimationId",
	"firedCount",
	"transactionDecisionCounts",
	"entityDecisionCounts",
	"transactionDecisionValues",
	"predictedTransactionDecisionDistribution",
	"predictedEntityDecisionDistribution",
	"legacyResults"
})
public class EstimationDecisionMetrics {


	// These are 1-based JDBC column positions, and they match the six-column order that every
	// select below produces.
	public static final int CATEGORY_INDEX = 1;
	public static final int SUB_CATEGORY_INDEX = 2;

	public static final int TOTAL_POPULATION_INDEX = 3;
	public static final int CONDITION_POSITIVE_INDEX = 4;
	public static final int PREDICTED_CONDITION_INDEX = 5;
	public static final int TP_INDEX = 6;

	// cols: 'transactionDecisionMatrix', ' ', ., fraud_count, raw_fired_count, fired_fraud_count
	private static final String SELECT_TRANSACTION_DECISION_MATRIX = 
			"   select " +
			"      'transactionDecisionMatrix' as catergory," +
			"      ' ' as subCategory," +
			"      .                                      as totalPopulation," +
			"      fraud_count                            as          conditionPositive," +
			"      raw_fired_count                        as predictedConditionPositive," +
			"      fired_fraud_count                      as TP" +
			"   from RESULTS.SUMMARY_TRX" +
			"   where fire_type_name = 'ARD'";

	// cols: 'actualTransactionValue', ' ',  processed_amt, fraud_amt, raw_fired_amt, fired_fraud_amt
	private static final String SELECT_ACTUAL_TRANSACTION_VALUE = 
			"   select " +
			"      'actualTransactionValue' as catergory," +
			"      ' ' as subCategory," +
			"      processed_amt                          as totalPopulation," +
			"      fraud_amt                              as          conditionPositive," +
			"      raw_fired_amt                          as predictedConditionPositive," +
			"      fired_fraud_amt                        as TP" +
			"   from RESULTS.SUMMARY_TRX" +
			"   where fire_type_name = 'ARD'";

	// Sums the action-code counts per RRR action code. The count goes in the TP column, because
	// that is where the constructor reads distribution frequencies.
	public static final String SELECT_PREDICTED_TRANSACTION_DECISION = 
			"   select " +
			"      'predictedTransactionDecision'         as catergory," +
			"      RRR_action_code                        as subCategory," +
			"      .                                      as totalPopulation," +
			"      .                                      as          conditionPositive," +
			"      .                                      as predictedConditionPositive," +
			"      sum(RRR_action_code_count)             as TP" +
			"   from RESULTS.DETAIL_ARD_DEC" +
			"   group by RRR_ACTION_CODE ";


	// Counts the detail rows whose ARD-fired field is not missing, grouped by preliminary decision
	// code. Its category starts with predictedTransactionDecision, so it fills the same
	// distribution map as the current variant.
	public static final String SELECT_PREDICTED_TRANSACTION_DECISION_LEGACY = 
			"   select " +
			"      'predictedTransactionDecisionLegacy'    as catergory," +
			"      rrr_prelim_dec_code as subCategory," +
			"      .                                       as totalPopulation," +
			"      .                                       as          conditionPositive," +
			"      .                                       as predictedConditionPositive," +
			"      count(*)                                as TP" +
			"   from RESULTS.DETAIL" +
			"   where not missing(EST_ARDFired_RIX) " +
			"   group by RRR_PRELIM_DEC_CODE";

	// Reads the summary rows that are not split by rule version or fraud type, giving one row per
	// alert type. The outer select keeps the column order that the union needs.
	private static final String SELECT_ENTITY_DECISION_MATRIX = 
			"   select category, subcategory, totalPopulation, conditionPositive, predictedConditionPositive, TP from (" +
			"   select" +
			"     'entityDecisionMatrix'                 as category, " +
			"     alert_type                            as subCategory," +
			"     .                                      as totalPopulation," +
			"     fraud_count                            as          conditionPositive," +
			"     raw_fired_count                        as predictedConditionPositive," +
			"     fired_fraud_count                      as TP" +
			"   from RESULTS.SUMMARY_alt_typ " +
			"   where missing(rule_id_ver) and missing(fraud_type_code)) ";

	// Template in which <code> and <entityField> are filled once per alert type. It keeps
	// transactions whose fired codes contain the code, with Index above 0, and sums the Fraud and
	// non-Fraud comparisons per alert value.
	private static final String SELECT_ALERT_TYPE_VALUES =
			" select alertValue, alertType, sum(trxTP) as trxTP, sum(trxFP) as trxFP  from (" +
					"     select" +
					"        <entityField>                        as alertValue," +
					"        '<code>'                             as alertType," +
					"        est_results_fraud_status EQ 'Fraud'  as trxTP," +
					"        est_results_fraud_status NE 'Fraud'  as trxFP" +
					"     from results.detail" +
					"     where not missing(est_queFired_codes) and Index(est_queFired_codes, '<code>') > 0" +
					"   )" +
					"   group by alertType, alertValue ";

	// Marks an alert value as TP when any of its transactions was fraud, and as FP otherwise, so
	// each value counts once.
	private static final String SELECT_ENTITY_DETAIL =  
			" select      alertType,      trxTP > 0   as TP,     trxTP = 0   as FP " +
					" from( <SELECT_ALERT_TYPE_VALUES> ) ";

	// Per alert type, counts the alert values (TP plus FP) and the true ones. conditionPositive
	// stays empty here, so legacy entity matrices get a null condition positive in the
	// constructor.
	private static final String SELECT_ENTITY_DECISION_MATRIX_LEGACY = 
			" select category, subcategory, totalPopulation, conditionPositive, predictedConditionPositive, TP from ( " +
					"select " +
					"     'entityDecisionMatrixLegacy'          as category," +
					"     alertType                             as subCategory," +
					"      .                                     as totalPopulation," +
					"     .                                     as          conditionPositive," +
					"     sum(a.TP+a.FP)                        as predictedConditionPositive," +
					"     sum(a.TP)                             as TP " +
					"from( <SELECT_ENTITY_DETAIL> ) a " +
					"group by alertType ) " ;

	// For a current estimate with KeyTypes set, the result unions the entity matrix, transaction
	// matrix, actual transaction value and predicted decision selects. A legacy estimate yields no
	// actualTransactionValue row. The outer select wraps the whole union as one query.
	public static String getSQL(RuleEstimate estimate, Map<String, AlertType> alertTypes) {

		StringBuilder sql = new StringBuilder();

		String sqlFragment;

		sqlFragment = getEntityDecisionMatrixSQL(estimate, alertTypes);
		// An empty fragment means there are no key types. Skipping it avoids starting the query
		// with a bare union.
		if (sqlFragment.length() > 0) {
			sql.append(sqlFragment + " union ");
		}

		sql.append(getTransactionDecisionMatricSQL(estimate));
		sql.append(" union ");

		sql.append(getPredictedTransactionDecision(estimate));

		return "select * from (" + sql.toString() + ")";
	}
	// Each character of codes is one alert type key, and every character must be present in
	// alertTypes. For example, "AB" produces two filled templates joined by one union.
	public static String getAlertTypeSQL(RuleEstimate estimate, Map<String, AlertType> alertTypes, String codes) {

		String union = "";
		StringBuilder sqlFragment = new StringBuilder();
		for (int ii = 0; ii < codes.length(); ii++) {
			AlertType alertType = alertTypes.get(codes.substring(ii, ii+1));
			String s = SELECT_ALERT_TYPE_VALUES.replace("<code>", alertType.getCode());
			String s2 = s.replace("<entityField>", alertType.getMessageKey()); 
			// The separator is empty on the first pass, so the union only goes between fragments.
			sqlFragment.append(union + s2);
			union = " union ";

		}
		return sqlFragment.toString();

	}
	// Returns the empty string when the KeyTypes option is empty, which tells getSQL to leave out
	// the entity fragment.
	public static String getEntityDecisionMatrixSQL(RuleEstimate estimate, Map<String, AlertType> alertTypes) {

		// cols: 'entityDecisionMatrix', alertType, ., fraud_count, raw_fired_count, fired_fraud_count

		String codes = estimate.getOption("KeyTypes");

		if (StringUtils.isEmpty(codes)) {
			return "";
		}

		// Legacy estimates get the per-alert-type counts rebuilt from results.detail by nesting
		// the three templates.
		if (!estimate.isCurrentversion()) {
			// Construct SQL that computes the same data as is in results.summary_alt_typ
			String alertTypeSQL = getAlertTypeSQL(estimate, alertTypes, codes);
			String entityDetailSQL = SELECT_ENTITY_DETAIL.replace("<SELECT_ALERT_TYPE_VALUES>", alertTypeSQL);
			return SELECT_ENTITY_DECISION_MATRIX_LEGACY.replace("<SELECT_ENTITY_DETAIL>", entityDetailSQL);
		}
		return SELECT_ENTITY_DECISION_MATRIX;
	}
	// Current estimates also get the amount row, and the constructor stores that row in
	// transactionDecisionValues.
	public static String getTransactionDecisionMatricSQL(RuleEstimate estimate) {

		if (!estimate.isCurrentversion()) {
			return SELECT_TRANSACTION_DECISION_MATRIX;
		}
		return SELECT_TRANSACTION_DECISION_MATRIX + " union " + SELECT_ACTUAL_TRANSACTION_VALUE;
	}
	public static String getPredictedTransactionDecision(RuleEstimate estimate) {

		if (!estimate.isCurrentversion()) {
			return SELECT_PREDICTED_TRANSACTION_DECISION_LEGACY;
		}
		return SELECT_PREDICTED_TRANSACTION_DECISION;
	}

	// The annotation serializes this private field under the name version.
	@JsonProperty("version") 
	private int restSchemaVersion = 1;
	public Integer estimationId;
	public Integer firedCount = null;
	// Zero matrices serve as defaults until the constructor replaces them.
	// transactionDecisionValues keeps its zeros for legacy results, which have no amount row.
	public ConfusionMatrix transactionDecisionCounts = new ConfusionMatrix(0L, 0L, 0L, 0L);
	public ConfusionMatrix entityDecisionCounts = null;
	public ConfusionMatrix transactionDecisionValues = new ConfusionMatrix(0L, 0L, 0L, 0L);
	public Map<String, Long> predictedTransactionDecisionDistribution = new HashMap<String, Long>();
	public Map<String, Long> predictedEntityDecisionDistribution = new HashMap<String, Long>();
	private RuleEstimate estimate;
	public boolean legacyResults;

	// Consumes the whole cursor of a result from the getSQL query. Rows may come in any order
	// because they are sorted only by their category label.
	public EstimationDecisionMetrics(RuleEstimate estimate, ResultSet result, Map<String, AlertType> alertTypes) throws SQLException {

		Long conditionPositive = 0L;
		Long predictedConditionPositive = 0L;
		Long truePositive = 0L;
		Long totalPopulation = null;

		this.estimate = estimate;
		this.estimationId = estimate.getId();
		firedCount = estimate.getTransactionFiredCount();
		legacyResults = !estimate.isCurrentversion();

		// Extract Entity Decision Matrices and build a map with key = alert type, value = ConfusionMatrix
		// For those alerts that are missing from the results, such as when fired count is 0,
		// put an empty ConfusionMatrix in the map.

		Map<String, ConfusionMatrix> entityMatrices = new HashMap<String, ConfusionMatrix>();

		while (result.next()) {

			// startsWith also matches the entityDecisionMatrixLegacy label.
			if (result.getString(EstimationDecisionMetrics.CATEGORY_INDEX).startsWith("entityDecisionMatrix")) {

				// cols: 'entityDecisionMatrix', alertType, totalPopulation, conditionPositive, predictedConditionPositive, TP
				ConfusionMatrix cf = new ConfusionMatrix(null, 
						(long) result.getDouble(EstimationDecisionMetrics.PREDICTED_CONDITION_INDEX), 
						result.getObject(EstimationDecisionMetrics.CONDITION_POSITIVE_INDEX) == null ? null : (long) result.getDouble(EstimationDecisionMetrics.CONDITION_POSITIVE_INDEX), 
						(long) result.getDouble(EstimationDecisionMetrics.TP_INDEX));
				// Keyed by alert type code, so a repeated code overwrites the earlier row.
				entityMatrices.put(result.getString(EstimationDecisionMetrics.SUB_CATEGORY_INDEX), cf);
				continue;
			}

			if (result.getString(EstimationDecisionMetrics.CATEGORY_INDEX).startsWith("transactionDecisionMatrix")) {

				// Only one such row is expected; if there are several, the last one wins.
				predictedConditionPositive = (long) result.getDouble(EstimationDecisionMetrics.PREDICTED_CONDITION_INDEX);
				conditionPositive = (long) result.getDouble(EstimationDecisionMetrics.CONDITION_POSITIVE_INDEX);
				truePositive = (long) result.getDouble(EstimationDecisionMetrics.TP_INDEX);
				continue;
			}

			if (result.getString(EstimationDecisionMetrics.CATEGORY_INDEX).startsWith("actualTransactionValue")) {

				this.transactionDecisionValues = new ConfusionMatrix(
						(long) result.getDouble(EstimationDecisionMetrics.TOTAL_POPULATION_INDEX), 
						(long) result.getDouble(EstimationDecisionMetrics.PREDICTED_CONDITION_INDEX), 
						(long) result.getDouble(EstimationDecisionMetrics.CONDITION_POSITIVE_INDEX), 
						(long) result.getDouble(EstimationDecisionMetrics.TP_INDEX));

				// Rates are not reported for transaction amounts
				this.transactionDecisionValues.falseNegativeRate = null;
				this.transactionDecisionValues.falsePositiveRate = null;
				this.transactionDecisionValues.truePositiveRate = null;
				this.transactionDecisionValues.trueNegativeRate = null ;

				continue;
			}

			if (result.getString(EstimationDecisionMetrics.CATEGORY_INDEX).startsWith("predictedTransactionDecision")) {

				// Legacy rows key by preliminary decision code and current rows by action code,
				// and both share this map.
				String decisionCode = result.getString(EstimationDecisionMetrics.SUB_CATEGORY_INDEX);
				// The frequency comes from the TP column, where both predicted-decision selects
				// put their count.
				Long frequency = new Double(result.getDouble(EstimationDecisionMetrics.TP_INDEX)).longValue();
				predictedTransactionDecisionDistribution.put(decisionCode, frequency);
				continue;
			}

		} // end while

		// Total population is the sum of the predicted decision counts; for example, {A:70, D:30}
		// gives 100.
		totalPopulation = 0L;
		for (Long frequency : predictedTransactionDecisionDistribution.values()) {
			totalPopulation += frequency;
		}
		transactionDecisionCounts.setTotalPopulation(totalPopulation);

		transactionDecisionCounts = new ConfusionMatrix(totalPopulation, predictedConditionPositive, conditionPositive, truePositive);

		// Handle missing entity decision matrices -  estimates where the fired count = 0 per alert
		for (String code : alertTypes.keySet()) {
			ConfusionMatrix cf = entityMatrices.get(code);
			if (cf == null) {
				// Legacy fills use a null condition positive, which matches what the legacy SQL
				// yields.
				cf = new ConfusionMatrix(null, 0L, legacyResults ? null : 0L, 0L);
				entityMatrices.put(code, cf);
			}
		}

		// Build entity decisions
		Long totalPredictedConditionPositive = 0L;
		// Stays null until some matrix has a condition positive, so an all-legacy set keeps the
		// total null. For example, values of 5 and null give 5.
		Long totalConditionPositive = null;
		Long totalTruePositive = 0L;

		for (Map.Entry<String, ConfusionMatrix> entry : entityMatrices.entrySet()) {
			ConfusionMatrix cf = entry.getValue();
			// Unboxing is safe here, because every matrix built above has a numeric truePositive.
			totalTruePositive += cf.truePositive;

			if (cf.conditionPositive != null) {
				if (totalConditionPositive == null) {
					totalConditionPositive = 0L;
				}
				totalConditionPositive += cf.conditionPositive;
			}
			totalPredictedConditionPositive += cf.predictedConditionPositive;
			// The entity distribution is the fired count per alert type code.
			predictedEntityDecisionDistribution.put(entry.getKey(), cf.predictedConditionPositive);
		}
		// Entity totals have no population figure, so it is passed as null.
		entityDecisionCounts = new ConfusionMatrix(null, totalPredictedConditionPositive, totalConditionPositive, totalTruePositive);
	}

}
