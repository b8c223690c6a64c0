package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.DateValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.MaskedIdValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.PdfExportCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.servlet.http.HttpServletRequest;

/**
 * Each method returns the ordered column layout for one report's PDF export. A column pairs a data
 * field name with a format and a localized header.
 */
public class ExportPdfModel 
{

	private Locale locale;
	/**
	 * Read once per instance and shared by every currency column, so all currency amounts in a
	 * report use the same pattern.
	 */
	private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");
	/**
	 * Every header text in this class is looked up through this bundle with the instance locale.
	 */
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	
	/**
	 * Set the PDF rendering for Alerts Score By Band
	 */
	private List getAlertsScoreBand(HttpServletRequest req, int reportNumber, String[] reports) {
		// A new list is built on each call, so a caller may change it without affecting later
		// exports.
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		PdfExportCell cell;		
		// The header is localized, while the 24 hourly headers below are fixed "HH:00" text and
		// stay the same in every locale.
		cell = new TextValueCell("scoreRange", "", null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.scorerange.txt", locale),false,1);columnList.add(cell);		
		// In DecimalFormat pattern syntax "###0" prints whole numbers with no grouping and at
		// least one digit, so 1234 shows as "1234" and 0 as "0".
		cell = new NumberValueCell("CNT_INTERVAL1", "", "###0", null, null, null,"","01:00",2);columnList.add(cell);		
		cell = new NumberValueCell("CNT_INTERVAL2", "", "###0", null, null, null,"","02:00",3);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL3", "", "###0", null, null, null,"","03:00",4);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL4", "", "###0", null, null, null,"","04:00",5);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL5", "", "###0", null, null, null,"","05:00",6);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL6", "", "###0", null, null, null,"","06:00",7);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL7", "", "###0", null, null, null,"","07:00",8);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL8", "", "###0", null, null, null,"","08:00",9);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL9", "", "###0", null, null, null,"","09:00",10);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL10", "", "###0", null, null, null,"","10:00",11);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL11", "", "###0", null, null, null,"","11:00",12);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL12", "", "###0", null, null, null,"","12:00",13);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL13", "", "###0", null, null, null,"","13:00",14);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL14", "", "###0", null, null, null,"","14:00",15);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL15", "", "###0", null, null, null,"","15:00",16);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL16", "", "###0", null, null, null,"","16:00",17);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL17", "", "###0", null, null, null,"","17:00",18);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL18", "", "###0", null, null, null,"","18:00",19);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL19", "", "###0", null, null, null,"","19:00",20);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL20", "", "###0", null, null, null,"","20:00",21);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL21", "", "###0", null, null, null,"","21:00",22);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL22", "", "###0", null, null, null,"","22:00",23);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL23", "", "###0", null, null, null,"","23:00",24);columnList.add(cell);
		cell = new NumberValueCell("CNT_INTERVAL24", "", "###0", null, null, null,"","24:00",25);columnList.add(cell);
		// The total header is localized, unlike the hour headers.
		cell = new NumberValueCell("total", "", "###0", null, null, null,"",resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale),26);columnList.add(cell);
		
		return columnList;
    }
	
	
	/**
	 * Set the PDF rendering for False Positive Ratio
	 */
	private List getFalsePositives(HttpServletRequest req, int reportNumber, String[] reports) {
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		PdfExportCell cell;	
		cell = new  TextValueCell("fraudTypeDesc", null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.fraudtypedesc.txt", locale), false,1);columnList.add(cell);
		cell = new NumberValueCell("fraudTypeCnt", "", "###0", null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.fraudtypecnt.txt", locale),2);columnList.add(cell);
		cell = new DateValueCell("reportDate", "localTime", "0","date,date",null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.date.txt", locale),3);columnList.add(cell);
		cell = new TextValueCell("businessUnit", "",null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.businessunitname.txt", locale), false,4);columnList.add(cell);
		cell = new TextValueCell("strategy", "",null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.strategyname.txt", locale), false,5);columnList.add(cell);
		cell = new TextValueCell("queue", "",null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.queuename.txt", locale), false,6);columnList.add(cell);
		cell = new TextValueCell("ruleName", "",null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.rulename.txt", locale), false,7);columnList.add(cell);
		cell = new TextValueCell("ruleId", "",null, null, "",  resourceBundleUtil.getString("fcm.reports.column.header.ruleid.txt", locale), false,8);columnList.add(cell);
		cell = new TextValueCell("multiOrg", null,null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.multiorgname.txt", locale), false,9);columnList.add(cell);
		cell = new NumberValueCell("alertsGen", "", "###0", null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.alertgencount.txt", locale),10);columnList.add(cell);
		cell = new NumberValueCell("confFraud", "", "###0", null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.conffraud.txt", locale),11);columnList.add(cell);
		cell = new NumberValueCell("notConfFraud", "", "###0", null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.notconffraud.txt", locale),12);columnList.add(cell);
		cell = new NumberValueCell("pendActioned", "", "###0", null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.pendactioned.txt", locale),13);columnList.add(cell);
		cell = new NumberValueCell("outstandingNotActioned", "", "###0", null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.outstandingnotactioned.txt", locale),14);columnList.add(cell);
		// In DecimalFormat pattern syntax the % suffix multiplies by 100, so a stored 0.125 prints
		// as "12.5%". The value must therefore be a fraction, not a percentage already.
		cell = new NumberValueCell("pendingPct", "percent", "#0.0%", null, null, null,"",resourceBundleUtil.getString("fcm.reports.column.header.pendingpct.txt", locale),15);columnList.add(cell);
		cell = new NumberValueCell("resolvedFPRatio", "", "###0", null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.resolvedfpratio.txt", locale),16);columnList.add(cell);
		cell = new NumberValueCell("FPRatio", "", "###0", null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt", locale),17);columnList.add(cell);
		
		return columnList;
    }
		
	/**
	 * Set the PDF rendering for Systems Performance
	 */
	private List getSystemPerformance(HttpServletRequest req, int reportNumber, String[] reports) {
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		PdfExportCell cell;	
	      cell = new TextValueCell("alertType", "", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.alerttypename.txt", locale), false, 1);columnList.add(cell);
	      cell = new DateValueCell("reportDate", "localTime", "0", "date,date", null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.reportdate.txt", locale),2);columnList.add(cell);
          cell = new TextValueCell("strategy", "", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.strategyname.txt", locale), false, 3);columnList.add(cell);
          cell = new TextValueCell("queue", "", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.queuename.txt", locale), false, 4);columnList.add(cell);
          cell = new TextValueCell("ruleName", "", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.rulename.txt", locale), false, 5);columnList.add(cell);
          cell = new TextValueCell("ruleId", "", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.ruleid.txt", locale), false, 6);columnList.add(cell);
          cell = new TextValueCell("businessUnit", "", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.businessunitname.txt", locale), false, 7);columnList.add(cell);
          cell = new TextValueCell("multiOrg", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.multiorgname.txt", locale), false, 8);columnList.add(cell);
          cell = new TextValueCell("resultName", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.resultname.txt", locale), false, 9);columnList.add(cell);
          // Currency columns use the configured system pattern instead of a fixed one, so a change
          // to that property changes every amount shown here.
          cell = new NumberValueCell("availCredit", "currency", currencyFormat, null, null, null,"",resourceBundleUtil.getString("fcm.reports.column.header.avlcrdatcrt.txt", locale),10);columnList.add(cell);
          cell = new NumberValueCell("gainBlockToClose", "currency", currencyFormat, null, null, null,"",resourceBundleUtil.getString("fcm.reports.column.header.gainblocktoclose.txt", locale),11);columnList.add(cell);
          cell = new NumberValueCell("nonFraudCnt", "", "###0", null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.nonfraudcnt.txt", locale),12);columnList.add(cell);
          cell = new TextValueCell("otherFraudCnt", null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.otherfraudcnt.txt", locale),false,13);columnList.add(cell);

		return columnList;
    }
	
	/**
	 * Set the PDF rendering for Fraudulent Transactions
	 */
	private List getFraudulentTransactions(final HttpServletRequest req, ReportForm repFrm, final int reportNumber, final String[] reports) throws ApplicationException {
		// This runs before the columns are built because the masked entity column below reads the
		// request attribute "mask".
		MaskingWebUtil.configureRequest(req);
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		PdfExportCell cell;	
		// The columns are added in the order the PDF shows them, so inserting one means
		// renumbering the trailing integers after it.
		cell = new DateValueCell("reportDate", "localTime", "0", "date,date", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.reportdate.txt", locale), 1);columnList.add(cell);
		cell = new TextValueCell("strategy", "", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.strategyname.txt", locale), false, 2);columnList.add(cell);
		cell = new TextValueCell("queue", "", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.queuename.txt", locale), false, 3);columnList.add(cell);
		cell = new TextValueCell("ruleName", "", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.rulename.txt", locale), false, 4);columnList.add(cell);
		cell = new TextValueCell("ruleId", "", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.ruleid.txt", locale), false, 5);columnList.add(cell);
		cell = new TextValueCell("alertType", "", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.alerttypename.txt", locale), false, 6);columnList.add(cell);
		cell = new TextValueCell("businessUnit", "", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.businessunitname.txt", locale), false, 7);columnList.add(cell);
		cell = new TextValueCell("multiOrg", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.multiorgname.txt", locale), false, 8);columnList.add(cell);

		// The header key of the score column ends with the last character of the selected score
		String score = repFrm.getScoreSingle()[0];
		// Only the last character of the first selected score is used, so "score3" gives key
		// "fcm.reports.column.header.createscore3.txt" and "score12" also ends in "2". A null or
		// empty score array, a null first element or an empty string throws here, before any
		// column is built.
		String scoreNum = score.substring(score.length()-1);
		cell = new NumberValueCell("createScore", "", "###0", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.createscore" + scoreNum + ".txt",locale), 9);columnList.add(cell);
		// Boolean.valueOf turns a missing "mask" attribute into false and is true only for "true"
		// in any letter case. An attribute that is not a String fails the cast with
		// ClassCastException.
		cell = new MaskedIdValueCell("entity", "",null,null,Boolean.valueOf((String)req.getAttribute("mask")), "",resourceBundleUtil.getString("fcm.reports.column.header.entity.txt", locale),false,10);columnList.add(cell);
		// Transaction date and time take the "tz" request parameter, which is null when the
		// request does not carry it. Report date columns always pass the fixed "0".
		cell = new DateValueCell("tranDate", "localTime", req.getParameter("tz"), "date,date", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.trandate.txt", locale), 11);columnList.add(cell);
		// Same time zone source as the transaction date, so both columns always use one zone. The
		// "time,date" pair differs from the date column's "date,date".
		cell = new DateValueCell("tranTime", "localTime", req.getParameter("tz"), "time,date", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.trantime.txt", locale), 12);columnList.add(cell);
		cell = new NumberValueCell("tranAmount", "currency", currencyFormat, null, null, null,"", resourceBundleUtil.getString("fcm.reports.column.header.tranamount.txt", locale), 13);columnList.add(cell);
		
		cell = new TextValueCell("merName", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.mername.txt", locale), false, 14);columnList.add(cell);
		cell = new TextValueCell("merCity", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.mercity.txt", locale), false, 15);columnList.add(cell);
		cell = new TextValueCell("merCountry", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.mercountry.txt", locale), false, 16);columnList.add(cell);
		cell = new TextValueCell("fraudType", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.fraudtype.txt", locale), false, 18);columnList.add(cell);
		cell = new TextValueCell("posCode", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.poscode.txt", locale), false, 19);columnList.add(cell);
		cell = new TextValueCell("authDecision", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.authdecision.txt", locale), false, 20); columnList.add(cell);
		cell = new NumberValueCell("avlCrdAtCrt", "currency", currencyFormat, null, null, null,"",resourceBundleUtil.getString("fcm.reports.column.header.avlcrdatcrt.txt", locale),21);columnList.add(cell);
		cell = new NumberValueCell("lossCrtToClose", "currency", currencyFormat, null, null, null,"",resourceBundleUtil.getString("fcm.reports.column.header.losscrttoclose.txt", locale),22);columnList.add(cell);
		cell = new NumberValueCell("lossOpenToClose", "currency", currencyFormat, null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.lossopentoclose.txt", locale), 23);columnList.add(cell);
		cell = new NumberValueCell("lossCrtToOpen", "currency", currencyFormat, null, null, null,"",resourceBundleUtil.getString("fcm.reports.column.header.losscrttoopen.txt", locale),24);columnList.add(cell);
		cell = new NumberValueCell("gainBlockToClose", "currency", currencyFormat, null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.gainblocktoclose.txt", locale), 25);columnList.add(cell);
		cell = new TextValueCell("verifyResult", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.verifyresult.txt", locale), false, 26);columnList.add(cell);
		cell = new TextValueCell("agentBlock", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.agentblock.txt", locale), false, 27);columnList.add(cell);
		cell = new TextValueCell("agentCF", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.agentcf.txt", locale), false, 28);columnList.add(cell);
		
		return columnList;
    }
	
}
