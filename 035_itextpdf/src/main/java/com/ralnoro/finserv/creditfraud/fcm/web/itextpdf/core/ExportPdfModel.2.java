/*
 * Builds, for each report type, the ordered list of column descriptors a PDF export uses. Each
 * descriptor is a text, date or number cell that holds a bound data field, a localized header and
 * a column position. Each builder method first loads the request's preferred locales into the
 * shared locales field. It then resolves every header label through ResourceBundleUtil with those
 * locales and returns a new list in position order. Columns that take part in summary rows receive
 * a two-element array of localized average and total labels, and date columns convert values to
 * local time using the request's tz parameter.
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
 * Builds the column lists for the PDF report exports.
 */
public class ExportPdfModel {

	/**
	 * Locales of the request being built for, in the preference order the servlet request reports
	 * them. Every builder method reassigns this field before resolving any header, so it holds the
	 * locales of the most recent call.
	 */
	private List<Locale> locales;
	/**
	 * Currency display pattern, read from the webapp.currency.format system property when the
	 * instance is created. Within this class only the availableCredit column of the
	 * confirmed-fraud report uses it.
	 */
	private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");

	/**
	 * Temporarily blocked alerts report: alert value, block date and block code, then six text
	 * columns, at positions 1 through 9.
	 */
	private List getTemporarilyBlockedAlerts(HttpServletRequest req, Map reqMap, int reportNumber, String[] reports) {
		// Collections.list turns the request's locale enumeration into the list form that
		// ResourceBundleUtil.getString is called with throughout this class.
		locales = Collections.list(req.getLocales());
		// Index 0 holds the localized average label and index 1 the total label. The same array
		// instance is handed to every cell of this report that takes summary titles.
		String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		TextValueCell cell = null;
		DateValueCell dateCell = null;

		// The first three columns of this report each receive the summary titles. From alertType
		// onward, null is passed in that slot, so those columns get no summary labels.
		cell = new TextValueCell("alertValue", "", null, AVG_TOTAL_TITLE, "", "", false, 1);
		columnList.add(cell);

		// The block date is rendered as a date in local time, with the zone taken from the tz
		// request parameter. When that parameter is absent, getParameter yields null and
		// DateValueCell receives null for the zone.
		dateCell = new DateValueCell("blockDate", "localTime", req.getParameter("tz"), "timestamp,date", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.blockDate.txt", locales), 2);
		columnList.add(dateCell);

		cell = new TextValueCell("blockCode", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.blockCode.txt", locales), false, 3);
		columnList.add(cell);

		cell = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 4);
		columnList.add(cell);

		cell = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 5);
		columnList.add(cell);

		// The three "last" columns and fvp are plain text with no summary titles, differing only
		// in bound field, header key and position.
		cell = new TextValueCell("lastAction", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.lastAction.txt", locales), false, 6);
		columnList.add(cell);

		cell = new TextValueCell("lastSupervisor", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.lastSupervisor.txt", locales), false, 7);
		columnList.add(cell);

		cell = new TextValueCell("lastAgent", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.lastAgent.txt", locales), false, 8);
		columnList.add(cell);

		cell = new TextValueCell("fvp", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fvp.txt", locales), false, 9);
		columnList.add(cell);

		// Positions run 1 to 9 in insertion order, so inserting a column in the middle means
		// renumbering every later cell.
		return columnList;
	}

	/**
	 * Team contacts report: four text columns identifying the row, then seven count columns at
	 * positions 5 through 11. Only business unit, the first column, carries the summary titles
	 * among the text columns.
	 */
	private List getContactsByTeam(HttpServletRequest req, int reportNumber, String[] reports) {
		locales = Collections.list(req.getLocales());
		String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		TextValueCell cell = null;
		NumberValueCell numberCell = null;

		cell = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales), false, 1);
		columnList.add(cell);

		cell = new TextValueCell("team", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.team.txt", locales), false, 2);
		columnList.add(cell);

		cell = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 3);
		columnList.add(cell);

		cell = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 4);
		columnList.add(cell);

		// Count columns here use the pattern ##0.0, which keeps one fractional digit, whereas the
		// agent report uses ###0. Every count cell is given PdfConstants.AVG_TOTAL_CALC together
		// with the titles array.
		numberCell = new NumberValueCell("skipCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.skipCount.txt", locales), 5);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("rescheduleCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.rescheduleCount.txt", locales), 6);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("savePendingCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.savePendingCount.txt", locales), 7);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("savePendingWithBlockCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.savePendingWithBlockCount.txt", locales), 8);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("rerouteCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.rerouteCount.txt", locales), 9);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("verifiedActivityCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.verifiedActivityCount.txt", locales), 10);
		columnList.add(numberCell);

		// Confirmed fraud count closes the list at position 11, the highest position in this
		// report.
		numberCell = new NumberValueCell("confirmedFraudCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.confirmedFraudCount.txt", locales), 11);
		columnList.add(numberCell);

		return columnList;
	}

	/**
	 * Supervisor contacts report: it matches the team report column for column, except that
	 * position 2 binds the supervisor field. Nothing is shared between the two builders, so a
	 * change to a common column has to be made in each one.
	 */
	private List getContactsBySupervisor(HttpServletRequest req, int reportNumber, String[] reports) {
		locales = Collections.list(req.getLocales());
		String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		TextValueCell cell = null;
		NumberValueCell numberCell = null;

		cell = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales), false, 1);
		columnList.add(cell);

		cell = new TextValueCell("supervisor", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt", locales), false, 2);
		columnList.add(cell);

		cell = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 3);
		columnList.add(cell);

		cell = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 4);
		columnList.add(cell);

		// Same ##0.0 one-decimal pattern and AVG_TOTAL_CALC setting as the team report's count
		// columns.
		numberCell = new NumberValueCell("skipCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.skipCount.txt", locales), 5);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("rescheduleCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.rescheduleCount.txt", locales), 6);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("savePendingCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.savePendingCount.txt", locales), 7);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("savePendingWithBlockCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.savePendingWithBlockCount.txt", locales), 8);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("rerouteCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.rerouteCount.txt", locales), 9);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("verifiedActivityCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.verifiedActivityCount.txt", locales), 10);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("confirmedFraudCount", "", "##0.0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.confirmedFraudCount.txt", locales), 11);
		columnList.add(numberCell);

		return columnList;
	}

	/**
	 * Agent contacts report: same layout as the team and supervisor reports, with the agent field
	 * at position 2.
	 */
	private List getContactsByAgent(HttpServletRequest req, int reportNumber, String[] reports) {
		locales = Collections.list(req.getLocales());
		String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		TextValueCell cell = null;
		NumberValueCell numberCell = null;

		cell = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales), false, 1);
		columnList.add(cell);

		cell = new TextValueCell("agent", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.agent.txt", locales), false, 2);
		columnList.add(cell);

		cell = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 3);
		columnList.add(cell);

		cell = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 4);
		columnList.add(cell);

		// Count patterns here have no fractional part. If read as DecimalFormat patterns, a value
		// of 12 would print as 12.0 under the team report's ##0.0 but as 12 under ###0.
		numberCell = new NumberValueCell("skipCount", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.skipCount.txt", locales), 5);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("rescheduleCount", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.rescheduleCount.txt", locales), 6);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("savePendingCount", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.savePendingCount.txt", locales), 7);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("savePendingWithBlockCount", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.savePendingWithBlockCount.txt", locales), 8);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("rerouteCount", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.rerouteCount.txt", locales), 9);
		columnList.add(numberCell);

		numberCell = new NumberValueCell("verifiedActivityCount", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.verifiedActivityCount.txt", locales), 10);
		columnList.add(numberCell);

		// As in the other contact reports, all seven count columns carry both the calculation flag
		// and the summary titles.
		numberCell = new NumberValueCell("confirmedFraudCount", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.confirmedFraudCount.txt", locales), 11);
		columnList.add(numberCell);

		return columnList;
	}

	/**
	 * Confirmed fraud alerts report: 13 columns. Business unit and strategy are the two text
	 * columns that carry summary titles, and the rest of the text columns pass null there.
	 */
	private List getConfirmedFraudAlerts(HttpServletRequest req, Map reqMap, int reportNumber, String[] reports) {
		locales = Collections.list(req.getLocales());
		String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		TextValueCell cell = null;
		DateValueCell dateCell = null;
		NumberValueCell numberCell = null;

		cell = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales), false, 1);
		columnList.add(cell);

		cell = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales), false, 2);
		columnList.add(cell);

		cell = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 3);
		columnList.add(cell);

		cell = new TextValueCell("multiOrg", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 4);
		columnList.add(cell);

		cell = new TextValueCell("queue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locales), false, 5);
		columnList.add(cell);

		// Here alert value is an ordinary text column with its own localized header and no summary
		// titles, unlike its first-position use in the blocked-alerts report.
		cell = new TextValueCell("alertValue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertValue.txt", locales), false, 6);
		columnList.add(cell);

		// statusDate is bound to two columns: "timestamp,date" shows the date part at position 7
		// and "timestamp,time" shows the time part at position 8. Both are converted to local time
		// for the tz parameter, and neither gets summary titles.
		dateCell = new DateValueCell("statusDate", "localTime", req.getParameter("tz"), "timestamp,date", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.statusDate.txt", locales), 7);
		columnList.add(dateCell);

		dateCell = new DateValueCell("statusDate", "localTime", req.getParameter("tz"), "timestamp,time", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.statusTime.txt", locales), 8);
		columnList.add(dateCell);

		// The one numeric column in this report uses the "currency" type with the configured
		// pattern. It is also the only column here given AVG_TOTAL_CALC.
		numberCell = new NumberValueCell("availableCredit", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.availableCredit.txt", locales), 9);
		columnList.add(numberCell);

		cell = new TextValueCell("fraudType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.fraudType.txt", locales), false, 10);
		columnList.add(cell);

		cell = new TextValueCell("agent", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.agent.txt", locales), false, 11);
		columnList.add(cell);

		cell = new TextValueCell("supervisor", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt", locales), false, 12);
		columnList.add(cell);

		// Service mode is the final column at position 13.
		cell = new TextValueCell("serviceMode", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.serviceMode.txt", locales), false, 13);
		columnList.add(cell);

		// Each call builds and returns a new list, so callers can modify it without affecting
		// later exports.
		return columnList;
	}

}
