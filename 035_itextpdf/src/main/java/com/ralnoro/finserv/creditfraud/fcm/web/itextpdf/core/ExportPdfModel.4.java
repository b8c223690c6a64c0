/*
 * Builds the ordered column definitions for the scheduled new-cases PDF reports and picks the
 * column set by the name found at reports[reportNumber]. First the request's locales are stored in
 * the locales field. Those locales then serve every localized header and the shared pair of
 * average and total row titles. The full report gets 21 columns and the by-strategy report gets
 * the same columns without queue, so 20; any other name yields null. In both lists the text
 * columns come first, then the count and rate columns, and the hours column comes last.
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

import javax.servlet.http.HttpServletRequest;

/**
 * The only state is locales. Each call to getNewAlertsScheduled overwrites it before any lookup,
 * so that call's lookups use the locales of the request it was given.
 */
public class ExportPdfModel {

	/**
	 * Every ResourceBundleUtil lookup in this class passes this field, the request's locales, so
	 * all headers and row titles resolve against the same locales.
	 */
	private List<Locale> locales;
	
	/**
	 * Builds the column lists for the scheduled new-cases PDF reports, selecting the columns
	 * according to the requested report name. Returns null for any other report.
	 */
	private List getNewAlertsScheduled(HttpServletRequest req, int reportNumber, String[] reports){
		// This must run before the AVG_TOTAL_TITLE lookups and every header lookup below, because
		// all of them read this field. Collections.list copies the request's Enumeration into a
		// new ArrayList in the client's preference order. Under the servlet spec, getLocales
		// yields the server default locale when the request has no Accept-Language header, so the
		// list is not empty.
		this.locales = Collections.list(req.getLocales());
		// Stays null when the report name matches neither branch, and that null is what the caller
		// receives.
		List<PdfExportCell> columnList = null;
		
		//Titles of the average and total rows
		final String [] AVG_TOTAL_TITLE = {
				ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", this.locales),
				ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", this.locales)};
		
		// The literal is the receiver of equals, so a null entry in reports fails both tests and
		// ends with null rather than throwing. A null reports array or an index outside it still
		// throws here, before any list is made.
		if ("viewNewCasesSchedFull".equals(reports[reportNumber])){
			
			// A new list is built on every call, so the cells of one report are never appended to
			// another's list.
			columnList = new ArrayList<>();

			//businessUnit	strategy	alertType	multiOrg	queue                      newAlerts                penetrationRate   actioned  resolved   resolvedRate    routeToQueue   analystActions	skipped rescheduled  pend  pendBlock  verifiedOk  frauds   FP  prevented  totalHours
			TextValueCell businessUnitCell = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", this.locales), false, 1); 
			// Cells are appended in the same order as their trailing constructor numbers, 1
			// through 21 in this branch. Adding a column in the middle means renumbering every
			// later cell to keep that sequence unbroken.
			columnList.add(businessUnitCell);
			TextValueCell strategyCell = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", this.locales), false, 2);
			columnList.add(strategyCell);
			// alertType, multiOrg and queue pass null where businessUnit and strategy pass
			// AVG_TOTAL_TITLE. As a result, only the first two text columns are given the average
			// and total row titles.
			TextValueCell alertTypeCell = new TextValueCell("alertType", "", null, null, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", this.locales), false, 3);
			columnList.add(alertTypeCell);
			TextValueCell multiOrgCell = new TextValueCell("multiOrg", "", null, null, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", this.locales), false, 4);
			columnList.add(multiOrgCell);
			TextValueCell queueCell = new TextValueCell("queue", "", null, null, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.queue.txt", this.locales), false, 5);
			columnList.add(queueCell);
			// Count columns pass an empty type, the "###0" pattern and AVG_TOTAL_CALC. Read as a
			// java.text.DecimalFormat pattern, it prints whole numbers without grouping, so 1234.6
			// becomes 1235.
			NumberValueCell newAlertsCell = new NumberValueCell("newAlerts", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.newAlerts.txt", this.locales), 6);
			columnList.add(newAlertsCell);
			// penetrationRate, resolvedRate and fpRatio are the only cells passing NO_CALC; every
			// other number cell and the hours cell pass AVG_TOTAL_CALC. Read as a DecimalFormat
			// pattern, "#0.0%" multiplies by 100 and keeps one decimal, so 0.1234 prints as 12.3%.
			NumberValueCell penetrationRateCell = new NumberValueCell("penetrationRate", "percent", "#0.0%", null, PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.penetrationRate.txt", this.locales), 7);
			columnList.add(penetrationRateCell);
			NumberValueCell actionedCell = new NumberValueCell("actioned", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", this.locales), 8);
			columnList.add(actionedCell);
	     	NumberValueCell resolvedCell = new NumberValueCell("resolved", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", this.locales), 9);
			columnList.add(resolvedCell);
			NumberValueCell resolvedRateCell = new NumberValueCell("resolvedRate", "percent", "#0.0%", null, PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.resolvedRate.txt", this.locales), 10);
			columnList.add(resolvedRateCell);
			NumberValueCell routeToQueueCell = new NumberValueCell("routeToQueue", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.routeToQueue.txt", this.locales), 11);
			columnList.add(routeToQueueCell);
			NumberValueCell analystActionsCell = new NumberValueCell("analystActions", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.analystActions.txt", this.locales), 12);
			columnList.add(analystActionsCell);
			NumberValueCell skippedCell = new NumberValueCell("skipped", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.skipped.txt", this.locales), 13);
			columnList.add(skippedCell);
			NumberValueCell rescheduledCell = new NumberValueCell("rescheduled", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.rescheduled.txt", this.locales), 14);
			columnList.add(rescheduledCell);
			NumberValueCell pendCell = new NumberValueCell("pend", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.pend.txt", this.locales), 15);
			columnList.add(pendCell);
			NumberValueCell pendBlockCell = new NumberValueCell("pendBlock", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.pendBlock.txt", this.locales), 16);
			columnList.add(pendBlockCell);
			NumberValueCell verifiedOkCell = new NumberValueCell("verifiedOk", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.verifiedOk.txt", this.locales), 17);
			columnList.add(verifiedOkCell);
			NumberValueCell fraudsCell = new NumberValueCell("frauds", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.frauds.txt", this.locales), 18);
			columnList.add(fraudsCell);
			// The data key is fpRatio but the header text comes from the FP key, so renaming one
			// does not rename the other. The "decimal" type with "#0.00" keeps two places: 1.5
			// prints as 1.50 and 0.333 as 0.33.
			NumberValueCell fpRatioCell = new NumberValueCell("fpRatio", "decimal", "#0.00", null, PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.FP.txt", this.locales), 19);
			columnList.add(fpRatioCell);
			NumberValueCell preventedCell = new NumberValueCell("prevented", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.prevented.txt", this.locales), 20);
			columnList.add(preventedCell);
			// The only DateValueCell, typed "hours", closes the list. It still uses the count
			// pattern and AVG_TOTAL_CALC, so the hours column gets the same average and total
			// treatment as the counts.
			DateValueCell totalHoursCell = new DateValueCell("totalHours", "hours", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
					ResourceBundleUtil.getString("fcm.reports.column.header.totalHours.txt", this.locales), 21);
			columnList.add(totalHoursCell);

		}else if ("viewNewCasesSchedByStrategy".equals(reports[reportNumber])){
			//businessUnit,strategy,alertType,multiOrg,newAlerts, penetrationRate, actioned, resolved, resolvedRate,routeToQueue,analystActions,skipped,rescheduled ,pend,pendBlock,verifiedOk,frauds,FP, prevented,totalHours
			
			columnList = new ArrayList<>();
			
			// This branch repeats the full report's cells and arguments, leaving out only the
			// queue column. From newAlerts onward each trailing number is one lower than in the
			// full branch, 5 through 20 instead of 6 through 21. Both branches read the same
			// header keys, so changing a key's text changes both reports.
			TextValueCell businessUnitCell = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", 
										ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", this.locales), false, 1); 
			columnList.add(businessUnitCell);
			TextValueCell strategyCell = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", this.locales), false, 2);
			columnList.add(strategyCell);
			TextValueCell alertTypeCell = new TextValueCell("alertType", "", null, null, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", this.locales), false, 3);
			columnList.add(alertTypeCell);
			TextValueCell multiOrgCell = new TextValueCell("multiOrg", "", null, null, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", this.locales), false, 4);
			columnList.add(multiOrgCell);
			// newAlerts is the first count column here, numbered 5 because no queue cell precedes
			// it. The column comment above this branch still names FP where the cell key is
			// fpRatio.
			NumberValueCell newAlertsCell = new NumberValueCell("newAlerts", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.newAlerts.txt", this.locales), 5);
			columnList.add(newAlertsCell);
			// Like the full report, the rate cells here take "percent" and NO_CALC and share the
			// average and total titles. An edit to a column's arguments has to be made in both
			// branches, because no code links the two lists.
			NumberValueCell penetrationRateCell = new NumberValueCell("penetrationRate", "percent", "#0.0%", null, PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.penetrationRate.txt", this.locales), 6);
			columnList.add(penetrationRateCell);
			NumberValueCell actionedCell = new NumberValueCell("actioned", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", this.locales), 7);
			columnList.add(actionedCell);
	     	NumberValueCell resolvedCell = new NumberValueCell("resolved", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", this.locales), 8);
			columnList.add(resolvedCell);
			NumberValueCell resolvedRateCell = new NumberValueCell("resolvedRate", "percent", "#0.0%", null, PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.resolvedRate.txt", this.locales), 9);
			columnList.add(resolvedRateCell);
			NumberValueCell routeToQueueCell = new NumberValueCell("routeToQueue", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.routeToQueue.txt", this.locales), 10);
			columnList.add(routeToQueueCell);
			NumberValueCell analystActionsCell = new NumberValueCell("analystActions", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.analystActions.txt", this.locales), 11);
			columnList.add(analystActionsCell);
			NumberValueCell skippedCell = new NumberValueCell("skipped", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.skipped.txt", this.locales), 12);
			columnList.add(skippedCell);
			NumberValueCell rescheduledCell = new NumberValueCell("rescheduled", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.rescheduled.txt", this.locales), 13);
			columnList.add(rescheduledCell);
			NumberValueCell pendCell = new NumberValueCell("pend", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.pend.txt", this.locales), 14);
			columnList.add(pendCell);
			NumberValueCell pendBlockCell = new NumberValueCell("pendBlock", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.pendBlock.txt", this.locales), 15);
			columnList.add(pendBlockCell);
			NumberValueCell verifiedOkCell = new NumberValueCell("verifiedOk", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.verifiedOk.txt", this.locales), 16);
			columnList.add(verifiedOkCell);
			NumberValueCell fraudsCell = new NumberValueCell("frauds", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.frauds.txt", this.locales), 17);
			columnList.add(fraudsCell);
			// Same fpRatio cell as in the full report, with the header from the FP key and
			// two-decimal formatting, numbered 18 here against 19 there.
			NumberValueCell fpRatioCell = new NumberValueCell("fpRatio", "decimal", "#0.00", null, PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.FP.txt", this.locales), 18);
			columnList.add(fpRatioCell);
			NumberValueCell preventedCell = new NumberValueCell("prevented", "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
									ResourceBundleUtil.getString("fcm.reports.column.header.prevented.txt", this.locales), 19);
			columnList.add(preventedCell);
			// Last of the 20 columns in this branch. When a column is added to the full report,
			// this branch must be updated by hand if the by-strategy report should show it too.
			DateValueCell totalHoursCell = new DateValueCell("totalHours", "hours", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", 
					ResourceBundleUtil.getString("fcm.reports.column.header.totalHours.txt", this.locales), 20);
			columnList.add(totalHoursCell);
		}
		// Returns the raw List built above: 21 cells for the full report, 20 for the by-strategy
		// report, or null for any other name. Callers must handle null before iterating.
		return columnList;
	}

}
