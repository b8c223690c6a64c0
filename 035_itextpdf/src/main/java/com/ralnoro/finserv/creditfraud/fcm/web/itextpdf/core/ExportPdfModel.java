/*
 * Streams one report as a landscape A4 PDF straight into the HTTP response. The request
 * constructor does all the work in order: it binds a PdfWriter to the response stream, hands a
 * header table to a page event, reserves header space with blank lines, sets the footer, opens the
 * document, lets renderTableBody add at most one table, and closes it. renderTableBody picks a
 * report name by the request's reportNumber index and maps it to a column builder. It then pairs
 * those column definitions with the data list at the same index of the report list. The builders
 * share the locales field for localized column headers and the currencyFormat read from system
 * configuration.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.DateValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.MaskedIdValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.PdfExportCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the PDF export of the reports: sets up the document with its header
 * and footer, picks the report to render from the request, and creates the
 * column definitions for each report view.
 */
public class ExportPdfModel {
	/**
	 * Per-instance logger; both catch blocks log only the exception message, not the stack trace.
	 */
	private final Log log = LogFactory.getLog(ExportPdfModel.class);
	private static final String AGENTS_HDR = "Agents";
	private static final String MULTI_ORG_HDR = "Multi Org";
	private static final String SUPERVISORS_HDR = "Supervisors";
	private static final String QUEUES_HDR = "Queues";
	private static final String GROUPS_HDR = "Groups";
	private static final String STRATEGIES_HDR = "Strategies";
	private static final String BUSINESSUNIT_HDR = "Business Unit";
	private static final String RULE_HDR = "Rules";
	private static final String RULE_STATE_HDR = "Rule State";
	private static final String NEW_LINE = "\n";
	/**
	 * Report names compared in renderTableBody against the selected entry of the report list; each
	 * name, or group of names, selects one column builder.
	 */
	private static final String VIEW_TRANS_BY_COUNTRY = "viewTransByCountry";
	private static final String VIEW_TEMP_BLOCKED = "viewTempBlocked";
	private static final String VIEW_CONTACTS_BY_TEAM = "viewContactsByTeam";
	private static final String VIEW_CONTACTS_BY_SUPERVISOR = "viewContactsBySupervisor";
	private static final String VIEW_CONTACTS_BY_AGENT = "viewContactsByAgent";
	private static final String VIEW_DAILY_FRAUD = "viewDailyFraud";
	private static final String VIEW_CALL_CONTROL_SUP = "viewCallControlSup";
	private static final String VIEW_CALL_CONTROL_AGENT_VIEW = "viewCallControlAgentView";
	private static final String VIEW_CALL_CONTROL = "viewCallControl";
	private static final String VIEW_SCHED_AVAIL_INVENTORY = "viewSchedAvailInventory";
	private static final String VIEW_NEW_AVAIL_INVENTORY = "viewNewAvailInventory";
	private static final String VIEW_IVR_ALERTS = "viewIvrAlerts";
	private static final String VIEW_IVR_ALERTS_BY_QUEUE = "viewIvrAlertsByQueue";
	private static final String VIEW_IVR_ALERTS_BY_ALERT_ID = "viewIvrAlertsByAlertId";
	private static final String VIEW_FPFRAUD_TYPE = "viewFPFraudType";
	private static final String VIEW_FPBY_STRATEGY = "viewFPByStrategy";
	private static final String VIEW_FULL_FP = "viewFullFP";
	private static final String VIEW_NEW_CASES_SCHED_BY_STRATEGY = "viewNewCasesSchedByStrategy";
	private static final String VIEW_NEW_CASES_SCHED_FULL = "viewNewCasesSchedFull";
	private static final String VIEW_WUFSRBY_STRATEGY = "viewWUFSRByStrategy";
	private static final String VIEW_FULL_WUFSR = "viewFullWUFSR";
	private static final String VIEW_FSRBY_STRATEGY = "viewFSRByStrategy";
	private static final String VIEW_FULL_FSR = "viewFullFSR";
	private static final String VIEW_IND_CALL_HIST = "viewIndCallHist";
	private static final String VIEW_FRAUD_TYPE = "viewFraudType";
	private static final String VIEW_STRATEGY_FRAUD_TYPE = "viewStrategyFraudType";
	private static final String VIEW_STRATEGY_QUEUE_ACCOUNT = "viewStrategyQueueAccount";
	private static final String VIEW_FRAUD_ACCOUNT = "viewFraudAccount";
	private static final String VIEW_AGENT_TIME_SUMMARY = "viewAgentTimeSummary";
	private static final String VIEW_AGENT_TIME = "viewAgentTime";
	private static final String VIEW_HOURLY_CALL = "viewHourlyCall";
	private static final String VIEW_RULES_FIRED = "viewRulesFired";
	private static final String VIEW_DETAILED_RULES_FIRED = "viewDetailedRulesFired";
	private static final String VIEW_ALERTS_SCORE_BAND = "viewAlertsScoreBand";
	private static final String VIEW_ALERTS_SCORE_BAND_SUMMARY = "viewAlertsScoreBandSummary";
	private static final int MAX_VALUES = 10;
	/**
	 * Number of blank lines reserved in the document header; it starts at 0, and the constructor
	 * raises it to 3 when it is 3 or less, after setHeader has run.
	 */
	private int newLine = 0;
	/**
	 * Set by the request constructor; some column builders set it again from their request.
	 */
	private List<Locale> locales;
	/**
	 * These initializers run on every construction, the no-argument one included, before any
	 * constructor body, so a failed registry lookup or a bean of another type is not caught by the
	 * constructor's try and does not become an ApplicationException.
	 */
	AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
	ConfigurationService configService = (ConfigurationService) appRegistry.getBean("configurationService");
	/**
	 * Read once per instance and used only as the format of the transaction amount column in
	 * getTransactionsByCountry.
	 */
	private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");

	/**
	 * Writes nothing and leaves locales null, so column headers are resolved with a null locale
	 * list unless something sets the field first.
	 */
	public ExportPdfModel(){}
	/**
	 * Writes the whole PDF during construction; reportList must hold one data list per report
	 * name, at the same index that renderTableBody reads through reportNumber.
	 */
	public ExportPdfModel(HttpServletRequest req, HttpServletResponse res, Map reqMap, ReportForm repFrm, List reportList) throws ApplicationException {
		try {
			// Copies the request's preferred locales, in preference order, into the field the
			// column builders use for header text.
			locales = Collections.list(req.getLocales());
			Document document = new Document();
			// rotate() swaps width and height, giving A4 landscape so wide reports fit across the
			// page.
			document.setPageSize(PageSize.A4.rotate());
			res.setContentType("application/pdf");
			// Both response headers are set before document.open() writes the first PDF bytes to
			// this stream.
			PdfWriter writer = PdfWriter.getInstance(document, res.getOutputStream());
			// Fixed attachment name, so the browser offers every report as a download called
			// output.pdf.
			res.setHeader("Content-disposition", "attachment; filename=output.pdf");
			// The header table is built before the page event that needs it; the page handler
			// draws this table, while the document header below only reserves space for it.
			PdfPTable headerTable = setHeader(repFrm, req, reqMap);  // setting header table
			writer.setPageEvent(new ExportPdfPageHandler(headerTable));
	        StringBuffer sb = new StringBuffer();
	        // Floor of 3 lines so the reserved header area never shrinks below that, whatever
	        // value newLine holds here.
	        if(newLine <= 3)
	        	newLine = 3;
	        // the document header holds only blank lines, keeping its space small;
	        // the real header table is drawn by the page event
	        String str = "";
	        // Inclusive bound, so the loop appends newLine + 1 breaks: at the floor of 3 that is 4
	        // line breaks; a value of 5 would give 6.
	        for(int i = 0; i <= newLine; i++)
	        	str = str + "\n";
	        sb.append(str);
	        Phrase p = new Phrase(new Chunk(sb.toString()));
	        // false turns off the page number that HeaderFooter would otherwise append to the
	        // phrase.
	        HeaderFooter footer = new HeaderFooter(p, false);
	        // Border 0 removes the rule iText draws under a header, leaving only blank space.
	        footer.setBorder(0);
	        document.setHeader(footer);          
			// Header and footer are set before document.open() so the first page already carries
			// them.
			setFooter(document, req);
			document.open();
			renderTableBody(reportList, document, req, repFrm, reqMap);
			document.close();
		} catch (Exception e) {
			// Any failure, including the ApplicationException from renderTableBody, ends as a
			// fixed message; the cause text survives only in this log entry.
			log.error("Error in ExportPDFModel class constructor "+e.getMessage());
			throw new ApplicationException("Unable to write to PDF");
		}
	}
	/**
	 * Adds the table of one report: it resolves the report name, builds its column definitions,
	 * and adds a PdfExportTable only when there are columns.
	 */
	public void renderTableBody(List report, Document document, HttpServletRequest req, ReportForm repFrm, Map reqMap) throws ApplicationException {
		try {
			List rows = null;
			String[] reports = null;
			// A missing or non-numeric parameter throws NumberFormatException, which the catch
			// below turns into an ApplicationException carrying its message.
			int reportNumber = Integer.parseInt(req.getParameter("reportNumber"));
			// For "multi" the names come from the comma list, e.g. "viewHourlyCall,viewRulesFired"
			// with reportNumber 1 selects viewRulesFired; names are not trimmed, so a space after
			// a comma prevents a match.
			if("multi".equals(repFrm.getReportNum()))
				reports = repFrm.getReportTypes().split(",");
			else
				reports = new String[]{repFrm.getReportType()};
			// The checks are independent ifs with no else; since the names are distinct, at most
			// one builder runs, and an unknown name leaves rows null.
			if (VIEW_HOURLY_CALL.equals(reports[reportNumber])) {
				rows = getHourlyCall(req, reportNumber, reports);
			}
			if (VIEW_AGENT_TIME.equals(reports[reportNumber]) || VIEW_AGENT_TIME_SUMMARY.equals(reports[reportNumber])) {
				rows = getAgentTimeAnalysis(req, reportNumber, reports);
			}
			if (VIEW_STRATEGY_QUEUE_ACCOUNT.equals(reports[reportNumber]) ||
					VIEW_STRATEGY_FRAUD_TYPE.equals(reports[reportNumber])
					|| VIEW_FRAUD_TYPE.equals(reports[reportNumber]) ||
					VIEW_FRAUD_ACCOUNT.equals(reports[reportNumber])) {
				rows = getFraudDetection(req, reportNumber, reports);
			}
			if (VIEW_IND_CALL_HIST.equals(reports[reportNumber])) {
				rows = getIndividualCallHistory(req, reqMap, reportNumber, reports);
			}
			if(VIEW_FULL_FSR.equals(reports[reportNumber]) || VIEW_FSRBY_STRATEGY.equals(reports[reportNumber])) {
				rows = getFraudSummary(req, reportNumber, reports);
			}
			if(VIEW_FULL_WUFSR.equals(reports[reportNumber]) || VIEW_WUFSRBY_STRATEGY.equals(reports[reportNumber])) {
				rows = getWorkUnitFraudSummary(req, reportNumber, reports);
			}
			if(VIEW_NEW_CASES_SCHED_FULL.equals(reports[reportNumber]) || VIEW_NEW_CASES_SCHED_BY_STRATEGY.equals(reports[reportNumber])) {
				rows = getNewAlertsScheduled(req, reportNumber, reports);
			}
			if(VIEW_FULL_FP.equals(reports[reportNumber]) || VIEW_FPBY_STRATEGY.equals(reports[reportNumber])
					|| VIEW_FPFRAUD_TYPE.equals(reports[reportNumber])) {
				rows = getFraudQueueFalsePositives(req, reportNumber, reports);
			}
			if(VIEW_IVR_ALERTS.equals(reports[reportNumber])) {
				rows = getIvrAlertsMonitor(req, reportNumber, reports);
			}
			if(VIEW_IVR_ALERTS_BY_QUEUE.equals(reports[reportNumber])) {
				rows = getIvrAlertsByQueue(req, reportNumber, reports);
			}
			if(VIEW_IVR_ALERTS_BY_ALERT_ID.equals(reports[reportNumber])) {
				rows = getIvrAlertsByAlertId(req, reportNumber, reports);
			}
			if(VIEW_NEW_AVAIL_INVENTORY.equals(reports[reportNumber]) || VIEW_SCHED_AVAIL_INVENTORY.equals(reports[reportNumber])) {
				// Inventory reports take their columns from the request through
				// PdfAutoGenerateColumnsImpl instead of a fixed list.
				PdfAutoGenerateColumnsImpl ag = new PdfAutoGenerateColumnsImpl();
				rows = ag.addColumns(req);
			}
			// The literal "viewCallControlAgent" has no constant; all four call control names
			// share one builder, which also gets reqMap.
			if(VIEW_CALL_CONTROL.equals(reports[reportNumber]) || VIEW_CALL_CONTROL_AGENT_VIEW.equals(reports[reportNumber])
					|| "viewCallControlAgent".equals(reports[reportNumber]) || VIEW_CALL_CONTROL_SUP.equals(reports[reportNumber])) {
				rows = getCallControl(req, reqMap, reportNumber, reports);
			}if(VIEW_DAILY_FRAUD.equals(reports[reportNumber])) {
				rows = getConfirmedFraudAlerts(req, reqMap, reportNumber, reports);
			}
			if(VIEW_CONTACTS_BY_TEAM.equals(reports[reportNumber])) {
				rows = getContactsByTeam(req, reportNumber, reports);
			}
			if(VIEW_CONTACTS_BY_SUPERVISOR.equals(reports[reportNumber])){
				rows = getContactsBySupervisor(req, reportNumber, reports);
			}
			if(VIEW_CONTACTS_BY_AGENT.equals(reports[reportNumber])){
				rows = getContactsByAgent(req, reportNumber, reports);
			}
			if(VIEW_TEMP_BLOCKED.equals(reports[reportNumber])) {
				rows = getTemporarilyBlockedAlerts(req, reqMap, reportNumber, reports);
			}if(VIEW_TRANS_BY_COUNTRY.equals(reports[reportNumber])) {
				rows = getTransactionsByCountry(req, reqMap, reportNumber, reports);
			}
			if(VIEW_RULES_FIRED.equals(reports[reportNumber])) {
				rows = getRulesFired(req, reportNumber, reports);
			}
			if(VIEW_DETAILED_RULES_FIRED.equals(reports[reportNumber])) {
				rows = getDetailedRulesFired(req, reportNumber, reports);
			}
			if(VIEW_ALERTS_SCORE_BAND.equals(reports[reportNumber]) || VIEW_ALERTS_SCORE_BAND_SUMMARY.equals(reports[reportNumber])) {
				rows = getAlertsScoreBand(req, reportNumber, reports);
			}
			// A null or empty column list adds no table and raises no error, so the PDF keeps only
			// its header and footer.
			if(rows != null && rows.size()>0) {
				// Data rows come from report.get(reportNumber), so the report list must line up
				// index for index with the report names; a non-List entry fails the cast.
				PdfExportTable table = new PdfExportTable(rows, (List)report.get(reportNumber), req);
				document.add(table);
			}
		} catch (Exception e) {
			log.error("Error in ExportPDFModel class renderTableBody method "+e.getMessage());
			// Unlike the constructor, this keeps the original exception message in the thrown
			// ApplicationException.
			throw new ApplicationException(e.getMessage());
		}
	}

	
	/**
	 * Builds the column definitions of the transactions by country report.
	 * @param req
	 * @param reqMap
	 * @param reportNumber
	 * @param reports
	 * @return
	 * @throws ApplicationException
	 */
	private List getTransactionsByCountry(HttpServletRequest req, Map reqMap,
			int reportNumber, String[] reports) throws ApplicationException {
			// Runs before the "mask" request attribute is read below.
			MaskingWebUtil.configureRequest(req);
			// Localized average and total labels, in that order; handed to the first column and to
			// the amount and score columns.
			String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales),
					ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};
			List<PdfExportCell> columnList =  new ArrayList<PdfExportCell>();
			// Boolean.valueOf yields false when the attribute is absent or is any text other than
			// "true" ignoring case; a non-String attribute fails the cast.
			MaskedIdValueCell cell1 = new MaskedIdValueCell("CQF_ENTITY_VALUE_C", "", null, 
					AVG_TOTAL_TITLE, Boolean.valueOf((String) req.getAttribute("mask")),
					"", ResourceBundleUtil.getString("fcm.reports.column.header.cardNumber.txt", locales),false, 1);
			columnList.add(cell1);
			// The "tz" parameter is passed as given, so it is null when the request omits it; the
			// same applies to the expiry date column.
			DateValueCell cell2 = new DateValueCell("RQO_DATETIME", "localTime", req.getParameter("tz"), "timestamp,date", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.transDate.txt", locales), 2);
			columnList.add(cell2);
			// The only column here with an average and total calculation; it is formatted with the
			// configured currency format.
			NumberValueCell cell3 = new NumberValueCell("CMX_CLIENT_AMT", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.transAmount.txt", locales), 3);
			columnList.add(cell3);
			TextValueCell cell4 = new TextValueCell("HCT_TERM_CNTRY_CODE","",null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.transCountry.txt", locales),false, 4);
			columnList.add(cell4);
			TextValueCell cell5 = new TextValueCell("HCT_MER_MCC","",null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.merchSic.txt", locales),false, 5);
			columnList.add(cell5);
			TextValueCell cell6 = new TextValueCell("UCM_POS","",null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.posCode.txt", locales),false, 6);
			columnList.add(cell6);
			TextValueCell cell7 = new TextValueCell("RRR_ACTION_CODE","",null,null,"",ResourceBundleUtil.getString("fcm.reports.column.header.responseCode.txt", locales),false, 7);
			columnList.add(cell7);
			// Uses the fixed pattern "###0" and NO_CALC, so scores get no average or total.
			NumberValueCell cell8 = new NumberValueCell("RRR_SCORE_1", "", "###0", null, PdfConstants.NO_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.score.txt", locales), 8);
			columnList.add(cell8);
			DateValueCell cel9 = new DateValueCell("EXP_DATETIME", "localTime", req.getParameter("tz"), "timestamp,date", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.transExpDate.txt", locales), 9);
			columnList.add(cel9);
			TextValueCell cell10 = new TextValueCell("SMH_MULTI_ORG_NAME", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 10);
			columnList.add(cell10);
			// List order matches the last constructor argument, which runs from 1 to 10 in the
			// order the cells are added.
			return 	columnList;
	}

	
	/**
	 * Builds the IVR alert monitor columns from the shared locales alone; the request and index
	 * arguments do not affect the result.
	 */
	private List getIvrAlertsMonitor(HttpServletRequest req, int reportNumber, String[] reports) {
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		String[] AVG_TOTAL_TITLE = new String[] { ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales), 
				ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};
		// Only the business unit and strategy columns receive the average and total labels.
		TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales), false, 1);
		columnList.add(cell1);
		TextValueCell cell2 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales), false, 2);
		columnList.add(cell2);
		TextValueCell cell3 = new TextValueCell("queue", "", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locales), false, 3);
		columnList.add(cell3);
		TextValueCell cell4 = new TextValueCell("num", "", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.numAlerts.txt", locales), false, 4);
		columnList.add(cell4);
		// Both time columns use the "hours" type with an empty zone and format, unlike the
		// timestamp columns elsewhere, which read "tz".
		DateValueCell cell5 = new DateValueCell("minTime", "hours", "", "", null, 
				null, "", ResourceBundleUtil.getString("fcm.reports.column.header.minTime.txt", locales), 5);
		columnList.add(cell5);
		DateValueCell cell6 = new DateValueCell("maxTime", "hours", "", "", null, 
				null, "", ResourceBundleUtil.getString("fcm.reports.column.header.maxTime.txt", locales), 6);
		columnList.add(cell6);
		return columnList;
	}

	/**
	 * Builds the ten IVR alerts by queue columns, numbered 1 to 10 in list order.
	 */
	private List getIvrAlertsByQueue(HttpServletRequest req, int reportNumber, String[] reports) {
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		String[] AVG_TOTAL_TITLE = new String[] { ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales), 
				ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};
		// The first three columns receive the average and total labels; the rest get null.
		TextValueCell cell1 = new TextValueCell("multiOrg", "", null, AVG_TOTAL_TITLE, "",
				ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales), false, 1);
		columnList.add(cell1);
		TextValueCell cell = new TextValueCell("contactType", "", null, AVG_TOTAL_TITLE, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.contactType.txt", locales), false, 2);
		columnList.add(cell);
		TextValueCell cell2 = new TextValueCell("contactID", "", null, AVG_TOTAL_TITLE, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.contactID.txt", locales), false, 3);
		columnList.add(cell2);
		TextValueCell cell3 =new TextValueCell("alertType", "", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales), false, 4);
		columnList.add(cell3);
		TextValueCell cell4 = new TextValueCell("alertValue", "", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.alertValue.txt", locales), false, 5);
		columnList.add(cell4);
		TextValueCell cell5 = new TextValueCell("alertId", "", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.alertId.txt", locales), false, 6);
		columnList.add(cell5);
		TextValueCell cell6 = new TextValueCell("userName", "", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.user.txt", locales), false, 7);
		columnList.add(cell6);
		TextValueCell cell7 = new TextValueCell("fraudScore", "", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.fraudScore.txt", locales), false, 8);
		columnList.add(cell7);
		// Takes its zone from the request's "tz" parameter and uses "timestamp,timestamp" rather
		// than the "timestamp,date" of the transaction report.
		DateValueCell cell8 = new DateValueCell("serviceTimestamp","localTime", req.getParameter("tz"), "timestamp,timestamp", null, 
				null, "", ResourceBundleUtil.getString("fcm.reports.column.header.serviceTimestamp.txt", locales), 9);
		columnList.add(cell8);
		// Passes null where the other cells pass "" for format and the argument before the header.
		DateValueCell cell9 = new DateValueCell("timeWorking", "hours", null, null, null, null, null, 
				ResourceBundleUtil.getString("fcm.reports.column.header.timeWorking.txt", locales), 10);
		columnList.add(cell9);
		return columnList;
	}
	
	/**
	 * Builds the ten IVR alert detail columns; two of them are date cells.
	 */
	private List getIvrAlertsByAlertId(HttpServletRequest req, int reportNumber, String[] reports) {
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		String[] AVG_TOTAL_TITLE = new String[] { ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales), 
				ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};
		// A DateValueCell can be held in a TextValueCell variable only because it extends
		// TextValueCell; the list still sees it as a PdfExportCell.
		TextValueCell cell1 = new DateValueCell("actionTimestamp","localTime", req.getParameter("tz"), "timestamp,timestamp", 
				null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.actionTimestamp.txt", locales), 1);
		columnList.add(cell1);
		// Only the action type column receives the average and total labels in this report.
		TextValueCell cell2 = new TextValueCell("actionType", "", null, AVG_TOTAL_TITLE, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.actionType.txt", locales), false, 2);
		columnList.add(cell2);
		// Lag time uses the "hours" type with an empty zone, like the IVR monitor time columns.
		TextValueCell cell3 =new DateValueCell("lagTime", "hours", "", null, null, 
				null, "", ResourceBundleUtil.getString("fcm.reports.column.header.lagTime.txt", locales), 3);
		columnList.add(cell3);
		TextValueCell cell4 = new TextValueCell("fraudScore", "", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.fraudScore.txt", locales), false, 4);
		columnList.add(cell4);
		TextValueCell cell5 = new TextValueCell("callResult", "", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.callResult.txt", locales), false, 5);
		columnList.add(cell5);
		TextValueCell cell6 = new TextValueCell("memoText", "", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.memo.txt", locales), false, 6);
		columnList.add(cell6);
		// This and the three phone columns use the "valueToImg" type, set on no other column in
		// these builders.
		TextValueCell cell7 = new TextValueCell("invalidContactDetails", "valueToImg", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.invalidContactDetails.txt",locales), false, 7);
		columnList.add(cell7);
		TextValueCell cell8 = new TextValueCell("contactHomePhone", "valueToImg", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.contactHomePhone.txt", locales), false, 8);
		columnList.add(cell8);
		TextValueCell cell9 = new TextValueCell("contactWorkPhone", "valueToImg", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.contactWorkPhone.txt", locales), false, 9);
		columnList.add(cell9);
		TextValueCell cell10 = new TextValueCell("contactMobilePhone", "valueToImg", null, null, "", 
				ResourceBundleUtil.getString("fcm.reports.column.header.contactMobilePhone.txt", locales), false, 10);
		columnList.add(cell10);
		return columnList;
	}
	
}
