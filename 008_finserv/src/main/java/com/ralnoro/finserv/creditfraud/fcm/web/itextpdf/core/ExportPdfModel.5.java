/*
 * Builds the ordered column definitions for PDF exports of two report families: fraud summary
 * reports, in a full variant and a by-strategy variant, and an individual call history report.
 * Each method creates localized labels through ResourceBundleUtil with the locale field. It then
 * appends TextValueCell, NumberValueCell and DateValueCell objects to a PdfExportCell list,
 * numbering the columns upward from 1. Fixed columns come first. Data-driven columns follow: call
 * results read from the request attribute "callResultList", or score columns taken from the form's
 * getScoreMulti. The fixed trailing columns come after those, with their numbers shifted by how
 * many data-driven columns were added.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.DateValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.PdfExportCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;

public class ExportPdfModel {

	/**
	 * Passed to every ResourceBundleUtil lookup in both methods, so header and footer text follows
	 * whatever locale this holds when a method runs.
	 */
	private Locale locale;

/**
 * Method to set Fraud Summary Report Columns based on report type.
 *
 * @param - HttpServletRequest, request object
 *           reportNumber, index of the selected report in reports
 *           reports, report names
 * @return- list of cells for the PDF table columns, or null for an unknown report type
 *
 */
private List getFraudSummary(HttpServletRequest req, int reportNumber,
		String[] reports) {
	// Two localized labels, average first and total second, passed as a title array to the
	// business unit, strategy and number columns. The array is rebuilt on each call, so it follows
	// the current locale.
	String[] AVG_TOTAL_TITLE = new String[] {
			ResourceBundleUtil.getString("fcm.reports.column.header.average.txt",
					locale),
			ResourceBundleUtil.getString("fcm.reports.column.header.total.txt",
					locale) };
	// Both entries are the same not-available text. It is passed where other number columns pass
	// PdfConstants.AVG_TOTAL_CALC, for the penetration, resolved rate and false-positive ratio
	// columns.
	String[] NO_CALC = new String[] {
			ResourceBundleUtil
					.getString(
							"fcm.reports.column.value.notAvailable.txt",
							locale),
			ResourceBundleUtil
					.getString(
							"fcm.reports.column.value.notAvailable.txt",
							locale) };
	// Calling equals on the literal means a null entry in reports falls through to the null return
	// instead of throwing. A reportNumber outside the array still throws
	// ArrayIndexOutOfBoundsException.
	if ("viewFullFSR".equals(reports[reportNumber])) {
		// Column keys in this method are upper-cased with the default locale, so "businessUnit"
		// becomes "BUSINESSUNIT". The individual call history method passes mixed-case keys as
		// they are.
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

		/* Business Unit Column information */
		TextValueCell cell1 = new TextValueCell(
				"businessUnit".toUpperCase(), "", null,
				AVG_TOTAL_TITLE, "", ResourceBundleUtil
						.getString(
								"fcm.reports.column.header.businessunit.txt",
								locale), false, 1);
		// Business unit and strategy carry AVG_TOTAL_TITLE in their title slot, while alert type,
		// multi-org and queue pass null there. The final integer is the column position, 1 to 5
		// for the text columns of this variant.
		columnList.add(cell1);

		/* Strategy Column information */
		TextValueCell cell2 = new TextValueCell(
				"strategy".toUpperCase(), "", null, AVG_TOTAL_TITLE,
				"", ResourceBundleUtil.getString(
						"fcm.reports.column.header.strategy.txt", locale),
				false, 2);
		columnList.add(cell2);

		/* Alert Type Column Information */
		TextValueCell cell3 = new TextValueCell(
				"alertType".toUpperCase(), "", null, null, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.alerttype.txt", locale),
				false, 3);
		columnList.add(cell3);

		/* MultiOrg Information */
		TextValueCell cell4 = new TextValueCell(
				"multiOrg".toUpperCase(), "", null, null, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.multiorg.txt", locale),
				false, 4);
		columnList.add(cell4);

		/* Queue Information */
		TextValueCell cell5 = new TextValueCell(
				"queue".toUpperCase(), "", null, null, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.queue.txt", locale), false,
				5);
		columnList.add(cell5);


		/* Total Alerts Information */
		NumberValueCell cell6 = new NumberValueCell(
				"totalAlerts".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.totalalerts.txt", locale),
				6);
		// The numeric count columns from here to analyst actions share the "###0" pattern,
		// PdfConstants.AVG_TOTAL_CALC and the average/total titles. They differ only in key,
		// header and position.
		columnList.add(cell6);

		/* Scheduled Information */
		NumberValueCell cell7 = new NumberValueCell(
				"scheduled".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.scheduled.txt", locale), 7);

		columnList.add(cell7);

		/* Carry Over Information */
		NumberValueCell cell8 = new NumberValueCell(
				"carryOver".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.carryover.txt", locale), 8);

		columnList.add(cell8);

		/* new Alerts Information */
		NumberValueCell cell9 = new NumberValueCell(
				"newAlerts".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.newalerts.txt", locale), 9);
		columnList.add(cell9);

		/* Unscheduled Information */
		NumberValueCell cell10 = new NumberValueCell(
				"unscheduled".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.unscheduled.txt", locale),
				10);
		columnList.add(cell10);
		/* Scheduled Reviewed Information */
		NumberValueCell cell11 = new NumberValueCell(
				"scheduledReviewed".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.scheduledreviewed.txt",
						locale), 11);
		columnList.add(cell11);
		/* Penetration Information */
		NumberValueCell cell12 = new NumberValueCell(
				"penetration".toUpperCase(), "percent", "#0.0%",
				null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil
						.getString(
								"fcm.reports.column.header.penetration.txt",
								locale), 12);
		// Penetration, like resolved rate below, uses the "percent" type with a "#0.0%" pattern
		// and NO_CALC instead of the average/total calculation.
		columnList.add(cell12);
		/* Unscheduled Reviewed Information */
		NumberValueCell cell13 = new NumberValueCell(
				"unscheduledReviewed".toUpperCase(), "", "###0",
				null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.unscheduledreviewed.txt",
						locale), 13);
		columnList.add(cell13);
		/* Actioned Information */
		NumberValueCell cell14 = new NumberValueCell("actioned"
				.toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC,
				AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
						"fcm.reports.column.header.actioned.txt", locale), 14);
		columnList.add(cell14);
		/* Resolved Information */
		NumberValueCell cell15 = new NumberValueCell("resolved"
				.toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC,
				AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
						"fcm.reports.column.header.resolved.txt", locale), 15);
		columnList.add(cell15);
		/* Resolved Rate Information */
		NumberValueCell cell16 = new NumberValueCell("resolvedRate"
				.toUpperCase(), "percent", "#0.0%", null, NO_CALC,
				AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
						"fcm.reports.column.header.resolvedrate.txt", locale),
				16);
		columnList.add(cell16);
		/* Analyst Actions Information */
		NumberValueCell cell17 = new NumberValueCell(
				"analystActions".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.analystactions.txt", locale),
				17);
		columnList.add(cell17);

		// Unchecked cast of a request attribute. If the attribute is absent, size() throws
		// NullPointerException. If it is an empty list, no call result columns are added. Each map
		// must hold an Integer under RESULT_ID and a String under RESULT_NAME, or the casts below
		// throw ClassCastException.
		List<Map> callResult = (List<Map>) req
				.getAttribute("callResultList");
		// Starts at 17, the last fixed column, and is incremented before use. With three call
		// results the loop assigns 18, 19 and 20, leaving cellNum at 20; the fpRatio, prevented
		// and totalTime columns then get 21, 22 and 23.
		int cellNum = 17;
		for (int i = 0; i < callResult.size(); i++) {
			Map callResultMap = callResult.get(i);
			cellNum++;
			Integer resultID = (Integer) callResultMap.get("RESULT_ID");
			String resultName = (String) callResultMap
					.get("RESULT_NAME");
			// Key is "COUNT_" plus the id, so RESULT_ID 4 gives "COUNT_4" and a missing id gives
			// "COUNT_null". The header is the raw RESULT_NAME, not a resource bundle text.
			NumberValueCell cell = new NumberValueCell(
					"COUNT_" + resultID, "", "###0", null,
					PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
					resultName, cellNum);
			columnList.add(cell);
		}
		// Pre-increment, because cellNum still holds the number of the last column added. This
		// keeps positions contiguous after the loop, or after analyst actions when the list is
		// empty.
		++cellNum;

		// Two decimal places ("#0.00") and no average/total calculation, unlike the count columns
		// around it.
		NumberValueCell FP = new NumberValueCell("fpRatio"
				.toUpperCase(), "", "#0.00", null, NO_CALC, AVG_TOTAL_TITLE,
				"", ResourceBundleUtil.getString(
						"fcm.reports.column.header.fpratio.txt", locale),
				cellNum);
		columnList.add(FP);

		++cellNum;
		NumberValueCell PREVENTED = new NumberValueCell(
				"prevented".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.prevented.txt", locale),
				cellNum);
		columnList.add(PREVENTED);

		++cellNum;

		// Total time is a DateValueCell with the "hours" type and the "###0" pattern; the
		// by-strategy variant passes an empty pattern here.
		DateValueCell TOTALTIME = new DateValueCell(
				"totalTime".toUpperCase(), "hours", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.totalhours.txt", locale),
				cellNum);
		columnList.add(TOTALTIME);

		return columnList;
	} else if ("viewFSRByStrategy".equals(reports[reportNumber])) {

		// The by-strategy variant has no queue column, so its fixed columns end at 16. Strategy
		// also gets its localized header in the fifth argument. Alert type and multi-org instead
		// get the request parameters of the same names there, which are null when the parameter is
		// absent.
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

		/* Business Unit Column information */
		TextValueCell cell1 = new TextValueCell(
				"businessUnit".toUpperCase(), "", null,
				AVG_TOTAL_TITLE, "", ResourceBundleUtil
						.getString(
								"fcm.reports.column.header.businessunit.txt",
								locale), false, 1);
		columnList.add(cell1);

		/* Strategy Column information */
		TextValueCell cell2 = new TextValueCell(
				"strategy".toUpperCase(), "", null, AVG_TOTAL_TITLE,
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.strategy.txt", locale),
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.strategy.txt", locale),
				false, 2);
		columnList.add(cell2);

		/* Alert Type Column Information */
		TextValueCell cell3 = new TextValueCell(
				"alertType".toUpperCase(), "", null, null, req
						.getParameter("alertType"), ResourceBundleUtil
						.getString("fcm.reports.column.header.alerttype.txt",
								locale), false, 3);
		columnList.add(cell3);

		/* MultiOrg Information */
		TextValueCell cell4 = new TextValueCell(
				"multiOrg".toUpperCase(), "", null, null, req
						.getParameter("multiOrg"), ResourceBundleUtil
						.getString("fcm.reports.column.header.multiorg.txt",
								locale), false, 4);
		columnList.add(cell4);

		/* Total Alerts Information */
		NumberValueCell cell5 = new NumberValueCell(
				"totalAlerts".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.totalalerts.txt", locale),
				5);
		columnList.add(cell5);

		/* Scheduled Information */
		NumberValueCell cell6 = new NumberValueCell(
				"scheduled".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.scheduled.txt", locale), 6);
		columnList.add(cell6);

		/* Carry Over Information */
		NumberValueCell cell7 = new NumberValueCell(
				"carryOver".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.carryover.txt", locale), 7);
		columnList.add(cell7);

		/* new Alerts Information */
		NumberValueCell cell8 = new NumberValueCell(
				"newAlerts".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.newalerts.txt", locale), 8);
		columnList.add(cell8);

		/* Unscheduled Information */
		NumberValueCell cell9 = new NumberValueCell(
				"unscheduled".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.unscheduled.txt", locale), 9);
		columnList.add(cell9);

		/* Scheduled Reviewed Information */
		NumberValueCell cell10 = new NumberValueCell(
				"scheduledReviewed".toUpperCase(), "", "###0",
				null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.scheduledreviewed.txt",
						locale), 10);
		columnList.add(cell10);

		/* Penetration Information */
		NumberValueCell cell11 = new NumberValueCell(
				"penetration".toUpperCase(), "percent", "#0.0%",
				null, NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil
						.getString(
								"fcm.reports.column.header.penetration.txt",
								locale), 11);
		columnList.add(cell11);

		/* Unscheduled Reviewed Information */
		NumberValueCell cell12 = new NumberValueCell(
				"unscheduledReviewed".toUpperCase(), "", "###0",
				null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.unscheduledreviewed.txt",
						locale), 12);
		columnList.add(cell12);

		/* Actioned Information */
		NumberValueCell cell13 = new NumberValueCell("actioned"
				.toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC,
				AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
						"fcm.reports.column.header.actioned.txt", locale), 13);
		columnList.add(cell13);

		/* Resolved Information */
		NumberValueCell cell14 = new NumberValueCell("resolved"
				.toUpperCase(), "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC,
				AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
						"fcm.reports.column.header.resolved.txt", locale), 14);
		columnList.add(cell14);

		/* Resolved Rate Information */
		NumberValueCell cell15 = new NumberValueCell("resolvedRate"
				.toUpperCase(), "percent", "#0.0%", null, NO_CALC,
				AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
						"fcm.reports.column.header.resolvedrate.txt", locale),
				15);
		columnList.add(cell15);

		/* Analyst Actions Information */
		NumberValueCell cell16 = new NumberValueCell(
				"analystActions".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.analystactions.txt", locale),
				16);
		columnList.add(cell16);

		List<Map> callResult = (List<Map>) req
				.getAttribute("callResultList");
		// Starts at 16, the last fixed column of this variant. Two call results get 17 and 18,
		// then fpRatio 19, prevented 20 and totalTime 21.
		int cellNum = 16;
		for (int i = 0; i < callResult.size(); i++) {
			Map callResultMap = callResult.get(i);
			cellNum++;
			Integer resultID = (Integer) callResultMap.get("RESULT_ID");
			String resultName = (String) callResultMap
					.get("RESULT_NAME");
			NumberValueCell cell = new NumberValueCell(
					"COUNT_" + resultID, "", "###0", null,
					PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
					resultName, cellNum);
			columnList.add(cell);
		}
		++cellNum;

		NumberValueCell FP = new NumberValueCell("fpRatio"
				.toUpperCase(), "", "#0.00", null, NO_CALC, AVG_TOTAL_TITLE,
				"", ResourceBundleUtil.getString(
						"fcm.reports.column.header.fpratio.txt", locale),
				cellNum);
		columnList.add(FP);

		++cellNum;
		NumberValueCell PREVENTED = new NumberValueCell(
				"prevented".toUpperCase(), "", "###0", null,
				PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString(
						"fcm.reports.column.header.prevented.txt", locale),
				cellNum);
		columnList.add(PREVENTED);

		++cellNum;
		DateValueCell TOTALTIME = new DateValueCell("totalTime"
				.toUpperCase(), "hours", "", null, PdfConstants.AVG_TOTAL_CALC,
				AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
						"fcm.reports.column.header.totalhours.txt", locale),
				cellNum);
		columnList.add(TOTALTIME);

		return columnList;

	} else {
		// Any report name other than the two handled ones yields null rather than an empty list,
		// so callers must check for null before iterating.
		return null;
	}
}

/**
 * Builds a single fixed layout with no report name check. Its keys are passed without
 * upper-casing, and the number of score columns, and so the position of lag time and action taken,
 * depends on the form's score selection.
 */
private List getIndividualCallHistory(
		HttpServletRequest req, ReportForm repFrm, int reportNumber,
		String[] reports) {
	String[] AVG_TOTAL_TITLE = new String[] {
			ResourceBundleUtil.getString("fcm.reports.column.header.average.txt",
					locale),
			ResourceBundleUtil.getString("fcm.reports.column.header.total.txt",
					locale) };
	// Average label paired with the not-available text, passed to the high score columns in the
	// slot where other number columns pass PdfConstants.AVG_TOTAL_CALC.
	String[] AVG_NA_CALC = new String[] {
			ResourceBundleUtil.getString("fcm.reports.column.header.average.txt",
					locale),
			ResourceBundleUtil
					.getString(
							"fcm.reports.column.value.notAvailable.txt",
							locale) };
	List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

	/* Strategy Column information */
	TextValueCell cell1 = new TextValueCell(
			"strategy", "", null, null, "", ResourceBundleUtil
					.getString("fcm.reports.column.header.strategy.txt",
							locale), false, 1);
	columnList.add(cell1);

	/* Alert Type column information */
	TextValueCell cell2 = new TextValueCell(
			"alertType", "", null, null, "", ResourceBundleUtil
					.getString("fcm.reports.column.header.alerttype.txt",
							locale), false, 2);
	columnList.add(cell2);

	/* MultiOrg Column Information */
	TextValueCell cell3 = new TextValueCell("multiOrg",
			"", null, null, "", ResourceBundleUtil.getString(
					"fcm.reports.column.header.multiorg.txt", locale), false, 3);
	columnList.add(cell3);

	/* Queue Column Information */
	TextValueCell cell4 = new TextValueCell("queue", "",
			null, null, "", ResourceBundleUtil.getString(
					"fcm.reports.column.header.queue.txt", locale), false, 4);
	columnList.add(cell4);

	/* Call Date Column Information */
	DateValueCell cell5 = new DateValueCell(
			"callDate", "localTime", req.getParameter("tz"),
			"timestamp,date", null, null, "", ResourceBundleUtil.getString(
					"fcm.reports.column.header.calldate.txt", locale), 5);
	// Call date and start time both read the "tz" request parameter, which is null when absent.
	// They differ in the third type string: "timestamp,date" versus "timestamp,time".
	columnList.add(cell5);

	/* Call StartTime Column Information */
	DateValueCell cell6 = new DateValueCell(
			"startTime", "localTime", req
					.getParameter("tz"), "timestamp,time", null, null, "",
			ResourceBundleUtil.getString(
					"fcm.reports.column.header.starttime.txt", locale), 6);
	columnList.add(cell6);

	/* Call Totaltime Column Information */
	DateValueCell cell7 = new DateValueCell(
			"totalTime", "hours", "###0", null, PdfConstants.AVG_TOTAL_CALC,
			AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString(
					"fcm.reports.column.header.totaltime.txt", locale), 7);
	columnList.add(cell7);

	/* Call Result Column Information */
	TextValueCell cell8 = new TextValueCell(
			"callResult", "", null, null, "", ResourceBundleUtil
					.getString("fcm.reports.column.header.callresult.txt",
							locale), false, 8);
	columnList.add(cell8);

	/* Fraud Type Column Information */
	TextValueCell cell9 = new TextValueCell(
			"fraudType", "", null, null, "", ResourceBundleUtil
					.getString("fcm.reports.column.header.fraudtype.txt",
							locale), false, 9);
	columnList.add(cell9);

	/* Analyst Column Information */
	TextValueCell cell10 = new TextValueCell(
			"analyst", "", null, null, "", ResourceBundleUtil
					.getString("fcm.reports.column.header.analyst.txt", locale),
			false, 10);
	columnList.add(cell10);

	/* Supervisor Column Information */
	TextValueCell cell11 = new TextValueCell(
			"supervisor", "", null, null, "", ResourceBundleUtil
					.getString("fcm.reports.column.header.supervisor.txt",
							locale), false, 11);
	columnList.add(cell11);

	/* Team Column Information */
	TextValueCell cell12 = new TextValueCell("team", "",
			null, null, "", ResourceBundleUtil.getString(
					"fcm.reports.column.header.team.txt", locale), false, 12);
	columnList.add(cell12);

	// A null array throws NullPointerException at length below. An empty array adds no score
	// columns, so lag time takes position 13 and action taken 14.
	String[] scoreMulti = repFrm.getScoreMulti();

	// 13 is the first free position after the twelve fixed columns above. Unlike the fraud summary
	// loops, cellNum is used before being incremented, so it always holds the next free position.
	int cellNum = 13;

	for (int i = 0; i < scoreMulti.length; i++) {
		String score = scoreMulti[i];
		String label = "highScore1";

		// get the last character
		String scoreNum = score.substring(score.length() - 1);

		// Only the last character of the score key picks the header: "score2" gives label
		// "highScore2" and the lookup "fcm.reports.column.header.highscore2.txt". An empty score
		// string makes substring(-1) throw StringIndexOutOfBoundsException, and the "highScore1"
		// initial value is always replaced.
		label = "highScore" + scoreNum;

		/* High Score Column Information */
		NumberValueCell cell13 = new NumberValueCell(score, "",
				"###0", null, AVG_NA_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil
						.getString(
								"fcm.reports.column.header."
										+ label.toLowerCase() + ".txt", locale), cellNum);
		columnList.add(cell13);
		// With two scores this loop assigns 13 and 14 and leaves cellNum at 15 for lag time;
		// action taken then gets 16.
		cellNum++;
	}
	/* Lag Time Column Information */
	DateValueCell cell14 = new DateValueCell(
			"lagTime", "dhms", "", null, PdfConstants.AVG_TOTAL_CALC,
			AVG_TOTAL_TITLE, "lag_dhms", ResourceBundleUtil
					.getString("fcm.reports.column.header.lagtime.txt", locale),
			cellNum);
			
	// Lag time uses the "dhms" type with "lag_dhms" in the seventh argument, where other columns
	// pass an empty string.
	columnList.add(cell14);
	cellNum++;

	/* Actiontaken Column Information */
	TextValueCell cell15 = new TextValueCell(
			"actionTaken", "", null, null, "", ResourceBundleUtil
					.getString(
							"fcm.reports.column.header.actiontaken.txt",
							locale), false, cellNum);
	columnList.add(cell15);

	// Always returns a non-empty list here, at least twelve fixed columns plus lag time and action
	// taken, in contrast to the null return of getFraudSummary for unknown reports.
	return columnList;
}
}
