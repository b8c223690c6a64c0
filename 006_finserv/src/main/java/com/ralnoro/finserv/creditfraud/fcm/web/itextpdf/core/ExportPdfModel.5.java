package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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

/**
 * Builds the column definitions that drive PDF report export. Each cell gets its column key,
 * format, summary-row settings, localized header text and a 1-based position as its last argument.
 */
@SuppressWarnings({"rawtypes", "unchecked", "unused"})
public class ExportPdfModel {

	//i18n
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();		
	private Locale locale;




	// Returns the column list for the report named by reports[i], or null when that name is
	// neither "viewFullFSR" nor "viewFSRByStrategy". Callers must handle the null.
	private List getFraudSummary(HttpServletRequest req, int i, String[] reports) {
		// Built on each call so that header labels follow the current locale. The first slot holds
		// the average label and the second the total label.
		String[] AVG_TOTAL_TITLE = { 
				resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),		resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale) 
		};
		// Both slots hold the not-available text. Percent and ratio columns pass this in the place
		// where count columns pass AVG_TOTAL_CALC.
		String[] NO_CALC = {resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale), resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)};

		// Fixed columns come first, at positions 1 to 17. Call-result columns follow, then
		// fpRatio, prevented and totalTime.
		if("viewFullFSR".equals(reports[i])){
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
			TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "", null,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),false,1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("strategy".toUpperCase(), "", null,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale),false,2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("alertType".toUpperCase(), "", null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale),false,3);
			columnList.add(cell3);
			TextValueCell cell4 = new TextValueCell("multiOrg".toUpperCase(), "", null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale),false,4);
			columnList.add(cell4);
			TextValueCell cell5 = new TextValueCell("queue".toUpperCase(), "", null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale),false,5);
			columnList.add(cell5);

			// Count columns use "###0", so they show no grouping separator and no decimals.
			NumberValueCell cell6 = new NumberValueCell("totalAlerts".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.totalalerts.txt", locale),6);
			columnList.add(cell6);
			NumberValueCell cell7 = new NumberValueCell("scheduled".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.scheduled.txt", locale),7);
			columnList.add(cell7);
			NumberValueCell cell8 = new NumberValueCell("carryOver".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.carryover.txt", locale),8);
			columnList.add(cell8);
			NumberValueCell cell9 = new NumberValueCell("newAlerts".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.newalerts.txt", locale),9);
			columnList.add(cell9);
			NumberValueCell cell10 = new NumberValueCell("unscheduled".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.unscheduled.txt", locale),10);
			columnList.add(cell10);
			NumberValueCell cell11 = new NumberValueCell("scheduledReviewed".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.scheduledreviewed.txt", locale),11);
			columnList.add(cell11);
			NumberValueCell cell12= new NumberValueCell("penetration".toUpperCase(), "percent","#0.0%",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.penetration.txt", locale),12);
			columnList.add(cell12);
			NumberValueCell cell13 = new NumberValueCell("unscheduledReviewed".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.unscheduledreviewed.txt", locale),13);
			columnList.add(cell13);
			NumberValueCell cell14 = new NumberValueCell("actioned".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale),14);
			columnList.add(cell14);
			NumberValueCell cell15 = new NumberValueCell("resolved".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", locale),15);
			columnList.add(cell15);	
			NumberValueCell cell16 = new NumberValueCell("resolvedRate".toUpperCase(), "percent","#0.0%",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.resolvedrate.txt", locale),16);
			columnList.add(cell16);
			NumberValueCell cell17 = new NumberValueCell("analystActions".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.analystactions.txt", locale),17);
			columnList.add(cell17);

			// The "callResultList" request attribute must be set. A missing attribute makes
			// callResult.size() throw NullPointerException. Each entry must hold an Integer under
			// RESULT_ID, or the cast fails.
			List<Map> callResult = (List)req.getAttribute("callResultList");
			// Starts at the last fixed position, so the first call result lands at 18. With 3
			// results, fpRatio is 21, prevented 22 and totalTime 23. With an empty list, fpRatio
			// is 18.
			int cellNum = 17;
			for(int index=0;index<callResult.size(); index++){
				Map callResultMap = callResult.get(index);
				cellNum++;
				Integer resultID = (Integer)callResultMap.get("RESULT_ID");
				String resultName = (String)callResultMap.get("RESULT_NAME");
				// The column key is built from the result id, so each id must be unique. A null id
				// yields the key "COUNT_null". RESULT_NAME is used directly as the header, without
				// a resource lookup.
				NumberValueCell cell = new NumberValueCell("COUNT_"+resultID, "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resultName,cellNum);
				columnList.add(cell);
			}	

			// Advances past the last call-result column, so positions stay contiguous.
			cellNum++;
			NumberValueCell FP =new NumberValueCell("fpRatio".toUpperCase(), "","#0.00",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt", locale),cellNum);
			columnList.add(FP);
			cellNum++;

			NumberValueCell PREVENTED = new NumberValueCell("prevented".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.prevented.txt", locale),cellNum);
			columnList.add(PREVENTED);
			cellNum++;

			DateValueCell TOTALTIME =new DateValueCell("totalTime".toUpperCase(), "hours","###0",null,PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.totalhours.txt", locale),cellNum);
			columnList.add(TOTALTIME);
			return columnList;
		}
		else if("viewFSRByStrategy".equals(reports[i])){
			// This report has no queue column. Every count column therefore sits one position
			// earlier than in the full report, and the numbering restarts at 5.
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

			TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "", null,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),false,1);
			columnList.add(cell1);
			// Unlike the full report, the header text is passed in the slot that is empty for
			// other columns.
			TextValueCell cell2 = new TextValueCell("strategy".toUpperCase(), "", null,AVG_TOTAL_TITLE,resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale),resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale),false,2);
			columnList.add(cell2);
			// alertType and multiOrg take their values from request parameters of the same name. A
			// missing parameter passes null.
			TextValueCell cell3 = new TextValueCell("alertType".toUpperCase(), "", null,null,req.getParameter("alertType"),resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale),false,3);
			columnList.add(cell3);
			TextValueCell cell4 = new TextValueCell("multiOrg".toUpperCase(), "", null,null,req.getParameter("multiOrg"),resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale),false,4);
			columnList.add(cell4);

			NumberValueCell cell5 = new NumberValueCell("totalAlerts".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.totalalerts.txt", locale),5);
			columnList.add(cell5);
			NumberValueCell cell6 = new NumberValueCell("scheduled".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.scheduled.txt", locale),6);
			columnList.add(cell6);
			NumberValueCell cell7 = new NumberValueCell("carryOver".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.carryover.txt", locale),7);
			columnList.add(cell7);
			NumberValueCell cell8 = new NumberValueCell("newAlerts".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.newalerts.txt", locale),8);
			columnList.add(cell8);
			NumberValueCell cell9 = new NumberValueCell("unscheduled".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.unscheduled.txt", locale),9);
			columnList.add(cell9);
			NumberValueCell cell10= new NumberValueCell("scheduledReviewed".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.scheduledreviewed.txt", locale),10);
			columnList.add(cell10);
			NumberValueCell cell11= new NumberValueCell("penetration".toUpperCase(), "percent","#0.0%",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.penetration.txt", locale),11);
			columnList.add(cell11);
			NumberValueCell cell12 = new NumberValueCell("unscheduledReviewed".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.unscheduledreviewed.txt", locale),12);
			columnList.add(cell12);
			NumberValueCell cell13 = new NumberValueCell("actioned".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale),13);
			columnList.add(cell13);			
			// Resolved uses "##0.0" here, while the full report uses "###0".
			NumberValueCell cell14 = new NumberValueCell("resolved".toUpperCase(), "","##0.0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", locale),14);
			columnList.add(cell14);
			NumberValueCell cell15 = new NumberValueCell("resolvedRate".toUpperCase(), "percent","#0.0%",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.resolvedrate.txt", locale),15);
			columnList.add(cell15);
			NumberValueCell cell16 = new NumberValueCell("analystActions".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.analystactions.txt", locale),16);
			columnList.add(cell16);

			List<Map> callResult = (List)req.getAttribute("callResultList");
			// Matches the last fixed position of this report (analystActions at 16), so the first
			// call result lands at 17.
			int cellNum = 16;
			for(int index=0;index<callResult.size(); index++){
				Map callResultMap = callResult.get(index);
				cellNum++;
				Integer resultID = (Integer)callResultMap.get("RESULT_ID");
				String resultName = (String)callResultMap.get("RESULT_NAME");
				NumberValueCell cell = new NumberValueCell("COUNT_"+resultID, "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resultName,cellNum);
				columnList.add(cell);
			}	

			cellNum++;
			NumberValueCell FP = new NumberValueCell("fpRatio".toUpperCase(), "","#0.00",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt", locale),cellNum);
			columnList.add(FP);
			cellNum++;

			NumberValueCell PREVENTED = new NumberValueCell("prevented".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.prevented.txt", locale),cellNum);
			columnList.add(PREVENTED);
			cellNum++;

			// The format is empty here, while the full report uses "###0" for the same column.
			DateValueCell TOTALTIME = new DateValueCell("totalTime".toUpperCase(), "hours","",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.totalhours.txt", locale),cellNum);
			columnList.add(TOTALTIME);

			return columnList;
		}


		return null;
	}


	// Builds the columns of the individual call history report. Unlike the summary reports, column
	// keys here keep their mixed case.
	private List getIndividualCallHistory(HttpServletRequest req, ReportForm repFrm, int i, String[] reports) {
		String[] AVG_TOTAL_TITLE = { 
				resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),		resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale) 
		};
		// Used for the score columns. The average label is kept, and the total label is replaced
		// by the not-available text.
		String[] AVG_NA_CALC = { 
				resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),	resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale) 
		};

		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		TextValueCell cell1 = new TextValueCell("strategy", "", null,null, "",resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale),false,1);
		columnList.add(cell1);
		TextValueCell cell2 = new TextValueCell("alertType", "", null,null, "",resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale),false,2);
		columnList.add(cell2);
		TextValueCell cell3 = new TextValueCell("multiOrg", "", null,null, "",resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale),false,3);
		columnList.add(cell3);
		TextValueCell cell4 = new TextValueCell("queue", "", null,null, "",resourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale),false,4);
		columnList.add(cell4);

		// Both date cells take the time zone from the "tz" request parameter. One cell keeps the
		// date part and the other the time part of the same timestamp.
		DateValueCell cell5 = new DateValueCell("callDate", "localTime",req.getParameter("tz"),"timestamp,date",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.calldate.txt", locale),5);
		columnList.add(cell5);

		DateValueCell cell6 = new DateValueCell("startTime", "localTime",req.getParameter("tz"),"timestamp,time",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.starttime.txt", locale),6);
		columnList.add(cell6);

		DateValueCell cell7 = new DateValueCell("totalTime", "hours","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.totaltime.txt", locale),7);
		columnList.add(cell7);

		TextValueCell cell8 = new TextValueCell("callResult", "", null,null, "",resourceBundleUtil.getString("fcm.reports.column.header.callresult.txt", locale),false,8);
		columnList.add(cell8);
		TextValueCell cell9 = new TextValueCell("fraudType", "", null,null, "",resourceBundleUtil.getString("fcm.reports.column.header.fraudtype.txt", locale),false,9);
		columnList.add(cell9);
		TextValueCell cell10 = new TextValueCell("analyst", "", null,null, "",resourceBundleUtil.getString("fcm.reports.column.header.analyst.txt", locale),false,10);
		columnList.add(cell10);
		TextValueCell cell11 = new TextValueCell("supervisor", "", null,null, "",resourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt", locale),false,11);
		columnList.add(cell11);
		TextValueCell cell12 = new TextValueCell("team", "", null,null, "",resourceBundleUtil.getString("fcm.reports.column.header.team.txt", locale),false,12);
		columnList.add(cell12);	

		// Must not be null, because the loop reads its length. An empty array adds no score
		// columns, and lagTime then takes position 13.
		String[] scoreMulti = repFrm.getScoreMulti();

		// Score columns start right after team, at position 12.
		int cellNum = 13;

		for(int ii=0;ii<scoreMulti.length;ii++){
			String score = scoreMulti[ii];
			String fraudScore = "fraudScore";
			// Only the final character of each entry is used. "score2" becomes column fraudScore2
			// with header key fcm.reports.column.header.highscore2.txt. An empty entry makes
			// substring(-1) throw. "score12" maps to the same column as "score2".
			String scoreNum = score.substring(score.length()-1); 
			String label = "highScore"+scoreNum;

			fraudScore += scoreNum;
			NumberValueCell cell13 = new NumberValueCell(fraudScore, "", "###0",null,AVG_NA_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header."+label.toLowerCase()+".txt", locale),cellNum);
			columnList.add(cell13);
			cellNum++;
		}

		// Takes the position right after the last score column. With two scores, that is 15.
		DateValueCell cell14 = new DateValueCell("lagTime", "dhms","",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"lag_dhms",resourceBundleUtil.getString("fcm.reports.column.header.lagtime.txt", locale),cellNum);
		columnList.add(cell14);

		// Reuses cellNum without incrementing it, so this cell receives the same position value as
		// lagTime.
		TextValueCell cell15 = new TextValueCell("actionTaken","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.actiontaken.txt", locale),false,cellNum);
		columnList.add(cell15);

		return columnList;
	}


}
