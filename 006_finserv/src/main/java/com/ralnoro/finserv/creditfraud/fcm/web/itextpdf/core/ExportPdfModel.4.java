package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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
 * Builds the PDF column definitions for the Work Unit Fraud Summary reports. resourceBundleUtil is
 * taken from the app registry once, when the instance is created, and every header label is looked
 * up with the locale field.
 */
public class ExportPdfModel {
	private Locale locale;
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	/*
	 * get the Work Unit Fraud Summary columns (full or by strategy)
	 *
	 */
	@SuppressWarnings("unchecked")
	private List getWorkUnitFraudSummary(HttpServletRequest req, int reportNumber, String[] reports) {

			// The two labels form an ordered pair, average first and total second. The same array
			// is handed to every column that carries the pair.
			final String[] AVG_TOTAL_TITLE =  {resourceBundleUtil.getString( "fcm.reports.column.header.average.txt", locale ),
					                 resourceBundleUtil.getString( "fcm.reports.column.header.total.txt", locale )};
			// One not-available label for each entry of AVG_TOTAL_TITLE, so both arrays have
			// length two. Rate columns pass this where count columns pass
			// PdfConstants.AVG_TOTAL_CALC.
			final String[] NO_CALC         =  {resourceBundleUtil.getString( "fcm.reports.column.value.notAvailable.txt", locale ),
	        		                 resourceBundleUtil.getString( "fcm.reports.column.value.notAvailable.txt", locale )};

			// The report is chosen by reports[reportNumber], so reportNumber must be a valid index
			// or ArrayIndexOutOfBoundsException is thrown. A null entry matches neither name,
			// because equals is called on the literal.
			if ("viewFullWUFSR".equals( reports[reportNumber] )) {

				List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

				// Only the business unit and strategy text columns receive AVG_TOTAL_TITLE. The
				// later text columns pass null in that position. Keys are upper-cased with the JVM
				// default locale, not the report locale; for example "businessUnit" becomes
				// "BUSINESSUNIT".
				TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "",  null, AVG_TOTAL_TITLE, "",
						                    resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",     locale), false, 1);
				columnList.add(cell1);

				TextValueCell cell2 = new TextValueCell("strategy".toUpperCase(),     "",  null, AVG_TOTAL_TITLE, "",
						                    resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt",         locale), false, 2);
				columnList.add(cell2);


				TextValueCell cell3 = new TextValueCell("alertType".toUpperCase(),    "",  null, null, "",
						                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",        locale), false, 3);
				columnList.add(cell3);

				TextValueCell cell4 = new TextValueCell("multiOrg".toUpperCase(),     "",  null, null, "",
	                                resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",         locale), false, 4);
				columnList.add(cell4);

				// The queue column appears only in the full report. It is the reason every later
				// number here is one higher than in the by-strategy branch.
				TextValueCell cell5 = new TextValueCell("queue".toUpperCase(),        "",  null, null, "",
	                                resourceBundleUtil.getString("fcm.reports.column.header.queue.txt",            locale), false, 5);
				columnList.add(cell5);


				NumberValueCell cell6 = new NumberValueCell("totalWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                resourceBundleUtil.getString("fcm.reports.column.header.totalworkunits.txt",     locale), 6);
				columnList.add(cell6);

				NumberValueCell cell7 = new NumberValueCell("scheduledWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                     resourceBundleUtil.getString("fcm.reports.column.header.scheduledworkunits.txt",     locale), 7);
				columnList.add(cell7);

				NumberValueCell cell8 = new NumberValueCell("prevDayWorkUnitCarryOver".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
						                    resourceBundleUtil.getString("fcm.reports.column.header.prevdayworkunitcarryover.txt", locale), 8);
				columnList.add(cell8);

				NumberValueCell cell9 = new NumberValueCell("workUnitOpportunities".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
			                                    resourceBundleUtil.getString("fcm.reports.column.header.workunitopportunities.txt", locale), 9);
				columnList.add(cell9);

				NumberValueCell cell10 = new NumberValueCell("newWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
		                                     resourceBundleUtil.getString("fcm.reports.column.header.newworkunits.txt",           locale), 10);
				 columnList.add(cell10);

				 NumberValueCell cell11 = new NumberValueCell("unscheduledWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
			                                     resourceBundleUtil.getString("fcm.reports.column.header.unscheduledworkunits.txt",   locale), 11);
				 columnList.add(cell11);

				 NumberValueCell cell12 = new NumberValueCell("scheduledActionedWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                       resourceBundleUtil.getString("fcm.reports.column.header.scheduledactionedworkunits.txt", locale), 12);
				columnList.add(cell12);

				// This rate uses NO_CALC, so its average and total positions show the
				// not-available label instead of a calculated value.
				NumberValueCell cell13 = new NumberValueCell("workUnitPenetrationRate".toUpperCase(), "percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "",
						                    resourceBundleUtil.getString("fcm.reports.column.header.workunitpenetrationrate.txt",    locale), 13);
				columnList.add(cell13);

				NumberValueCell cell14 = new NumberValueCell("unscheduledReviewedWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                       resourceBundleUtil.getString("fcm.reports.column.header.unscheduledreviewedworkunits.txt", locale), 14);
				columnList.add(cell14);

				NumberValueCell cell15 = new NumberValueCell("actionedWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
		                                       resourceBundleUtil.getString("fcm.reports.column.header.actionedworkunits.txt",          locale), 15);
				columnList.add(cell15);

				NumberValueCell cell16 = new NumberValueCell("resolvedWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                       resourceBundleUtil.getString("fcm.reports.column.header.resolvedworkunits.txt",          locale), 16);
				columnList.add(cell16);

				NumberValueCell cell17 = new NumberValueCell("workUnitResolvedRate".toUpperCase(), "percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "",
	                                         resourceBundleUtil.getString("fcm.reports.column.header.workunitresolvedrate.txt",       locale), 17);
				columnList.add(cell17);

				// Two-decimal pattern, e.g. a ratio of 3.456 shows as 3.46 in DecimalFormat
				// notation.
				NumberValueCell cell18 = new NumberValueCell("fpRatio".toUpperCase(), "decimal", "#0.00", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				                                 resourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt",                  locale), 18);
				columnList.add(cell18);

				NumberValueCell cell19 = new NumberValueCell("prevented".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
			                                 resourceBundleUtil.getString("fcm.reports.column.header.prevented.txt",                locale), 19);
				columnList.add(cell19);

				// Time columns use DateValueCell with the hours type but share the ###0 pattern
				// and the average/total calculation of the count columns.
				DateValueCell cell20 = new DateValueCell("totalTime".toUpperCase(), "hours", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
		                                 resourceBundleUtil.getString("fcm.reports.column.header.totalhours.txt",               locale), 20);
				columnList.add(cell20);

				NumberValueCell cell21 = new NumberValueCell("closedAlerts".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
						                 resourceBundleUtil.getString("fcm.reports.column.header.closedalerts.txt",             locale), 21);
				columnList.add(cell21);

				NumberValueCell cell22 = new NumberValueCell("nextDayWorkUnitCarryOver".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                       resourceBundleUtil.getString("fcm.reports.column.header.nextdayworkunitcarryover.txt", locale), 22);
				columnList.add(cell22);

				DateValueCell cell23 = new DateValueCell("alertMovement".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                       resourceBundleUtil.getString("fcm.reports.column.header.alertmovement.txt",             locale), 23);
				columnList.add(cell23);

				// The request attribute "callResultList" must be set before this runs. If it is
				// absent, callResult is null and size() throws NullPointerException. Each map must
				// hold RESULT_ID as an Integer and RESULT_NAME as a String, or the casts throw
				// ClassCastException. An empty list gives only the fixed columns.
				List<Map> callResult = (List<Map>)req.getAttribute("callResultList");
				// Numbering continues after the 23 fixed columns. With three call results, they
				// get 24, 25 and 26.
				int cellNum = 23;
				for (int i = 0; i < callResult.size(); i++) {
					Map callResultMap = (Map)callResult.get(i);

					cellNum++;
					Integer resultID  = (Integer) callResultMap.get("RESULT_ID");
					String resultName = (String) callResultMap.get("RESULT_NAME");

					// The key is "COUNT_" plus the id, e.g. id 7 gives COUNT_7. A missing
					// RESULT_ID gives COUNT_null. The header is the result name as stored, not a
					// bundle lookup, so it is not localised here.
					NumberValueCell cell = new NumberValueCell("COUNT_" + resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName , cellNum);
					columnList.add(cell);
				}

				return columnList;
			}

			// The by-strategy report has the same columns as the full report minus queue, so each
			// fixed column number is one lower and 22 fixed columns precede the call results.
			if ("viewWUFSRByStrategy".equals( reports[reportNumber] )) {

				List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

				TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "",  null, AVG_TOTAL_TITLE, "",
                                    resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",     locale), false, 1);
				columnList.add(cell1);

				TextValueCell cell2 = new TextValueCell("strategy".toUpperCase(),     "",  null, AVG_TOTAL_TITLE, "",
                                    resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt",         locale), false, 2);
				columnList.add(cell2);


				TextValueCell cell3 = new TextValueCell("alertType".toUpperCase(),    "",  null, null, "",
                                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",        locale), false, 3);
				columnList.add(cell3);

				TextValueCell cell4 = new TextValueCell("multiOrg".toUpperCase(),     "",  null, null, "",
                                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",         locale), false, 4);
				columnList.add(cell4);


				NumberValueCell cell5 = new NumberValueCell("totalWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                                    resourceBundleUtil.getString("fcm.reports.column.header.totalworkunits.txt",     locale), 5);
				columnList.add(cell5);

				NumberValueCell cell6 = new NumberValueCell("scheduledWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                     resourceBundleUtil.getString("fcm.reports.column.header.scheduledworkunits.txt",     locale), 6);
				columnList.add(cell6);

				NumberValueCell cell7 = new NumberValueCell("prevDayWorkUnitCarryOver".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                    resourceBundleUtil.getString("fcm.reports.column.header.prevdayworkunitcarryover.txt", locale), 7);
				columnList.add(cell7);

				NumberValueCell cell8 = new NumberValueCell("workUnitOpportunities".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
		                                    resourceBundleUtil.getString("fcm.reports.column.header.workunitopportunities.txt", locale), 8);
				columnList.add(cell8);

				NumberValueCell cell9 = new NumberValueCell("newWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                                     resourceBundleUtil.getString("fcm.reports.column.header.newworkunits.txt",           locale), 9);
				 columnList.add(cell9);

				 NumberValueCell cell10 = new NumberValueCell("unscheduledWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                                     resourceBundleUtil.getString("fcm.reports.column.header.unscheduledworkunits.txt",   locale), 10);
				 columnList.add(cell10);

				 NumberValueCell cell11 = new NumberValueCell("scheduledActionedWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                       resourceBundleUtil.getString("fcm.reports.column.header.scheduledactionedworkunits.txt", locale), 11);
				columnList.add(cell11);

				NumberValueCell cell12 = new NumberValueCell("workUnitPenetrationRate".toUpperCase(), "percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "",
                                    resourceBundleUtil.getString("fcm.reports.column.header.workunitpenetrationrate.txt",  locale), 12);
				columnList.add(cell12);

				NumberValueCell cell13 = new NumberValueCell("unscheduledReviewedWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                       resourceBundleUtil.getString("fcm.reports.column.header.unscheduledreviewedworkunits.txt", locale), 13);
				columnList.add(cell13);

				NumberValueCell cell14 = new NumberValueCell("actionedWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
		                                       resourceBundleUtil.getString("fcm.reports.column.header.actionedworkunits.txt",          locale), 14);
				columnList.add(cell14);

				NumberValueCell cell15 = new NumberValueCell("resolvedWorkUnits".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                       resourceBundleUtil.getString("fcm.reports.column.header.resolvedworkunits.txt",          locale), 15);
				columnList.add(cell15);

				NumberValueCell cell16 = new NumberValueCell("workUnitResolvedRate".toUpperCase(), "percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "",
	                                         resourceBundleUtil.getString("fcm.reports.column.header.workunitresolvedrate.txt",       locale), 16);
				columnList.add(cell16);

				// Same #0.00 pattern as the full report's fpRatio column, with an empty type
				// string passed here.
				NumberValueCell cell17 = new NumberValueCell("fpRatio".toUpperCase(), "", "#0.00", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
		                                 resourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt",                  locale), 17);
				columnList.add(cell17);

				NumberValueCell cell18 = new NumberValueCell("prevented".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
		                                 resourceBundleUtil.getString("fcm.reports.column.header.prevented.txt",                locale), 18);
				columnList.add(cell18);

				DateValueCell cell19 = new DateValueCell("totalTime".toUpperCase(), "hours", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
		                                 resourceBundleUtil.getString("fcm.reports.column.header.totalhours.txt",               locale), 19);
				columnList.add(cell19);

				NumberValueCell cell20 = new NumberValueCell("closedAlerts".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                                      resourceBundleUtil.getString("fcm.reports.column.header.closedalerts.txt",             locale), 20);
				columnList.add(cell20);

				NumberValueCell cell21 = new NumberValueCell("nextDayWorkUnitCarryOver".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                      resourceBundleUtil.getString("fcm.reports.column.header.nextdayworkunitcarryover.txt", locale), 21);
				columnList.add(cell21);

				DateValueCell cell22 = new DateValueCell("alertMovement".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
	                                      resourceBundleUtil.getString("fcm.reports.column.header.alertmovement.txt",             locale), 22);
				columnList.add(cell22);

				// Same preconditions as the full report: "callResultList" must be present and each
				// entry must carry an Integer RESULT_ID and a String RESULT_NAME.
				List<Map> callResult = (List<Map>)req.getAttribute("callResultList");
				// Starts from 22 because queue is absent, so the first call-result column is
				// numbered 23.
				int cellNum = 22;
				for (int i = 0; i < callResult.size(); i++) {
					Map callResultMap = (Map)callResult.get(i);

					cellNum++;
					Integer resultID  = (Integer) callResultMap.get("RESULT_ID");
					String resultName = (String) callResultMap.get("RESULT_NAME");

					NumberValueCell cell = new NumberValueCell("COUNT_" + resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName , cellNum);
					columnList.add(cell);
				}

				return columnList;
			}

			// Reached when reports[reportNumber] names neither report. Callers receive null, not
			// an empty list.
			return null;
	}
}
