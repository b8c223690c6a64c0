/*
 * Builds a landscape A4 PDF for one report and streams it straight into the HTTP response. The
 * constructor prepares fonts, the writer, a header table drawn by a page event handler, a blank
 * document header and a footer, then calls renderTableBody. renderTableBody picks one report view
 * name by the reportNumber request parameter and calls the matching column builder. It then hands
 * that builder's PdfExportCell list and the data list at the same index to PdfExportTable. Every
 * column builder reads its labels through the locale field, so the constructor must set it before
 * the table body is rendered.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.DateValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.MaskedIdValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.PdfExportCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.util.MaskingWebUtil;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Writes a report as a PDF document to the response, choosing the column
 * layout of the table by the requested report view.
 */
public class ExportPdfModel {

	/**
	 * Per-instance logger, used only in the two catch blocks to record the failing step before
	 * rethrowing.
	 */
	private final Log log = LogFactory.getLog(ExportPdfModel.class);
	private static final String AGENTS_HDR = "Agents";
	private static final String MULTI_ORG_HDR = "Multi Org";
	private static final String SUPERVISORS_HDR = "Supervisors";
	private static final String QUEUES_HDR = "Queues";
	private static final String GROUPS_HDR = "Groups";
	private static final String STRATEGIES_HDR = "Strategies";
	private static final String BUSINESSUNIT_HDR = "Business Unit";
	private static final String MIN_SCORE_HDR = "Min Score";
	private static final String MAX_SCORE_HDR = "Max Score";
	private static final String MCC_HDR = "MCC";
	private static final String MER_COUNTRY_HDR = "Merchant Country";
	private static final String FRAUD_SCORE_HDR = "Fraud Score";
	private static final String RULE_HDR = "Rules";
	private static final String RULE_STATE_HDR = "Rule State";
	private static final String NEW_LINE = "\n";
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
	private static final String VIEW_FALSE_POSITIVES = "viewFalsePositives";
	public static final String VIEW_SYSTEM_PERFORMANCE = "viewSystemPerformance";
	public static final String VIEW_FRAUDULENT_TRANSACTIONS = "viewFraudulentTransactions";

	private static final int MAX_VALUES = 10;
	/**
	 * Count of line breaks for the blank page header; it is read after setHeader has run, and
	 * values below 3 are raised to 3 before use.
	 */
	private int newLine = 0;
	/**
	 * Request locale set by the full constructor; all column header labels and average/total
	 * titles are resolved with it.
	 */
	private Locale locale;

	/**
	 * Initialised per request in the constructor, before any content is written.
	 */
	private PdfFontSelector pdfFontSelector = new PdfFontSelector();
    /**
     * These field initialisers run in declaration order before any constructor body, so the
     * registry lookup happens on every instantiation, including the no-argument constructor.
     */
    AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
    ConfigurationService configService = (ConfigurationService) appRegistry.getBean("configurationService");

    /**
     * Must stay below configService, which it depends on during field initialisation; passed as
     * the number format for currency amount columns.
     */
    private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");
	/**
	 * Runs only the field initialisers; it writes no document and leaves locale unset.
	 */
	public ExportPdfModel() {

	}

	/**
	 * Produces the whole PDF as a side effect of construction; on return the response body has
	 * been fully written and closed.
	 */
	public ExportPdfModel(HttpServletRequest req, HttpServletResponse res, Map reqMap, ReportForm repFrm, List reportList) throws ApplicationException {
		try {
			ServletContext context = req.getSession().getServletContext();
			// Fonts are prepared from the servlet context before any table or header is built.
			pdfFontSelector.init(context, req);

			locale = req.getLocale();

			Document document = new Document();
			// Rotating A4 swaps width and height, giving a landscape page for wide report tables.
			document.setPageSize(PageSize.A4.rotate());
			// The content type is set before the writer is bound to the response stream, so it
			// precedes any PDF bytes.
			res.setContentType("application/pdf");
			PdfWriter writer = PdfWriter.getInstance(document, res.getOutputStream());

			String reportFilename = ResourceBundleUtil.getString("fcm.reports.filename.txt", req.getLocale());
			// The localized file name is URL-encoded into the filename* form of the header, e.g. a
			// bundle value of Report gives filename*=UTF-8''Report.pdf.
			res.setHeader("Content-disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(reportFilename, "UTF-8") + ".pdf");
			PdfPTable headerTable = setHeader(repFrm, req, reqMap);

			// Passing the header table to the page event lets it be drawn on every page rather
			// than only once in the flow.
			writer.setPageEvent(new ExportPdfPageHandler(headerTable));

			// Blank page header that leaves room for the header table drawn by the page handler
			StringBuffer sb = new StringBuffer();
			// The loop runs from 0 to newLine inclusive, so it adds newLine + 1 breaks; a value of
			// 1 is raised to 3 and yields 4 line breaks, at least enough room for the header
			// table.
			newLine = newLine <= 3 ? 3 : newLine;
			String str = "";
			for (int i = 0; i <= newLine; i++)
				str += "\n";
			sb.append(str);
			// The false argument turns off page numbering, so the header holds only the blank
			// lines.
			HeaderFooter footer = new HeaderFooter(new Phrase(new Chunk(sb.toString())), false);
			// Without a border the spacer header is invisible and only reserves vertical space.
			footer.setBorder(Rectangle.NO_BORDER);
			document.setHeader(footer);

			// Header and footer are set before open so the first page receives them too.
			setFooter(document, req);
			document.open();

			renderTableBody(reportList, document, req, repFrm, reqMap);
			// Closing finishes the PDF structure and flushes it to the response stream; nothing
			// may be added afterwards.
			document.close();
		} catch (Exception e) {
			log.error("Error in ExportPDFModel class constructor " + e.getMessage());
			throw new ApplicationException("Unable to write to PDF");
		}
	}

	/**
	 * Chooses the column layout for one report and adds a single table to the open document. The
	 * report view name comes from the form, and the data rows come from report at the same
	 * reportNumber index.
	 */
	public void renderTableBody(List report, Document document, HttpServletRequest req, ReportForm repFrm, Map reqMap) throws ApplicationException {
		try {
			List rows = null;
			String[] reports = null;

			// A missing or non-numeric reportNumber makes parseInt throw, and that surfaces as an
			// ApplicationException from the catch block below.
			int reportNumber = Integer.parseInt(req.getParameter("reportNumber"));

			// In multi mode the view names come from the form. For example,
			// "viewHourlyCall,viewAgentTime" with reportNumber 1 selects viewAgentTime.
			if ("multi".equals(repFrm.getReportNum())) {
				// The score band view supplies its names as a list on the form instead of a
				// comma-separated string.
				if (VIEW_ALERTS_SCORE_BAND.equals(repFrm.getReportType())) {
					List<String> r = repFrm.getFrmReportTypes();
					reports = r.toArray(new String[r.size()]);
				} else {
					reports = repFrm.getReportTypes().split(",");
				}
			} else
				reports = new String[] {repFrm.getReportType()};

			// These are independent ifs rather than else-ifs, but every view name compared is
			// distinct, so at most one branch assigns rows. An unrecognised name leaves rows null.
			if (VIEW_HOURLY_CALL.equals(reports[reportNumber])) {
				rows = getHourlyCall(req, reportNumber, reports);
			}

			if (VIEW_AGENT_TIME.equals(reports[reportNumber]) || VIEW_AGENT_TIME_SUMMARY.equals(reports[reportNumber])) {
				rows = getAgentTimeAnalysis(req, reportNumber, reports);
			}

			if (VIEW_STRATEGY_QUEUE_ACCOUNT.equals(reports[reportNumber]) || VIEW_STRATEGY_FRAUD_TYPE.equals(reports[reportNumber]) || VIEW_FRAUD_TYPE.equals(reports[reportNumber])
					|| VIEW_FRAUD_ACCOUNT.equals(reports[reportNumber])) {
				rows = getFraudDetection(req, repFrm, reportNumber, reports);
			}

			if (VIEW_IND_CALL_HIST.equals(reports[reportNumber])) {
				rows = getIndividualCallHistory(req, repFrm, reportNumber, reports);
			}

			if (VIEW_FULL_FSR.equals(reports[reportNumber]) || VIEW_FSRBY_STRATEGY.equals(reports[reportNumber])) {
				rows = getFraudSummary(req, reportNumber, reports);
			}

			if (VIEW_FULL_WUFSR.equals(reports[reportNumber]) || VIEW_WUFSRBY_STRATEGY.equals(reports[reportNumber])) {
				rows = getWorkUnitFraudSummary(req, reportNumber, reports);
			}

			if (VIEW_NEW_CASES_SCHED_FULL.equals(reports[reportNumber]) || VIEW_NEW_CASES_SCHED_BY_STRATEGY.equals(reports[reportNumber])) {
				rows = getNewAlertsScheduled(req, reportNumber, reports);
			}

			if (VIEW_FULL_FP.equals(reports[reportNumber]) || VIEW_FPBY_STRATEGY.equals(reports[reportNumber]) || VIEW_FPFRAUD_TYPE.equals(reports[reportNumber])) {
				rows = getFraudQueueFalsePositives(req, reportNumber, reports);
			}

			if (VIEW_IVR_ALERTS.equals(reports[reportNumber])) {
				rows = getIvrAlertsMonitor(req, reportNumber, reports);
			}
			if (VIEW_IVR_ALERTS_BY_QUEUE.equals(reports[reportNumber])) {
				rows = getIvrAlertsByQueue(req, reportNumber, reports);
			}
			if (VIEW_IVR_ALERTS_BY_ALERT_ID.equals(reports[reportNumber])) {
				rows = getIvrAlertsByAlertId(req, reportNumber, reports);
			}
			// Inventory views get their columns generated from the request rather than from a
			// fixed list.
			if (VIEW_NEW_AVAIL_INVENTORY.equals(reports[reportNumber]) || VIEW_SCHED_AVAIL_INVENTORY.equals(reports[reportNumber])) {
				PdfAutoGenerateColumnsImpl ag = new PdfAutoGenerateColumnsImpl();
				rows = ag.addColumns(req);
			}
			// The "viewCallControlAgent" literal has no constant but shares the call control
			// layout.
			if (VIEW_CALL_CONTROL.equals(reports[reportNumber]) || VIEW_CALL_CONTROL_AGENT_VIEW.equals(reports[reportNumber]) || "viewCallControlAgent".equals(reports[reportNumber])
					|| VIEW_CALL_CONTROL_SUP.equals(reports[reportNumber])) {
				rows = getCallControl(req, reqMap, reportNumber, reports);

			}

			if (VIEW_DAILY_FRAUD.equals(reports[reportNumber])) {
				rows = getConfirmedFraudAlerts(req, reqMap, reportNumber, reports);
			}
			if (VIEW_CONTACTS_BY_TEAM.equals(reports[reportNumber])) {
				rows = getContactsByTeam(req, reportNumber, reports);
			}
			if (VIEW_CONTACTS_BY_SUPERVISOR.equals(reports[reportNumber])) {
				rows = getContactsBySupervisor(req, reportNumber, reports);
			}
			if (VIEW_CONTACTS_BY_AGENT.equals(reports[reportNumber])) {
				rows = getContactsByAgent(req, reportNumber, reports);
			}

			if (VIEW_TEMP_BLOCKED.equals(reports[reportNumber])) {
				rows = getTemporarilyBlockedAlerts(req, reqMap, reportNumber, reports);
			}

			if (VIEW_TRANS_BY_COUNTRY.equals(reports[reportNumber])) {
				rows = getTransactionsByCountry(req, repFrm, reqMap, reportNumber, reports);
			}
			
			if (VIEW_RULES_FIRED.equals(reports[reportNumber])) {
				rows = getRulesFired(req, reportNumber,reports);
			}
			
			if (VIEW_DETAILED_RULES_FIRED.equals(reports[reportNumber])) {
				rows = getDetailedRulesFired(req, reportNumber, reports);
			}
			
			if (VIEW_ALERTS_SCORE_BAND.equals(reports[reportNumber]) || VIEW_ALERTS_SCORE_BAND_SUMMARY.equals(reports[reportNumber]) ) {
				rows = getAlertsScoreBand(req, reportNumber, reports);
			}
			
			if (VIEW_FALSE_POSITIVES.equals(reports[reportNumber])) {
				rows = getFalsePositives(req, reportNumber, reports);
			}
			
			if (VIEW_SYSTEM_PERFORMANCE.equals(reports[reportNumber])) {
				rows = getSystemPerformance(req, reportNumber, reports);
			}
			
			if (VIEW_FRAUDULENT_TRANSACTIONS.equals(reports[reportNumber])) {
				rows = getFraudulentTransactions(req, repFrm, reportNumber, reports);
			}

			// A null or empty column list adds no table, so the PDF still gets its header and
			// footer but no body.
			if (rows != null && rows.size() > 0) {
				PdfExportTable table = new PdfExportTable(rows, (List) report.get(reportNumber), req);
                document.add(table);
			}
		} catch (Exception e) {
			log.error("Error in ExportPDFModel class renderTableBody method " + e.getMessage());
			throw new ApplicationException(e.getMessage());
		}
	}

	/**
	 * Builds the transactions-by-country columns. Seven fixed columns come first, then one score
	 * column per selected score, then expiry date and multi-org name, so later positions shift
	 * with the number of scores chosen.
	 */
	private List getTransactionsByCountry(HttpServletRequest req, ReportForm repFrm, Map reqMap, int reportNumber, String[] reports) throws ApplicationException {

		// Called before the first column is built, since that column reads the request attribute
		// "mask". Boolean.valueOf on a null attribute gives false, so masking is off when the
		// attribute is absent.
		MaskingWebUtil.configureRequest(req);
		// Average and total labels used as summary row titles for the entity and amount columns.
		String[] AVG_TOTAL_TITLE = { ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale) };
		// Passed to score columns in the slot where the amount column gets
		// PdfConstants.AVG_TOTAL_CALC, pairing the average label with the not-available text.
		String[] AVG_NA_CALC = { ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), ResourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale) };

		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		
		MaskedIdValueCell cell1 = new MaskedIdValueCell("CQF_ENTITY_VALUE_C", "", null, AVG_TOTAL_TITLE, Boolean.valueOf((String) req.getAttribute("mask")), "", ResourceBundleUtil.getString("fcm.reports.column.header.cqf_entity_value_c.txt", locale), false, 1);
		columnList.add(cell1);

		// Shown in the request's tz parameter time zone, the same as the expiry date column.
		DateValueCell cell2 = new DateValueCell("RQO_DATETIME", "localTime", req.getParameter("tz"), "timestamp,date", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.rqo_datetime.txt", locale), 2);
		columnList.add(cell2);

		// Formatted with the configured currency format and given average and total calculations.
		NumberValueCell cell3 = new NumberValueCell("CMX_CLIENT_AMT", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.cmx_client_amt.txt", locale), 3);
		columnList.add(cell3);

		TextValueCell cell4 = new TextValueCell("HCT_TERM_CNTRY_CODE", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.hct_term_cntry_code.txt", locale), false, 4);
		columnList.add(cell4);

		TextValueCell cell5 = new TextValueCell("HCT_MER_MCC", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.hct_mer_mcc.txt", locale), false, 5);
		columnList.add(cell5);

		TextValueCell cell6 = new TextValueCell("UCM_POS", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.ucm_pos.txt", locale), false, 6);
		columnList.add(cell6);

		TextValueCell cell7 = new TextValueCell("RRR_ACTION_CODE", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.rrr_action_code.txt", locale), false, 7);
		columnList.add(cell7);
		
		// Column numbering for the variable score columns continues from here.
		int cellNum = 7;

		String[] scoreMulti = repFrm.getScoreMulti();
		for (int i = 0; i < scoreMulti.length; i++) {
			// Only the last character of each selected score option is used. For example, "score3"
			// gives field RRR_SCORE_3 and label key fcm.reports.form.fraudScore3.txt.
			String score = "RRR_SCORE_" + scoreMulti[i].substring(scoreMulti[i].length() - 1);
			String label = "fraudScore1";
			String scoreNum = score.substring(score.length() - 1);
			label = "fraudScore" + scoreNum;

			// The "###0" pattern prints whole numbers without grouping separators.
			NumberValueCell cell13 = new NumberValueCell(score, "", "###0", null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
					ResourceBundleUtil.getString("fcm.reports.form." + label + ".txt", locale), cellNum);

			columnList.add(cell13);

			cellNum++;
		}

		// With two selected scores numbered 7 and 8, this column gets 9 and the multi-org column
		// gets 10.
		DateValueCell cell9 = new DateValueCell("EXP_DATETIME", "localTime", req.getParameter("tz"), "timestamp,date", null, null, "", ResourceBundleUtil.getString(
				"fcm.reports.column.header.exp_datetime.txt", locale), cellNum);
		columnList.add(cell9);

		cellNum++;
		
		TextValueCell cell10 = new TextValueCell("SMH_MULTI_ORG_NAME", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.smh_multi_org_name.txt", locale), false, cellNum);
		columnList.add(cell10);

		return columnList;

	}

	/**
	 * Builds six fixed columns for the IVR alerts monitor. Business unit and strategy carry the
	 * average/total titles, and the min and max time columns use the "hours" format.
	 */
	private List getIvrAlertsMonitor(HttpServletRequest req, int reportNumber, String[] reports) {

		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		String[] AVG_TOTAL_TITLE = { ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale) };
		TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
		columnList.add(cell1);

		TextValueCell cell2 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 2);
		columnList.add(cell2);

		TextValueCell cell3 = new TextValueCell("queue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale), false, 3);
		columnList.add(cell3);

		TextValueCell cell4 = new TextValueCell("num", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.num.txt", locale), false, 4);
		columnList.add(cell4);

		// Empty time zone and format strings are passed here, instead of the request's tz
		// parameter used by local-time columns.
		DateValueCell cell5 = new DateValueCell("minTime", "hours", "", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.mintime.txt", locale), 5);
		columnList.add(cell5);

		DateValueCell cell6 = new DateValueCell("maxTime", "hours", "", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.maxtime.txt", locale), 6);
		columnList.add(cell6);

		return columnList;
	}

	/**
	 * Builds nine fixed columns for IVR alerts by queue. The first three carry the average/total
	 * titles, the service timestamp is shown in the request's tz time zone, and time working uses
	 * the "hours" format.
	 */
	private List getIvrAlertsByQueue(HttpServletRequest req, int reportNumber, String[] reports) {
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

		String[] AVG_TOTAL_TITLE = { ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale) };
		TextValueCell cell1 = new TextValueCell("multiOrg", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 1);
		columnList.add(cell1);

		TextValueCell cell2 = new TextValueCell("contactType", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.contacttype.txt", locale), false, 2);
		columnList.add(cell2);

		TextValueCell cell3 = new TextValueCell("contactID", "", null, AVG_TOTAL_TITLE, "", ResourceBundleUtil.getString("fcm.reports.column.header.contactid.txt", locale), false, 3);
		columnList.add(cell3);

		TextValueCell cell4 = new TextValueCell("alertType", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 4);
		columnList.add(cell4);

		TextValueCell cell5 = new TextValueCell("alertValue", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt", locale), false, 5);
		columnList.add(cell5);

		TextValueCell cell6 = new TextValueCell("alertId", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.alertid.txt", locale), false, 6);
		columnList.add(cell6);

		TextValueCell cell7 = new TextValueCell("userName", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.user.txt", locale), false, 7);
		columnList.add(cell7);

		DateValueCell cell8 = new DateValueCell("serviceTimestamp", "localTime", req.getParameter("tz"), "timestamp,timestamp", null, null, "", ResourceBundleUtil.getString(
				"fcm.reports.column.header.servicetimestamp.txt", locale), 8);
		columnList.add(cell8);

		// Every optional argument is null here, including the one that other columns set to an
		// empty string.
		DateValueCell cell9 = new DateValueCell("timeWorking", "hours", null, null, null, null, null, ResourceBundleUtil.getString("fcm.reports.column.header.timeworking.txt", locale), 9);
		columnList.add(cell9);

		return columnList;
	}

}
