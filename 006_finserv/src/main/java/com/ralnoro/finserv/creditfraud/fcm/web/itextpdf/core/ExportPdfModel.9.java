package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;

import java.awt.Color;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Builds the PDF report header table and the page footer. The newLine counter lives on the
 * instance, so one instance should serve a single header.
 */
public class ExportPdfModel {
	
	private final Log log = LogFactory.getLog(ExportPdfModel.class);		
	/**
	 * Running count of header lines, raised on every getHeaderParams call and never reset in this
	 * class.
	 */
	private int newLine = 0;
	/**
	 * Locale for the bundle lookups, except the title line, which uses the request's own locale
	 * list.
	 */
	private Locale locale;
	private PdfFontSelector pdfFontSelector = new PdfFontSelector();
	
	private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	
	// Build various tokens which comprise the report's title 
	public PdfPTable setHeader(ReportForm reportForm,HttpServletRequest request, Map paramMap)  throws ApplicationException {
		
		// Any failure becomes an ApplicationException carrying only the message, including a
		// missing or non-numeric reportNumber, an index out of range, an empty reportName list or
		// a wrong value type in the map.
		try {
			
			String division = (String) request.getAttribute("division");
			if(division == null){
				division = "";
			}
			
			Map param = paramMap;
			String report = resourceBundleUtil.getString("fcm.reports.header.report.txt", locale);	// Generic header for concurrent report header 
			List reportName = (List)param.get("reportName");
			String [] reports = null;
			
			// Get index of concurrent report from request
			int reportNumber = Integer.valueOf(request.getParameter("reportNumber"));
					
			// reportNumber indexes the reports array built here, so for a single report it must be
			// 0. For "multi" it must be below the number of listed types.
			if("multi".equals(reportForm.getReportNum())) {
				if("viewAlertsScoreBand".equals(reportForm.getReportType())) {
					//alerts by score band
					List<String> frmReportTypes =  reportForm.getFrmReportTypes();
					// The score-band report takes its list from frmReportTypes, not from the
					// comma-separated reportTypes string.
					reports = frmReportTypes.toArray(new String[frmReportTypes.size()]);
				} else
					reports = reportForm.getReportTypes().split(",");
			} else {
				reports = new String[] {reportForm.getReportType()};
			}
			
			// Set correct report name to full text
			if("viewStrategyQueueAccount".equals(reports[reportNumber])){
				// The caller's reportName list is replaced in place by the one localized title.
				// Types not listed keep whatever the list held, and the title reads its last
				// element, so it must not be empty.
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
			// Relative widths of date, division and report-ID columns: 4, 8 and 2.5 of 14.5, about
			// 28%, 55% and 17%.
			float[] hwidth = new float[] {4f,8f,2.5f};
			headerTitleTable = new PdfPTable(hwidth);
			headerTitleTable.setWidthPercentage(100);
			
			Phrase ph = new Phrase();
			// This cell is added even when there is no header date, so the division and report-ID
			// cells stay in their columns.
			PdfPCell cell = new PdfPCell(ph);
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
			ph.add(pdfFontSelector.fsHeader.process(division));
			cell = new PdfPCell(ph);
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell.setBorder(Rectangle.BOTTOM);
			cell.setBorderColorBottom(Color.ORANGE);
			headerTitleTable.addCell(cell);

			ph = new Phrase();
			// With no reportID the cell shows the report label followed by a space.
			ph.add(pdfFontSelector.fsHeader.process(report + " " + (StringUtil.isEmpty((String)param.get("reportID")) ? "" : (String)param.get("reportID"))));
			cell = new PdfPCell(ph);
			cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			cell.setBorder(Rectangle.BOTTOM);
			cell.setBorderColorBottom(Color.ORANGE);
			headerTitleTable.addCell(cell);

			// Rendered keys are removed from the caller's map, so it comes back without them.
			param.remove("reportID");
			
			// Line 2 - Get the report title and optional Date range from param data
			StringBuilder sb = new StringBuilder();
			// Title format: no date, a single date, or a start-end range. headerDate wins when
			// both it and headerStartDate are present.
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
			param.remove("reportName");
			
			// Add Report title and optional date range end
			Phrase txt = new Phrase();			
			txt.add(pdfFontSelector.fsHeaderBlack.process(sb.toString()));
			cell = new PdfPCell(txt);
			cell.setBorder(Rectangle.NO_BORDER);
			cell.setColspan(3); 
			cell.setPaddingBottom(0); 
			cell.setHorizontalAlignment(Element.ALIGN_CENTER);
			cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
			headerTitleTable.addCell(cell);
			
			// Start time and End time
			if (param.get("headerStartTime") != null) {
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
				getHeaderParams(param,"businessUnit",resourceBundleUtil.getString("fcm.reports.header.bu.txt", locale),headerTitleTable,request);
			}
			if(param.get("strategies") != null ) {
				getHeaderParams(param,"strategies",resourceBundleUtil.getString("fcm.reports.header.strategies.txt", locale),headerTitleTable,request);
			}
			
			if (param.get("multiOrg") != null) {
				getHeaderParams(param, "multiOrg", resourceBundleUtil.getString("fcm.reports.header.multiOrg.txt", locale), headerTitleTable,request);
			}
			// alertType gets its own row only when there is no entity row.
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
				// For viewIndCallHist the label comes from the alert-type bundle, keyed by the
				// first alert type, so that array must not be empty. Other reports use the no-data
				// text as the label.
				String entity = "viewIndCallHist".equals(reportForm.getReportType()) ? ResourceBundle.getBundle("com.ralnoro.finserv.creditfraud.fcm.util.AlertTypeLabelResourceBundle",locale).getString(reportForm.getAlertType()[0]) 
						: resourceBundleUtil.getString("fcm.alert.filter.result.noData.txt", locale);
				getHeaderParams(param,"entity",entity,headerTitleTable,request);
			}
							
			if(param.get("activityType") != null) {
				getHeaderParams(param,"activityType",resourceBundleUtil.getString("fcm.reports.header.activityType.txt", locale),headerTitleTable,request);
			}
			if(param.get("serviceMode") != null) {
				// The code in the map is swapped for its localized text before rendering, so the
				// caller's map keeps the text, not the code.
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
			return headerTitleTable;
			
		} catch(Exception e1) {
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
		StringBuffer sb = new StringBuffer();
		String ellipsis = "";
		int max = 10;
		
		// Translate the fraud score token of this report instance
		if(key.contains("scoreMulti")) {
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

			String fraudScore =  value[scoreIndex].substring(value[scoreIndex].length()-1);
			fraudScore =  resourceBundleUtil.getString("fcm.reports.form.fraudScore" + fraudScore +".txt", locale);
			sb.append(fraudScore);
		}
		
		if(param.get(key) != null){
			// Matches the exact runtime class name, so other List implementations or subclasses
			// fall through to the String cast.
			if("class java.util.ArrayList".equals(param.get(key).getClass().toString())){
				// decompose various collection types by type and output up to max size
				List values = (List)param.get(key);
				// A list of exactly 10 items also gets the "...".
				if(values.size() < max){
					max = values.size();
				} else {
					ellipsis = "...";
				}
							
				for(int i=0;i<max;i++){
					if("class java.util.HashMap".equals(values.get(i).getClass().toString())){
						// Each map needs lovDesc, or gridDesc for activityType, and country
						// entries also need lovCode. A null there throws.
						Map value = (Map)values.get(i);
						String desc = "";
						if("activityType".equals(key.toString())){
							desc = (String)value.get("gridDesc");
						}else {
							desc = (String)value.get("lovDesc");
						}
						
						desc = desc.replaceAll("&", "&amp;");
						if("country".equals(key.toString())){
							String code = (String)value.get("lovCode");
							code = 	code.replaceAll("&", "&amp;");				
							sb.append(code+"-"+desc);
						}else{
							sb.append(desc);
						}
						
					}else {						
						if ("alertType".equals(key.toString())){
							sb.append( TextValueCell.getAlertTypeName(req, String.valueOf(values.get(i))) );
						}
						else { 
							String value = String.valueOf(values.get(i));
							value = value.replaceAll("&", "&amp;");
							sb.append(value);
						}
					}
					// Separators are checked against the full size, not against max. With 12 items
					// the output is ten values, then ", ...".
					if(i != (values.size()-1)){
						sb.append(", ");
					}
				}
				sb.append(ellipsis);
				max = 10;
				ellipsis = "";
			} else if("class [Ljava.lang.String;".equals(param.get(key).getClass().toString())){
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
				String value = (String)param.get(key);
				sb.append(value);
			}			
		}
		
		// Each ", " separator yields one record, so records counts the values shown.
		String[] records = sb.toString().split(",");
		
		// Add in any new lines
		if(!(StringUtil.isEmpty(sb.toString())) && "All".equalsIgnoreCase(sb.toString())) {
			// A plain "All" value takes exactly one line.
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
			
			// The translation is compared with fixed English text, so labels that differ count as
			// one line. recCnt/4 is integer division before Math.ceil: 9 values give 2 lines, 3
			// values give 0, which is raised to 1.
			int recCnt = records.length; 
			int j = (int)Math.ceil(recCnt/4);
			if(j==0){
				j=1;
			}
			newLine = newLine+j;
		}else {
			newLine++;
		}
		
		// Each row is a nested two-column table inside a cell spanning all three columns. The
		// label is right-aligned and the value left-aligned, so they meet at the centre.
		// Keep-together stops a row from splitting across pages.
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
		txt.add(pdfFontSelector.fsHeaderBlack.process(str));
		PdfPCell cell = new PdfPCell(txt);
		cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
		cell.setBorder(Rectangle.NO_BORDER);
		cell.setPaddingBottom(0); 
		headerSubTable.addCell(cell);
		
		cell = new PdfPCell();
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
	 * Wraps the reportFooter request attribute in "***". A missing attribute prints as
	 * "***null***" through string concatenation. The false argument leaves the page number out of
	 * the footer text.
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
