/*
 * Builds ordered lists of PDF export column descriptors for two report families: call control and
 * fraud queue false positives. Each builder picks a column set by matching reports[reportNumber]
 * against fixed report names, and returns null when no name matches. Before any header lookup,
 * each builder overwrites the shared locales field from the request and builds a two-entry
 * average/total title array. It then creates text, number and date cells, each with a localized
 * header and a trailing column number that counts up from 1.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.DateValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.PdfExportCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Besides the two private builders, the class's only state is the locales field. Both builders
 * overwrite it on each call, so it always holds the locales of the most recent request given to
 * this instance.
 */
public class ExportPdfModel {
	/**
	 * Every ResourceBundleUtil header lookup in this class receives this list, the request's
	 * locales, taken again by each column builder.
	 */
	private List<Locale> locales;

	/**
	 * Build the column list for the call control reports
	 * @param req Http servlet request
	 * @param reports report names
	 * @return list of report columns, or null for an unknown report
	 */
	@SuppressWarnings("unchecked")
	private List getCallControl(HttpServletRequest req, Map reqMap, int reportNumber, String[] reports) {
		// This must run first, because every ResourceBundleUtil.getString call below reads this
		// field. Collections.list drains the request's locale enumeration into a list, keeping the
		// order in which the request gives the locales.
		locales = Collections.list(req.getLocales());
		//Combine the two headers into one array for the methods to use
		String[] AVG_TOTAL_TITLE = { ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales),
				ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales) };

		//-------------------------------- Get the selected report columns --------------------------------
		if ("viewCallControl".equals(reports[reportNumber])) {
			//Call control
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

			// The strategy column is the only text column in this report given the average/total
			// titles. Both number columns below get the titles too, along with
			// PdfConstants.AVG_TOTAL_CALC.
			TextValueCell cell1 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales), false, 1);
			columnList.add(cell1);
			// Every count column in this class uses the "###0" pattern, and only the fpRatio
			// columns use "#0.00". Only the two call control number columns pass a calculation
			// argument; all the others pass null there.
			NumberValueCell cell2 = new NumberValueCell("available", "", "###0", null, PdfConstants.AVG_TOTAL_CALC,
					AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.available.txt", locales), 2);
			columnList.add(cell2);
			NumberValueCell cell3 = new NumberValueCell("agentsOn", "", "###0", null, PdfConstants.AVG_TOTAL_CALC,
					AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.agentsOn.txt", locales), 3);
			columnList.add(cell3);

			// Each matched branch returns its own new list, so callers get a fresh list per call,
			// with cells in the order they were added.
			return columnList;
		} else if ("viewCallControlAgentView".equals(reports[reportNumber])) {
			//Agent view
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

			// In the agent view, only the third column, businessUnit, carries the average/total
			// titles. Every other column passes null in that position.
			TextValueCell cell1 = new TextValueCell("agent", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.agent.txt", locales), false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("supervisor", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt", locales), false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales), false, 3);
			columnList.add(cell3);
			TextValueCell cell4 = new TextValueCell("alertType", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 4);
			columnList.add(cell4);
			TextValueCell cell5 = new TextValueCell("multiOrg", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 5);
			columnList.add(cell5);
			TextValueCell cell6 = new TextValueCell("fraudTypeCode", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.fraudTypeCode.txt", locales), false, 6);
			columnList.add(cell6);
			TextValueCell cell7 = new TextValueCell("alertValue", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.alertValue.txt", locales), false, 7);
			columnList.add(cell7);
			// The time zone comes straight from the request's "tz" parameter. The servlet API
			// returns null when that parameter is absent, and in that case null is passed on to
			// DateValueCell unchanged.
			DateValueCell cell8 = new DateValueCell("alertService", "localTime", req.getParameter("tz"), "timestamp,time",
					null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertService.txt", locales), 8);
			columnList.add(cell8);

			return columnList;
		} else if ("viewCallControlAgent".equals(reports[reportNumber])) {
			//Agent report
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

			// The agent report reuses several agent view columns but drops agent, supervisor,
			// fraudTypeCode and alertService. It adds serviceTimestamp, and businessUnit moves to
			// column 1.
			TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales), false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("alertType", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("multiOrg", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 3);
			columnList.add(cell3);
			DateValueCell cell4 = new DateValueCell("serviceTimestamp", "localTime", req.getParameter("tz"), "timestamp,time",
					null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.serviceTimestamp.txt", locales), 4);
			columnList.add(cell4);
			TextValueCell cell5 = new TextValueCell("alertValue", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.alertValue.txt", locales), false, 5);
			columnList.add(cell5);
			// This is the second date column in this report. It uses the same "localTime" source,
			// the same "tz" parameter and the same "timestamp,time" format as the service
			// timestamp column.
			DateValueCell cell6 = new DateValueCell("actionTimestamp", "localTime", req.getParameter("tz"), "timestamp,time",
					null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.actionTimestamp.txt", locales), 6);
			columnList.add(cell6);

			return columnList;
		} else if ("viewCallControlSup".equals(reports[reportNumber])) {
			//Supervisor view
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

			// Here businessUnit is given an empty string as its header instead of a localized
			// lookup, while keeping the average/total titles. In the other three reports, the same
			// field gets the businessUnit header text.
			TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", "",
					false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("alertType", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("multiOrg", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 3);
			columnList.add(cell3);
			// This agent column uses a longer TextValueCell constructor. It takes
			// PdfTableConstants.black, a float of 1.0 and six false flags before the header,
			// unlike the shorter form used elsewhere in this class.
			TextValueCell cell4 = new TextValueCell("agent", "", "", "", null, PdfTableConstants.black, null, null,
					(float) 1.0, false, false, false, false, false, false, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.agent.txt", locales), false, 4);
			columnList.add(cell4);
			DateValueCell cell5 = new DateValueCell("signOn", "localTime", req.getParameter("tz"), "timestamp,time", null, null,
					"", ResourceBundleUtil.getString("fcm.reports.column.header.signOn.txt", locales), 5);
			columnList.add(cell5);
			// This alertValue column uses yet another TextValueCell form, with no boolean before
			// the column number. The other alertValue columns pass false there.
			TextValueCell cell6 = new TextValueCell("alertValue", "", "", null, null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.alertValue.txt", locales), 6);
			columnList.add(cell6);
			DateValueCell cell7 = new DateValueCell("actionTimestamp", "localTime", req.getParameter("tz"), "timestamp,time",
					null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.actionTimestamp.txt", locales), 7);
			columnList.add(cell7);

			return columnList;
		}

		// This is reached when reports[reportNumber] matches none of the four names, including
		// when that entry is null, because each comparison calls equals on the literal. A
		// reportNumber outside the array's bounds throws ArrayIndexOutOfBoundsException at the
		// first comparison instead.
		return null;
	}

	/**
	 * Build the column list for the fraud queue false positive reports
	 * @param req Http servlet request
	 * @param reports report names
	 * @return list of report columns, or null for an unknown report
	 */
	@SuppressWarnings("unchecked")
	private List getFraudQueueFalsePositives(HttpServletRequest req, int reportNumber, String[] reports) {
		// As in the call control builder, this resets the shared locales field before the title
		// array and the headers below are looked up.
		locales = Collections.list(req.getLocales());
		//Combine the two headers into one array for the methods to use
		String[] AVG_TOTAL_TITLE = { ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales),
				ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales) };

		//-------------------------------- Get the selected report columns --------------------------------
		if ("viewFullFP".equals(reports[reportNumber])) {
			//Full false positive report
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

			// Every column in the full report passes null for both the title and the calculation
			// arguments. No summary labels are attached to any of its nine columns.
			TextValueCell cell1 = new TextValueCell("businessUnit", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales), false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("multiOrg", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 3);
			columnList.add(cell3);
			TextValueCell cell4 = new TextValueCell("strategy", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales), false, 4);
			columnList.add(cell4);
			// The queue column appears only in the full report. The by-strategy report drops it
			// and numbers the following columns one lower.
			TextValueCell cell5 = new TextValueCell("queue", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locales), false, 5);
			columnList.add(cell5);
			TextValueCell cell6 = new TextValueCell("fraudTypeCode", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.fraudTypeCode.txt", locales), false, 6);
			columnList.add(cell6);
			NumberValueCell cell7 = new NumberValueCell("newAlerts", "", "###0", null, null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.newAlerts.txt", locales), 7);
			columnList.add(cell7);
			NumberValueCell cell8 = new NumberValueCell("fraudCount", "", "###0", null, null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.fraudCount.txt", locales), 8);
			columnList.add(cell8);
			// "#0.00" keeps at least one integer digit and two decimals. So the ratio 0.5 comes
			// out as 0.50, while the count columns' "###0" would show whole numbers such as 42.
			NumberValueCell cell9 = new NumberValueCell("fpRatio", "", "#0.00", null, null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.fpRatio.txt", locales), 9);
			columnList.add(cell9);

			return columnList;
		} else if ("viewFPByStrategy".equals(reports[reportNumber])) {
			//By strategy
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

			// The by-strategy report has the same columns as the full report minus queue. That
			// leaves eight columns, with newAlerts at 6, fraudCount at 7 and fpRatio at 8.
			TextValueCell cell1 = new TextValueCell("businessUnit", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales), false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("multiOrg", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 3);
			columnList.add(cell3);
			TextValueCell cell4 = new TextValueCell("strategy", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales), false, 4);
			columnList.add(cell4);
			TextValueCell cell5 = new TextValueCell("fraudTypeCode", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.fraudTypeCode.txt", locales), false, 5);
			columnList.add(cell5);
			NumberValueCell cell6 = new NumberValueCell("newAlerts", "", "###0", null, null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.newAlerts.txt", locales), 6);
			columnList.add(cell6);
			NumberValueCell cell7 = new NumberValueCell("fraudCount", "", "###0", null, null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.fraudCount.txt", locales), 7);
			columnList.add(cell7);
			NumberValueCell cell8 = new NumberValueCell("fpRatio", "", "#0.00", null, null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.fpRatio.txt", locales), 8);
			columnList.add(cell8);

			return columnList;
		} else if ("viewFPFraudType".equals(reports[reportNumber])) {
			//By Fraud Type
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

			// Only businessUnit gets the average/total titles in this report. Its number columns
			// pass null for the calculation, unlike the call control number columns.
			TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales), false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("multiOrg", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 3);
			columnList.add(cell3);
			// The variable is named cell14, but the column number passed is 4. The list position
			// and that argument are what count, not the variable name.
			TextValueCell cell14 = new TextValueCell("fraudTypeCode", "", null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.fraudTypeCode.txt", locales), false, 4);
			columnList.add(cell14);
			// This report has no newAlerts column, so fraudCount and fpRatio take column numbers 5
			// and 6.
			NumberValueCell cell5 = new NumberValueCell("fraudCount", "", "###0", null, null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.fraudCount.txt", locales), 5);
			columnList.add(cell5);
			NumberValueCell cell6 = new NumberValueCell("fpRatio", "", "#0.00", null, null, null, "",
					ResourceBundleUtil.getString("fcm.reports.column.header.fpRatio.txt", locales), 6);
			columnList.add(cell6);

			return columnList;
		}

		// Unmatched report names end here with null, following the same rules as the call control
		// builder. Any caller has to check for null before using the list.
		return null;
	}

}
