/*
 * Builds the XSL-FO markup for the header of a PDF table export. header writes one row whose
 * single cell spans every header column, holding a nested three-column summary table from
 * getHeaderValues, then a row of escaped column titles. getHeaderValues reads its data from the
 * "headerParams" request attribute. It removes estimateId, estimateName and rulesOfInterest from
 * that shared map after writing them. Text taken from the map or from column titles passes through
 * escapeXml.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.bean.Export;
import org.extremecomponents.table.core.TableModel;
import org.extremecomponents.table.view.PdfView;

public class PdfRulesEstimateView extends PdfView {
	/** 
     * render the table header, &lt;fo:table-header>, with the estimate
     * summary row followed by the column titles.
     */ 
	 public String header(TableModel model) {
        StringBuffer sb = new StringBuffer();

        Export export = model.getExportHandler().getCurrentExport();
        
        // Both colours go into the attribute values exactly as read from the export, without
        // escaping.
        String headerColor = export.getAttributeAsString("headerColor");
        String headerBackgroundColor = export.getAttributeAsString("headerBackgroundColor");

        sb.append(" <fo:table-header background-color=\"" + headerBackgroundColor
                    + "\" color=\"" + headerColor + "\"> ");
        sb.append(" <fo:table-row> ");
        
	    
        // The summary cell spans the full table width, so five header columns give
        // number-columns-spanned="5".
        int colnum = model.getColumnHandler().getHeaderColumns().size();
        
        // add header stuff
        sb.append("<fo:table-cell text-align=\"center\" display-align=\"center\"  number-columns-spanned=\"" + colnum  +"\"><fo:block>" + getHeaderValues(model).toString() + "</fo:block></fo:table-cell>");
        sb.append(" </fo:table-row> ");
        
        // add col names
        sb.append(" <fo:table-row> ");
        
        List columns = model.getColumnHandler().getHeaderColumns();
        Column column;

        // Titles are written one cell per header column, in the order the list returns them, so
        // they line up with the body columns.
        for (Iterator iter = columns.iterator(); iter.hasNext();) {
            column = (Column) iter.next();
        
            String title = column.getValue().toString();

            sb.append(" <fo:table-cell border=\"solid silver .5px\" text-align=\"center\" display-align=\"center\" padding=\"3pt\"> ");
            sb.append(" <fo:block>" + escapeXml(title) + "</fo:block> ");
            sb.append(" </fo:table-cell> ");
        }

        sb.append(" </fo:table-row> ");
        sb.append(" </fo:table-header> ");
        return sb.toString();
    }
   
    /**
     * Returns a nested FO table whose three columns are 2in, 6.5in and 2in wide. The
     * "headerParams" request attribute must be a Map, or the calls on param throw. "status" must
     * be non-null, and "ruleCount" must be an Integer.
     */
    public StringBuffer getHeaderValues(TableModel model){
    	StringBuffer sb = new StringBuffer();
    	 model.getExportHandler().getCurrentExport();
    	 
    	 Map param = (Map)model.getContext().getRequestAttribute("headerParams");
    	 
    	 //requires the model to have the header params for the pdf header
    	 Date today = new Date();
    	 sb.append("<fo:table width=\"100%\" border-collapse=\"collapse\">");
    	 sb.append("<fo:table-column column-width=\"2in\"/>");
    	 sb.append("<fo:table-column column-width=\"6.5in\"/>");
    	 sb.append("<fo:table-column column-width=\"2in\"/>");
    	 sb.append("<fo:table-body>");
    	 sb.append("<fo:table-row border-bottom-style=\"solid\" border-bottom-color=\"#996600\" border-bottom-width=\"thin\">");
    	 //add date and estimate id row
    	 sb.append("<fo:table-cell border-bottom-style=\"solid\" border-bottom-color=\"#996600\" border-bottom-width=\"thin\">");
         // The Date's default toString form is printed, with no escaping.
         sb.append(" <fo:block text-align=\"left\" background-color=\"#FFFFFF\" color=\"#996600\" font-size=\"10pt\" >"+today+"</fo:block> ");
    	 sb.append("</fo:table-cell >");
    	 // This cell spans the remaining two columns, so together with the date cell the row
    	 // covers all three.
    	 sb.append("<fo:table-cell number-columns-spanned=\"2\" border-bottom-style=\"solid\" border-bottom-color=\"#996600\" border-bottom-width=\"thin\">");
    	 // Missing id or name values print as "null", because escapeXml uses String.valueOf.
    	 sb.append(" <fo:block text-align=\"center\" background-color=\"#FFFFFF\" color=\"#996600\" font-size=\"10pt\" >Estimate "+escapeXml(param.get("estimateId"))+" : "+
    			 escapeXml(param.get("estimateName"))+" ("+escapeXml(param.get("status").toString().trim()) +")");
    	 sb.append("</fo:block> ");
    	 sb.append("</fo:table-cell>");
    	 sb.append("</fo:table-row>");
    	 // These removals change the request's shared map, so a second call in the same request
    	 // would print "null" for the id and name.
    	 param.remove("estimateId");
    	 param.remove("estimateName");
    	 //Blank line
    	 sb.append("<fo:table-row>");
    	 sb.append("<fo:table-cell number-columns-spanned=\"3\">");
    	 sb.append("<fo:block></fo:block>");
    	 sb.append("</fo:table-cell>");
    	 sb.append("</fo:table-row>");
    	 //Blank line
    	 sb.append("<fo:table-row>");
    	 sb.append("<fo:table-cell number-columns-spanned=\"3\">");
    	 sb.append("<fo:block></fo:block>");
    	 sb.append("</fo:table-cell>");
    	 sb.append("</fo:table-row>");
    	 //add rules row
    	 sb.append("<fo:table-row>");
    	 sb.append("<fo:table-cell number-columns-spanned=\"3\">");
    	 // A null value here throws NullPointerException, and a non-Integer throws
    	 // ClassCastException. A count of 1 gives "Selected Rule: ", while 0 or 3 give "Selected
    	 // Rules: ".
    	 int ruleCount = ((Integer)param.get("ruleCount")).intValue(); 
    	 String selectedRuleTitle = (ruleCount == 1 ? "Selected Rule: " : "Selected Rules: ");
    	 sb.append(" <fo:block text-align=\"left\"  background-color=\"#FFFFFF\" color=\"black\" font-size=\"10pt\" >"+selectedRuleTitle + escapeXml(param.get("rulesOfInterest")));
    	 sb.append("</fo:block> ");
    	 sb.append("</fo:table-cell >");
    	 sb.append("</fo:table-row>");
    	 param.remove("rulesOfInterest");
    	 
    	 //Add dependency header row
    	 String dependencies = (String)param.get("dependencies");
    	 // The dependency row is left out when the value is null or empty. A non-String value
    	 // fails the cast above.
    	 if(dependencies != null && dependencies.length() > 0){
    		 sb.append("<fo:table-row>");
        	 sb.append("<fo:table-cell number-columns-spanned=\"3\">");
	         sb.append(" <fo:block text-align=\"left\"  background-color=\"#FFFFFF\" color=\"black\" font-size=\"10pt\" >"+escapeXml(dependencies));
	    	 sb.append("</fo:block> ");
	    	 sb.append("</fo:table-cell >");
	    	 sb.append("</fo:table-row>");
    	 }
    	 
    	 //add date range row, only when both dates are present
    	 Object startDate = param.get("startDate");
    	 Object endDate = param.get("endDate");
    	 if (startDate != null && endDate != null){
    		 sb.append("<fo:table-row>");
    		 // SimpleDateFormat.format accepts a Date or a Number of milliseconds, and any other
    		 // type throws IllegalArgumentException.
    		 DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
    		 String startDateStr = dateFormat.format(startDate);
    		 String endDateStr = dateFormat.format(endDate);
        	 sb.append("<fo:table-cell number-columns-spanned=\"3\">");
	         sb.append(" <fo:block text-align=\"left\"  background-color=\"#FFFFFF\" color=\"black\" font-size=\"10pt\" >" 
	        		 + "Data Range: " + startDateStr + " - " + endDateStr + "</fo:block> ");
	    	 sb.append("</fo:table-cell>");
	    	 sb.append("</fo:table-row>");
    	 }
    	 
    	 //add txn/accts row
    	 sb.append("<fo:table-row>");
    	 sb.append("<fo:table-cell number-columns-spanned=\"3\">"); 
    	 // Transaction and account counts are concatenated unescaped, and a missing key prints
    	 // "null".
    	 sb.append(" <fo:block text-align=\"left\" background-color=\"#FFFFFF\" color=\"black\" font-size=\"10pt\" >"+param.get("transactions")+" transactions, "+
    			 param.get("accounts")+" accounts"); 
    	 sb.append("</fo:block> ");
    	 sb.append("</fo:table-cell>");
    	 sb.append("</fo:table-row>");
    	 
    	 sb.append("</fo:table-body>");
    	 sb.append("</fo:table>");
    	 return sb;
    }

    /** Escapes a value for use as XML text content. Null prints as "null". */
    private static String escapeXml(Object value) {
        String s = String.valueOf(value);
        // "&" must be replaced first, or the "&" in each new "&lt;" would be escaped again. For
        // example, "a<b&c" becomes "a&lt;b&amp;c". Only these two characters are escaped, which is
        // enough for element text content.
        return s.replaceAll("&", "&amp;").replaceAll("<", "&lt;");
    }

}
