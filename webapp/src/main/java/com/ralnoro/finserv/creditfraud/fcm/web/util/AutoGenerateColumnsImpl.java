/*
 * Builds the columns of an extremecomponents report table while it renders. addColumns asks
 * columnsToAdd for a list of property maps and turns each map into a Column registered with the
 * table's column handler. columnsToAdd reads the request attributes params and reportType to
 * choose the fixed descriptive columns and one column per requested hour. columnToAdd fills each
 * map with header styling, localized titles and, for hour columns, average and total calculations.
 * Hour columns are keyed by an hour shifted by the user's zone offset in convertToGMT, while their
 * titles show the local hour range ending at getEndTime.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.core.AutoGenerateColumns;
import org.extremecomponents.table.core.RetrievalUtils;
import org.extremecomponents.table.core.TableModel;

public class AutoGenerateColumnsImpl implements AutoGenerateColumns {

    public static String COLUMNS_TO_ADD = "columnsToAdd";

    public static String PROPERTY = "property";

    public static String CELL = "cell";

    /**
     * Fetched once per instance from the application registry; supplies the localized header and
     * footer texts used in columnToAdd.
     */
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    public AutoGenerateColumnsImpl() {
    }

    public void addColumns(TableModel model) {
        Iterator iterator = columnsToAdd(model).iterator();
        while (iterator.hasNext()) {
            Map columnToAdd = (Map) iterator.next();
 
            Column column = new Column(model);  
            column.setProperty((String) columnToAdd.get(PROPERTY));
            column.setCell((String) columnToAdd.get(CELL));
            column.setHeaderStyle((String) columnToAdd.get("headerStyle"));
            column.setHeaderClass((String) columnToAdd.get("headerClass"));
            // Every generated column gets this header cell name, whatever the map holds.
            column.setHeaderCell("XssAwareHeaderClass");
            column.setStyleClass((String) columnToAdd.get("styleClass")); 
            
            // Only hour columns put calc in their map, so only they get average and total rows,
            // the matching titles and the #### number format.
            if(columnToAdd.get("calc")!=null) {
                column.setCalc((String) columnToAdd.get("calc"));
                column.setCalcTitle((String)columnToAdd.get("calcTitle"));
                column.setFormat((String) columnToAdd.get("format"));
            }
            
            if(columnToAdd.get("title")!= null) {
                column.setTitle((String) columnToAdd.get("title"));
            }
            
            
            model.getColumnHandler().addAutoGenerateColumn(column);  
          
        }
    }

    private List columnsToAdd(TableModel model) {
        Map param = (Map)model.getContext().getRequestAttribute("params");
        // reportType must be a non-empty list; only its first entry picks the layout.
        List reports =  (ArrayList) model.getContext().getRequestAttribute("reportType");

        String report = (String) reports.get(0);

        List columns = new ArrayList();
        List cols = new ArrayList();
        
        cols = (List) param.get("time");
        
        columns.add(columnToAdd(model, "strategy", "display"));  
        columns.add(columnToAdd(model, "businessUnit", "display")); 
        columns.add(columnToAdd(model, "multiOrg", "display"));
        columns.add(columnToAdd(model, "alertType", "display"));
        
        // Column order is fixed: the four shared columns, then three more for viewFullFSR, then
        // one per requested hour.
        if ("viewFullFSR".equals(report)) {
        	columns.add(columnToAdd(model, "queue", "display")); 
        	columns.add(columnToAdd(model, "totalAlerts", "display")); 
        	columns.add(columnToAdd(model, "scheduled", "display"));
        }
        
        // params.time is optional; each entry must be an hour string that parses as an integer,
        // such as "9", or columnToAdd throws NumberFormatException.
        if(cols != null) {
            for(int i = 0; i < cols.size(); i++) {
                String time =  (String) cols.get(i);
                columns.add(columnToAdd(model, time, "display"));
            }
        }

        return columns;

    }

    private Map columnToAdd(TableModel model, String property, String cell) {
        Locale locale= model.getLocale();
        String avgTitle = resourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale);
        String TotalTitle = resourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale);
        
        String avgTotalTitle = avgTitle + "," + TotalTitle;
        
        
        String timeFormat = (String) RetrievalUtils.retrieve(model.getContext(), "timeFormat");
        Format formatter = new java.text.SimpleDateFormat(timeFormat);

        Map column = new HashMap();
        column.put(CELL, cell);
        column.put("headerStyle", "border-top:1px solid #7F9DB9;border-right:none;color:#960;font-weight:bold;");
        column.put("headerClass", "tableHeader");

        // Any property outside these seven names is treated as an hour of day.
        if("strategy".equals(property) || "businessUnit".equals(property) || "multiOrg".equals(property) || "alertType".equals(property)
                || "queue".equals(property) || "totalAlerts".equals(property) || "scheduled".equals(property)) {
            column.put(PROPERTY, property);
            // The bundle key is built from the lowercased name, so businessUnit reads
            // fcm.reports.column.header.businessunit.txt.
            column.put("title", resourceBundleUtil.getString("fcm.reports.column.header."+property.toLowerCase()+".txt", model.getLocale()));
            column.put("styleClass", "textTableCell");
        } else { 
            Calendar local = new GregorianCalendar();
            local.set(Calendar.HOUR_OF_DAY, Integer.parseInt(property));
            local.set(Calendar.MINUTE, 0);
            local.set(Calendar.SECOND, 0);

            // The property holds the shifted hour while the title keeps the local hour: with tz
            // -300 and property 9 the column reads property "4", and under a format such as HH:mm
            // its title is 09:00-10:00.
            String fmtTime = convertToGMT(model, Integer.parseInt(property));
            column.put(PROPERTY, fmtTime);
            column.put("styleClass", "numericTableCell");
            column.put("title",formatter.format(local.getTime())+"-"+formatter.format(getEndTime(property).getTime()));
            column.put("calc", "average,total");
            column.put("calcTitle", avgTotalTitle);
            column.put("format", "####");
        }

        return column;
    }

    public String convertToGMT(TableModel model, int time){

        Map param = (Map)model.getContext().getRequestAttribute("params");
        
        // tz is divided by 60 with integer division, which drops any remainder, so 330 gives 5 and
        // -90 gives -1.
        int tz = Integer.parseInt(param.get("tz").toString())/60;

        Calendar local = new GregorianCalendar();
        // The calendar is lenient, so out-of-range sums roll over: hour 23 with tz 120 gives 25,
        // read back as 1; hour 1 with tz -300 gives -4, read back as 20.
        local.set(Calendar.HOUR_OF_DAY, time + tz);
        local.set(Calendar.MINUTE,0);
        local.set(Calendar.SECOND, 0);

        String hour = Integer.toString(local.get(Calendar.HOUR_OF_DAY));

        return hour;

    }

    /**
     * Adds one hour; from 23 the lenient calendar moves to midnight of the next day, so under
     * HH:mm a title ends at 00:00.
     */
    public Calendar getEndTime(String time) {

        Calendar local = new GregorianCalendar();
        local.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time)+1);
        local.set(Calendar.MINUTE, 0);
        local.set(Calendar.SECOND, 0);

        return local;
    }

}
