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

/**
 * Builds the PDF export of a fraud report: writes the document to the response,
 * dispatches to the column definitions of the selected report type and renders the table.
 */
public class ExportPdfModel {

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
    private static final String NEW_LINE ="\n";
    
    // report types
    private static final String VIEW_TRANS_BY_COUNTRY= "viewTransByCountry";
    private static final String VIEW_TEMP_BLOCKED = "viewTempBlocked";
    private static final String VIEW_CONTACTS_BY_TEAM = "viewContactsByTeam";
    private static final String VIEW_CONTACTS_BY_SUPERVISOR = "viewContactsBySupervisor";
    private static final String VIEW_CONTACTS_BY_AGENT = "viewContactsByAgent";
    private static final String VIEW_DAILY_FRAUD = "viewDailyFraud";
    private static final String VIEW_CALL_CONTROL_SUP = "viewCallControlSup";
    private static final String VIEW_CALL_CONTROL_AGENT_VIEW = "viewCallControlAgentView";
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

    private final Log log = LogFactory.getLog(ExportPdfModel.class);
    
    private static final int MAX_VALUES = 10;
    private int newLine = 0;
    private Locale locale;
    private PdfFontSelector pdfFontSelector = new PdfFontSelector();
    
    /**
     * These field initialisers run before either constructor body. So every instance fetches the
     * configuration bean and reads the currency format once, even when built with the default
     * constructor.
     */
    AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
    ConfigurationService configService =
        (ConfigurationService) appRegistry.getBean("configurationService");
    /**
     * Only the transaction amount column uses this format. The score columns use their own fixed
     * pattern.
     */
    private String currencyFormat = configService.getSystemPropertyValue("webapp.currency.format");
   
    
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
    	try {
            
            ServletContext context = req.getSession().getServletContext();
            // Fonts are initialised first, before any cell is rendered into the document.
            pdfFontSelector.init(context, req);   
            
    		// A missing "reportName" entry throws a NullPointerException here. The catch below
    		// reports it as an ApplicationException.
    		String reportNameList = reqMap.get("reportName").toString();
    		
            // The cases match the string form of the stored value, so the bracketed names must
            // match it exactly. Any other report name leaves reqMap unchanged. The alert case has
            // no break, so it falls into the queue case and sets "queues" a second time from the
            // same "selQueue" value.
            switch (reportNameList) {
            case "[IVR Alerts Monitor by Alert]":
                reqMap.put("queues", reqMap.get("selQueue"));
                reqMap.put("alertId", reqMap.get("selAlert"));
            case "[IVR Alerts Monitor by Queue]":
                reqMap.put("queues", reqMap.get("selQueue"));
            }
            
        	// locale must be assigned before renderTableBody runs, because every column builder
        	// looks up its titles with this field. A null locale here would reach every resource
        	// lookup.
        	locale = req.getLocale();
            Document document = new Document();
            // The page is A4 rotated to landscape to fit the wide report tables.
            document.setPageSize(PageSize.A4.rotate());
            // The content type is set before the output stream is handed to the writer, and so
            // before any bytes are written.
            res.setContentType("application/pdf");
            PdfWriter writer = PdfWriter.getInstance(document, res.getOutputStream());
            
            // The file name comes from the request locale rather than the locale field, though the
            // two match once line 148 has run.
            String reportFilename = resourceBundleUtil.getString("fcm.reports.filename.txt", req.getLocale());
            
            // The filename uses the RFC 5987 "filename*" form with UTF-8 percent-encoding, so
            // localised report names survive. The ".pdf" suffix is appended after encoding.
            res.setHeader("Content-disposition", "attachment; filename*=UTF-8''" +
                URLEncoder.encode(reportFilename, "UTF-8") + ".pdf");
            
            // set header values here
            PdfPTable headerTable = setHeader(repFrm, req, reqMap);
            // set page event to handle writing header and footer
            writer.setPageEvent(new ExportPdfPageHandler(headerTable));
                                                         
            // newLine is always 0 when this runs, so it is raised to 3 and the loop from 0 to 3
            // appends four line breaks. This blank block is set as the document header and pushes
            // the body of every page down by four lines.
            StringBuffer sb = new StringBuffer();

            // document header made of at least four blank lines
            if (newLine<=3) {
                newLine = 3;
            }

            String str = "";
            for (int i=0; i<=newLine; i++) {
                str += NEW_LINE;
            }
            
            sb.append(str);
                
            // The false argument turns off page numbering, so the header holds only the blank
            // lines.
            HeaderFooter footer = new HeaderFooter(new Phrase(new Chunk(sb.toString())), false);
            footer.setBorder(0);
                         
            // The header and footer are set before document.open() because the first page is laid
            // out with whatever is set when the document opens.
            document.setHeader(footer);
            
            setFooter(document, req);     
            document.open();
            renderTableBody(reportList, document, req, repFrm);
            document.close();
    	} catch (Exception e) {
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
    	try {                     
            List rows = null;

            String[] reports = null;
            // reportNumber indexes both the reports array and the report data list at the table
            // step. A missing or non-numeric parameter, or an index past either list, throws here
            // or below. The catch then turns it into an ApplicationException.
            int reportNumber = Integer.parseInt(req.getParameter("reportNumber"));
            // For "multi" exports the score-band report takes its types from the form list, and
            // every other report splits the comma-separated string. A single export yields a
            // one-element array, so reportNumber must be 0.
            if ("multi".equals(repFrm.getReportNum())) {
               if ("viewAlertsScoreBand".equals(repFrm.getReportType())) {
                   List<String> r = repFrm.getFrmReportTypes();
                   reports = r.toArray(new String[r.size()]);
               } else {
                   reports = repFrm.getReportTypes().split(",");
               }
            } else {
               reports = new String[] {repFrm.getReportType()}; 
            }
            
            // The checks are separate ifs rather than else-ifs, but the type strings are distinct,
            // so at most one builder assigns rows. An unknown type leaves rows null.
            if (VIEW_HOURLY_CALL.equals(reports[reportNumber])) {
                rows = getHourlyCall(req, reportNumber, reports);
            }
            if (VIEW_AGENT_TIME.equals(reports[reportNumber])  ||  VIEW_AGENT_TIME_SUMMARY.equals(reports[reportNumber])) {
            	rows = getAgentTimeAnalysis(req, reportNumber, reports);
            } 
            if (VIEW_STRATEGY_QUEUE_ACCOUNT.equals(reports[reportNumber]) || VIEW_STRATEGY_FRAUD_TYPE.equals(reports[reportNumber]) ||
            		VIEW_FRAUD_TYPE.equals(reports[reportNumber]) || VIEW_FRAUD_ACCOUNT.equals(reports[reportNumber])) {
            	rows = getFraudDetection(req, repFrm, reportNumber, reports);	
            }
            if (VIEW_IND_CALL_HIST.equals(reports[reportNumber])) {
            	rows = getIndividualCallHistory(req, repFrm, reportNumber, reports);
            }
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
            if (VIEW_NEW_AVAIL_INVENTORY.equals(reports[reportNumber]) || VIEW_SCHED_AVAIL_INVENTORY.equals(reports[reportNumber])) {               
            	PdfAutoGenerateColumnsImpl ag = new PdfAutoGenerateColumnsImpl();                
                rows = ag.addColumns(req);
            }                
            // "viewCallControlAgent" is written inline because it has no constant of its own. It
            // routes to the same builder as the other call-control views.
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
            if (VIEW_FRAUDULENT_TRANSACTIONS.equals(reports[reportNumber])) {
                rows = getFraudulentTransactions(req, repFrm, reportNumber, reports);
            }                       
            // When rows is null or empty, no table is added and the document closes with only its
            // header and footer content.
            if (rows !=null && rows.size() > 0 ) {            	
            	PdfExportTable table = new PdfExportTable(rows, (List)report.get(reportNumber), req);	            
            	document.add(table);				
            }	                                           
    	} catch (Exception e) {
            log.error("Error in ExportPDFModel class renderTableBody method " + e.getMessage()); 
            // Only the message is passed on. When this runs inside the constructor, the outer
            // catch replaces it with "Unable to write to PDF".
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

        // This runs before the request's "mask" attribute is read for the entity column. A missing
        // attribute parses to false in Boolean.valueOf.
        MaskingWebUtil.configureRequest(req);
        String[] AVG_TOTAL_TITLE = {resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
                resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
        String[] AVG_NA_CALC = {resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
                resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)};
        List<PdfExportCell> columnList = new ArrayList<>();
        // Passing AVG_TOTAL_TITLE on the first column puts the average and total row labels under
        // the entity column.
        MaskedIdValueCell cell1 = new MaskedIdValueCell("CQF_ENTITY_VALUE_C", "", null, AVG_TOTAL_TITLE, Boolean.valueOf((String)req.getAttribute("mask")),
                                    "", (String)resourceBundleUtil.getString("fcm.reports.column.header.cqf_entity_value_c.txt", locale),
                                    false, 1);        
    	columnList.add(cell1);			    
        // The export time zone comes from the "tz" request parameter. A request without it passes
        // null to the cell.
        DateValueCell cell2 = new DateValueCell("RQO_DATETIME", "localTime", req.getParameter("tz"), "timestamp,date", null, null, "",
                                  (String)resourceBundleUtil.getString("fcm.reports.column.header.rqo_datetime.txt", locale), 2);
    	columnList.add(cell2);			    

        NumberValueCell cell3 = new NumberValueCell("CMX_CLIENT_AMT", "currency", currencyFormat, null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                                    (String)resourceBundleUtil.getString("fcm.reports.column.header.cmx_client_amt.txt", locale), 3);
    	columnList.add(cell3);
    	
        TextValueCell cell4 = new TextValueCell("HCT_TERM_CNTRY_CODE", "", null, null, "", 
        		(String)resourceBundleUtil.getString("fcm.reports.column.header.hct_term_cntry_code.txt", locale), false, 4);
    	columnList.add(cell4);
    	
        TextValueCell cell5 = new TextValueCell("HCT_MER_MCC", "", null, null, "", 
                (String)resourceBundleUtil.getString("fcm.reports.column.header.hct_mer_mcc.txt", locale), false, 5); 
    	columnList.add(cell5);
    	
        TextValueCell cell6 = new TextValueCell("UCM_POS", "", null, null, "", 
                (String)resourceBundleUtil.getString("fcm.reports.column.header.ucm_pos.txt", locale), false, 6); 
    	columnList.add(cell6);
    	
        TextValueCell cell7 = new TextValueCell("RRR_ACTION_CODE", "", null, null, "", 
                (String)resourceBundleUtil.getString("fcm.reports.column.header.rrr_action_code.txt", locale), false, 7); 
        columnList.add(cell7);

		
		String[] scoreMulti = repFrm.getScoreMulti();
        
		// Create fraud score columns
		String score;
		String label;
		String scoreNum;
		// Column numbering continues from this value. With two selected scores, the score columns
		// get 7 and 8, EXP_DATETIME gets 9 and SMH_MULTI_ORG_NAME gets 10.
		int cellNum = 7;
		for (int i = 0; i < scoreMulti.length; i++) {
			// Only the last character of each selected score is used. For example, "score3" maps
			// to column RRR_SCORE_3 and the title key fcm.reports.form.fraudScore3.txt. An empty
			// entry makes substring(-1) throw, and a null scoreMulti throws before the loop
			// starts.
			score = "RRR_SCORE_" + scoreMulti[i].substring((scoreMulti[i].length() - 1));
			// This value is always replaced a few lines below before it is used.
			label = "fraudScore1";

			// get last character of score
		    scoreNum = score.substring((score.length() - 1));
		    // generate fraudScore column header      (for example, "fraudScore1")
			label = "fraudScore" + scoreNum;
        
	    	// Create fraud score columns
	        NumberValueCell cell13 = new NumberValueCell(score, "", "###0", null, AVG_NA_CALC, AVG_TOTAL_TITLE, "",
                                        (String)resourceBundleUtil.getString("fcm.reports.form." + label + ".txt", locale), cellNum);
	    	columnList.add(cell13);

	    	cellNum++;

		}		
		
        DateValueCell cell9 = new DateValueCell("EXP_DATETIME", "localTime", req.getParameter("tz"),"timestamp,date", null, null, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.exp_datetime.txt", locale), cellNum);
    	columnList.add(cell9);
        cellNum++;	
    	

        TextValueCell cell10 = new TextValueCell("SMH_MULTI_ORG_NAME", "", null, null, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.smh_multi_org_name.txt", locale), false, cellNum); 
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
        List<PdfExportCell> columnList = new ArrayList<>();
        // The average and total titles are attached to the business unit and strategy columns
        // only.
        String[] AVG_TOTAL_TITLE = {resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
                resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
        TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
        columnList.add(cell1);
        TextValueCell cell2 = new TextValueCell("strategy", "", null, AVG_TOTAL_TITLE, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 2);
        columnList.add(cell2);
        TextValueCell cell3 = new TextValueCell("queue", "", null, null, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.queue.txt", locale), false, 3);
        columnList.add(cell3);
        TextValueCell cell4 = new TextValueCell("num", "", null, null, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.num.txt", locale), false, 4);
        columnList.add(cell4);
        // minTime and maxTime are shown as durations in hours, so no time zone is passed, unlike
        // the local-time columns.
        DateValueCell cell5 = new DateValueCell("minTime", "hours", "", "", null, null, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.mintime.txt", locale), 5);
        columnList.add(cell5);
        DateValueCell cell6 = new DateValueCell("maxTime", "hours", "", "", null, null, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.maxtime.txt", locale), 6);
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
        List<PdfExportCell> columnList = new ArrayList<>();
        String[] AVG_TOTAL_TITLE = {resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale), 
                resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
        // In the queue report the first three columns carry the average and total titles.
        TextValueCell cell1 = new TextValueCell("multiOrg", "", null, AVG_TOTAL_TITLE, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 1);
        columnList.add(cell1);
        TextValueCell cell2 = new TextValueCell("contactType", "", null, AVG_TOTAL_TITLE, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.contacttype.txt", locale), false, 2);
        columnList.add(cell2);
        TextValueCell cell3 = new TextValueCell("contactID", "", null, AVG_TOTAL_TITLE, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.contactid.txt", locale), false, 3);
        columnList.add(cell3);
        TextValueCell cell4 = new TextValueCell("alertType", "", null, null, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 4);
        columnList.add(cell4);
        TextValueCell cell5 = new TextValueCell("alertValue", "", null, null, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.alertvalue.txt", locale), false, 5);
        columnList.add(cell5);
        TextValueCell cell6 = new TextValueCell("alertId", "", null, null, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.alertid.txt", locale), false, 6);
        columnList.add(cell6);
        TextValueCell cell7 = new TextValueCell("userName", "", null, null, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.user.txt", locale), false, 7);
        columnList.add(cell7);
        // The service timestamp uses the "tz" request parameter like the other local-time columns,
        // with the "timestamp,timestamp" pattern pair.
        DateValueCell cell8 = new DateValueCell("serviceTimestamp", "localTime", req.getParameter("tz"), "timestamp,timestamp", null, null, "",
                (String)resourceBundleUtil.getString("fcm.reports.column.header.servicetimestamp.txt", locale), 8);
        columnList.add(cell8);
        // Unlike the other hour columns, timeWorking passes null rather than "" for its time zone
        // and format arguments.
        DateValueCell cell9 = new DateValueCell("timeWorking", "hours", null, null, null, null, null,
                (String)resourceBundleUtil.getString("fcm.reports.column.header.timeworking.txt", locale), 9);
        columnList.add(cell9);
    
        return columnList;
    }

  }
