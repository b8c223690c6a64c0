/*
 * Builds the column list for an hourly PDF report from the request's "params" attribute map.
 * addColumns delegates to columnsToAdd, which adds four fixed text columns and then one column per
 * hour string in the map's "time" list, each built by columnToAdd. Each hour column is a
 * NumberValueCell whose property is that hour shifted by the map's "tz" value (via convertToGMT).
 * Its header shows the unshifted hour range, formatted with the "timeFormat" request parameter.
 * The "params" attribute, with its "time" and "tz" entries, must be set on the request before
 * addColumns is called.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;

import jakarta.servlet.http.HttpServletRequest;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Generates the report columns: strategy, business unit, multi-org and alert type
 * text columns followed by one numeric column per hour listed in the "time" entry
 * of the request's "params" attribute.
 * 
 */
public class PdfAutoGenerateColumnsImpl implements PdfAutoGenerateColumns {
    
    /**
     * Taken from the application registry when the object is built; it supplies every localized
     * header and the average/total titles.
     */
    private ResourceBundleUtil  resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
    /**
     * Get the end time for header
     * @param time
     * @return
     */
    
    public static Calendar getEndTime(String time) {
        Calendar local = new GregorianCalendar(); 
        // GregorianCalendar is lenient by default, so the hour "23" becomes 24 and rolls to 00:00
        // of the next day; for example, "9" gives 10:00:00.
        local.set(Calendar.HOUR_OF_DAY, (Integer.parseInt(time)+1));
        local.set(Calendar.MINUTE, 0);
        local.set(Calendar.SECOND, 0);
        return local;
    }
    /**
     * This Method will add all the columns required in Graphical Reports
     *
     * @param req
     * @return
     */
    @Override
    public List addColumns(HttpServletRequest req) {
        List pdfExportCells = columnsToAdd(req);
        return pdfExportCells;
    }
    
    /**
     * Create the columns from the "params" request attribute
     * @param req
     */
    private List columnsToAdd(HttpServletRequest req) {
        // Each entry of the "time" list must be a String holding an integer hour, or the cast and
        // parse further on fail.
        Map param = (Map) req.getAttribute("params");
        List columns = new ArrayList();
        List cols = new ArrayList();
        cols = (List) param.get("time");
       
         // These four text columns always come first, ahead of the hour columns and in this order.
         columns.add(columnToAdd(req, "strategy", "display"));
         columns.add(columnToAdd(req, "businessUnit", "display"));
         columns.add(columnToAdd(req, "multiOrg", "display"));
         columns.add(columnToAdd(req, "alertType", "display"));
        
        for(int i = 0; i < cols.size(); i++) {
            String time = (String)cols.get(i);
            columns.add(columnToAdd(req, time, "display"));
        }
        return columns;
    }
    /**
     * Add the columns to list for actual reports.
     * @param req
     * @param property
     * @param cell
     * @return
     */
    private TextValueCell columnToAdd(HttpServletRequest req, String property, String cell) {
        
        String timeFormat = req.getParameter("timeFormat");
        
        // Without a "timeFormat" request parameter, headers use the 24-hour pattern HH:mm:ss.
        if (timeFormat == null) {
            timeFormat = "HH:mm:ss";
        }
        Format formatter = new SimpleDateFormat(timeFormat);
        Locale locale = req.getLocale();
        // Every column gets these titles, but only hour columns pass the {"average", "total"} calc
        // array; the text columns pass null.
        String[] AVG_TOTAL_TITLE = {resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
            resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
    if("strategy".equals(property)) {   
        TextValueCell textCell = new TextValueCell(property, "", "", "###0", null, PdfTableConstants.black, null, AVG_TOTAL_TITLE,1.0f, false, false, false, false, false, false, "",
                resourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 1);
        return textCell;
    } else if ("businessUnit".equals(property)) {
            TextValueCell textCell = new TextValueCell(property, "", "", "###0", null, PdfTableConstants.black, null, AVG_TOTAL_TITLE,1.0f, false, false, false, false, false, false, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
        return textCell;
    } else if("multiOrg".equals(property)) {
        TextValueCell textCell = new TextValueCell(property, "", "", "###0", null, PdfTableConstants.black, null, AVG_TOTAL_TITLE,1.0f, false, false, false, false, false, false, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 1);
        return textCell;
    } else if ("alertType".equals(property)) {
        TextValueCell textCell = new TextValueCell(property, "", "", "###0", null, PdfTableConstants.black, null, AVG_TOTAL_TITLE,1.0f, false, false, false, false, false, false, "",
                    resourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 1);
        return textCell;
    } else {
            Calendar local = new GregorianCalendar(); 
            // Any property other than the four fixed names is parsed as an hour, so a non-numeric
            // value throws NumberFormatException to the caller.
            local.set(Calendar.HOUR_OF_DAY, (Integer.parseInt(property)));
            local.set(Calendar.MINUTE, 0);
            local.set(Calendar.SECOND, 0);
            // The cell's data property is the tz-shifted hour, while its alias and title keep the
            // local range; for example, "9" with tz 120 gives property "11" and the header
            // 09:00:00-10:00:00.
            String fmtTime = convertToGMT(req,Integer.parseInt(property));
            String formattedString = formatter.format(local.getTime()) +"-"+ formatter.format(getEndTime(property).getTime());
            NumberValueCell dateCell = new NumberValueCell(fmtTime, "", "N", "###0", null, PdfTableConstants.black, new String[]{"average", "total"}, AVG_TOTAL_TITLE,1.0f, false, false, false, false, false, false, formattedString,
                    formattedString, false, 0);
            return dateCell;
        }
    }

/**
 * Shifts the given hour by the "tz" offset (in minutes) from the request params
 * and returns the resulting hour of day.
 */
public String convertToGMT(HttpServletRequest req,int time) {
    Map param = (Map) req.getAttribute("params");
    // Integer division drops partial hours: 330 gives 5, and -90 gives -1.
    int tz = Integer.parseInt(param.get("tz").toString())/60;
    Calendar local = new GregorianCalendar(); 
    // A lenient calendar wraps sums outside 0-23, so time 23 with tz 120 gives 25, which reads
    // back as hour 1.
    local.set(Calendar.HOUR_OF_DAY, (time+tz));
    local.set(Calendar.MINUTE, 0);
    local.set(Calendar.SECOND, 0);
    // The hour is returned without zero padding, such as "1" rather than "01".
    String hour = Integer.toString(local.get(Calendar.HOUR_OF_DAY));
    return hour;

  }
}
