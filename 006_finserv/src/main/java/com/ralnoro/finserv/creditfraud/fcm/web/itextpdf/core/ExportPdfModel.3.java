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
 * Builds the ordered column definitions used to export report tables to PDF, one list per report
 * view.
 */
public class ExportPdfModel {

    /** The locale. */
    private Locale locale;

    /** The message resource bundle utility. */
    private ResourceBundleUtil resourceBundleUtil =  AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    /**
     * Returns the columns for the false-positive view named by reports[reportNumber], or null when
     * the name matches none of the three views. reportNumber must be a valid index or
     * ArrayIndexOutOfBoundsException is thrown. A null entry just yields null, since equals is
     * called on the literal.
     */
    private List getFraudQueueFalsePositives( HttpServletRequest req,  int reportNumber  , final String[] reports ){
    	// Only the fraud-type view uses these labels; the other two views pass null for them.
    	final String []  AVG_TOTAL_TITLE = {resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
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
            // "###0" prints whole numbers with no grouping separator, so 12345 prints as 12345.
            NumberValueCell cell7 = new NumberValueCell("newAlerts", "", "###0", null,null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.newalerts.txt", locale), 7);
            columnList.add(cell7);
            NumberValueCell cell8 = new NumberValueCell("fraudCount", "", "###0", null, null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.fraudcount.txt", locale), 8);
            columnList.add(cell8);
            // "#0.00" keeps two decimals and at least one integer digit, so 0.5 prints as 0.50.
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

            // Queue is absent from this view, so fraud type code and every later column sit one
            // number lower than in the full view.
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
            
            // In this view only the first column receives the average and total labels.
            TextValueCell cell1 = new TextValueCell("businessUnit", "", null, AVG_TOTAL_TITLE, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
            columnList.add(cell1);
            
            TextValueCell cell2 = new TextValueCell("multiOrg", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 2);
            columnList.add(cell2);
            
            TextValueCell cell3 = new TextValueCell("alertType", "", null, null, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 3);
            columnList.add(cell3);
           
            // The column number comes from the last argument, not the variable name, so this cell
            // is column 4.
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
    	// Reached when the report name matches no view, so callers get null, not an empty list.
    	return null;
    }
    
    /**
     * Returns the columns for the scheduled new-alerts view named by reports[reportNumber], or
     * null when neither view matches. The index must be in range. A null entry yields null.
     */
    private List getNewAlertsScheduled( HttpServletRequest req,  int reportNumber , final String[] reports ){
    	// Average and total labels, in that order, resolved from the current locale on every call.
    	// They are passed as the summary titles of the text and count columns.
    	final String []  AVG_TOTAL_TITLE = {resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
    	// Holds the same text twice so it has the same two slots as AVG_TOTAL_TITLE. Rate and
    	// ratio columns pass it where count columns pass PdfConstants.AVG_TOTAL_CALC.
    	final String []  NO_CALC = {resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale),resourceBundleUtil.getString("fcm.reports.column.value.notAvailable.txt", locale)};
    	if( "viewNewCasesSchedFull".equals(reports[reportNumber]) ){
    		@SuppressWarnings("rawtypes")
			List<PdfExportCell> columnList = new ArrayList<PdfExportCell>();
            // Keys in this method are upper-cased, unlike the mixed-case keys of the
            // false-positive views, and changing the case changes the key. toUpperCase() with no
            // argument follows the JVM default locale, not the locale field, so a Turkish default
            // turns "i" into a dotted capital I.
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
            // The "#0.0%" pattern multiplies by 100, so a stored 0.125 prints as 12.5%. The value
            // must be a fraction, not a percentage already.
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
    		// Starts at 11 because the fixed columns above take numbers 1 to 11. With three call
    		// results, those take 12 to 14, FP 15, prevented 16 and total time 17.
    		int CellNum = 11;
            // The request must carry callResultList, or size() throws a NullPointerException. An
            // empty list adds no result columns, so FP becomes column 12.
            for (int i = 0; i < callResult.size(); i++) {
                Map callResultMap = callResult.get(i);
                CellNum++;
                // RESULT_ID must hold an Integer or null, or the cast throws ClassCastException. A
                // null id still builds a key, as NAS_COUNT_null.
                Integer resultID = (Integer) callResultMap.get("RESULT_ID");
                String resultName = (String) callResultMap.get("RESULT_NAME");
                // The header is RESULT_NAME as stored, not a resource bundle lookup, so it is not
                // translated for the locale.
                NumberValueCell cell = new NumberValueCell("NAS_COUNT_"+resultID, "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
                		resultName, CellNum);
                columnList.add(cell);
            }
            
            CellNum++;
            // FP keeps two decimals and takes NO_CALC like the rate columns, so it gets no average
            // or total calculation.
            NumberValueCell cellFP = new NumberValueCell("FP", "decimal", "#0.00", null, NO_CALC, AVG_TOTAL_TITLE, "",
            		resourceBundleUtil.getString("fcm.reports.column.header.fp.txt", locale), CellNum);
            columnList.add(cellFP);
            
           
            CellNum++;
            NumberValueCell cellPrevented = new NumberValueCell("prevented".toUpperCase(), "", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
            		resourceBundleUtil.getString("fcm.reports.column.header.prevented.txt", locale), CellNum);
            columnList.add(cellPrevented);
            
            CellNum++;
            DateValueCell cellTT = new DateValueCell("totalTime".toUpperCase(), "hours", "###0", null, PdfConstants.AVG_TOTAL_CALC, AVG_TOTAL_TITLE, "",
            		resourceBundleUtil.getString("fcm.reports.column.header.totalhours.txt", locale), CellNum);
            columnList.add(cellTT);
            return columnList;
    	}else if( "viewNewCasesSchedByStrategy".equals(reports[reportNumber]) ){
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
            // Queue is absent from this view, so every column after multi-org sits one number
            // lower than in the full view.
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
    		// Starts at 10 to follow the ten fixed columns of this view. With three call results,
    		// those take 11 to 13, FP 14, prevented 15 and total time 16.
    		int CellNum = 10;
            // The request must carry callResultList, or size() throws a NullPointerException. An
            // empty list adds no result columns, so FP becomes column 11.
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
}
