/*
 * Builds the ordered list of column definitions for a PDF export of the work-unit fraud summary
 * report, picking one of two layouts by comparing reports[reportNumber] with two fixed report
 * names. Each column is a text, number or date cell object. It carries an upper-cased data key, a
 * type string, a format pattern, a calculation setting, average/total footer labels and a header
 * string fetched through ResourceBundleUtil with the shared locale field. Both layouts end with
 * one count column for each entry of the callResultList request attribute, numbered after the
 * fixed columns. Any other report name returns null.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.DateValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.PdfExportCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

/**
 * Holds the locale that every header lookup in getWorkUnitFraudSummary passes to
 * ResourceBundleUtil, together with that column-building method.
 */
public class ExportPdfModel {

    // Locale used for resource bundle lookups
	private Locale locale;

	/**
	 * Preconditions: reports must be non-null and reportNumber must be a valid index, or the array
	 * access throws before any branch is chosen. Each call builds and returns a new list, so
	 * callers never share column objects between exports.
	 */
	private List getWorkUnitFraudSummary(HttpServletRequest req, int reportNumber, String reports[]){

	    	// Define calculation title strings
	    	final String[] AVG_TOTAL_TITLE  = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt",locale),ResourceBundleUtil.getString("fcm.reports.column.header.total.txt",locale)};
	    	// NO_CALC has the same two-slot shape as AVG_TOTAL_TITLE but repeats the not-available
	    	// label in both slots. The two rate columns pass it in the calculation position where
	    	// the other numeric columns pass PdfConstants.AVG_TOTAL_CALC.
	    	final String[] NO_CALC		= {ResourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt",locale), ResourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt",locale)};

	    	// Calling equals on the literal means a null entry in reports fails both comparisons
	    	// and reaches the final return null instead of throwing.
	    	if ("viewFullWUFSR".equals(reports[reportNumber])){

	    		// Columns are added in ascending order of their last constructor argument, which
	    		// runs 1 to 23 for the fixed columns of this full layout.
	    		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
	    		// Build PDF report columns

	    		// Text column Business Unit
	    		TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",locale), false, 1);
	    		// Business Unit and Strategy are the only text columns given AVG_TOTAL_TITLE in
	    		// the fourth position. Alert Type, Multi Org and Queue pass null there.
	    		columnList.add(cell1);
	    		// Text column Strategy
	    		TextValueCell cell2 = new TextValueCell("strategy".toUpperCase(), "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt",locale), false, 2);
	    		columnList.add(cell2);
	    		// Text column Alert Type
	    		TextValueCell cell3 = new TextValueCell("alertType".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",locale), false, 3);
	    		columnList.add(cell3);
	    		// Text column Multi Org
	    		TextValueCell cell4 = new TextValueCell("multiOrg".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",locale), false, 4);
	    		columnList.add(cell4);
	    		// Text column Queue
	    		TextValueCell cell5 = new TextValueCell("queue".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queue.txt",locale), false, 5);
	    		// Queue exists only in this full layout. That is why every later column here is
	    		// numbered one higher than the same column in the by-strategy branch, for example
	    		// TOTALWORKUNITS is 6 here and 5 there.
	    		columnList.add(cell5);

	    		// Number column TOTAL_WORK_UNITS
	    		NumberValueCell cell6 = new NumberValueCell("totalWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.totalworkunits.txt",locale), 6);
	    		// The data key is the literal upper-cased, so "totalWorkUnits" becomes
	    		// "TOTALWORKUNITS" with no underscores. Plain count columns share the empty type
	    		// string, the "###0" pattern, a null fourth argument, AVG_TOTAL_CALC and the
	    		// AVG_TOTAL_TITLE labels.
	    		columnList.add(cell6);
	        	// Number column SCHEDULED_WORK_UNITS
	    		NumberValueCell cell7 = new NumberValueCell("scheduledWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.scheduledworkunits.txt",locale), 7);
	    		columnList.add(cell7);
	        	// Number column PREV_DAY_WORK_UNIT_CARRY_OVER
	    		NumberValueCell cell8 = new NumberValueCell("prevDayWorkUnitCarryOver".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.prevdayworkunitcarryover.txt",locale), 8);
	    		columnList.add(cell8);
	        	// Number column WORK_UNIT_OPPORTUNITIES
	    		NumberValueCell cell9 = new NumberValueCell("workUnitOpportunities".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.workunitopportunities.txt",locale), 9);
	    		columnList.add(cell9);
	        	// Number column NEW_WORK_UNITS
	    		NumberValueCell cell10 = new NumberValueCell("newWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.newworkunits.txt",locale), 10);
	    		columnList.add(cell10);
	        	// Number column UNSCHEDULED_WORK_UNITS
	    		NumberValueCell cell11 = new NumberValueCell("unscheduledWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.unscheduledworkunits.txt",locale), 11);
	    		columnList.add(cell11);
	        	// Number column SCHD_ACTIONED_WORK_UNITS
	    		NumberValueCell cell12 = new NumberValueCell("scheduledActionedWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.scheduledactionedworkunits.txt",locale), 12);
	    		columnList.add(cell12);
	        	// Number column WORK_UNIT_PENETRATION_RATE
	    		NumberValueCell cell13 = new NumberValueCell("workUnitPenetrationRate".toUpperCase(),"percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.workunitpenetrationrate.txt",locale), 13);
	    		// The penetration rate differs from the count columns in three ways: it has the
	    		// "percent" type, the "#0.0%" pattern, and NO_CALC in the calculation position.
	    		columnList.add(cell13);
	        	// Number column UNSCHD_REVIEWED_WORK_UNITS
	    		NumberValueCell cell14 = new NumberValueCell("unscheduledReviewedWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.unscheduledreviewedworkunits.txt",locale), 14);
	    		columnList.add(cell14);
	        	// Number column ACTIONED_WORK_UNITS
	    		NumberValueCell cell15 = new NumberValueCell("actionedWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.actionedworkunits.txt",locale), 15);
	    		columnList.add(cell15);
	        	// Number column RESOLVED_WORK_UNITS
	    		NumberValueCell cell16 = new NumberValueCell("resolvedWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.resolvedworkunits.txt",locale), 16);
	    		columnList.add(cell16);
	        	// Number column WORK_UNIT_RESOLVED_RATE
	    		NumberValueCell cell17 = new NumberValueCell("workUnitResolvedRate".toUpperCase(),"percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.workunitresolvedrate.txt",locale), 17);
	    		// The resolved rate is set up the same way as the penetration rate: "percent"
	    		// type, "#0.0%" pattern and NO_CALC.
	    		columnList.add(cell17);
	        	// Number column FP_RATIO
	    		NumberValueCell cell18 = new NumberValueCell("fpRatio".toUpperCase(),"decimal", "#0.00", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt",locale), 18);
	    		// The FP ratio has the "decimal" type and the "#0.00" pattern, but unlike the two
	    		// rate columns it keeps AVG_TOTAL_CALC and the average/total labels.
	    		columnList.add(cell18);
	        	// Number column PREVENTED
	    		NumberValueCell cell19 = new NumberValueCell("prevented".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.prevented.txt",locale), 19);
	    		columnList.add(cell19);
	    		// Date column TOTAL_TIME
				DateValueCell cell20 = new DateValueCell("totalTime".toUpperCase(),"hours", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.totalhours.txt",locale), 20);
	    		// Total time is built as a DateValueCell with the "hours" type and the "###0"
	    		// pattern. Its header comes from the totalhours key, not a key matching the
	    		// upper-cased data key.
	    		columnList.add(cell20);
	        	// Number column CLOSED_ALERTS
	    		NumberValueCell cell21 = new NumberValueCell("closedAlerts".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.closedalerts.txt",locale), 21);
	    		columnList.add(cell21);
	    		// Number column NEXT_DAY_WORK_UNIT_CARRY_OVER
	    		NumberValueCell cell22 = new NumberValueCell("nextDayWorkUnitCarryOver".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.nextdayworkunitcarryover.txt",locale), 22);
	    		columnList.add(cell22);
	    		// Date column ALERT_MOVEMENT
				DateValueCell cell23 = new DateValueCell("alertMovement".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertmovement.txt",locale), 23);
	    		// Alert movement is also a DateValueCell but passes an empty type string where
	    		// total time passes "hours". At number 23 it is the last fixed column of this
	    		// layout.
	    		columnList.add(cell23);

	    		// Number columns for CALL_RESULTs
	    		List<Map> callResult = (List) req.getAttribute("callResultList");
	    		Map callResultMap;

	    		// The counter starts at the last fixed column number and is incremented before
	    		// use. With three call results, for example, their columns get numbers 24, 25 and
	    		// 26.
	    		int cellNum = 23;
	    		// The callResultList attribute must be present and hold Map entries. If it is
	    		// absent, callResult is null and size() throws NullPointerException. If the list
	    		// is empty, the report keeps only its 23 fixed columns.
	    		for (int i = 0; i < callResult.size(); i++){
	   	     		callResultMap = (Map) callResult.get(i);
	   	     		cellNum++;
	   	     		// RESULT_ID must be stored as an Integer, or the cast throws
	   	     		// ClassCastException.
	   	     		Integer resultID = (Integer) callResultMap.get("RESULT_ID");
	   	     		String resultName = (String)callResultMap.get("RESULT_NAME");

	   	     		// The data key is built by string concatenation, so RESULT_ID 7 gives
	   	     		// "COUNT_7" and a missing ID gives "COUNT_null". RESULT_NAME is used directly
	   	     		// as the header, so these headers are not looked up with locale the way the
	   	     		// fixed headers are.
	   	     		NumberValueCell cell = new NumberValueCell("COUNT_" + resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName, cellNum);
	   	     		columnList.add(cell);
	               }
	    		// The full layout returns here, so control never reaches the by-strategy
	    		// comparison or the final null.
	    		return columnList;
	    	}else if ("viewWUFSRByStrategy".equals(reports[reportNumber])){
	    		// The by-strategy layout repeats the full layout column for column, except that it
	    		// has no Queue column. Its fixed columns are therefore numbered 1 to 22.
	    		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

	    		// Text column Business Unit
	    		TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",locale), false, 1);
	    		columnList.add(cell1);
	    		// Text column Strategy
	    		TextValueCell cell2 = new TextValueCell("strategy".toUpperCase(), "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt",locale), false, 2);
	    		columnList.add(cell2);
	    		// Text column Alert type
	    		TextValueCell cell3 = new TextValueCell("alertType".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",locale), false, 3);
	    		columnList.add(cell3);
	    		// Text column Multi Org
	    		TextValueCell cell4 = new TextValueCell("multiOrg".toUpperCase(), "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",locale), false, 4);
	    		// After Multi Org at 4, numbering moves straight to the numeric columns at 5, the
	    		// slot Queue takes in the full layout.
	    		columnList.add(cell4);

	    		// Number column TOTAL_WORK_UNITS
	    		NumberValueCell cell5 = new NumberValueCell("totalWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.totalworkunits.txt",locale), 5);
	    		// The upper-cased key, "###0" pattern, AVG_TOTAL_CALC and AVG_TOTAL_TITLE follow
	    		// the same pattern as the count columns of the full layout.
	    		columnList.add(cell5);
	        	// Number column SCHEDULED_WORK_UNITS
	    		NumberValueCell cell6 = new NumberValueCell("scheduledWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.scheduledworkunits.txt",locale), 6);
	    		columnList.add(cell6);
	        	// Number column PREV_DAY_WORK_UNIT_CARRY_OVER
	    		NumberValueCell cell7 = new NumberValueCell("prevDayWorkUnitCarryOver".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.prevdayworkunitcarryover.txt",locale), 7);
	    		columnList.add(cell7);
	        	// Number column WORK_UNIT_OPPORTUNITIES
	    		NumberValueCell cell8 = new NumberValueCell("workUnitOpportunities".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.workunitopportunities.txt",locale), 8);
	    		columnList.add(cell8);
	        	// Number column NEW_WORK_UNITS
	    		NumberValueCell cell9 = new NumberValueCell("newWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.newworkunits.txt",locale), 9);
	    		columnList.add(cell9);
	        	// Number column UNSCHEDULED_WORK_UNITS
	    		NumberValueCell cell10 = new NumberValueCell("unscheduledWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.unscheduledworkunits.txt",locale), 10);
	    		columnList.add(cell10);
	        	// Number column SCHD_ACTIONED_WORK_UNITS
	    		NumberValueCell cell11 = new NumberValueCell("scheduledActionedWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.scheduledactionedworkunits.txt",locale), 11);
	    		columnList.add(cell11);
	        	// Number column WORK_UNIT_PENETRATION_RATE
	    		NumberValueCell cell12 = new NumberValueCell("workUnitPenetrationRate".toUpperCase(),"percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.workunitpenetrationrate.txt",locale), 12);
	    		// As in the full layout, the penetration rate uses "percent", "#0.0%" and NO_CALC.
	    		columnList.add(cell12);
	        	// Number column UNSCHD_REVIEWED_WORK_UNITS
	    		NumberValueCell cell13 = new NumberValueCell("unscheduledReviewedWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.unscheduledreviewedworkunits.txt",locale), 13);
	    		columnList.add(cell13);
	        	// Number column ACTIONED_WORK_UNITS
	    		NumberValueCell cell14 = new NumberValueCell("actionedWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.actionedworkunits.txt",locale), 14);
	    		columnList.add(cell14);
	        	// Number column RESOLVED_WORK_UNITS
	    		NumberValueCell cell15 = new NumberValueCell("resolvedWorkUnits".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.resolvedworkunits.txt",locale), 15);
	    		columnList.add(cell15);
	        	// Number column WORK_UNIT_RESOLVED_RATE
	    		NumberValueCell cell16 = new NumberValueCell("workUnitResolvedRate".toUpperCase(),"percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.workunitresolvedrate.txt",locale), 16);
	    		// The resolved rate again takes NO_CALC, so both rate columns are set up the same
	    		// way in both layouts.
	    		columnList.add(cell16);
	        	// Number column FP_RATIO
	    		NumberValueCell cell17 = new NumberValueCell("fpRatio".toUpperCase(),"decimal", "#0.00", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt",locale), 17);
	    		// The FP ratio keeps AVG_TOTAL_CALC with the "decimal" type and the "#0.00"
	    		// pattern, matching its full-layout counterpart.
	    		columnList.add(cell17);
	        	// Number column PREVENTED
	    		NumberValueCell cell18 = new NumberValueCell("prevented".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.prevented.txt",locale), 18);
	    		columnList.add(cell18);
	    		// Date column TOTAL_TIME
				DateValueCell	cell19 = new DateValueCell("totalTime".toUpperCase(),"hours", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.totalhours.txt",locale), 19);
	    		// Total time is again a DateValueCell with the "hours" type and the totalhours
	    		// header key, here at number 19.
	    		columnList.add(cell19);
	        	// Number column CLOSED_ALERTS
	    		NumberValueCell cell20 = new NumberValueCell("closedAlerts".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.closedalerts.txt",locale), 20);
	    		columnList.add(cell20);
	        	// Number column NEXT_DAY_WORK_UNIT_CARRY_OVER
	    		NumberValueCell cell21 = new NumberValueCell("nextDayWorkUnitCarryOver".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.nextdayworkunitcarryover.txt",locale), 21);
	    		columnList.add(cell21);
	    		// Date column ALERT_MOVEMENT
				DateValueCell cell22 = new DateValueCell("alertMovement".toUpperCase(),"", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertmovement.txt",locale), 22);
	    		// Alert movement closes the fixed columns at number 22 with an empty type string.
	    		columnList.add(cell22);

	    		// Number columns for CALL_RESULTs
	    		List<Map> callResult = (List) req.getAttribute("callResultList");
	    		Map callResultMap;

	    		// Starting at 22 with a pre-increment gives the first call-result column number
	    		// 23. Two entries, for example, become 23 and 24.
	    		int cellNum = 22;
	    		// The same preconditions as the full layout apply. A missing attribute throws at
	    		// size(), and an empty list leaves 22 columns.
	    		for (int i = 0; i < callResult.size(); i++){
	   	     		callResultMap = (Map) callResult.get(i);
	   	     		cellNum++;
	   	     		Integer resultID = (Integer) callResultMap.get("RESULT_ID");
	   	     		String resultName = (String)callResultMap.get("RESULT_NAME");

	   	     		NumberValueCell cell = new NumberValueCell("COUNT_" + resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName, cellNum);
	   	     		// Keys and headers follow the full-layout rule: "COUNT_" plus RESULT_ID for
	   	     		// the key, and the raw RESULT_NAME as the header.
	   	     		columnList.add(cell);
	               }
	    		return columnList;
	    	}
	    	// This is reached only when reports[reportNumber] matches neither name, including when
	    	// it is null. Callers must check for null before iterating the result.
	    	return null;
	    }
}
