/*
 * Streams one report of a possibly multi-report export as a landscape A4 PDF straight into the
 * servlet response, normally driven entirely by the five-argument constructor. The request's
 * reportNumber parameter indexes an array of report type codes taken from the ReportForm;
 * setHeader and renderTableBody each rebuild that array the same way, so a change to one must be
 * made in the other. setHeader turns entries of the shared request map into a header table,
 * removing or rewriting some of them, while getHeaderParams counts header lines in the newLine
 * field, which the constructor reads afterwards to size a blank page header. renderTableBody picks
 * a column builder by type code and hands its column list, with that report's rows, to
 * PdfExportTable. The locale, font selector and currency pattern are instance state read by every
 * builder, so locale must be set before either method runs.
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
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.ralnoro.finserv.common.util.StringUtil;
import java.awt.Color;
import java.util.Collections;
import java.util.ResourceBundle;

/**
 * Builds the PDF export of a fraud report: writes the document to the response,
 * dispatches to the column definitions of the selected report type and renders the table.
 */
public class ExportPdfModel {

    /**
     * Label texts matching the English header labels that getHeaderParams compares, as literals,
     * when it decides how many header lines a token row takes. They hold the same strings as that
     * list, so a label added there should be mirrored here to keep the two in step.
     */
    private static final String AGENTS_HDR = "Agents"; 
    private static final String MULTI_ORG_HDR = "Multi Org"; 
    private static final String SUPERVISORS_HDR = "Supervisors";
    private static final String QUEUES_HDR = "Queues";
    private static final String GROUPS_HDR = "Groups"; 
    private static final String STRATEGIES_HDR = "Strategies";         
    private static final String BUSINESSUNIT_HDR = 	"Business Unit";
    private static final String MIN_SCORE_HDR = "Min Score";    
    private static final String MAX_SCORE_HDR = "Max Score";    
    private static final String MCC_HDR = "MCC";    
    private static final String MER_COUNTRY_HDR = "Merchant Country";
    private static final String FRAUD_SCORE_HDR = "Fraud Score";
    private static final String RULE_HDR = "Rules" ;
    private static final String RULE_STATE_HDR = "Rule State";
    /**
     * A single line break; the constructor appends it newLine + 1 times to build the blank page
     * header that sits above the table body on each page.
     */
    private static final String NEW_LINE ="\n";
    
    // report types
    private static final String VIEW_TRANS_BY_COUNTRY= "viewTransByCountry";
    /**
     * Report type codes. renderTableBody compares reports[reportNumber] against these constants to
     * choose a builder, but the builders and setHeader compare against the same texts written as
     * literals, so changing a value here alone would let dispatch and layout disagree.
     */
    private static final String VIEW_TEMP_BLOCKED = "viewTempBlocked";
    private static final String VIEW_CONTACTS_BY_TEAM = "viewContactsByTeam";
    private static final String VIEW_CONTACTS_BY_SUPERVISOR = "viewContactsBySupervisor";
    private static final String VIEW_CONTACTS_BY_AGENT = "viewContactsByAgent";
    private static final String VIEW_DAILY_FRAUD = "viewDailyFraud";
    private static final String VIEW_CALL_CONTROL_SUP = "viewCallControlSup";
    private static final String VIEW_CALL_CONTROL_AGENT_VIEW = "viewCallControlAgentView";
    /**
     * This code and the IVR, system performance and fraudulent transactions codes are public, so
     * other classes can refer to them; the rest are private to this class.
     */
    public static final String VIEW_CALL_CONTROL = "viewCallControl";
    private static final String VIEW_SCHED_AVAIL_INVENTORY = "viewSchedAvailInventory";
    private static final String VIEW_NEW_AVAIL_INVENTORY = "viewNewAvailInventory";
    public static final String VIEW_IVR_ALERTS = "viewIvrAlerts";
    public static final String VIEW_IVR_ALERTS_BY_QUEUE = "viewIvrAlertsByQueue";
    public static final String VIEW_IVR_ALERTS_BY_ALERT_ID = "viewIvrAlertsByAlertId";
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

    /**
     * Written to only from the three catch blocks, and only with the exception's message, so the
     * stack trace of a failure is not logged.
     */
    private final Log log = LogFactory.getLog(ExportPdfModel.class);
    
    /**
     * Ten, the same cap getHeaderParams applies through its own local literal when it lists the
     * values of one header token.
     */
    private static final int MAX_VALUES = 10;
    /**
     * Header line counter. It starts at 0 for each instance, grows inside getHeaderParams for
     * every token row during setHeader, and is read by the constructor afterwards to size the
     * blank page header; an instance is therefore meant to produce one export.
     */
    private int newLine = 0;
    /**
     * Assigned from the request in the constructor before setHeader and renderTableBody run, and
     * read by almost every bundle lookup in the builders. On an instance made with the no-argument
     * constructor it stays null until something sets it.
     */
    private Locale locale;
    /**
     * Source of the header fonts used by setHeader, getHeaderParams and setFooter. The constructor
     * calls init on it with the servlet context and request before any of those methods touch its
     * fonts.
     */
    private PdfFontSelector pdfFontSelector = new PdfFontSelector();
    
    /**
     * Looked up each time an instance is created. The two fields below depend on it, which works
     * because Java runs field initializers in declaration order.
     */
    AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
    ConfigurationService configService =
        (ConfigurationService) appRegistry.getBean("configurationService");
    /**
     * Pattern shared by every currency column in every builder, read once per instance from the
     * webapp.currency.format system property through the configuration service bean.
     */
    private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");
   
    
    /**
     * Resolves all header and column texts. Most lookups pass the locale field; a few pass the
     * request's locale or its full list of preferred locales instead.
     */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();  
         
    /**
     * The default constructor
     */
    public ExportPdfModel() {
    	
    }

    /**
     * Construct model for the PDF document.
     *
     * @param req member input HttpServletRequest
     * @param res member input HttpServletResponse
     * @param reqMap member Map input containing report data
     * @param repFrm member input ReportForm
     * @param reportList member input List
     *
     * @throws ApplicationException throws exception if there is an error
     */
    public ExportPdfModel(HttpServletRequest req, HttpServletResponse res, Map reqMap, ReportForm repFrm, List reportList) 
    		throws ApplicationException {             
    	// Every step below runs inside this try, so any failure, from a missing reportName entry
    	// to an unparsable reportNumber or a missing request attribute, ends as an
    	// ApplicationException carrying a fixed message.
    	try {
            
            // getSession() creates a session when the request has none; the session is used here
            // only to reach the servlet context, which the font selector needs before setHeader
            // can build any header phrase.
            ServletContext context = req.getSession().getServletContext();
            pdfFontSelector.init(context, req);   
            
    		// reportName holds a List (setHeader casts it so), and toString of a one-element
    		// ArrayList prints the element inside square brackets, which is the form the case
    		// labels below compare against. A missing entry throws NullPointerException here.
    		String reportNameList = reqMap.get("reportName").toString();
    		
            // Copies the IVR form selections into the map keys that setHeader renders as header
            // rows: selQueue becomes queues for both IVR reports, and selAlert becomes alertId for
            // the by-alert report only.
            switch (reportNameList) {
            // No break follows these two puts, so control continues into the by-queue case and
            // stores selQueue under queues a second time with the same value; the result is the
            // same as one assignment.
            case "[IVR Alerts Monitor by Alert]":
                reqMap.put("queues", reqMap.get("selQueue"));
                reqMap.put("alertId", reqMap.get("selAlert"));
            case "[IVR Alerts Monitor by Queue]":
                reqMap.put("queues", reqMap.get("selQueue"));
            }
            
        	// Must be set here, before setHeader on the following lines and renderTableBody later,
        	// because both read this field for every bundle lookup.
        	locale = req.getLocale();
            // A4 rotated gives landscape pages, which leaves more width for tables that can run to
            // twenty or more columns.
            Document document = new Document();
            document.setPageSize(PageSize.A4.rotate());
            // The content type is set on the response before PdfWriter binds the document to its
            // output stream; once the document is opened, PDF bytes go straight to the client
            // rather than to a buffer here.
            res.setContentType("application/pdf");
            PdfWriter writer = PdfWriter.getInstance(document, res.getOutputStream());
            
            // The download name comes from the bundle in the request's locale; it is URL-encoded
            // as UTF-8 and given in the filename* form with .pdf appended, so non-ASCII names
            // survive the header.
            String reportFilename = resourceBundleUtil.getString("fcm.reports.filename.txt", req.getLocale());
            
            res.setHeader("Content-disposition", "attachment; filename*=UTF-8''" +
                URLEncoder.encode(reportFilename, "UTF-8") + ".pdf");
            
            // set header values here
            PdfPTable headerTable = setHeader(repFrm, req, reqMap);
            // set page event to handle writing header and footer
            writer.setPageEvent(new ExportPdfPageHandler(headerTable));
                                                         
            // setHeader has already run at this point, so newLine now holds the header line count
            // collected through getHeaderParams; the blank page header built next is sized from
            // that count.
            StringBuffer sb = new StringBuffer();

            // document header made of at least four blank lines
            if (newLine<=3) {
                // Raises any count of 3 or less to 3. The loop below appends newLine + 1 breaks,
                // so a short header yields 4 blank lines, and a header that counted 7 lines yields
                // 8.
                newLine = 3;
            }

            String str = "";
            for (int i=0; i<=newLine; i++) {
                str += NEW_LINE;
            }
            
            sb.append(str);
                
            // A phrase of only line breaks, without a page number, is used as the document header;
            // its height pushes the body down on each page, while the actual header table was
            // handed to ExportPdfPageHandler above.
            HeaderFooter footer = new HeaderFooter(new Phrase(new Chunk(sb.toString())), false);
            // Border 0 removes the header's rule, so only blank space shows above the table body.
            footer.setBorder(0);
                         
            document.setHeader(footer);
            
            // Header and footer are both set before open(), so they are in place when the first
            // page starts.
            setFooter(document, req);     
            document.open();
            // Adds the single table for the selected report. It throws ApplicationException with
            // the underlying message on failure, which the catch below replaces with its own fixed
            // text.
            renderTableBody(reportList, document, req, repFrm);
            // close() completes the PDF and flushes the remaining bytes to the response stream;
            // nothing else is written to the response after this.
            document.close();
    	} catch (Exception e) {
            // Only the message reaches the log; the ApplicationException that follows carries a
            // fixed text, not the original exception.
            log.error("Error in ExportPDFModel class constructor " + e.getMessage()); 
            throw new ApplicationException("Unable to write to PDF");                       
    	}
    }

    /**
     * Renders table body content
     *
     * @param report member List input, one entry per report
     * @param document member input Document
     * @param req  input HttpServletRequest
     * @param repFrm  input ReportForm
     * @throws ApplicationException throws exception if there is an error
     */
    public void renderTableBody(List report, Document document, HttpServletRequest req, 
    		ReportForm repFrm) throws ApplicationException {       
    	// Any exception in dispatch or in a builder, including a missing callResultList attribute
    	// or an empty score string, is caught below and rethrown as ApplicationException with its
    	// message.
    	try {                     
            List rows = null;

            String[] reports = null;
            // reportNumber selects one report from the list built next; a missing or non-numeric
            // parameter makes parseInt throw NumberFormatException, and an index past the end of
            // reports throws ArrayIndexOutOfBoundsException, both ending in the catch below.
            int reportNumber = Integer.parseInt(req.getParameter("reportNumber"));
            // A multi export lists its types either in frmReportTypes, when the form's own type is
            // viewAlertsScoreBand, or as a comma-separated reportTypes string; a single export
            // holds just its own type at index 0. setHeader builds the same array, so both pick
            // the same report for one reportNumber.
            if ("multi".equals(repFrm.getReportNum())) {
               if ("viewAlertsScoreBand".equals(repFrm.getReportType())) {
                   List<String> r = repFrm.getFrmReportTypes();
                   reports = r.toArray(new String[r.size()]);
               } else {
                   // For example reportTypes "viewFullFSR,viewFSRByStrategy" with reportNumber 1
                   // selects viewFSRByStrategy. The parts are not trimmed, so a space after a
                   // comma keeps that type from matching any check below.
                   reports = repFrm.getReportTypes().split(",");
               }
            } else {
               reports = new String[] {repFrm.getReportType()}; 
            }
            
            // Each type code matches at most one of these independent checks, so at most one
            // builder runs and nothing overwrites its result; a code none of them knows leaves
            // rows null and no table is added.
            if (VIEW_HOURLY_CALL.equals(reports[reportNumber])) {
                rows = getHourlyCall(req, reportNumber, reports);
            }
            // Detail and summary agent time views share a builder that picks its layout again from
            // the same code.
            if (VIEW_AGENT_TIME.equals(reports[reportNumber])  ||  VIEW_AGENT_TIME_SUMMARY.equals(reports[reportNumber])) {
            	rows = getAgentTimeAnalysis(req, reportNumber, reports);
            } 
            // The four fraud detection views share getFraudDetection, which also reads the form's
            // score selection to add one triple of score columns per selected score.
            if (VIEW_STRATEGY_QUEUE_ACCOUNT.equals(reports[reportNumber]) || VIEW_STRATEGY_FRAUD_TYPE.equals(reports[reportNumber]) ||
            		VIEW_FRAUD_TYPE.equals(reports[reportNumber]) || VIEW_FRAUD_ACCOUNT.equals(reports[reportNumber])) {
            	rows = getFraudDetection(req, repFrm, reportNumber, reports);	
            }
            if (VIEW_IND_CALL_HIST.equals(reports[reportNumber])) {
            	rows = getIndividualCallHistory(req, repFrm, reportNumber, reports);
            }
            // Full and by-strategy fraud summary share one builder, which returns the layout
            // matching the code and null for anything else.
            if (VIEW_FULL_FSR.equals(reports[reportNumber])  || VIEW_FSRBY_STRATEGY.equals(reports[reportNumber])) {               
                rows = getFraudSummary(req, reportNumber, reports);             
    		}
            if (VIEW_FULL_WUFSR.equals(reports[reportNumber]) || VIEW_WUFSRBY_STRATEGY.equals(reports[reportNumber])) {
                rows = getWorkUnitFraudSummary(req, reportNumber, reports);
            }
            if (VIEW_NEW_CASES_SCHED_FULL.equals(reports[reportNumber]) || VIEW_NEW_CASES_SCHED_BY_STRATEGY.equals(reports[reportNumber])) {
                rows = getNewAlertsScheduled(req, reportNumber, reports);
            }
            if (VIEW_FULL_FP.equals(reports[reportNumber]) || VIEW_FPBY_STRATEGY.equals(reports[reportNumber]) ||VIEW_FPFRAUD_TYPE.equals(reports[reportNumber])) {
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
            // The two inventory views take their columns from PdfAutoGenerateColumnsImpl, which
            // builds them from the request rather than from a fixed list in this class.
            if (VIEW_NEW_AVAIL_INVENTORY.equals(reports[reportNumber]) || VIEW_SCHED_AVAIL_INVENTORY.equals(reports[reportNumber])) {               
            	PdfAutoGenerateColumnsImpl ag = new PdfAutoGenerateColumnsImpl();                
                rows = ag.addColumns(req);
            }                
            // The agent call control code has no constant and is written as a literal;
            // getCallControl matches the same literal, so the two must stay identical.
            if (VIEW_CALL_CONTROL.equals(reports[reportNumber]) || VIEW_CALL_CONTROL_AGENT_VIEW.equals(reports[reportNumber]) ||   
            		"viewCallControlAgent".equals(reports[reportNumber]) || VIEW_CALL_CONTROL_SUP.equals(reports[reportNumber])) {  
            	rows = getCallControl(req, reportNumber, reports);  
            } 
            if (VIEW_DAILY_FRAUD.equals(reports[reportNumber])) {
            	rows = getConfirmedFraudAlerts(req, reportNumber, reports);               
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
                rows = getTemporarilyBlockedAlerts(req, reportNumber, reports);
            }
            // Transactions by country also needs the form, because its fraud score columns depend
            // on which scores were selected.
            if (VIEW_TRANS_BY_COUNTRY.equals(reports[reportNumber])) {
                rows = getTransactionsByCountry(req, repFrm, reportNumber, reports);
            }
            if (VIEW_RULES_FIRED.equals(reports[reportNumber])) {
                rows = getRulesFired(req, reportNumber, reports);
            }
            if (VIEW_DETAILED_RULES_FIRED.equals(reports[reportNumber])) {
                rows = getDetailedRulesFired(req, reportNumber, reports);
            }
            if (VIEW_ALERTS_SCORE_BAND.equals(reports[reportNumber]) || 
                VIEW_ALERTS_SCORE_BAND_SUMMARY.equals(reports[reportNumber])) {
                rows = getAlertsScoreBand(req, reportNumber, reports);
            }         
            if (VIEW_FALSE_POSITIVES.equals(reports[reportNumber])) {
                rows = getFalsePositives(req, reportNumber, reports);
            }
            if (VIEW_SYSTEM_PERFORMANCE.equals(reports[reportNumber])) {
                rows = getSystemPerformance(req, reportNumber, reports);
            }            
            // Fraudulent transactions needs the form for the single selected score that names its
            // score column header.
            if (VIEW_FRAUDULENT_TRANSACTIONS.equals(reports[reportNumber])) {
                rows = getFraudulentTransactions(req, repFrm, reportNumber, reports);
            }                       
            // A null or empty column list adds nothing, so the document then holds only its header
            // and footer. report holds one row list per report, indexed like reports, so
            // report.get(reportNumber) is the data for the chosen type.
            if (rows !=null && rows.size() > 0 ) {            	
            	// The column definitions, the rows for this report and the request go to
            	// PdfExportTable, which is added to the document as one element.
            	PdfExportTable table = new PdfExportTable(rows, (List)report.get(reportNumber), req);	            
            	document.add(table);				
            }	                                           
    	} catch (Exception e) {
            log.error("Error in ExportPDFModel class renderTableBody method " + e.getMessage()); 
            // The message of the caught exception is kept here; when called from the constructor,
            // that constructor's catch then replaces it with its own fixed text.
            throw new ApplicationException(e.getMessage());
    	}
    }

    /**
     * Get Transactions By Country.
     * @param req input HttpServletRequest
     * @param repFrm input ReportForm
     * @param reportNumber index of the report
     * @param reports report types
     * @return List
     * @throws ApplicationException throws exception if there is an error
     */
    private List getTransactionsByCountry(HttpServletRequest req, ReportForm repFrm, int reportNumber, String[] reports) 
    throws ApplicationException {

        // Configures masking on the request before the mask attribute is read for the entity
        // column. Boolean.valueOf gives true only for the string "true" in any letter case, so a
        // missing attribute means false.
        MaskingWebUtil.configureRequest(req);
        // Two label pairs: average and total titles for columns that show summary rows, and
        // average with not-available, which the score columns pass in the calculation slot where
        // other numeric columns pass PdfConstants.AVG_TOTAL_CALC.
        String[] AVG_TOTAL_TITLE = {resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
                resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
        String[] AVG_NA_CALC = {resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
                resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)};
        List<PdfExportCell> columnList = new ArrayList<>();
        // The masked entity identifier is the first column and carries the average/total titles as
        // well as the mask flag read from the request.
        MaskedIdValueCell cell1 = new MaskedIdValueCell("CQF_ENTITY_VALUE_C", "", null, AVG_TOTAL_TITLE, Boolean.valueOf((String)req.getAttribute("mask")),
                                    "", resourceBundleUtil.getString("fcm.reports.column.header.cqf_entity_value_c.txt", locale),
                                    false, 1);        
    	columnList.add(cell1);			    
        // The request's tz parameter sets the time zone used for the transaction time, which is
        // shown with the timestamp,date format pair.
        DateValueCell cell2 = new DateValueCell("RQO_DATETIME", "localTime", req.getParameter("tz"), "timestamp,date", null, null, "",
                                  resourceBundleUtil.getString("fcm.reports.column.header.rqo_datetime.txt", locale), 2);
    	columnList.add(cell2);			    

        // Client amounts use the configured currency pattern and are the only column here given
        // average and total calculations.
        NumberValueCell cell3 = new NumberValueCell("CMX_CLIENT_AMT", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                                    resourceBundleUtil.getString("fcm.reports.column.header.cmx_client_amt.txt", locale), 3);
    	columnList.add(cell3);
    	
        TextValueCell cell4 = new TextValueCell("HCT_TERM_CNTRY_CODE", "", null, null, "", 
        		resourceBundleUtil.getString("fcm.reports.column.header.hct_term_cntry_code.txt", locale), false, 4);
    	columnList.add(cell4);
    	
        TextValueCell cell5 = new TextValueCell("HCT_MER_MCC", "", null, null, "", 
                resourceBundleUtil.getString("fcm.reports.column.header.hct_mer_mcc.txt", locale), false, 5); 
    	columnList.add(cell5);
    	
        TextValueCell cell6 = new TextValueCell("UCM_POS", "", null, null, "", 
                resourceBundleUtil.getString("fcm.reports.column.header.ucm_pos.txt", locale), false, 6); 
    	columnList.add(cell6);
    	
        TextValueCell cell7 = new TextValueCell("RRR_ACTION_CODE", "", null, null, "", 
                resourceBundleUtil.getString("fcm.reports.column.header.rrr_action_code.txt", locale), false, 7); 
        columnList.add(cell7);

		
		// A null score selection throws NullPointerException at the loop below, which
		// renderTableBody wraps.
		String[] scoreMulti = repFrm.getScoreMulti();
        
		// Create fraud score columns
		String score;
		String label;
		String scoreNum;
		int cellNum = 7;
		// One score column per selection, keyed RRR_SCORE_ plus the selection's last character and
		// titled by the fraudScore label with that character. Selections ending in 1 and 3 give
		// RRR_SCORE_1 and RRR_SCORE_3 numbered 7 and 8, then EXP_DATETIME 9 and the multi-org
		// column 10. An empty selection string makes substring throw.
		for (int i = 0; i < scoreMulti.length; i++) {
			score = "RRR_SCORE_" + scoreMulti[i].substring((scoreMulti[i].length() - 1));
			label = "fraudScore1";

			// get last character of score
		    scoreNum = score.substring((score.length() - 1));
		    // generate fraudScore column header      (for example, "fraudScore1")
			label = "fraudScore" + scoreNum;
        
	    	// Create fraud score columns
	        NumberValueCell cell13 = new NumberValueCell(score, "", "###0", null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                                        resourceBundleUtil.getString("fcm.reports.form." + label + ".txt", locale), cellNum);
	    	columnList.add(cell13);

	    	cellNum++;

		}		
		
        // Numbered after the score loop, so its position and the multi-org column's position both
        // shift with the number of selected scores.
        DateValueCell cell9 = new DateValueCell("EXP_DATETIME", "localTime", req.getParameter("tz"),"timestamp,date", null, null, "",
                resourceBundleUtil.getString("fcm.reports.column.header.exp_datetime.txt", locale), cellNum);
    	columnList.add(cell9);
        cellNum++;	
    	

        TextValueCell cell10 = new TextValueCell("SMH_MULTI_ORG_NAME", "", null, null, "",
                resourceBundleUtil.getString("fcm.reports.column.header.smh_multi_org_name.txt", locale), false, cellNum); 
    	columnList.add(cell10);    	

     	return columnList; 
    }

    /**
     * Get IVR Alerts Monitor.
     * @param req input HttpServletRequest
     * @param reportNumber index of the report
     * @param reports report types
     * @return List
     */
    private List getIvrAlertsMonitor(HttpServletRequest req, int reportNumber, String[] reports) {
        // Six fixed columns for the IVR alerts monitor. Only business unit and strategy take the
        // average/total titles, and the minimum and maximum times use the hours type with empty
        // format arguments.
        List<PdfExportCell> columnList = new ArrayList<>();
        String[] AVG_TOTAL_TITLE = {resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
                resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
        TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
                resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
        columnList.add(cell1);
        TextValueCell cell2 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "",
                resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 2);
        columnList.add(cell2);
        TextValueCell cell3 = new TextValueCell("queue", "", null, null, "",
                resourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale), false, 3);
        columnList.add(cell3);
        TextValueCell cell4 = new TextValueCell("num", "", null, null, "",
                resourceBundleUtil.getString("fcm.reports.column.header.num.txt", locale), false, 4);
        columnList.add(cell4);
        DateValueCell cell5 = new DateValueCell("minTime", "hours", "", "", null, null, "",
                resourceBundleUtil.getString("fcm.reports.column.header.mintime.txt", locale), 5);
        columnList.add(cell5);
        DateValueCell cell6 = new DateValueCell("maxTime", "hours", "", "", null, null, "",
                resourceBundleUtil.getString("fcm.reports.column.header.maxtime.txt", locale), 6);
        columnList.add(cell6);
    
        return columnList;
    }

    /**
     * Get IVR Alerts by Queue.
     * @param req input HttpServletRequest
     * @param reportNumber index of the report
     * @param reports report types
     * @return List
     */
    private List getIvrAlertsByQueue(HttpServletRequest req, int reportNumber, String[] reports) {
        // Nine fixed columns for IVR alerts by queue. The first three carry the average/total
        // titles; the service timestamp is localised with the request tz, and time working is an
        // hours value with every optional argument null.
        List<PdfExportCell> columnList = new ArrayList<>();
        String[] AVG_TOTAL_TITLE = {resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
                resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
        TextValueCell cell1 = new TextValueCell("multiOrg", "", null, AVG_TOTAL_TITLE, "",
                resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 1);
        columnList.add(cell1);
        TextValueCell cell2 = new TextValueCell("contactType", "", null, AVG_TOTAL_TITLE, "",
                resourceBundleUtil.getString("fcm.reports.column.header.contacttype.txt", locale), false, 2);
        columnList.add(cell2);
        TextValueCell cell3 = new TextValueCell("contactID", "", null, AVG_TOTAL_TITLE, "",
                resourceBundleUtil.getString("fcm.reports.column.header.contactid.txt", locale), false, 3);
        columnList.add(cell3);
        TextValueCell cell4 = new TextValueCell("alertType", "", null, null, "",
                resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 4);
        columnList.add(cell4);
        TextValueCell cell5 = new TextValueCell("alertValue", "", null, null, "",
                resourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt", locale), false, 5);
        columnList.add(cell5);
        TextValueCell cell6 = new TextValueCell("alertId", "", null, null, "",
                resourceBundleUtil.getString("fcm.reports.column.header.alertid.txt", locale), false, 6);
        columnList.add(cell6);
        TextValueCell cell7 = new TextValueCell("userName", "", null, null, "",
                resourceBundleUtil.getString("fcm.reports.column.header.user.txt", locale), false, 7);
        columnList.add(cell7);
        DateValueCell cell8 = new DateValueCell("serviceTimestamp", "localTime", req.getParameter("tz"), "timestamp,timestamp", null, null, "",
                resourceBundleUtil.getString("fcm.reports.column.header.servicetimestamp.txt", locale), 8);
        columnList.add(cell8);
        DateValueCell cell9 = new DateValueCell("timeWorking", "hours", null, null, null, null, null,
                resourceBundleUtil.getString("fcm.reports.column.header.timeworking.txt", locale), 9);
        columnList.add(cell9);
    
        return columnList;
    }

    /**
     * Nine fixed columns for one IVR alert's action history. The action timestamp is localised
     * with the request tz, the lag is an hours value, and the four contact columns use the
     * valueToImg type.
     */
    private List getIvrAlertsByAlertId(HttpServletRequest req, int reportNumber, String[] reports) {
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };

        // A DateValueCell held in a TextValueCell variable; this compiles only because
        // DateValueCell is a subclass of TextValueCell, and the object added to the list is still
        // the date cell.
        TextValueCell cell1 = new DateValueCell("actionTimestamp", "localTime",
                                                req.getParameter("tz"), "timestamp,timestamp", null,
                                                null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.actiontimestamp.txt",
                                                                             locale), 1);
        columnList.add(cell1);

        TextValueCell cell2 = new TextValueCell("actionType", "", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.actiontype.txt",
                                                                             locale), false, 2);
        columnList.add(cell2);

        // Same pattern as the first column: a date cell in a text cell variable, here for the lag
        // time with the hours type.
        TextValueCell cell3 = new DateValueCell("lagTime", "hours", "", null, null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.lagtime.txt",
                                                                             locale), 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("callResult", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.callresult.txt",
                                                                             locale), false, 4);
        columnList.add(cell4);

        TextValueCell cell5 = new TextValueCell("memoText", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.memo.txt",
                                                                             locale), false, 5);
        columnList.add(cell5);

        // The invalid-contact flag and the three phone columns pass valueToImg as their type
        // instead of the empty type used by the plain text columns.
        TextValueCell cell6 = new TextValueCell("invalidContactDetails", "valueToImg", null, null,
                                                "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.invalidcontactdetails.txt",
                                                                             locale), false, 6);
        columnList.add(cell6);

        TextValueCell cell7 = new TextValueCell("contactHomePhone", "valueToImg", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.contacthomephone.txt",
                                                                             locale), false, 7);
        columnList.add(cell7);

        TextValueCell cell8 = new TextValueCell("contactWorkPhone", "valueToImg", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.contactworkphone.txt",
                                                                             locale), false, 8);
        columnList.add(cell8);

        TextValueCell cell9 = new TextValueCell("contactMobilePhone", "valueToImg", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.contactmobilephone.txt",
                                                                             locale), false, 9);
        columnList.add(cell9);

        return columnList;
    }

    /**
     * Ten fixed columns for temporarily blocked alerts. The first four carry the average/total
     * titles; the block date is localised with the request tz and shown through the timestamp,date
     * pair.
     */
    private List getTemporarilyBlockedAlerts(HttpServletRequest req, int reportNumber,
                                             String[] reports) {
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        TextValueCell cell1 = new TextValueCell("alertValue", "", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt",
                                                                             locale), false, 1);
        columnList.add(cell1);

        DateValueCell cell2 = new DateValueCell("blockDate", "localTime", req.getParameter("tz"),
                                                "timestamp,date", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.blockdate.txt",
                                                                             locale), 2);
        columnList.add(cell2);

        TextValueCell cell3 = new TextValueCell("sysBlockCode", "", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.sysblockcode.txt",
                                                                             locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("transBlockCode", "", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.transblockcode.txt",
                                                                             locale), false, 4);
        columnList.add(cell4);

        TextValueCell cell5 = new TextValueCell("alertType", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                                             locale), false, 5);
        columnList.add(cell5);

        TextValueCell cell6 = new TextValueCell("multiOrg", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                                             locale), false, 6);
        columnList.add(cell6);

        TextValueCell cell17 = new TextValueCell("lastAction", "", null, null, "",
                                                 resourceBundleUtil.getString("fcm.reports.column.header.lastaction.txt",
                                                                              locale), false, 7);
        columnList.add(cell17);

        TextValueCell cell8 = new TextValueCell("lastSupervisor", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.lastsupervisor.txt",
                                                                             locale), false, 8);
        columnList.add(cell8);

        TextValueCell cell9 = new TextValueCell("lastAgent", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.lastagent.txt",
                                                                             locale), false, 9);
        columnList.add(cell9);

        TextValueCell cell10 = new TextValueCell("fvp", "", null, null, "",
                                                 resourceBundleUtil.getString("fcm.reports.column.header.fvp.txt",
                                                                              locale), false, 10);
        columnList.add(cell10);

        return columnList;
    }

    /**
     * Four text columns whose keys are upper-cased at run time, so BUSINESSUNIT, TEAM, ALERTTYPE
     * and MULTIORG are the keys the cells receive, then one count column per call result.
     */
    private List getContactsByTeam(HttpServletRequest req, int reportNumber, String[] reports) {
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        TextValueCell cell1 =
            new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",
                                                           locale), false, 1);
        columnList.add(cell1);

        TextValueCell cell2 =
            new TextValueCell("team".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.team.txt",
                                                           locale), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 =
            new TextValueCell("alertType".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                           locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 =
            new TextValueCell("multiOrg".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                           locale), false, 4);
        columnList.add(cell4);

        // callResultList must be present on the request; without it size() throws
        // NullPointerException. Each entry is a map whose RESULT_ID must be an Integer for the
        // cast, and whose RESULT_NAME is used as the header exactly as stored, with no bundle
        // lookup.
        List<Map> callResult = (List) req.getAttribute("callResultList");
        int cellNum = 4;

        // one count column per call result
        for (int i = 0; i < callResult.size(); i++) {
            Map callResultMap = callResult.get(i);
            cellNum++;
            Integer resultID = (Integer)callResultMap.get("RESULT_ID");
            String resultName = (String)callResultMap.get("RESULT_NAME");

            NumberValueCell cell =
                new NumberValueCell("COUNT_" + resultID, "", "###0", null,
                                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName,
                                    cellNum);
            columnList.add(cell);
        }

        return columnList;
    }

    /**
     * Same fixed columns and call result counts as contacts by team, with the supervisor in column
     * 2 in place of the team.
     */
    private List getContactsBySupervisor(HttpServletRequest req, int reportNumber, String[] reports) {
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        TextValueCell cell1 =
            new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",
                                                           locale), false, 1);
        columnList.add(cell1);

        TextValueCell cell2 =
            new TextValueCell("supervisor".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt",
                                                           locale), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 =
            new TextValueCell("alertType".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                           locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 =
            new TextValueCell("multiOrg".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                           locale), false, 4);
        columnList.add(cell4);

        // Same callResultList contract as the team view: the attribute must exist, RESULT_ID must
        // be an Integer and RESULT_NAME is used as the header text.
        List<Map> callResult = (List) req.getAttribute("callResultList");
        int cellNum = 4;

        for (int i = 0; i < callResult.size(); i++) {
            Map callResultMap = callResult.get(i);
            cellNum++;
            Integer resultID = (Integer)callResultMap.get("RESULT_ID");
            String resultName = (String)callResultMap.get("RESULT_NAME");

            NumberValueCell cell =
                new NumberValueCell("COUNT_" + resultID, "", "###0", null,
                                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName,
                                    cellNum);
            columnList.add(cell);
        }

        return columnList;
    }

    /**
     * Same layout as contacts by team, with the agent in column 2; the call result counts again
     * start at 5.
     */
    private List getContactsByAgent(HttpServletRequest req, int reportNumber, String[] reports) {
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        TextValueCell cell1 =
            new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",
                                                           locale), false, 1);
        columnList.add(cell1);

        TextValueCell cell2 =
            new TextValueCell("agent".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.agent.txt",
                                                           locale), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 =
            new TextValueCell("alertType".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                           locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 =
            new TextValueCell("multiOrg".toUpperCase(), "", null, null, "",
                              resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                           locale), false, 4);
        columnList.add(cell4);

        // Count columns follow the same numbering: with three results they take positions 5, 6 and
        // 7.
        List<Map> callResult = (List) req.getAttribute("callResultList");
        int cellNum = 4;

        for (int i = 0; i < callResult.size(); i++) {
            Map callResultMap = callResult.get(i);
            cellNum++;
            Integer resultID = (Integer)callResultMap.get("RESULT_ID");
            String resultName = (String)callResultMap.get("RESULT_NAME");

            NumberValueCell cell =
                new NumberValueCell("COUNT_" + resultID, "", "###0", null,
                                    PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName,
                                    cellNum);
            columnList.add(cell);
        }

        return columnList;
    }

    /**
     * Thirteen fixed columns for confirmed fraud alerts. Business unit and strategy carry the
     * average/total titles; available credit is the only column given calculations.
     */
    private List getConfirmedFraudAlerts(HttpServletRequest req, int reportNumber,
                                         String[] reports) {
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",
                                                                             locale), false, 1);
        columnList.add(cell1);

        TextValueCell cell2 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt",
                                                                             locale), false, 2);
        columnList.add(cell2);

        TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                                             locale), false, 3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("multiOrg", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                                             locale), false, 4);
        columnList.add(cell4);

        TextValueCell cell5 = new TextValueCell("queue", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.queue.txt",
                                                                             locale), false, 5);
        columnList.add(cell5);

        TextValueCell cell6 = new TextValueCell("alertValue", "", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt",
                                                                             locale), false, 6);
        columnList.add(cell6);

        // statusDate feeds two columns: this one with the timestamp,date pair and the next with
        // timestamp,time, both in the request tz and each with its own header key.
        DateValueCell cell7 = new DateValueCell("statusDate", "localTime", req.getParameter("tz"),
                                                "timestamp,date", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.statusdate.txt",
                                                                             locale), 7);
        columnList.add(cell7);

        DateValueCell cell8 = new DateValueCell("statusDate", "localTime", req.getParameter("tz"),
                                                "timestamp,time", null, null, "",
                                                resourceBundleUtil.getString("fcm.reports.column.header.statust.txt",
                                                                             locale), 8);
        columnList.add(cell8);

        // Available credit uses the configured currency pattern with average and total
        // calculations, the only numeric column in this layout.
        NumberValueCell cell9 = new NumberValueCell("availableCredit", "currency", currencyFormat,
                                                    null, PdfConstants.AVG_TOTAL_CALC,
                                                    AVG_TOTAL_TITLE, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt",
                                                                                 locale), 9);
        columnList.add(cell9);

        TextValueCell cell10 = new TextValueCell("fraudType", "", null, null, "",
                                                 resourceBundleUtil.getString("fcm.reports.column.header.fraudtype.txt",
                                                                              locale), false, 10);
        columnList.add(cell10);

        TextValueCell cell11 = new TextValueCell("agent", "", null, null, "",
                                                 resourceBundleUtil.getString("fcm.reports.column.header.agent.txt",
                                                                              locale), false, 11);
        columnList.add(cell11);

        TextValueCell cell12 = new TextValueCell("supervisor", "", null, null, "",
                                                 resourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt",
                                                                              locale), false, 12);
        columnList.add(cell12);

        TextValueCell cell13 = new TextValueCell("serviceMode", "", null, null, "",
                                                 resourceBundleUtil.getString("fcm.reports.column.header.servicemode.txt",
                                                                              locale), false, 13);
        columnList.add(cell13);

        return columnList;
    }

    /**
     * Four call control layouts selected by the report code. Any other code returns null, which
     * renderTableBody treats as no columns, so no table is drawn.
     */
    private List getCallControl(HttpServletRequest req, int reportNumber, String[] reports) {
        String[] AVG_TOTAL_TITLE = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        // Strategy view: strategy and multi-org carry the average/total titles, and the available
        // and agents-on counts take average and total calculations with a whole-number pattern.
        if ("viewCallControl".equals(reports[reportNumber])) {
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt",
                                                                                 locale), false, 1);
            columnList.add(cell1);

            TextValueCell cell2 = new TextValueCell("multiOrg", "", null, AVG_TOTAL_TITLE, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                                                 locale), false, 2);
            columnList.add(cell2);
            NumberValueCell cell3 = new NumberValueCell("available", "", "###0", null,
                                                        PdfConstants.AVG_TOTAL_CALC,
                                                        AVG_TOTAL_TITLE, "",
                                                        resourceBundleUtil.getString("fcm.reports.column.header.available.txt",
                                                                                     locale), 3);
            columnList.add(cell3);
            NumberValueCell cell4 = new NumberValueCell("agentsOn", "", "###0", null,
                                                        PdfConstants.AVG_TOTAL_CALC,
                                                        AVG_TOTAL_TITLE, "",
                                                        resourceBundleUtil.getString("fcm.reports.column.header.agentson.txt",
                                                                                     locale), 4);
            columnList.add(cell4);
            return columnList;
        } else if ("viewCallControlAgentView".equals(reports[reportNumber])) {
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("agent", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.agent.txt",
                                                                                 locale), false, 1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("supervisor", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt",
                                                                                 locale), false, 2);
            columnList.add(cell2);
            TextValueCell cell3 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",
                                                                                 locale), false, 3);
            columnList.add(cell3);
            TextValueCell cell4 = new TextValueCell("alertType", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                                                 locale), false, 4);
            columnList.add(cell4);
            TextValueCell cell5 = new TextValueCell("multiOrg", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                                                 locale), false, 5);
            columnList.add(cell5);
            TextValueCell cell6 = new TextValueCell("fraudTypeCode", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.fraudtypecode.txt",
                                                                                 locale), false, 6);
            columnList.add(cell6);
            TextValueCell cell7 = new TextValueCell("alertValue", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt",
                                                                                 locale), false, 7);
            columnList.add(cell7);
            DateValueCell cell8 = new DateValueCell("alertService", "localTime",
                                                    req.getParameter("tz"), "timestamp,time", null,
                                                    null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alertservice.txt",
                                                                                 locale), 8);
            columnList.add(cell8);
            return columnList;
        } else if ("viewCallControlAgent".equals(reports[reportNumber])) {
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt",
                                                                                 locale), false, 1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("alertType", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                                                 locale), false, 2);
            columnList.add(cell2);
            TextValueCell cell3 = new TextValueCell("multiOrg", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                                                 locale), false, 3);
            columnList.add(cell3);
            DateValueCell cell4 = new DateValueCell("serviceTimestamp", "localTime",
                                                    req.getParameter("tz"), "timestamp,time", null,
                                                    null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.servicetimestamp.txt",
                                                                                 locale), 4);
            columnList.add(cell4);
            TextValueCell cell5 = new TextValueCell("alertValue", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt",
                                                                                 locale), false, 5);
            columnList.add(cell5);
            DateValueCell cell6 = new DateValueCell("actionTimestamp", "localTime",
                                                    req.getParameter("tz"), "timestamp,time", null,
                                                    null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.actiontimestamp.txt",
                                                                                 locale), 6);
            columnList.add(cell6);
            return columnList;
        } else if ("viewCallControlSup".equals(reports[reportNumber])) {
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
                                                    "", false, 1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("alertType", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt",
                                                                                 locale), false, 2);
            columnList.add(cell2);
            TextValueCell cell3 = new TextValueCell("multiOrg", "", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt",
                                                                                 locale), false, 3);
            columnList.add(cell3);
            // The agent column uses the long TextValueCell constructor, passing the black font
            // from PdfTableConstants, a 1.0f value and six false flags before the header and
            // position.
            TextValueCell cell4 =
                new TextValueCell("agent", "", "", "", null, PdfTableConstants.black, null, null,
                                  1.0f, false, false, false, false, false, false, "",
                                  resourceBundleUtil.getString("fcm.reports.column.header.agent.txt",
                                                               locale), false, 4);
            columnList.add(cell4);
            DateValueCell cell5 = new DateValueCell("signOn", "localTime", req.getParameter("tz"),
                                                    "timestamp,time", null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.signon.txt",
                                                                                 locale), 5);
            columnList.add(cell5);
            TextValueCell cell6 = new TextValueCell("alertValue", "", "", null, null, null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt",
                                                                                 locale), 6);
            columnList.add(cell6);
            DateValueCell cell7 = new DateValueCell("actionTimestamp", "localTime",
                                                    req.getParameter("tz"), "timestamp,time", null,
                                                    null, "",
                                                    resourceBundleUtil.getString("fcm.reports.column.header.actiontimestamp.txt",
                                                                                 locale), 7);
            columnList.add(cell7);
            return columnList;
        }

        // Reached only for a code none of the four branches handle.
        return null;
    }

    /**
     * Three false positive layouts. Most columns pass null for both the calculation and title
     * arrays, so only the business unit column of the by-fraud-type view carries the average/total
     * titles.
     */
    private List getFraudQueueFalsePositives( HttpServletRequest req,  int reportNumber  , final String[] reports ){
    	final String []  AVG_TOTAL_TITLE = {resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
    	// Full view: nine columns including queue; counts use the whole-number pattern ###0 and
    	// the false positive ratio uses #0.00.
    	if( "viewFullFP".equals(reports[reportNumber]) ){
    		@SuppressWarnings("rawtypes")
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
            columnList.add(cell1);
            
            TextValueCell cell2 = new TextValueCell("multiOrg", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 2);
            columnList.add(cell2);
            
            TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
            columnList.add(cell3);
            TextValueCell cell4 = new TextValueCell("strategy", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 4);
            columnList.add(cell4);

            TextValueCell cell5 = new TextValueCell("queue", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale), false, 5);
            columnList.add(cell5);
            
            TextValueCell cell6 = new TextValueCell("fraudTypeCode", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.fraudtypecode.txt", locale), false, 6);
            columnList.add(cell6);
            NumberValueCell cell7 = new NumberValueCell("newAlerts", "", "###0", null,null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.newalerts.txt", locale), 7);
            columnList.add(cell7);
            NumberValueCell cell8 = new NumberValueCell("fraudCount", "", "###0", null, null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.fraudcount.txt", locale), 8);
            columnList.add(cell8);
            NumberValueCell cell9 = new NumberValueCell("fpRatio", "", "#0.00", null, null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt", locale), 9);
            columnList.add(cell9);
            
            return columnList;
    	}else if( "viewFPByStrategy".equals(reports[reportNumber]) ){
    		@SuppressWarnings("rawtypes")
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
            columnList.add(cell1);
            
            TextValueCell cell2 = new TextValueCell("multiOrg", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 2);
            columnList.add(cell2);
            
            TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
            columnList.add(cell3);
            TextValueCell cell4 = new TextValueCell("strategy", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 4);
            columnList.add(cell4);

            TextValueCell cell5 = new TextValueCell("fraudTypeCode", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.fraudtypecode.txt", locale), false, 5);
            columnList.add(cell5);
            
            NumberValueCell cell6 = new NumberValueCell("newAlerts", "", "###0", null,null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.newalerts.txt", locale), 6);
            columnList.add(cell6);
            NumberValueCell cell7 = new NumberValueCell("fraudCount", "", "###0", null, null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.fraudcount.txt", locale), 7);
            columnList.add(cell7);
            NumberValueCell cell8 = new NumberValueCell("fpRatio", "", "#0.00", null, null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt", locale), 8);
            columnList.add(cell8);
            
            return columnList;
    	}else if( "viewFPFraudType".equals(reports[reportNumber]) ){
    		@SuppressWarnings("rawtypes")
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
            columnList.add(cell1);
            
            TextValueCell cell2 = new TextValueCell("multiOrg", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 2);
            columnList.add(cell2);
            
            TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
            columnList.add(cell3);
           
            TextValueCell cell14 = new TextValueCell("fraudTypeCode", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.fraudtypecode.txt", locale), false, 4);
            columnList.add(cell14);
            
            NumberValueCell cell5 = new NumberValueCell("fraudCount", "", "###0", null, null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.fraudcount.txt", locale), 5);
            columnList.add(cell5);
            NumberValueCell cell6 = new NumberValueCell("fpRatio", "", "#0.00", null, null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt", locale), 6);
            columnList.add(cell6);
            
            return columnList;
    	}
    	// Null for any code other than the three false positive views.
    	return null;
    }
    
    /**
     * New alerts scheduled, full or by strategy. NO_CALC holds the not-available text twice; the
     * rate columns pass it in the calculation slot, while counts pass AVG_TOTAL_CALC.
     */
    private List getNewAlertsScheduled( HttpServletRequest req,  int reportNumber , final String[] reports ){
    	final String []  AVG_TOTAL_TITLE = {resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
    	final String []  NO_CALC = {resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale),resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)};
    	// Full view: eleven fixed columns, from business unit through analyst actions, all keyed
    	// in upper case.
    	if( "viewNewCasesSchedFull".equals(reports[reportNumber]) ){
    		@SuppressWarnings("rawtypes")
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("strategy".toUpperCase(), "", null, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 2);
            columnList.add(cell2);
            TextValueCell cell3 = new TextValueCell("alertType".toUpperCase(), "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
            columnList.add(cell3);
            TextValueCell cell4 = new TextValueCell("multiOrg".toUpperCase(), "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 4);
            columnList.add(cell4);
            TextValueCell cell5 = new TextValueCell("queue".toUpperCase(), "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale), false, 5);
            columnList.add(cell5);
            
            NumberValueCell cell6 = new NumberValueCell("newAlerts".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.newalerts.txt", locale), 6);
            columnList.add(cell6);
            // Rates use the percent type with the #0.0% pattern and NO_CALC, so they get no
            // computed average or total.
            NumberValueCell cell7 = new NumberValueCell("penetrationRate".toUpperCase(), "percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.penetrationrate.txt", locale), 7);
            columnList.add(cell7);
            NumberValueCell cell8 = new NumberValueCell("actioned".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale), 8);
            columnList.add(cell8);
            NumberValueCell cell9 = new NumberValueCell("resolved".toUpperCase(), "", "###0", null,PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", locale), 9);
            columnList.add(cell9);
            NumberValueCell cell10 = new NumberValueCell("resolvedRate".toUpperCase(), "percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.resolvedrate.txt", locale), 10);
            columnList.add(cell10);
            NumberValueCell cell11 = new NumberValueCell("analystActions".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.analystactions.txt", locale), 11);
            columnList.add(cell11);
            
            // One count column per call result, numbered after the fixed columns
            @SuppressWarnings("unchecked")
			List<Map> callResult = (List<Map>) req.getAttribute("callResultList");
    		// Call result counts are keyed NAS_COUNT_ plus the id and numbered from 12. With three
    		// results they take 12 to 14, then FP is 15, prevented 16 and total time 17; with no
    		// results FP takes 12.
    		int CellNum = 11;
            for (int i = 0; i < callResult.size(); i++) {
                Map callResultMap = callResult.get(i);
                CellNum++;
                Integer resultID = (Integer) callResultMap.get("RESULT_ID");
                String resultName = (String) callResultMap.get("RESULT_NAME");
                NumberValueCell cell = new NumberValueCell("NAS_COUNT_"+resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                		resultName, CellNum);
                columnList.add(cell);
            }
            
            // The three trailing columns are numbered by incrementing after the loop, so they
            // follow the call result columns whatever their count.
            CellNum++;
            // FP uses the decimal type with two places and NO_CALC, so it has no computed average
            // or total.
            NumberValueCell cellFP = new NumberValueCell("FP", "decimal", "#0.00", null, NO_CALC, AVG_TOTAL_TITLE, "",
            		resourceBundleUtil.getString("fcm.reports.column.header.fp.txt", locale), CellNum);
            columnList.add(cellFP);
            
           
            CellNum++;
            NumberValueCell cellPrevented = new NumberValueCell("prevented".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
            		resourceBundleUtil.getString("fcm.reports.column.header.prevented.txt", locale), CellNum);
            columnList.add(cellPrevented);
            
            CellNum++;
            // Total time is an hours value that still takes average and total calculations, like
            // the counts.
            DateValueCell cellTT = new DateValueCell("totalTime".toUpperCase(), "hours", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
            		resourceBundleUtil.getString("fcm.reports.column.header.totalhours.txt", locale), CellNum);
            columnList.add(cellTT);
            return columnList;
    	}else if( "viewNewCasesSchedByStrategy".equals(reports[reportNumber]) ){
    		@SuppressWarnings("rawtypes")
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            // By strategy: the full view without queue, so fixed columns end at 10 and call
            // results start at 11. Two results give 11 and 12, then FP 13, prevented 14 and total
            // time 15.
            TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "", null, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("strategy".toUpperCase(), "", null, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 2);
            columnList.add(cell2);
            TextValueCell cell3 = new TextValueCell("alertType".toUpperCase(), "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
            columnList.add(cell3);
            TextValueCell cell4 = new TextValueCell("multiOrg".toUpperCase(), "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 4);
            columnList.add(cell4);
            
            NumberValueCell cell5 = new NumberValueCell("newAlerts".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.newalerts.txt", locale), 5);
            columnList.add(cell5);
            NumberValueCell cell6 = new NumberValueCell("penetrationRate".toUpperCase(), "percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.penetrationrate.txt", locale), 6);
            columnList.add(cell6);
            NumberValueCell cell7 = new NumberValueCell("actioned".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale), 7);
            columnList.add(cell7);
            NumberValueCell cell8 = new NumberValueCell("resolved".toUpperCase(), "", "###0", null,PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", locale), 8);
            columnList.add(cell8);
            NumberValueCell cell9 = new NumberValueCell("resolvedRate".toUpperCase(), "percent", "#0.0%", null, NO_CALC, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.resolvedrate.txt", locale), 9);
            columnList.add(cell9);
            NumberValueCell cell10 = new NumberValueCell("analystActions".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.analystactions.txt", locale), 10);
            columnList.add(cell10);
            // One count column per call result, numbered after the fixed columns
            @SuppressWarnings("unchecked")
			List<Map> callResult = (List<Map>) req.getAttribute("callResultList");
    		// Numbering starts one lower than in the full view because the queue column is absent.
    		int CellNum = 10;
            for (int i = 0; i < callResult.size(); i++) {
                Map callResultMap = callResult.get(i);
                CellNum++;
                Integer resultID = (Integer) callResultMap.get("RESULT_ID");
                String resultName = (String) callResultMap.get("RESULT_NAME");
                NumberValueCell cell = new NumberValueCell("NAS_COUNT_"+resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                		resultName, CellNum);
                columnList.add(cell);
            }
            CellNum++;
            NumberValueCell FP = new NumberValueCell("FP", "decimal", "#0.00", null, NO_CALC, AVG_TOTAL_TITLE, "",
            		resourceBundleUtil.getString("fcm.reports.column.header.fp.txt", locale), CellNum);
            columnList.add(FP);
            
            CellNum++;
            NumberValueCell PREVENTED = new NumberValueCell("prevented".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
            		resourceBundleUtil.getString("fcm.reports.column.header.prevented.txt", locale), CellNum);
            columnList.add(PREVENTED);
            
            CellNum++;
            DateValueCell cell13 = new DateValueCell("totalTime".toUpperCase(), "hours", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
            		resourceBundleUtil.getString("fcm.reports.column.header.totalhours.txt", locale), CellNum);
            columnList.add(cell13);
            return columnList;
    	}
    	return null;
    }

	/*
	 * get the Work Unit Fraud Summary columns (full or by strategy)
	 *
	 */
	@SuppressWarnings("unchecked")
	private List getWorkUnitFraudSummary(HttpServletRequest req, int reportNumber, String[] reports) {

			// Work unit fraud summary. Both layouts share these label pairs; NO_CALC holds the
			// not-available text twice and is passed only by the two rate columns.
			final String[] AVG_TOTAL_TITLE =  {resourceBundleUtil.getString( "fcm.reports.column.header.average.txt", locale ),
					                 resourceBundleUtil.getString( "fcm.reports.column.header.total.txt", locale )};
			final String[] NO_CALC         =  {resourceBundleUtil.getString( "fcm.reports.column.value.notAvailable.txt", locale ),
	        		                 resourceBundleUtil.getString( "fcm.reports.column.value.notAvailable.txt", locale )};

			// Full view: 23 fixed columns including queue, keyed in upper case, then one
			// COUNT_<id> column per call result numbered from 24.
			if ("viewFullWUFSR".equals( reports[reportNumber] )) {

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

				TextValueCell cell5 = new TextValueCell("queue".toUpperCase(),        "",  null, null, "",
	                                resourceBundleUtil.getString("fcm.reports.column.header.queue.txt",            locale), false, 5);
				columnList.add(cell5);


				// Every work unit count takes average and total calculations with the ###0
				// pattern; the penetration and resolved rates instead take NO_CALC with a percent
				// pattern.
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

				// The false positive ratio uses the decimal type with #0.00 and, unlike the rate
				// columns, takes AVG_TOTAL_CALC.
				NumberValueCell cell18 = new NumberValueCell("fpRatio".toUpperCase(), "decimal", "#0.00", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
				                                 resourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt",                  locale), 18);
				columnList.add(cell18);

				NumberValueCell cell19 = new NumberValueCell("prevented".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
			                                 resourceBundleUtil.getString("fcm.reports.column.header.prevented.txt",                locale), 19);
				columnList.add(cell19);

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

				// The same callResultList contract as elsewhere. Two results with ids 1 and 4 give
				// COUNT_1 at 24 and COUNT_4 at 25.
				List<Map> callResult = (List<Map>)req.getAttribute("callResultList");
				int cellNum = 23;
				for (int i = 0; i < callResult.size(); i++) {
					Map callResultMap = callResult.get(i);

					cellNum++;
					Integer resultID  = (Integer) callResultMap.get("RESULT_ID");
					String resultName = (String) callResultMap.get("RESULT_NAME");

					NumberValueCell cell = new NumberValueCell("COUNT_" + resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName , cellNum);
					columnList.add(cell);
				}

				return columnList;
			}

			// By strategy: queue is left out, so fixed columns run 1 to 22 and call results start
			// at 23. A plain if is enough because the full-view branch returns.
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

				// Same decimal type and #0.00 pattern as the full report's fpRatio column.
				NumberValueCell cell17 = new NumberValueCell("fpRatio".toUpperCase(), "decimal", "#0.00", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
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

				List<Map> callResult = (List<Map>)req.getAttribute("callResultList");
				// With three call results the counts take 23, 24 and 25.
				int cellNum = 22;
				for (int i = 0; i < callResult.size(); i++) {
					Map callResultMap = callResult.get(i);

					cellNum++;
					Integer resultID  = (Integer) callResultMap.get("RESULT_ID");
					String resultName = (String) callResultMap.get("RESULT_NAME");

					NumberValueCell cell = new NumberValueCell("COUNT_" + resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "", resultName , cellNum);
					columnList.add(cell);
				}

				return columnList;
			}

			// Null for any code other than the two work unit views.
			return null;
	}




	/**
	 * Fraud summary; the report index arrives as i. The penetration and resolved rates and the
	 * false positive ratio pass NO_CALC, while counts pass AVG_TOTAL_CALC.
	 */
	private List getFraudSummary(HttpServletRequest req, int i, String[] reports) {
		String[] AVG_TOTAL_TITLE = { 
				resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),		resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale) 
		};
		String[] NO_CALC = {resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale), resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)};

		// Full view: 17 fixed columns, call result counts from 18, then the false positive ratio,
		// prevented and total time.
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

			// With two call results: 18 and 19, then fpRatio 20, prevented 21 and total time 22.
			List<Map> callResult = (List)req.getAttribute("callResultList");
			int cellNum = 17;
			for(int index=0;index<callResult.size(); index++){
				Map callResultMap = callResult.get(index);
				cellNum++;
				Integer resultID = (Integer)callResultMap.get("RESULT_ID");
				String resultName = (String)callResultMap.get("RESULT_NAME");
				NumberValueCell cell = new NumberValueCell("COUNT_"+resultID, "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resultName,cellNum);
				columnList.add(cell);
			}	

			// Each trailing column increments cellNum before it is built, so the three trailing
			// columns stay after the call result counts whatever their number.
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
			// By strategy: no queue column, so fixed columns end at 16 and call results start at
			// 17.
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();

			TextValueCell cell1 = new TextValueCell("businessUnit".toUpperCase(), "", null,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),false,1);
			columnList.add(cell1);
			// Unlike the full view, the fifth argument is filled here: strategy passes its own
			// header text, and alert type and multi-org pass the request parameters of those
			// names, which are null when the request lacks them.
			TextValueCell cell2 = new TextValueCell("strategy".toUpperCase(), "", null,AVG_TOTAL_TITLE,resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale),resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale),false,2);
			columnList.add(cell2);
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
			// resolved uses ##0.0 here where the full view uses ###0.
			NumberValueCell cell14 = new NumberValueCell("resolved".toUpperCase(), "","##0.0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", locale),14);
			columnList.add(cell14);
			NumberValueCell cell15 = new NumberValueCell("resolvedRate".toUpperCase(), "percent","#0.0%",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.resolvedrate.txt", locale),15);
			columnList.add(cell15);
			NumberValueCell cell16 = new NumberValueCell("analystActions".toUpperCase(), "","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.analystactions.txt", locale),16);
			columnList.add(cell16);

			List<Map> callResult = (List)req.getAttribute("callResultList");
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

			// Total time passes an empty pattern here where the full view passes ###0.
			DateValueCell TOTALTIME = new DateValueCell("totalTime".toUpperCase(), "hours","",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.totalhours.txt", locale),cellNum);
			columnList.add(TOTALTIME);

			return columnList;
		}


		// Null for any code other than the two fraud summary views.
		return null;
	}


	/**
	 * Individual call history: twelve fixed columns, one fraudScore column per selected score from
	 * 13, then lag time and action taken.
	 */
	private List getIndividualCallHistory(HttpServletRequest req, ReportForm repFrm, int i, String[] reports) {
		String[] AVG_TOTAL_TITLE = { 
				resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),		resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale) 
		};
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

		// Call date and start time come from separate fields, each localised with the request tz,
		// one through timestamp,date and one through timestamp,time.
		DateValueCell cell5 = new DateValueCell("callDate", "localTime",req.getParameter("tz"),"timestamp,date",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.calldate.txt", locale),5);
		columnList.add(cell5);

		DateValueCell cell6 = new DateValueCell("startTime", "localTime",req.getParameter("tz"),"timestamp,time",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.starttime.txt", locale),6);
		columnList.add(cell6);

		// Total time is an hours value with the ###0 pattern and average and total calculations.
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

		// A null selection throws at the loop below; an empty selection string throws at
		// substring.
		String[] scoreMulti = repFrm.getScoreMulti();

		int cellNum = 13;

		// Key fraudScore<N> and header key highscore<N>, where N is the selection's last
		// character. Selections ending in 1 and 4 give fraudScore1 at 13 and fraudScore4 at 14,
		// lag time 15 and action taken 16; with no selection, lag time takes 13.
		for(int ii=0;ii<scoreMulti.length;ii++){
			String score = scoreMulti[ii];
			String fraudScore = "fraudScore";
			String scoreNum = score.substring(score.length()-1); 
			String label = "highScore"+scoreNum;

			fraudScore += scoreNum;
			// The label is lower-cased for the lookup, so highScore2 reads
			// fcm.reports.column.header.highscore2.txt.
			NumberValueCell cell13 = new NumberValueCell(fraudScore, "", "###0",null,AVG_NA_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header."+label.toLowerCase()+".txt", locale),cellNum);
			columnList.add(cell13);
			cellNum++;
		}

		// Lag time uses the dhms type and passes lag_dhms in the slot the other cells leave empty,
		// along with average and total calculations.
		DateValueCell cell14 = new DateValueCell("lagTime", "dhms","",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"lag_dhms",resourceBundleUtil.getString("fcm.reports.column.header.lagtime.txt", locale),cellNum);
		columnList.add(cell14);
		cellNum++;

		// Takes the position right after lagTime.
		TextValueCell cell15 = new TextValueCell("actionTaken","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.actiontaken.txt", locale),false,cellNum);
		columnList.add(cell15);

		return columnList;
	}

	/*****************************************************************************************************
	* Name: getFraudDetection
	* Description: Place all Fraud Detection PDF reports here. Add additional if statements as necessary
	* @throws  ApplicationException
	******************************************************************************************************/
	private List getFraudDetection(HttpServletRequest req, ReportForm repFrm, int reportNumber, 
		String[] reports) throws ApplicationException
	{
		// Four fraud detection layouts. Score columns come in high/min/avg triples per selected
		// score and pass AVG_NA_CALC; credit amounts use the currency pattern and AVG_TOTAL_CALC,
		// and pctSaved a percent pattern with AVG_NA_CALC.
		String[] AVG_TOTAL_TITLE =
			{ resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
			resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale) };
		String[] AVG_NA_CALC =
			{ resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
				resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale) };

		// By strategy, queue and account: business unit and multi-org carry the average/total
		// titles, followed by the fraud entity count at 6.
		if ("viewStrategyQueueAccount".equals(reports[reportNumber]))
		{
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
			TextValueCell cell1 = new TextValueCell("businessUnit", "", null, 
				AVG_TOTAL_TITLE, "",
				resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),
				false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("strategy", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), 
				false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("alertType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), 
				false, 3);
			columnList.add(cell3);
			TextValueCell cell4 = new TextValueCell("multiOrg", "", null, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), 
				false, 4);
			columnList.add(cell4);
			TextValueCell cell5 = new TextValueCell("queue", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale), 
				false, 5);
			columnList.add(cell5);
			NumberValueCell cell6 = new NumberValueCell("fraudEntities", "", "###0", 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudentities.txt", locale), 6);
			columnList.add(cell6);
			String[] scoreMulti = repFrm.getScoreMulti();
			int cellNum = 7;
			// For each selection ending in N: highScoreN at cellNum, minScoreN at cellNum + 1,
			// avgScoreN at cellNum + 2, then cellNum advances by 3. Selections ending in 1 and 2
			// fill 7 to 12; header keys are the lower-cased names, e.g. minscore1.
			for (int i = 0; i < scoreMulti.length; i++)
			{
				String score = scoreMulti[i];
				// The three names are rebuilt from the bare prefixes on every pass, so suffixes
				// from an earlier selection do not pile up.
				String minScore = "minScore", highScore = "highScore", avgScore = "avgScore";
				String scoreNum = score.substring(score.length() - 1);
				minScore = minScore + scoreNum;
				highScore = highScore + scoreNum;
				avgScore = avgScore + scoreNum;
				NumberValueCell cell7 = new NumberValueCell(highScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +highScore.toLowerCase() +".txt", locale), 
					cellNum);
				columnList.add(cell7);
				NumberValueCell cell8 = new NumberValueCell(minScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +minScore.toLowerCase() +".txt", locale), 
					cellNum+1);
				columnList.add(cell8);
				NumberValueCell cell9 = new NumberValueCell(avgScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +avgScore.toLowerCase() +".txt", locale), 
					cellNum+2);
				columnList.add(cell9);
				cellNum += 3;
			}
 			NumberValueCell cell10 = new NumberValueCell("availableCredit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), 
				cellNum);
			columnList.add(cell10);
 			NumberValueCell cell11 = new NumberValueCell("creditLimit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.creditlimit.txt", locale), 
				cellNum);
			columnList.add(cell11);
 			NumberValueCell cell12 = new NumberValueCell("pctSaved", "percent", "#0.0%", 
				null, AVG_NA_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.pctsaved.txt", locale), 
				cellNum);
			columnList.add(cell12);
			return columnList;
		}
		// By strategy and fraud type: the previous layout with fraud type in column 5 instead of
		// queue, and the same score triples and credit columns.
		if ("viewStrategyFraudType".equals(reports[reportNumber]))
		{
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
			TextValueCell cell1 = new TextValueCell("businessUnit", "", null, 
				AVG_TOTAL_TITLE, "",
				resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),
				false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("strategy", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), 
				false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("alertType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), 
				false, 3);
			columnList.add(cell3);
			TextValueCell cell4 = new TextValueCell("multiOrg", "", null, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), 
				false, 4);
			columnList.add(cell4);
			TextValueCell cell5 = new TextValueCell("fraudType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudtype.txt", locale), 
				false, 5);
			columnList.add(cell5);
			NumberValueCell cell6 = new NumberValueCell("fraudEntities", "", "###0", 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudentities.txt", locale), 6);
			columnList.add(cell6);
			String[] scoreMulti = repFrm.getScoreMulti();
			int cellNum = 7;
			for (int i = 0; i < scoreMulti.length; i++)
			{
				String score = scoreMulti[i];
				String minScore = "minScore", highScore = "highScore", avgScore = "avgScore";
				String scoreNum = score.substring(score.length() - 1);
				minScore = minScore + scoreNum;
				highScore = highScore + scoreNum;
				avgScore = avgScore + scoreNum;
				NumberValueCell cell7 = new NumberValueCell(highScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +highScore.toLowerCase() +".txt", locale), 
					cellNum);
				columnList.add(cell7);
				NumberValueCell cell8 = new NumberValueCell(minScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +minScore.toLowerCase() +".txt", locale), 
					cellNum+1);
				columnList.add(cell8);
				NumberValueCell cell9 = new NumberValueCell(avgScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +avgScore.toLowerCase() +".txt", locale), 
					cellNum+2);
				columnList.add(cell9);
				cellNum += 3;
			}
 			NumberValueCell cell10 = new NumberValueCell("availableCredit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), 
				cellNum);
			columnList.add(cell10);
 			NumberValueCell cell11 = new NumberValueCell("creditLimit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.creditlimit.txt", locale), 
				cellNum);
			columnList.add(cell11);
 			NumberValueCell cell12 = new NumberValueCell("pctSaved", "percent", "#0.0%", 
				null, AVG_NA_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.pctsaved.txt", locale), 
				cellNum);
			columnList.add(cell12);
			return columnList;
		}
		// By fraud type: business unit, fraud type, alert type and multi-org, the fraud entity
		// count, then the same score triples and credit columns.
		if ("viewFraudType".equals(reports[reportNumber]))
		{
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
			TextValueCell cell1 = new TextValueCell("businessUnit", "", null, 
				AVG_TOTAL_TITLE, "",
				resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),
				false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("fraudType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudtype.txt", locale), 
				false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("alertType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), 
				false, 3);
			columnList.add(cell3);
			TextValueCell cell4 = new TextValueCell("multiOrg", "", null, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), 
				false, 4);
			columnList.add(cell4);
			NumberValueCell cell6 = new NumberValueCell("fraudEntities", "", "###0", 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudentities.txt", locale), 5);
			columnList.add(cell6);
			String[] scoreMulti = repFrm.getScoreMulti();
			int cellNum = 7;
			for (int i = 0; i < scoreMulti.length; i++)
			{
				String score = scoreMulti[i];
				String minScore = "minScore", highScore = "highScore", avgScore = "avgScore";
				String scoreNum = score.substring(score.length() - 1);
				minScore = minScore + scoreNum;
				highScore = highScore + scoreNum;
				avgScore = avgScore + scoreNum;
				NumberValueCell cell7 = new NumberValueCell(highScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +highScore.toLowerCase() +".txt", locale), 
					cellNum);
				columnList.add(cell7);
				NumberValueCell cell8 = new NumberValueCell(minScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +minScore.toLowerCase() +".txt", locale), 
					cellNum+1);
				columnList.add(cell8);
				NumberValueCell cell9 = new NumberValueCell(avgScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +avgScore.toLowerCase() +".txt", locale), 
					cellNum+2);
				columnList.add(cell9);
				cellNum += 3;
			}
 			NumberValueCell cell10 = new NumberValueCell("availableCredit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), 
				cellNum);
			columnList.add(cell10);
 			NumberValueCell cell11 = new NumberValueCell("creditLimit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.creditlimit.txt", locale), 
				cellNum);
			columnList.add(cell11);
 			NumberValueCell cell12 = new NumberValueCell("pctSaved", "percent", "#0.0%", 
				null, AVG_NA_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.pctsaved.txt", locale), 
				cellNum);
			columnList.add(cell12);
			return columnList;
		}
		// Account view: masking is configured first because the entity column reads the request's
		// mask attribute, which Boolean.valueOf turns into false when missing.
		if ("viewFraudAccount".equals(reports[reportNumber]))
		{
			MaskingWebUtil.configureRequest(req);
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
			TextValueCell cell1 = new TextValueCell("strategy", "", null, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), 
				false, 1);
			columnList.add(cell1);
			TextValueCell cell2 = new TextValueCell("queue", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale), 
				false, 2);
			columnList.add(cell2);
			TextValueCell cell3 = new TextValueCell("fraudType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudtype.txt", locale),
				false, 3);
			columnList.add(cell3);
			MaskedIdValueCell cell4 = new MaskedIdValueCell("fraudEntity", "", null, 
				null, Boolean.valueOf((String) req.getAttribute("mask")), "", 
				resourceBundleUtil.getString("fcm.reports.column.header.fraudentity.txt", locale), false, 1);
			columnList.add(cell4);
			TextValueCell cell5 = new TextValueCell("alertType", "", null, 
				null, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), 
				false, 5);
			columnList.add(cell5);
			String[] scoreMulti = repFrm.getScoreMulti();
			// Score triples start at 6 in this layout, after the five text and masked columns.
			int cellNum = 6;
			for (int i = 0; i < scoreMulti.length; i++)
			{
				String score = scoreMulti[i];
				String minScore = "minScore", highScore = "highScore", avgScore = "avgScore";
				String scoreNum = score.substring(score.length() - 1);
				minScore = minScore + scoreNum;
				highScore = highScore + scoreNum;
				avgScore = avgScore + scoreNum;
				NumberValueCell cell6 = new NumberValueCell(highScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +highScore.toLowerCase() +".txt", locale), 
					cellNum);
				columnList.add(cell6);
				NumberValueCell cell7 = new NumberValueCell(minScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +minScore.toLowerCase() +".txt", locale), 
					cellNum+1);
				columnList.add(cell7);
				NumberValueCell cell8 = new NumberValueCell(avgScore, "", "###0", null, AVG_NA_CALC, 
					AVG_TOTAL_TITLE, "", 
					resourceBundleUtil.getString("fcm.reports.column.header." +avgScore.toLowerCase() +".txt", locale), 
					cellNum+2);
				columnList.add(cell8);
				cellNum += 3;
			}
 			NumberValueCell cell9 = new NumberValueCell("availableCredit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale), 
				cellNum);
			columnList.add(cell9);
 			NumberValueCell cell10 = new NumberValueCell("creditLimit", "currency", currencyFormat, 
				null, PdfConstants.AVG_TOTAL_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.creditlimit.txt", locale), 
				cellNum);
			columnList.add(cell10);
 			NumberValueCell cell11 = new NumberValueCell("pctSaved", "percent", "#0.0%", 
				null, AVG_NA_CALC, 
				AVG_TOTAL_TITLE, "", 
				resourceBundleUtil.getString("fcm.reports.column.header.pctsaved.txt", locale), 
				cellNum);
			columnList.add(cell11);
			return columnList;
		}
		// Null for any code other than the four fraud detection views.
		return null;
	}

    /**
     * Agent time analysis. The detail layout passes calculation and title arrays; the summary
     * passes null for both, so its columns get neither.
     */
    private List getAgentTimeAnalysis(HttpServletRequest req, int reportNumber, String reports[]) {
        final String AVG_TOTAL_TITLE[] = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };

        final String AVG_NA_CALC[] = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
            resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)
        };
        
        final String  NO_CALC[] = {
            resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)
        };
        if("viewAgentTime".equals(reports[reportNumber])) {
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("businessUnit","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),false,1);
            columnList.add(cell1);
            TextValueCell cell2 = new TextValueCell("supervisor","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.supervisor.txt", locale),false,2);
            columnList.add(cell2);
            // The agent column passes the request's agent parameter in the fifth slot, which is
            // null when the request lacks it.
            TextValueCell cell3 = new TextValueCell("agent","",null,null,req.getParameter("agent"),resourceBundleUtil.getString("fcm.reports.column.header.agent.txt", locale),false,3);
            columnList.add(cell3);
            NumberValueCell cell4 = new NumberValueCell("actioned","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale),4);
            columnList.add(cell4);
            NumberValueCell cell5 = new NumberValueCell("negativeResponses","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.negativeresponses.txt", locale),5);
            columnList.add(cell5);
            NumberValueCell cell6 = new NumberValueCell("availableCredit","currency",currencyFormat,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale),6);
            columnList.add(cell6);
            // Time measures use the hours type with average and total calculations.
            DateValueCell cell7 = new DateValueCell("totalTimeInStrategy","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.totaltimeinstrategy.txt", locale),7);
            columnList.add(cell7);
            DateValueCell cell8 = new DateValueCell("inboundWorkTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.inboundworktime.txt", locale),8);
            columnList.add(cell8);
            DateValueCell cell9 = new DateValueCell("outboundWorkTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.outboundworktime.txt", locale),9);
            columnList.add(cell9);
            DateValueCell cell10 = new DateValueCell("workTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.worktime.txt", locale),10);
            columnList.add(cell10);
            DateValueCell cell11 = new DateValueCell("pauseTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.pausetime.txt", locale),11);
            columnList.add(cell11);
            DateValueCell cell12 = new DateValueCell("idleTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.idletime.txt", locale),12);
            columnList.add(cell12);
            DateValueCell cell13 = new DateValueCell("avgTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.avgtime.txt", locale),13);
            columnList.add(cell13);
            DateValueCell cell14 = new DateValueCell("avgWorkTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.avgworktime.txt", locale),14);
            columnList.add(cell14);
            DateValueCell cell15 = new DateValueCell("avgIdleTime","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.avgidletime.txt", locale),15);
            columnList.add(cell15);
            // Percentages pass AVG_NA_CALC and the per-hour figures pass NO_CALC, so only the
            // counts, the credit amount and the times get both calculations.
            NumberValueCell cell16 = new NumberValueCell("pctWork","percent","#0.0%",null,AVG_NA_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.pctwork.txt", locale),16);
            columnList.add(cell16);
            NumberValueCell cell17 = new NumberValueCell("pctIdle","percent","#0.0%",null,AVG_NA_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.pctidle.txt", locale),17);
            columnList.add(cell17);
            NumberValueCell cell18 = new NumberValueCell("fphStrategy","","#0.00",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.fphstrategy.txt", locale),18);
            columnList.add(cell18);
            NumberValueCell cell19 = new NumberValueCell("fphWork","","#0.00",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.fphwork.txt", locale),19);
            columnList.add(cell19);
            NumberValueCell cell20 = new NumberValueCell("UPWH","","#0.00",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.upwh.txt", locale),20);
            columnList.add(cell20);
            NumberValueCell cell21 = new NumberValueCell("UPHT","","#0.00",null,NO_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.upht.txt", locale),21);
            columnList.add(cell21);
            return columnList;
        } else if("viewAgentTimeSummary".equals(reports[reportNumber])) {
            // Summary: business unit and an agent count, then the detail measures from actioned
            // through UPHT in the same order, without supervisor or agent columns.
            List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            TextValueCell cell1 = new TextValueCell("businessUnit","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),false,1);
            columnList.add(cell1);
            NumberValueCell cell2 = new NumberValueCell("numberOfAgents","","###0",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.numberofagents.txt", locale),2);
            columnList.add(cell2);
            NumberValueCell cell3 = new NumberValueCell("actioned","","###0",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale),3);
            columnList.add(cell3);
            NumberValueCell cell4 = new NumberValueCell("negativeResponses","","###0",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.negativeresponses.txt", locale),4);
            columnList.add(cell4);
            NumberValueCell cell5 = new NumberValueCell("availableCredit","currency",currencyFormat,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.availablecredit.txt", locale),5);
            columnList.add(cell5);
            DateValueCell cell6 = new DateValueCell("totalTimeInStrategy","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.totaltimeinstrategy.txt", locale),6);
            columnList.add(cell6);
            DateValueCell cell7 = new DateValueCell("inboundWorkTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.inboundworktime.txt", locale),7);
            columnList.add(cell7);
            DateValueCell cell8 = new DateValueCell("outboundWorkTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.outboundworktime.txt", locale),8);
            columnList.add(cell8);
            DateValueCell cell9 = new DateValueCell("workTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.worktime.txt", locale),9);
            columnList.add(cell9);
            DateValueCell cell10 = new DateValueCell("pauseTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.pausetime.txt", locale),10);
            columnList.add(cell10);
            DateValueCell cell11 = new DateValueCell("idleTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.idletime.txt", locale),11);
            columnList.add(cell11);
            DateValueCell cell12 = new DateValueCell("avgTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.avgtime.txt", locale),12);
            columnList.add(cell12);
            DateValueCell cell13 = new DateValueCell("avgWorkTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.avgworktime.txt", locale),13);
            columnList.add(cell13);
            DateValueCell cell14 = new DateValueCell("avgIdleTime","hours",null,null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.avgidletime.txt", locale),14);
            columnList.add(cell14);
            NumberValueCell cell15 = new NumberValueCell("pctWork","percent","#0.0%",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.pctwork.txt", locale),15);
            columnList.add(cell15);
            NumberValueCell cell16 = new NumberValueCell("pctIdle","percent","#0.0%",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.pctidle.txt", locale),16);
            columnList.add(cell16);
            NumberValueCell cell17 = new NumberValueCell("fphStrategy","","#0.00",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.fphstrategy.txt", locale),17);
            columnList.add(cell17);
            NumberValueCell cell18 = new NumberValueCell("fphWork","","#0.00",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.fphwork.txt", locale),18);
            columnList.add(cell18);
            NumberValueCell cell19 = new NumberValueCell("UPWH","","#0.00",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.upwh.txt", locale),19);
            columnList.add(cell19);
            NumberValueCell cell20 = new NumberValueCell("UPHT","","#0.00",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.upht.txt", locale),20);
            columnList.add(cell20);
            return columnList;
        }
        // Null for any code other than the two agent time views.
        return null;
    }

    /**
     * Hourly call report: sixteen fixed columns with no branches, since only one report type
     * reaches it.
     */
    private List getHourlyCall(HttpServletRequest req, int reportNumber, String reports[]) {
        final String AVG_TOTAL_TITLE[] = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)
        };
        
        final String AVG_NA_CALC[] = {
            resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)
        };
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        // This header alone reads the request's locale; when called through the constructor it
        // equals the locale field, which was taken from req.getLocale(). The day part is localised
        // with the request tz.
        DateValueCell cell1 = new DateValueCell("dayPart","localTime",req.getParameter("tz"),null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.daypart.txt", req.getLocale()),1);
        columnList.add(cell1);
        TextValueCell cell2 = new TextValueCell("businessUnit","",null,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale),false,2);
        columnList.add(cell2);
        NumberValueCell cell3 = new NumberValueCell("agents","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.agents.txt", locale),3);
        columnList.add(cell3);
        DateValueCell cell4 = new DateValueCell("totalTimeInStrategy","hours",null,null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.totaltimeinstrategy.txt", locale),4);
        columnList.add(cell4);
        NumberValueCell cell5 = new NumberValueCell("actioned","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.actioned.txt", locale),5);
        columnList.add(cell5);
        NumberValueCell cell6 = new NumberValueCell("unknownBlock","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.unknownblock.txt", locale),6);
        columnList.add(cell6);
        // resolved uses ##0.0, and the two percentage columns pass AVG_NA_CALC while counts pass
        // AVG_TOTAL_CALC.
        NumberValueCell cell7 = new NumberValueCell("resolved","","##0.0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.resolved.txt", locale),7);
        columnList.add(cell7);
        NumberValueCell cell8 = new NumberValueCell("resolvedPct","percent","#0.0%",null,AVG_NA_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.resolvedpct.txt", locale),8);
        columnList.add(cell8);
        NumberValueCell cell9 = new NumberValueCell("fraud","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.fraud.txt", locale),9);
        columnList.add(cell9);
        NumberValueCell cell10 = new NumberValueCell("fraudPct","percent","#0.0%",null,AVG_NA_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.fraudpct.txt", locale),10);
        columnList.add(cell10);
        NumberValueCell cell11 = new NumberValueCell("leftMessage","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.leftmessage.txt", locale),11);
        columnList.add(cell11);
        NumberValueCell cell12 = new NumberValueCell("sentLetter","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.sentletter.txt", locale),12);
        columnList.add(cell12);
        NumberValueCell cell13 = new NumberValueCell("sentEmail","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.sentemail.txt", locale),13);
        columnList.add(cell13);
        NumberValueCell cell14 = new NumberValueCell("invalidContactDetails","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.invalidcontactdetails.txt", locale),14);
        columnList.add(cell14);
        NumberValueCell cell15 = new NumberValueCell("sentSms","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.sentsms.txt", locale),15);
        columnList.add(cell15);
        NumberValueCell cell16 = new NumberValueCell("sentSecureMsg","","###0",null,PdfConstants.AVG_TOTAL_CALC,AVG_TOTAL_TITLE,"",resourceBundleUtil.getString("fcm.reports.column.header.sentsecuremsg.txt", locale),16);
        columnList.add(cell16);
        return columnList;
    }

    /**
     * Rules fired: eleven columns, none with calculations or titles.
     */
    private List getRulesFired(HttpServletRequest req, int reportNumber, String reports[]) {
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        // The report date passes "0" where other date columns pass the request tz, with the
        // date,date format pair.
        DateValueCell cell1 = new DateValueCell("reportDate","localTime","0","date,date",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.reportdate.txt", locale),1);
        columnList.add(cell1);

        // Strategy name
        TextValueCell cell2 = new TextValueCell("strategyName","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.strategyname.txt", locale),false,2);
        columnList.add(cell2);

        // Queue name
        TextValueCell cell3 = new TextValueCell("queueName","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.queuename.txt", locale),false,3);
        columnList.add(cell3);

        TextValueCell cell4 = new TextValueCell("ruleName","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.rulename.txt", locale),false,4);
        columnList.add(cell4);
        TextValueCell cell5 = new TextValueCell("ruleId","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.ruleid.txt", locale),false,5);
        columnList.add(cell5);
        TextValueCell cell6 = new TextValueCell("ruleType","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.ruletype.txt", locale),false,6);
        columnList.add(cell6);
        TextValueCell cell7 = new TextValueCell("alertType","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.alerttypename.txt", locale),false,7);
        columnList.add(cell7);
        TextValueCell cell8 = new TextValueCell("businessUnitName","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.businessunitname.txt", locale),false,8);
        columnList.add(cell8);

        // Multi-organization
        TextValueCell cell9 = new TextValueCell("multiOrgName", null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.multiorgname.txt", locale),false,9);
        columnList.add(cell9);

        NumberValueCell cell10 = new NumberValueCell("ruleFiringCount","","###0",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.rulefiringcount.txt", locale),10);
        columnList.add(cell10);
        NumberValueCell cell11 = new NumberValueCell("alertGenCount","","###0",null,null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.alertgencount.txt", locale),11);
        columnList.add(cell11);

        return columnList;
    }

    private List getDetailedRulesFired(HttpServletRequest req, int reportNumber, String reports[]) throws ApplicationException {
        // Detailed rules fired: a masked entity and the alert type; masking is configured before
        // the mask attribute is read for the entity column.
        MaskingWebUtil.configureRequest(req);
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        MaskedIdValueCell cell1 = new MaskedIdValueCell("entity","",null,null,Boolean.valueOf((String) req.getAttribute("mask")),"",resourceBundleUtil.getString("fcm.reports.column.header.entity.txt", locale),false,1);
        columnList.add(cell1);
        TextValueCell cell2 = new TextValueCell("alertType","",null,null,"",resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale),false,2);
        columnList.add(cell2);
        return columnList;
    }
	
	/**
	 * Set the PDF rendering for Alerts Score By Band
	 */
	private List getAlertsScoreBand(HttpServletRequest req, int reportNumber, String[] reports) {
		// Score range text, then 24 interval counts CNT_INTERVAL1 to CNT_INTERVAL24 at positions 2
		// to 25, each headed by a fixed hh:00 label that is not looked up in the bundle, and a
		// total at 26.
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		PdfExportCell cell;		
		cell = new TextValueCell("scoreRange", "", null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.scorerange.txt", locale),false,1);columnList.add(cell);		
		// Interval n sits at position n + 1, so CNT_INTERVAL10 is column 11 with header 10:00.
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
		cell = new NumberValueCell("total", "", "###0", null, null, null,"",resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale),26);columnList.add(cell);
		
		return columnList;
    }
	
	
	/**
	 * Set the PDF rendering for False Positive Ratio
	 */
	private List getFalsePositives(HttpServletRequest req, int reportNumber, String[] reports) {
		// False positive ratio report: seventeen columns with no calculations; the report date
		// uses tz "0" and pendingPct is the only percent column.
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
		cell = new NumberValueCell("pendingPct", "percent", "#0.0%", null, null, null,"",resourceBundleUtil.getString("fcm.reports.column.header.pendingpct.txt", locale),15);columnList.add(cell);
		cell = new NumberValueCell("resolvedFPRatio", "", "###0", null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.resolvedfpratio.txt", locale),16);columnList.add(cell);
		cell = new NumberValueCell("FPRatio", "", "###0", null, null, null, "",resourceBundleUtil.getString("fcm.reports.column.header.fpratio.txt", locale),17);columnList.add(cell);
		
		return columnList;
    }
		
	/**
	 * Set the PDF rendering for Systems Performance
	 */
	private List getSystemPerformance(HttpServletRequest req, int reportNumber, String[] reports) {
		// System performance: thirteen columns; the two amounts use the configured currency
		// pattern and the report date uses tz "0".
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
		// Fraudulent transactions: masking is configured first because the entity column reads the
		// mask attribute.
		MaskingWebUtil.configureRequest(req);
		List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
		PdfExportCell cell;	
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
		// scoreSingle must hold at least one non-empty entry; a null array, an empty array or an
		// empty first string throws here and renderTableBody wraps it. A selection ending in 3
		// reads the createscore3 header.
		String scoreNum = score.substring(score.length()-1);
		cell = new NumberValueCell("createScore", "", "###0", null, null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.createscore" + scoreNum + ".txt",locale), 9);columnList.add(cell);
		cell = new MaskedIdValueCell("entity", "",null,null,Boolean.valueOf((String)req.getAttribute("mask")), "",resourceBundleUtil.getString("fcm.reports.column.header.entity.txt", locale),false,10);columnList.add(cell);
		// Transaction date and time use the request tz, while the report date passes "0"; the two
		// use the date,date and time,date pairs.
		cell = new DateValueCell("tranDate", "localTime", req.getParameter("tz"), "date,date", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.trandate.txt", locale), 11);columnList.add(cell);
		cell = new DateValueCell("tranTime", "localTime", req.getParameter("tz"), "time,date", null, null, "", resourceBundleUtil.getString("fcm.reports.column.header.trantime.txt", locale), 12);columnList.add(cell);
		// All money columns in this layout share the configured currency pattern and have no
		// calculations.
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
	
	// Build various tokens which comprise the report's title 
	public PdfPTable setHeader(ReportForm reportForm,HttpServletRequest request, Map paramMap)  throws ApplicationException {
		
		// Builds the three-column table handed to the page handler: a first row with header date,
		// division and report id, a centred title row, an optional start/end row, then one row per
		// filter token in param. param is the constructor's reqMap, so entries removed or
		// rewritten here stay changed for the caller.
		try {
			
			// division is an optional request attribute; when absent the middle cell shows an
			// empty string.
			String division = (String) request.getAttribute("division");
			if(division == null){
				division = "";
			}
			
			Map param = paramMap;
			// Generic label shown in the right-hand cell before the report id.
			String report = resourceBundleUtil.getString("fcm.reports.header.report.txt", locale);	// Generic header for concurrent report header 
			// The list the constructor already printed; it must be mutable, because several report
			// types below clear it and add a full title.
			List reportName = (List)param.get("reportName");
			String [] reports = null;
			
			// Get index of concurrent report from request
			int reportNumber = Integer.valueOf(request.getParameter("reportNumber"));
					
			// Same report array as renderTableBody builds, so both resolve reportNumber to the
			// same type code.
			if("multi".equals(reportForm.getReportNum())) {
				if("viewAlertsScoreBand".equals(reportForm.getReportType())) {
					//alerts by score band
					List<String> frmReportTypes =  reportForm.getFrmReportTypes();
					reports = frmReportTypes.toArray(new String[frmReportTypes.size()]);
				} else
					reports = reportForm.getReportTypes().split(",");
			} else {
				reports = new String[] {reportForm.getReportType()};
			}
			
			// Set correct report name to full text
			if("viewStrategyQueueAccount".equals(reports[reportNumber])){
				// For the types in this chain the list is cleared and refilled with one bundle
				// title; other types keep the names they arrived with. The title line reads only
				// the last element.
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.fraudDetectionByStrategyQueueCard.txt", locale));
			}else if("viewStrategyFraudType".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.fraudDetectionByStrategyFraudType.txt", locale));
			}else if("viewFraudType".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.fraudDetectionByFraudType.txt", locale));
			}else if("viewFraudAccount".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.fraudDetection.txt", locale));
			}else if("viewAgentTime".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.agentTimeAnalysisDetail.txt", locale));
			}else if("viewAgentTimeSummary".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.agentTimeAnalysisSummary.txt", locale));
			}else if("viewFullFSR".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.fraudSummaryByStrategyQueue.txt", locale));
			}else if("viewFSRByStrategy".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.fraudSummaryByStrategy.txt", locale));
			}else if("viewFullWUFSR".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.workUnitFraudSummaryByStrategyQueue.txt", locale));
			}else if("viewWUFSRByStrategy".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.workUnitFraudSummaryByStrategy.txt", locale));
			}else if("viewNewCasesSchedFull".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.newAlertsScheduledByStrategyQueue.txt", locale));
			}else if("viewNewCasesSchedByStrategy".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.newAlertsScheduledByStrategy.txt", locale));
			}else if("viewFullFP".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.fraudQueueFalsePositivesByStrategyQueue.txt", locale));
			}else if("viewFPByStrategy".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.fraudQueueFalsePositivesByStrategy.txt", locale));
			}else if("viewFPFraudType".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.fraudQueueFalsePositivesByFraudType.txt", locale));
			}else if("viewAlertsScoreBand".equals(reports[reportNumber])){
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.alertsByScoreBand.txt", locale));
			} else if ("viewAlertsScoreBandSummary".equals(reports[reportNumber])) {//alertsByScoreBandSummary
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.alertsByScoreBandSummary.txt", locale));
			} else if ("viewFalsePositives".equals(reports[reportNumber])) {//False Positives
				reportName.clear();
				reportName.add(resourceBundleUtil.getString("fcm.reports.falsePositives.txt", locale));
			}
						
			// header  - Output title and line 1 
			PdfPTable headerTitleTable = new PdfPTable(3);
			// Relative widths 4, 8 and 2.5 across the full page width: of 14.5 units that is about
			// 27.6%, 55.2% and 17.2%.
			float[] hwidth = new float[] {4f,8f,2.5f};
			headerTitleTable = new PdfPTable(hwidth);
			headerTitleTable.setWidthPercentage(100);
			
			Phrase ph = new Phrase();
			PdfPCell cell = new PdfPCell(ph);
			// Left cell: the reportHeaderDate attribute when present and not blank, otherwise an
			// empty cell that still draws the orange bottom rule.
			String  rptHdrDate = (String)request.getAttribute("reportHeaderDate");
			if(rptHdrDate != null && !rptHdrDate.trim().isEmpty())
			{
				ph.add(pdfFontSelector.fsHeader.process(rptHdrDate));
			}
			cell.setBorder(Rectangle.BOTTOM);
			cell.setBorderColorBottom(Color.ORANGE);
			cell.setHorizontalAlignment(Element.ALIGN_LEFT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			headerTitleTable.addCell(cell);

			ph = new Phrase();
			// Middle cell: the division text, centred, with the same orange bottom rule.
			ph.add(pdfFontSelector.fsHeader.process(division));
			cell = new PdfPCell(ph);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell.setBorder(Rectangle.BOTTOM);
			cell.setBorderColorBottom(Color.ORANGE);
			headerTitleTable.addCell(cell);

			ph = new Phrase();
			// Right cell: the generic label followed by reportID when that entry is non-empty,
			// otherwise the label and a trailing space.
			ph.add(pdfFontSelector.fsHeader.process(report + " " + (StringUtil.isEmpty((String)param.get("reportID")) ? "" : (String)param.get("reportID"))));
			cell = new PdfPCell(ph);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell.setBorder(Rectangle.BOTTOM);
			cell.setBorderColorBottom(Color.ORANGE);
			headerTitleTable.addCell(cell);

			// Dropped from the shared map once shown.
			param.remove("reportID");
			
			// Line 2 - Get the report title and optional Date range from param data
			StringBuilder sb = new StringBuilder();
			// The title uses one of three bundle formats chosen by which date entries exist,
			// filled with the last report name and formatted for the request's preferred locales.
			// headerDate wins when both it and headerStartDate are set. An empty name list throws
			// here.
			if(param.get("headerDate") == null && param.get("headerStartDate") == null){
				sb.append(resourceBundleUtil.getString("fcm.reports.header.report.title.fmt.txt", new Object[] {reportName.get(reportName.size()-1)}, 
						Collections.list(request.getLocales())));
			}else if(param.get("headerDate") != null){
				sb.append(resourceBundleUtil.getString("fcm.reports.header.report.title.date.fmt.txt", 
						new Object[] {reportName.get(reportName.size()-1), param.get("headerDate")}, Collections.list(request.getLocales())));
				param.remove("headerDate");
			}else{
				sb.append(resourceBundleUtil.getString("fcm.reports.header.report.title.range.fmt.txt", 
						new Object[] {reportName.get(reportName.size()-1), param.get("headerStartDate"), param.get("headerEndDate")},
						Collections.list(request.getLocales())));
				param.remove("headerStartDate");
				param.remove("headerEndDate");
			}
			// Removed from param after the title is built, like the date entries consumed above.
			param.remove("reportName");
			
			// Add Report title and optional date range end
			Phrase txt = new Phrase();			
			txt.add(pdfFontSelector.fsHeaderBlack.process(sb.toString()));
			cell = new PdfPCell(txt);
			cell.setBorder(Rectangle.NO_BORDER);
			// Spans all three columns, centred, with no border and no bottom padding.
			cell.setColspan(3); 
			cell.setPaddingBottom(0); 
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			headerTitleTable.addCell(cell);
			
			// Start time and End time
			if (param.get("headerStartTime") != null) {
				// Shown only when headerStartTime is present; it prints the start label and value,
				// then the end label and the value stored under endTime.
				sb = new StringBuilder(resourceBundleUtil.getString("fcm.reports.header.startTime.txt", locale));
				sb.append(": ");
				sb.append(param.get("headerStartTime"));
				sb.append(resourceBundleUtil.getString("fcm.reports.header.endTime.txt", locale));
				sb.append(": ");
				sb.append(param.get("endTime"));
				txt = new Phrase();			
				txt.add(pdfFontSelector.fsHeaderBlack.process(sb.toString()));
				cell = new PdfPCell(txt);
				cell.setColspan(3);
				cell.setBorder(Rectangle.NO_BORDER);
				cell.setPaddingBottom(0); 
				cell.setHorizontalAlignment(Element.ALIGN_CENTER);
				cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
				headerTitleTable.addCell(cell);
			}
																				
			// Add rest of Tokens
			if(param.get("businessUnit") != null ) {
				// Each filter token present in param adds a row through getHeaderParams in this
				// fixed order, and each call adds to newLine.
				getHeaderParams(param,"businessUnit",resourceBundleUtil.getString("fcm.reports.header.bu.txt", locale),headerTitleTable,request);
			}
			if(param.get("strategies") != null ) {
				getHeaderParams(param,"strategies",resourceBundleUtil.getString("fcm.reports.header.strategies.txt", locale),headerTitleTable,request);
			}
			
			if (param.get("multiOrg") != null) {
				getHeaderParams(param, "multiOrg", resourceBundleUtil.getString("fcm.reports.header.multiOrg.txt", locale), headerTitleTable,request);
			}
			// Alert type is left out when an entity is present; the entity row then appears
			// instead.
			if(param.get("alertType") != null && param.get("entity") == null) {
				getHeaderParams(param,"alertType",resourceBundleUtil.getString("fcm.reports.header.alertType.txt", locale),headerTitleTable,request);
			}
			if(param.get("queues") != null) {
				getHeaderParams(param,"queues",resourceBundleUtil.getString("fcm.reports.header.queue.txt", locale),headerTitleTable,request);
			}
			if(param.get("alertId") != null) {
				getHeaderParams(param,"alertId",resourceBundleUtil.getString("fcm.reports.header.alert.txt", locale),headerTitleTable,request);
			}
			if(param.get("groups") != null) {
				getHeaderParams(param,"groups",resourceBundleUtil.getString("fcm.reports.header.team.txt", locale),headerTitleTable,request);
			}
			if(param.get("supervisors") != null) {
				getHeaderParams(param,"supervisors",resourceBundleUtil.getString("fcm.reports.header.supervisors.txt", locale),headerTitleTable,request);
			}
			if(param.get("agents") != null) {
				getHeaderParams(param,"agents",resourceBundleUtil.getString("fcm.reports.header.agents.txt", locale),headerTitleTable,request);
			}
			
			if(param.get("fraudTypes") != null){ 
				getHeaderParams(param,"fraudTypes",resourceBundleUtil.getString("fcm.reports.header.fraudTypes.txt", locale),headerTitleTable,request);
			}
			if(param.get("sysBlockCodes") != null) {
				getHeaderParams(param,"sysBlockCodes",resourceBundleUtil.getString("fcm.reports.header.sysBlockCodes.txt", locale),headerTitleTable,request);
			}
			if(param.get("transBlockCodes") != null) {
				getHeaderParams(param,"transBlockCodes",resourceBundleUtil.getString("fcm.reports.header.transBlockCodes.txt", locale),headerTitleTable,request);
			}
			if(param.get("country") != null) {
				getHeaderParams(param,"country",resourceBundleUtil.getString("fcm.reports.header.country.txt", locale),headerTitleTable,request);
			}
			if(param.get("account") != null) {
				getHeaderParams(param,"account",resourceBundleUtil.getString("fcm.reports.header.accountNumber.txt", locale),headerTitleTable,request);
			}
			if(param.get("card") != null) {
				getHeaderParams(param,"card",resourceBundleUtil.getString("fcm.reports.header.cardNumber.txt", locale),headerTitleTable,request);
			}
											
			if(param.get("entity") != null){
				// For an individual call history the label is the alert type's display name from
				// AlertTypeLabelResourceBundle, keyed by the form's first alert type; any other
				// report uses the bundle's no-data text as the label. A missing key throws
				// MissingResourceException.
				String entity = "viewIndCallHist".equals(reportForm.getReportType()) ? ResourceBundle.getBundle("com.ralnoro.finserv.creditfraud.fcm.util.AlertTypeLabelResourceBundle",locale).getString(reportForm.getAlertType()[0]) 
						: resourceBundleUtil.getString("fcm.alert.filter.result.noData.txt", locale);
				getHeaderParams(param,"entity",entity,headerTitleTable,request);
			}
							
			if(param.get("activityType") != null) {
				getHeaderParams(param,"activityType",resourceBundleUtil.getString("fcm.reports.header.activityType.txt", locale),headerTitleTable,request);
			}
			if(param.get("serviceMode") != null) {
				// serviceMode holds a code; it is replaced in param by its text from
				// fcm.reports.form.<code>.txt before the row is built, so the map keeps the
				// translated value.
				String val = (String)param.get("serviceMode");
				param.remove("serviceMode");
				param.put("serviceMode",  resourceBundleUtil.getString("fcm.reports.form."+val+".txt", locale) );
				getHeaderParams(param, "serviceMode",
						resourceBundleUtil.getString("fcm.reports.header.serviceMode.txt", locale), headerTitleTable,request);
			}
			
			if(param.get("rule") != null) {
				getHeaderParams(param,"rule",resourceBundleUtil.getString("fcm.reports.header.rule.txt", locale),headerTitleTable,request);
			}
			if(param.get("ruleState") != null) {
				getHeaderParams(param,"ruleState",resourceBundleUtil.getString("fcm.reports.header.ruleState.txt", locale),headerTitleTable,request);
			}
			if(param.get("minScore") != null) {
				getHeaderParams(param,"minScore",resourceBundleUtil.getString("fcm.reports.header.minScore.txt", locale),headerTitleTable,request);
			}
			if(param.get("maxScore") != null) {
				getHeaderParams(param,"maxScore",resourceBundleUtil.getString("fcm.reports.header.maxScore.txt", locale),headerTitleTable,request);
			}
			if(param.get("mcc") != null) {
				getHeaderParams(param,"mcc",resourceBundleUtil.getString("fcm.reports.header.mcc.txt", locale),headerTitleTable,request);
			}			
			if(param.get("merCountry") != null) {
				getHeaderParams(param,"merCountry",resourceBundleUtil.getString("fcm.reports.header.merCountry.txt", locale),headerTitleTable,request);
			}
			// newLine now counts every token row added above; the constructor reads it next.
			return headerTitleTable;
			
		} catch(Exception e1) {
			// Any failure is wrapped with its message kept; the constructor's catch then replaces
			// it with a fixed text.
			log.error("Error in ExportPDFModel class setHeader method "+e1.getMessage());
			throw new ApplicationException(" PDF Document write error "+e1.getMessage());
		}
	}
	
	
	/**
	 * Adds one "label: values" row spanning all three columns. A value may be an ArrayList, a
	 * String[] or a String; any other type fails the String cast. Lists and arrays show at most 10
	 * items, and ampersands in them become "&amp;". The row also advances newLine. A null
	 * translation adds no row but still counts.
	 */
	public void getHeaderParams(Map param,String key,String translation,PdfPTable headerTitleTable,HttpServletRequest req) throws DocumentException{
		// sb collects the value text for the row; a translated score label, if any, comes first.
		StringBuffer sb = new StringBuffer();
		String ellipsis = "";
		// max and ellipsis are locals, so each call starts with a cap of ten and no ellipsis.
		int max = 10;
		
		// Translate the fraud score token of this report instance
		if(key.contains("scoreMulti")) {
			// Keys of the form scoreMulti-<n>: the part after the dash is a report number, mapped
			// to a score index by halving. n = 3 gives (3-1)/2 = 1 and n = 4 gives 4/2 = 2, so
			// reports 0 and 1 share index 0. A key containing scoreMulti without a dash throws.
			String[] keys  = key.split("-");
			String reportNum = keys[1];
			String newKey = keys[0];
			int scoreIndex = Integer.parseInt(reportNum);
			String[] value = (String[]) param.get(newKey);
			
			// map report number to score index
			if(scoreIndex % 2 != 0) {
				scoreIndex = (scoreIndex-1)/2;
			} else {
				scoreIndex = scoreIndex/2;
			}

			// The chosen selection's last character picks the fraudScore label: a value ending in
			// 2 reads fcm.reports.form.fraudScore2.txt, and the label text starts sb.
			String fraudScore =  value[scoreIndex].substring(value[scoreIndex].length()-1);
			fraudScore =  resourceBundleUtil.getString("fcm.reports.form.fraudScore" + fraudScore +".txt", locale);
			sb.append(fraudScore);
		}
		
		// When param has no entry for the key, only the score label, if any, reaches the row.
		if(param.get(key) != null){
			// Types are matched by exact class name, so only a plain ArrayList takes this branch;
			// a LinkedList or an ArrayList subclass reaches the String cast at the end.
			if("class java.util.ArrayList".equals(param.get(key).getClass().toString())){
				// decompose various collection types by type and output up to max size
				List values = (List)param.get(key);
				// Under ten items, max becomes the size; at ten or more the loop stops at ten and
				// the ellipsis is set. Twelve items print the first ten, each followed by a comma,
				// then "...".
				if(values.size() < max){
					max = values.size();
				} else {
					ellipsis = "...";
				}
							
				for(int i=0;i<max;i++){
					// Only the exact HashMap class counts as a lookup record: activityType shows
					// gridDesc, other keys lovDesc, and a null description throws at replaceAll.
					if("class java.util.HashMap".equals(values.get(i).getClass().toString())){
						Map value = (Map)values.get(i);
						String desc = "";
						if("activityType".equals(key.toString())){
							desc = (String)value.get("gridDesc");
						}else {
							desc = (String)value.get("lovDesc");
						}
						
						desc = desc.replaceAll("&", "&amp;");
						// Country entries show code and description joined by a dash, e.g. code FR
						// with description France gives FR-France.
						if("country".equals(key.toString())){
							String code = (String)value.get("lovCode");
							code = 	code.replaceAll("&", "&amp;");				
							sb.append(code+"-"+desc);
						}else{
							sb.append(desc);
						}
						
					}else {						
						// Alert type values are mapped to display names through
						// TextValueCell.getAlertTypeName with the request, and are appended
						// without the ampersand replacement used for other values.
						if ("alertType".equals(key.toString())){
							sb.append( TextValueCell.getAlertTypeName(req, String.valueOf(values.get(i))) );
						}
						else { 
							String value = String.valueOf(values.get(i));
							value = value.replaceAll("&", "&amp;");
							sb.append(value);
						}
					}
					// The separator is skipped only after the list's real last item, so a list cut
					// at ten shows a comma before the ellipsis.
					if(i != (values.size()-1)){
						sb.append(", ");
					}
				}
				sb.append(ellipsis);
				max = 10;
				ellipsis = "";
			} else if("class [Ljava.lang.String;".equals(param.get(key).getClass().toString())){
				// String arrays follow the same cap, ellipsis and separator rules; a null element
				// throws at replaceAll.
				String[] value = (String[])param.get(key);
				if(value.length < max){
					max = value.length;
				} else {
					ellipsis = "...";
				}
				
				String val = null;
				for(int j=0;j<max;j++){
					val = value[j];
					val = val.replaceAll("&", "&amp;");
					
					sb.append(val);
					if(j != (value.length-1)){
						sb.append(", ");
					}
				}
				sb.append(ellipsis);
				max = 10;
				ellipsis = "";
			} else {
				// Any other value is cast to String; an Integer, for example, throws
				// ClassCastException, which setHeader's catch wraps.
				String value = (String)param.get(key);
				sb.append(value);
			}			
		}
		
		// Splits the collected text on commas only to count parts for the line count; a value that
		// itself contains a comma counts as more than one part.
		String[] records = sb.toString().split(",");
		
		// Add in any new lines
		if(!(StringUtil.isEmpty(sb.toString())) && "All".equalsIgnoreCase(sb.toString())) {
			newLine++;
			// Four tokens per line. Determine number of lines from sections in these headers
		} else if((("Business Unit").equalsIgnoreCase(translation) ||
			 ("Strategies").equalsIgnoreCase(translation) || 
			 ("Multi Org").equalsIgnoreCase(translation) ||
			 ("Agents").equalsIgnoreCase(translation) ||
			 ("Groups").equalsIgnoreCase(translation) || 
			 ("Queues").equalsIgnoreCase(translation) ||
			 ("Supervisors").equalsIgnoreCase(translation) ||
			 ("Rules").equalsIgnoreCase(translation) || 
			 ("Rule State").equalsIgnoreCase(translation) ||
			 ("Min Score").equalsIgnoreCase(translation) ||
			 ("Max Score").equalsIgnoreCase(translation) ||
			 ("MCC").equalsIgnoreCase(translation) ||
			 ("Merchant Country").equalsIgnoreCase(translation) || 
			 ("Fraud Score").equalsIgnoreCase(translation)) 
				&& records != null && records.length > 0){
			
			// Uses integer division: 9 parts give 9/4 = 2 lines, 4 parts give 1, and 1 to 3 parts
			// give 0, which is raised to 1. The labels compared are English texts, so a translated
			// label falls to the else branch and counts one line.
			int recCnt = records.length; 
			int j = (int)Math.ceil(recCnt/4);
			if(j==0){
				j=1;
			}
			newLine = newLine+j;
		}else {
			// Any other row counts as one line.
			newLine++;
		}
		
		// The row is one full-width cell holding a two-column sub-table, the label right-aligned
		// and the values left-aligned, kept together on one page.
		headerTitleTable.setHorizontalAlignment(Element.ALIGN_CENTER);
		PdfPCell pcell = new PdfPCell();
		pcell.setColspan(3);
		pcell.setBorder(Rectangle.NO_BORDER);
		pcell.setPaddingBottom(0); 
		pcell.setHorizontalAlignment(Element.ALIGN_CENTER);
		
		PdfPTable headerSubTable = new PdfPTable(2);
		headerSubTable.setHorizontalAlignment(Element.ALIGN_CENTER);
		headerSubTable.setKeepTogether(true);
		if(translation != null){ 
		String str = translation +": ";
		Phrase txt = new Phrase();
		// The label goes through the header font selector with a colon appended.
		txt.add(pdfFontSelector.fsHeaderBlack.process(str));
		PdfPCell cell = new PdfPCell(txt);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPaddingBottom(0); 
		headerSubTable.addCell(cell);
		
		cell = new PdfPCell();
		// The values are a single Chunk in the black font from PdfTableConstants, bypassing the
		// font selector used for the label.
		txt = new Phrase(new Chunk(sb.toString(),PdfTableConstants.black));
		cell = new PdfPCell(txt);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPaddingBottom(0); 
		cell.setHorizontalAlignment(Element.ALIGN_LEFT);
		headerSubTable.addCell(cell);
		pcell.addElement(headerSubTable);
		headerTitleTable.addCell(pcell);
		}	
	}
	
	/**
	 * Sets a centred, borderless footer: the reportFooter request attribute wrapped in three
	 * asterisks on each side, without a page number. A missing attribute prints as ***null***. The
	 * constructor calls this before document.open().
	 */
	public void setFooter(Document document, HttpServletRequest req){
		String reportFooter = (String)req.getAttribute("reportFooter");

		StringBuilder sb = new StringBuilder();
		sb.append("***"+reportFooter+"***");
		HeaderFooter footer = new HeaderFooter(pdfFontSelector.fsHeaderBlack.process(sb.toString()), false);
		footer.setAlignment(Element.ALIGN_CENTER);
        footer.setBorder(Rectangle.NO_BORDER); 
        footer.setPageNumber(1); 
        document.setFooter(footer);	
	}

  }
