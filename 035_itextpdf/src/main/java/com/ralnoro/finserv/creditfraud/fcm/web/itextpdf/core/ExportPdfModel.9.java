/*
 * Builds the top-of-report header table and the page footer for PDF report exports using the iText
 * 2 (com.lowagie) API. setHeader reads the division and header translations from request
 * attributes, the report index from the reportNumber request parameter, and the filter values from
 * a parameter map. From these it produces a three-column table: a date, division and report-ID
 * line, a title row, an optional time row, and one nested row per filter key, each rendered by
 * getHeaderParams. setHeader removes the keys it has consumed from the caller's map, and
 * getHeaderParams adds to the instance counter newLine on every call. setFooter separately
 * installs a centered footer taken from the reportFooter request attribute.
 */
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
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.form.ReportForm;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.PdfExportCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Date;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Holds per-instance state (locales, newLine), so a single instance carries that state across
 * every call made on it.
 */
public class ExportPdfModel {
    private final Log log = LogFactory.getLog(ExportPdfModel.class);

    /**
     * Running estimate of header lines produced by getHeaderParams; in this class it only grows
     * and is never reset, so reusing an instance for a second export keeps adding to the earlier
     * total.
     */
    private int newLine = 0;
    /**
     * Request locales in the client's preference order, passed to every ResourceBundleUtil lookup;
     * setHeader and getAlertsScoreBand each refill it from the request before doing any lookups.
     */
    private List<Locale> locales;

    /**
     * Returns column definitions for the score-band report. There is one localized text column for
     * the score range, then 24 count columns CNT_INTERVAL1 to CNT_INTERVAL24 headed "01:00" to
     * "24:00", then a localized total column. The trailing int argument runs 1 to 26 in list
     * order. The reportNumber and reports arguments are not read.
     */
    private List getAlertsScoreBand(HttpServletRequest req,int reportNumber, String[] reports) {
        locales = Collections.list(req.getLocales());
        List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
        // Column header text comes from the resource bundle for the request locales rather than
        // being fixed like the hourly headers.
        TextValueCell cell1 = new TextValueCell("scoreRange", "", null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.scoreRange.txt",locales), false, 1);
        columnList.add(cell1);
        NumberValueCell cell2 = new NumberValueCell("CNT_INTERVAL1", "", "###0", null, null, null, "", "01:00", 2);
        columnList.add(cell2);
        NumberValueCell cell3 = new NumberValueCell("CNT_INTERVAL2", "", "###0", null, null, null, "", "02:00", 3);
        columnList.add(cell3);
        NumberValueCell cell4 = new NumberValueCell("CNT_INTERVAL3", "", "###0", null, null, null, "", "03:00", 4);
        columnList.add(cell4);
        NumberValueCell cell5 = new NumberValueCell("CNT_INTERVAL4", "", "###0", null, null, null, "", "04:00", 5);
        columnList.add(cell5);
        NumberValueCell cell6 = new NumberValueCell("CNT_INTERVAL5", "", "###0", null, null, null, "", "05:00", 6);
        columnList.add(cell6);
        NumberValueCell cell7 = new NumberValueCell("CNT_INTERVAL6", "", "###0", null, null, null, "", "06:00", 7);
        columnList.add(cell7);
        NumberValueCell cell8 = new NumberValueCell("CNT_INTERVAL7", "", "###0", null, null, null, "", "07:00", 8);
        columnList.add(cell8);
        NumberValueCell cell9 = new NumberValueCell("CNT_INTERVAL8", "", "###0", null, null, null, "", "08:00", 9);
        columnList.add(cell9);
        NumberValueCell cell10 = new NumberValueCell("CNT_INTERVAL9", "", "###0", null, null, null, "", "09:00", 10);
        columnList.add(cell10);
        NumberValueCell cell11 = new NumberValueCell("CNT_INTERVAL10", "", "###0", null, null, null, "", "10:00", 11);
        columnList.add(cell11);
        NumberValueCell cell12 = new NumberValueCell("CNT_INTERVAL11", "", "###0", null, null, null, "", "11:00", 12);
        columnList.add(cell12);
        NumberValueCell cell13 = new NumberValueCell("CNT_INTERVAL12", "", "###0", null, null, null, "", "12:00", 13);
        columnList.add(cell13);
        NumberValueCell cell14 = new NumberValueCell("CNT_INTERVAL13", "", "###0", null, null, null, "", "13:00", 14);
        columnList.add(cell14);
        NumberValueCell cell15 = new NumberValueCell("CNT_INTERVAL14", "", "###0", null, null, null, "", "14:00", 15);
        columnList.add(cell15);
        NumberValueCell cell16 = new NumberValueCell("CNT_INTERVAL15", "", "###0", null, null, null, "", "15:00", 16);
        columnList.add(cell16);
        NumberValueCell cell17 = new NumberValueCell("CNT_INTERVAL16", "", "###0", null, null, null, "", "16:00", 17);
        columnList.add(cell17);
        NumberValueCell cell18 = new NumberValueCell("CNT_INTERVAL17", "", "###0", null, null, null, "", "17:00", 18);
        columnList.add(cell18);
        NumberValueCell cell19 = new NumberValueCell("CNT_INTERVAL18", "", "###0", null, null, null, "", "18:00", 19);
        columnList.add(cell19);
        NumberValueCell cell20 = new NumberValueCell("CNT_INTERVAL19", "", "###0", null, null, null, "", "19:00", 20);
        columnList.add(cell20);
        NumberValueCell cell21 = new NumberValueCell("CNT_INTERVAL20", "", "###0", null, null, null, "", "20:00", 21);
        columnList.add(cell21);
        NumberValueCell cell22 = new NumberValueCell("CNT_INTERVAL21", "", "###0", null, null, null, "", "21:00", 22);
        columnList.add(cell22);
        NumberValueCell cell23 = new NumberValueCell("CNT_INTERVAL22", "", "###0", null, null, null, "", "22:00", 23);
        columnList.add(cell23);
        NumberValueCell cell24 = new NumberValueCell("CNT_INTERVAL23", "", "###0", null, null, null, "", "23:00", 24);
        columnList.add(cell24);
        NumberValueCell cell25 = new NumberValueCell("CNT_INTERVAL24", "", "###0", null, null, null, "", "24:00", 25);
        columnList.add(cell25);

        // The total column uses the same "###0" pattern as the hourly counts; only its header is
        // localized.
        NumberValueCell cell26 = new NumberValueCell("total", "", "###0", null, null, null, "", ResourceBundleUtil.getString("fcm.reports.column.header.total.txt",locales), 26);
        columnList.add(cell26);
        return columnList;
    }

    /*
     * Sets the header of the report 
     */
    public PdfPTable setHeader(ReportForm repFrm, HttpServletRequest req, Map paramMap) throws ApplicationException {
        // Refreshed first because the report-title lookups below depend on it.
        locales = Collections.list(req.getLocales());
        try {
            StringBuffer sb = new StringBuffer();
            // A missing division becomes an empty string so the centre cell of the top line is
            // still created, just blank.
            String division = (String) req.getAttribute("division");
            if (division == null) 
                division = "";
            Map param = paramMap;
            // The translation map is required. If it is absent, the get on the next line throws,
            // and the catch at the end rethrows that as an ApplicationException.
            Map translationMap = (Map) req.getAttribute("headerTranslations");
            String report = (String) translationMap.get("report");
            List reportName = (List) param.get("reportName");
            String[] reports = null;
            // A missing or non-numeric reportNumber parameter throws NumberFormatException, which
            // also ends up wrapped in ApplicationException.
            int reportNumber = Integer.parseInt(req.getParameter("reportNumber"));
            // In multi mode the form holds a comma-separated list that reportNumber indexes. For
            // example, "viewFraudType,viewAgentTime" with reportNumber 1 selects viewAgentTime.
            // Otherwise the array has one element, so only reportNumber 0 is in range.
            if ("multi".equals(repFrm.getReportNum())) {
                reports = repFrm.getReportTypes().split(",");
            }
            else{
                reports = new String[]{repFrm.getReportType()};
            }
            // Each recognized report type replaces the contents of the caller's reportName list
            // with one localized title. An unrecognized type leaves the list as passed, and the
            // title row then uses its last element.
            if ("viewStrategyQueueAccount".equals(reports[reportNumber])) {
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudDetectionByStrategyQueueCard.txt",locales));
            } else if ("viewStrategyFraudType".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudDetectionByStrategyFraudType.txt",locales));
            } else if ("viewFraudType".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudDetectionByFraudType.txt",locales));
            } else if ("viewFraudAccount".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudDetection.txt",locales));
            } else if("viewAgentTime".equals(reports[reportNumber])) {
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.agentTimeAnalysisDetail.txt",locales));
            } else if("viewAgentTimeSummary".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.agentTimeAnalysisSummary.txt",locales));
            } else if("viewFullFSR".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudSummaryByStrategyQueue.txt",locales));
            } else if("viewFSRByStrategy".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudSummaryByStrategy.txt",locales));
            } else if("viewFullWUFSR".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.workUnitFraudSummaryByStrategyQueue.txt",locales));
            } else if("viewWUFSRByStrategy".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.workUnitFraudSummaryByStrategy.txt",locales));
            } else if("viewNewCasesSchedFull".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.newAlertsScheduledByStrategyQueue.txt",locales));
            } else if("viewNewCasesSchedByStrategy".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.newAlertsScheduledByStrategy.txt",locales));
            } else if("viewFullFP".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudQueueFalsePositivesByStrategyQueue.txt",locales));
            } else if("viewFPByStrategy".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudQueueFalsePositivesByStrategy.txt",locales));
            } else if("viewFPFraudType".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.fraudQueueFalsePositivesByFraudType.txt",locales));
            } else if("viewAlertsScoreBand".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.alertsByScoreBand.txt",locales));
            } else if("viewAlertsScoreBandSummary".equals(reports[reportNumber])){
                reportName.clear();
                reportName.add(ResourceBundleUtil.getString("fcm.reports.alertsByScoreBandSummary.txt",locales));
            }


            // This three-column table is immediately replaced at the next step by one with
            // relative widths 4 : 8 : 2.5. That gives the middle (division) column 8/14.5, or
            // about 55%, of the full width.
            PdfPTable headerTitleTable = new PdfPTable(3);
            Date today = new Date();
            float[] hwidth = {4.0f,8.0f,2.5f};
            headerTitleTable = new PdfPTable(hwidth);
            headerTitleTable.setWidthPercentage(100);
            Phrase ph = new Phrase();
            PdfPCell cell = new PdfPCell(ph);
            // The generation time is printed with Date.toString(), not a locale-aware format.
            Chunk c = new Chunk(today.toString(),PdfTableConstants.headerFont);
            ph.add(c);
            // Only the bottom border is drawn, in orange, on all three top-line cells, which forms
            // a single rule under the first line.
            cell.setBorder(Rectangle.BOTTOM);
            cell.setBorderColorBottom(Color.ORANGE);
            cell.setHorizontalAlignment(Element.ALIGN_LEFT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            headerTitleTable.addCell(cell);
            ph = new Phrase();
            c = new Chunk(division,PdfTableConstants.headerFont);
            ph.add(c);
            cell = new PdfPCell(ph);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setBorder(Rectangle.BOTTOM);
            cell.setBorderColorBottom(Color.ORANGE);
            headerTitleTable.addCell(cell);

            ph = new Phrase();
            // Shows the translated "report" word followed by the report ID, or by nothing when the
            // ID is empty. The ID is then removed so the map no longer carries it.
            c = new Chunk(report + " " + (StringUtil.isEmpty((String) param.get("reportID")) ? "" : (String) param.get("reportID")),PdfTableConstants.headerFont);
            ph.add(c);
            cell = new PdfPCell(ph);
            cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            cell.setBorder(Rectangle.BOTTOM);
            cell.setBorderColorBottom(Color.ORANGE);
            headerTitleTable.addCell(cell);
            param.remove("reportID");

            sb = new StringBuffer();
            // A single headerDate takes precedence over a range. It gives "<title> <report> <for>
            // <date>". Otherwise the result is "<title> <report> <from> <start> <to> <end>". The
            // keys used are removed from the map in each case.
            if (param.get("headerDate") != null || param.get("headerStartDate") != null){
                sb.append(reportName.get(reportName.size()-1) + " " + (String) translationMap.get("report"));
                if (param.get("headerDate") != null) {
                    sb.append(" " + (String) translationMap.get("for") + " " + param.get("headerDate"));
                    param.remove("headerDate");
                } else {
                    sb.append(" " + (String) translationMap.get("from") + " " + param.get("headerStartDate")
                            + " " + (String) translationMap.get("to")+ " " + param.get("headerEndDate"));
                    param.remove("headerStartDate");
                    param.remove("headerEndDate");
                }
            } else {
                // With no date keys the title is just the report name plus the translated "report"
                // word.
                sb.append(reportName.get(reportName.size()-1) + " " +(String) translationMap.get("report"));
            }
            // reportName is removed after use, so a second setHeader call on the same map would
            // find it missing and fail at the reportName lookups.
            param.remove("reportName");

            Phrase txt = new Phrase(new Chunk(sb.toString(),PdfTableConstants.boldBlack10));
            cell = new PdfPCell(txt);
            cell.setBorder(Rectangle.NO_BORDER);
            // A colspan of 3 makes the title stretch across all three top-line columns.
            cell.setColspan(3);
            cell.setPaddingBottom(0.0f);
            cell.setHorizontalAlignment(Element.ALIGN_CENTER);
            cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
            headerTitleTable.addCell(cell);
            // The time row appears only when headerStartTime is set. headerEndTime is concatenated
            // as-is, so a missing end time prints as "null".
            if (param.get("headerStartTime") != null) {
                sb = new StringBuffer();
                sb.append((String) translationMap.get("startTime")  + " " + param.get("headerStartTime")
                        + " " +  (String) translationMap.get("endTime") + " " +  param.get("headerEndTime"));
                txt = new Phrase(new Chunk(sb.toString(),PdfTableConstants.boldBlack6));
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                cell = new PdfPCell(txt);
                cell.setColspan(3);
                cell.setBorder(Rectangle.NO_BORDER);
                cell.setPaddingBottom(0.0f);
                cell.setHorizontalAlignment(Element.ALIGN_CENTER);
                cell.setVerticalAlignment(Element.ALIGN_BOTTOM);
                headerTitleTable.addCell(cell);
            }
            // Filter rows appear in this fixed order, one per non-null key, and each row is
            // appended through getHeaderParams.
            if (param.get("businessUnit") != null) {
                getHeaderParams(param, "businessUnit",(String) translationMap.get("businessUnit"), headerTitleTable, req);
            }
            if (param.get("strategies") != null) {
                getHeaderParams(param, "strategies",(String) translationMap.get("strategies"), headerTitleTable, req);
            }
            if (param.get("multiOrg") != null) {
                getHeaderParams(param, "multiOrg",(String) translationMap.get("multiOrg"), headerTitleTable, req);
            }
            // alertType is shown only when no entity filter is present; with an entity, only the
            // entity row is printed.
            if (param.get("alertType") != null  && param.get("entity") == null) {
                getHeaderParams(param, "alertType",(String) translationMap.get("alertType"), headerTitleTable, req);
            }
            if(param.get("queues")!=null){
                getHeaderParams(param,"queues",(String)translationMap.get("queues"), headerTitleTable, req);
            }
            if(param.get("groups")!=null){
                getHeaderParams(param,"groups",(String)translationMap.get("groups"), headerTitleTable, req);
            }
            if(param.get("supervisors")!=null){
                getHeaderParams(param,"supervisors",(String)translationMap.get("supervisors"), headerTitleTable, req);
            }
            if(param.get("agents")!=null){
                getHeaderParams(param,"agents",(String)translationMap.get("agents"), headerTitleTable, req);
            }
            if(param.get("fraudTypes")!=null){
                getHeaderParams(param,"fraudTypes",(String)translationMap.get("fraudTypes"), headerTitleTable, req);
            }
            if(param.get("blockCodes")!=null){
                getHeaderParams(param,"blockCodes",(String)translationMap.get("blockCodes"), headerTitleTable, req);
            }
            if(param.get("country")!=null){
                getHeaderParams(param,"country",(String)translationMap.get("country"), headerTitleTable, req);
            }
            if(param.get("account")!=null){
                getHeaderParams(param,"account",(String)translationMap.get("account"), headerTitleTable, req);
            }
            if(param.get("card")!=null){
                getHeaderParams(param,"card",(String)translationMap.get("card"), headerTitleTable, req);
            }
            if(param.get("entity")!=null){
                getHeaderParams(param,"entity",(String)translationMap.get("entity"), headerTitleTable, req);
            }
            if(param.get("activityType")!= null){
                getHeaderParams(param,"activityType",(String)translationMap.get("activityType"), headerTitleTable, req);
            }
            if(param.get("serviceMode")!= null){
                getHeaderParams(param,"serviceMode",(String)translationMap.get("serviceMode"), headerTitleTable, req);
            }

            if(param.get("rule")!= null){
                getHeaderParams(param,"rule",(String)translationMap.get("rule"), headerTitleTable, req);
            }
            if(param.get("ruleState")!= null){
                getHeaderParams(param,"ruleState",(String)translationMap.get("ruleState"), headerTitleTable, req);
            }
            return headerTitleTable;
        } catch(Exception e1){
            log.error("Error in ExportPDFModel class setHeader method " + e1.getMessage());
            throw new ApplicationException(" PDF Document write error "+ e1.getMessage());
        }
    }

    /**
     * Formats one filter value into text and appends it to the header table as a full-width row
     * containing a two-column sub-table (label, values). It also adds an estimated line count to
     * newLine. The value type is chosen by comparing the exact runtime class name, so only a
     * java.util.ArrayList or a String[] takes the list paths. Anything else is cast to String.
     */
    public void getHeaderParams(Map param, String key, String translation, PdfPTable headerTitleTable, HttpServletRequest req) throws DocumentException {
        StringBuffer sb = new StringBuffer();
        String ellipsis = "";
        // At most 10 items are printed. Lists of 10 or more are cut to their first 10, with "..."
        // appended.
        int max = 10;
        if (param.get(key) != null) {
            if ("class java.util.ArrayList".equals(param.get(key).getClass().toString())) {
                List values = (List) param.get(key);
                // Example: 3 values print all 3 with no ellipsis. Exactly 10 values print all 10
                // and still get "...", because the check is "< max".
                if (values.size() < max) {
                    max = values.size();
                }
                else {
                    ellipsis = "...";
                }
                for (int i = 0; i < max; i++) {
                    // Map entries supply their description from gridDesc for activityType and from
                    // lovDesc for every other key. A null description would throw at the
                    // replaceAll below.
                    if ("class java.util.HashMap".equals(values.get(i).getClass().toString())) {
                        Map value = (Map) values.get(i);
                        String desc="";
                        if("activityType".equals(key.toString())){
                            desc = (String) value.get("gridDesc");
                        }else{
                            desc = (String) value.get("lovDesc");
                        }
                        // '&' is written as "&amp;" in descriptions, codes and array values.
                        // alertType names and plain String values are appended without this
                        // change.
                        desc = desc.replaceAll("&", "&amp;");
                        // Country entries print as "<lovCode>-<lovDesc>", with '&' escaped in both
                        // parts.
                        if ("country".equals(key.toString())){
                            String code = (String)value.get("lovCode");
                            code = code.replaceAll("&", "&amp;");
                            sb.append(code+"-"+desc);
                        }else{
                            sb.append(desc);
                        }
                    }
                    else if("alertType".equals(key.toString())){
                        // Non-map alertType items are turned into names through
                        // TextValueCell.getAlertTypeName, using the request.
                        sb.append(TextValueCell.getAlertTypeName(req, String.valueOf(values.get(i))));
                    }
                    else{
                        String value = String.valueOf(values.get(i));
                        value = value.replaceAll("&", "&amp;");
                        sb.append(value);
                    }
                    // The separator check uses the full list size, not max. With 12 items the 10th
                    // item still gets ", " before the ellipsis, giving "... j, ...".
                    if (i != values.size()-1) {
                        sb.append(", ");
                    }
                }
                sb.append(ellipsis);
                // These resets only affect local variables that go out of scope right after.
                max = 10;
                ellipsis = "";
            }else if ("class [Ljava.lang.String;".equals(param.get(key).getClass().toString())) {
                String[] value = (String[]) param.get(key);
                if (value.length < max) {
                    max = value.length;
                }else {
                    ellipsis = "...";
                }
                for (int j = 0; j < max; j++){

                    String val  = value[j];
                    val = val.replaceAll("&", "&amp;");
                    sb.append(val);
                    // The same full-length comparison applies to arrays, so a truncated array also
                    // ends in ", ..." after its last printed value.
                    if (j != value.length-1)
                        sb.append(", ");
                }
                sb.append(ellipsis);
                max = 10;
                ellipsis = "";
            }else {
                // Plain values are appended unchanged; a value of another type fails this cast
                // with ClassCastException.
                String value = (String) param.get(key);
                sb.append(value);
            }
        }

        // Splitting on commas counts printed items, but a description that itself contains a comma
        // counts as more than one record.
        String[] records = sb.toString().split(",");

        // A value of exactly "All" (any case) counts as one line, whatever its label.
        if (!StringUtil.isEmpty(sb.toString()) && "All".equalsIgnoreCase(sb.toString())) {
            newLine++;
        }else if (( "Business Unit".equalsIgnoreCase(translation) || "Strategies".equalsIgnoreCase(translation) || 
        		"Multi Org".equalsIgnoreCase(translation) || "Agents".equalsIgnoreCase(translation) || "Groups".equalsIgnoreCase(translation) ||
        		"Queues".equalsIgnoreCase(translation) || "Supervisors".equalsIgnoreCase(translation) || "Rules".equalsIgnoreCase(translation) ||
        		"Rule State".equalsIgnoreCase(translation)) 
        		&& records != null && records.length > 0) {
            // Only the English labels listed above reach this branch, so a label translated into
            // another language falls to the single-line else.
            int recCnt = records.length;

            // recCnt / 4 is integer division, so Math.ceil has nothing to round. For example, 7
            // records give 1 and 3 records give 0.
            int j = (int)Math.ceil((recCnt) / 4);	        

            // A zero result, from fewer than 4 records, is raised to one line so every row counts
            // at least once.
            if(j==0)
            	j = 1;
        	
        	newLine +=j;
        } else {
            newLine++;
        }

        // Each filter becomes a borderless full-width cell wrapping a nested two-column table. The
        // label is right-aligned and the values left-aligned, so the label/value boundary sits at
        // the page centre.
        headerTitleTable.setHorizontalAlignment(Element.ALIGN_CENTER);
        PdfPCell pcell = new PdfPCell();
        pcell.setColspan(3);
        pcell.setBorder(Rectangle.NO_BORDER);
        pcell.setPaddingBottom(0.0f);
        pcell.setHorizontalAlignment(Element.ALIGN_CENTER);

        PdfPTable headerSubTable = new PdfPTable(2);
        headerSubTable.setHorizontalAlignment(Element.ALIGN_CENTER);
        // Keep-together asks iText not to split this label/value pair across a page break.
        headerSubTable.setKeepTogether(true);

        String str = translation + ": ";
        Phrase txt = new Phrase(new Chunk(str,PdfTableConstants.boldBlack6));
        PdfPCell cell = new PdfPCell(txt);
        cell.setHorizontalAlignment(Element.ALIGN_RIGHT);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(0.0f);
        headerSubTable.addCell(cell);

        cell = new PdfPCell();
        // Values use the plain black font and labels the bold six-point font, both from
        // PdfTableConstants.
        txt = new Phrase(new Chunk(sb.toString(),PdfTableConstants.black));
        cell = new PdfPCell(txt);
        cell.setBorder(Rectangle.NO_BORDER);
        cell.setPaddingBottom(0.0f);
        cell.setHorizontalAlignment(Element.ALIGN_LEFT);
        headerSubTable.addCell(cell);

        pcell.addElement(headerSubTable);
        headerTitleTable.addCell(pcell);
    }

    /**
     * Sets a centered, borderless footer of the form "***<reportFooter>***". A missing attribute
     * prints as "***null***" through string concatenation.
     */
    public void setFooter(Document document, HttpServletRequest req) {
        Map translationMap = (Map) req.getAttribute("headerTranslations");
        String reportFooter = (String) req.getAttribute("reportFooter");
        StringBuffer sb = new StringBuffer();
        sb.append("***" + reportFooter +"***");
        // The false argument creates a footer without an appended page number; setPageNumber(1)
        // sets the starting page number on the document.
        HeaderFooter footer = new HeaderFooter(new Phrase(new Chunk(sb.toString(),PdfTableConstants.boldBlack10)), false);
        footer.setAlignment(Element.ALIGN_CENTER);
        footer.setBorder(Rectangle.NO_BORDER);
        footer.setPageNumber(1);
        document.setFooter(footer);
    }
}
