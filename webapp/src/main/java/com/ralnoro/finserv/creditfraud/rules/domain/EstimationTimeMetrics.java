/*
 * Turns per-activity timing rows from the estimation results into time breakdowns for rules and
 * for other activities, each with a percentage. SELECT_TABLE_SQL sums the statistics per
 * application and activity, derives a category, a sub-category and an average value, and joins the
 * result to the selected rules. The constructor reads a ResultSet from that query in order and
 * converts each value to milliseconds. Rule rows become RuleTimeMetric entries and all other rows
 * become TimeMetric entries, and a summed Rules activity is appended after them. Percentages are
 * filled in only after every row is read. getSqlSetupCode separately builds SAS statements that
 * set the results path and call the setup macro for an estimate.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.SasBuffer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;

@JsonAutoDetect
public class EstimationTimeMetrics {

	/**
	 * These are one-based JDBC column positions and must match the order of the select list in
	 * SELECT_TABLE_SQL.
	 */
	public static final int CATEGORY_INDEX = 1;
	public static final int SUB_CATEGORY_INDEX = 2;
	public static final int VALUE_INDEX = 3;
	public static final int RULE_NAME_INDEX = 4;
	public static final int RULE_STATE_INDEX = 5;
	
	/**
	 * Must equal the 'Rules' literal the query emits as a category, since only rows with that
	 * category become rule metrics.
	 */
	public static final String RULE_METRICS_CATEGORY = "Rules";
	
	/**
	 * An activity id such as R10264.3 gets category Rules and sub-category 10264_3, because the
	 * leading R is dropped and dots become underscores. Ids starting with Re are Other and keep
	 * their id. The value is 1000 times the summed elapsed time divided by the transaction count,
	 * or the raw sum when the count is zero. Rows come back in descending order of value.
	 */
	public static final String SELECT_TABLE_SQL = 
			"select case "
			+ "          when substr(rrm_actid,1,2) = 'Re' then 'Other' "
			+ "          when substr(rrm_actid,1,1) = 'R' then 'Rules' "
			+ "          else 'Other' "
			+ "       end as category, "
			+ "       case "
			+ "          when substr(rrm_actid,1,2) = 'Re' then rrm_actid "
			+ "          when substr(rrm_actid,1,1) = 'R' then translate(substr(rrm_actid,2),'.', '_') "
			+ "          else rrm_actid "
			+ "       end as subCategory, "
			+ "       case "
			+ "          when rrm_trancnt gt 0 then ((1000 * rrm_actelap) / rrm_trancnt) "
			+ "          else rrm_actelap "
			+ "       end as value, "
			+ "       r.rule_name, "
			+ "       r.rule_state"
			+ " from ("

			// Sum the values by unique rrm_applid and rrm_actid so that the join to
			// the selected rules produces a single record for every rule.
			+ "        select rrm_applid,"
			+ "               rrm_actid,"
			+ "               sum(rrm_actelap) as rrm_actelap,"
			+ "               sum(rrm_trancnt) as rrm_trancnt"
			+ "        from RESULTS.RRM_STATS"
			+ "        group by rrm_applid, rrm_actid"
			+ "       )"
			+ " join ("
			+ "       select rule_id_ver, rule_name, rule_state from RESULTS.SELECTED_RULES"
			+ "  ) r"
			+ " on (translate(substr(rrm_actid,2),'.', '_') = r.rule_id_ver)"
			+ " order by VALUE desc ; ";

	public static class RuleTimeMetric {
		@JsonProperty("version")
		private int restSchemaVersion = 1;
		public EstimationRule rule;
		public final double averageElapsedTime;
		/**
		 * Stays 0 until the outer constructor rescales it against the total rule time.
		 */
		public double percent;
		
		/**
		 * ruleIdVer must hold at least two underscore-separated integer parts, or parseInt or the
		 * array index throws.
		 */
		public RuleTimeMetric(String ruleIdVer, String ruleName, String ruleState, double averageElapsedTime, double percent) {
			// RuleId_Version, for example 10264_3
			// Where the rule is 10264, version 3

			String[] parts = ruleIdVer.split(Pattern.quote("_"));
			this.rule = new EstimationRule(Integer.parseInt(parts[0]), (Integer.parseInt(parts[1])));
			this.rule.setName(ruleName);
			this.rule.setWorkflowState(ruleState);
			this.averageElapsedTime = averageElapsedTime;
			this.percent = percent;
		}
		
		@Override
		public String toString() {
			// DecimalFormat's percent pattern multiplies by 100, so dividing first makes a value
			// of 25.0 print as 25%, with at most two fraction digits.
			DecimalFormat df = new DecimalFormat("##.##%");
			String formattedPercent = df.format(this.percent/100);

			// Treats the rounded milliseconds as an epoch Date in the default time zone, and the
			// six-letter S field zero-pads the millisecond count, so 1234 ms prints as
			// 0:01.000234.
			SimpleDateFormat sdf = new SimpleDateFormat("m:ss.SSSSSS");
			Date date = new Date(Math.round(averageElapsedTime));
			String time = sdf.format(date);

			// Restores the activity id form that the query stripped: R, the base rule id, a dot
			// and the version, giving for example R10264.3: 25% followed by the time.
			String metric = "R" + this.rule.getBaseRuleId() + "." + this.rule.getVersion() + ":" + " " + formattedPercent + " " + time;
		    return metric;
		}
	}
	
	public static class TimeMetric {
		public final String activity;
		public final double averageElapsedTime;
		public double percent;
		
		public TimeMetric(String category, double averageElapsedTime, double percent) {
			this.activity = category;
			this.averageElapsedTime = averageElapsedTime;
			this.percent = percent;
		}
		
		@Override
		public String toString() {
			DecimalFormat df = new DecimalFormat("##.##%");
			String formattedPercent = df.format(this.percent/100);

			// Uses the same scheme with a three-digit millisecond field, so 1234.4 ms rounds to
			// 1234 and prints as 0:01.234, and only minutes within the hour are shown.
			SimpleDateFormat sdf = new SimpleDateFormat("m:ss.SSS");
			Date date = new Date(Math.round(this.averageElapsedTime));
			String time = sdf.format(date);

			String metric = this.activity + ":" + " " + formattedPercent + " " + time;
		    return metric;
		}
	}
	
	/**
	 * Filled in result-set order, so entries are in descending order of the query value.
	 */
	public List<RuleTimeMetric> ruleMetrics = new ArrayList<RuleTimeMetric>();
	
	/**
	 * Holds the non-rule activities in row order, followed by one summary entry named Rules that
	 * carries the total rule time.
	 */
	public List<TimeMetric> activityMetrics = new ArrayList<TimeMetric>();
	
	public EstimationTimeMetrics(ResultSet result) throws ServiceException {
		double totalEstimationElapsedTime = 0.0;
		double totalRuleElapsedTime = 0.0;
		try {
			while (result.next()) {
				String metricCategory = result.getString(CATEGORY_INDEX);
				String metricSubCategory = result.getString(SUB_CATEGORY_INDEX);

				// Convert to milliseconds
				Double milliSeconds = result.getDouble(VALUE_INDEX) * 1000;
				
				// Both rule columns are trimmed, so they must be non-null on every row, including
				// non-rule rows.
				String ruleName = result.getString(RULE_NAME_INDEX).trim();
				String ruleState = result.getString(RULE_STATE_INDEX).trim();
				// Every row counts toward the overall total, and rule rows also count toward the
				// rule total.
				totalEstimationElapsedTime+=milliSeconds;
				
				if (metricCategory.equals(RULE_METRICS_CATEGORY)) {
					totalRuleElapsedTime+=milliSeconds;
					String ruleIdVer = metricSubCategory.trim();
					RuleTimeMetric ruleTimeMetric = new RuleTimeMetric(ruleIdVer, ruleName, ruleState, milliSeconds, 0.0);
					ruleMetrics.add(ruleTimeMetric);
				} else {
					TimeMetric timeMetric = new TimeMetric(metricSubCategory, milliSeconds, 0.0);
					activityMetrics.add(timeMetric);
				}
				
			}
			
			// Appended after the loop so that the rule total takes its share of the overall time
			// alongside the other activities.
			TimeMetric timeMetric = new TimeMetric(RULE_METRICS_CATEGORY, totalRuleElapsedTime, 0.0);
			activityMetrics.add(timeMetric);
			
			// Percentages need the final totals, so they are set in a second pass, and a zero
			// total yields 0 instead of a division. For example, rule 10264_3 at 2 ms and activity
			// X at 6 ms give totals of 8 and 2, so X is 75%, Rules is 25% and the rule is 100% of
			// rule time.
			for (TimeMetric metric : this.activityMetrics) {
				metric.percent = 100 * ( totalEstimationElapsedTime > 0? metric.averageElapsedTime / totalEstimationElapsedTime : 0 );
			}
			for (RuleTimeMetric metric : this.ruleMetrics) {
				metric.percent = 100 * ( totalRuleElapsedTime > 0? metric.averageElapsedTime / totalRuleElapsedTime : 0 );
			}
		} catch (SQLException e) {
			throw new ServiceException(e);
		}
	}
	
	/**
	 * estimateId is unboxed by Integer.toString(int), so a null throws NullPointerException, and
	 * path is inserted unchanged into the %let statement.
	 */
	public static String getSqlSetupCode(String path, Integer estimateId) {
		SasBuffer sasStmts = new SasBuffer();
		sasStmts.appendSasStmt("options mprint symbolgen");
		sasStmts.appendSasStmt("%let EST_Estimation_Results_Path=" + path);
		sasStmts.appendSasStmt("%EST_SETUP_RESULTS_LIBNAME(" + Integer.toString(estimateId) + ")");
		return sasStmts.toString();
	}
}
