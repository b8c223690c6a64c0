/*
 * Builds the columns of an eXtremeComponents report table from request attributes: addColumns asks
 * columnsToAdd for a list of maps, one per column, and turns each map into a Column registered
 * with the model's column handler. The list always starts with strategy, business unit, multi-org
 * and alert type columns. It adds queue, total alerts and scheduled columns when the first report
 * type is viewFullFSR, then one column per hour listed under the time key of the params map. Hour
 * columns get a start-end title, an average and total footer, and a property shifted to GMT by the
 * tz parameter.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.util;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.extremecomponents.table.bean.Column;
import org.extremecomponents.table.core.AutoGenerateColumns;
import org.extremecomponents.table.core.RetrievalUtils;
import org.extremecomponents.table.core.TableModel;

public class AutoGenerateColumnsImpl implements AutoGenerateColumns {
	
	/**
	 * Map keys that columnToAdd writes and addColumns reads back when it builds each Column.
	 */
	public static String COLUMNS_TO_ADD = "columnsToAdd";
    public static String PROPERTY = "property";
    public static String CELL = "cell";
    
    public void addColumns(TableModel model) {
        Iterator iterator = columnsToAdd(model).iterator();
        while (iterator.hasNext()) {
            Map columnToAdd = (Map) iterator.next();
            Column column = new Column(model);            
            
            column.setProperty((String) columnToAdd.get(PROPERTY));
            column.setCell((String) columnToAdd.get(CELL));          
            column.setHeaderStyle((String) columnToAdd.get("headerStyle"));            
            column.setHeaderClass((String) columnToAdd.get("headerClass"));
            // Every column gets the same header cell name, whatever its map holds.
            column.setHeaderCell("XssAwareHeaderClass");            
            column.setStyleClass((String) columnToAdd.get("styleClass"));
            
            
            // Only the hour branch of columnToAdd puts calc, so only hour columns get the average
            // and total footer and the "####" format.
            if (columnToAdd.get("calc") != null) {
            	column.setCalc((String) columnToAdd.get("calc"));
            	column.setCalcTitle((String) columnToAdd.get("calcTitle"));
            	column.setFormat((String) columnToAdd.get("format"));
            } 
            
            // Both branches of columnToAdd put a title, so this is skipped only when the stored
            // title is null.
            if (columnToAdd.get("title") != null) {
            	column.setTitle((String) columnToAdd.get("title"));
            } 

            // Columns are added in the order columnsToAdd built them: fixed columns first, then
            // hours.
            model.getColumnHandler().addAutoGenerateColumn(column);            
        }
    }
    
    private List columnsToAdd(TableModel model) {
    	
    	Map param = (Map)model.getContext().getRequestAttribute("params");
        // The list must hold at least one entry, because get(0) throws on an empty list.
        List reports = (ArrayList) model.getContext().getRequestAttribute("reportType");
        String report = (String) reports.get(0);
        
        List columns = new ArrayList();
        List cols = new ArrayList();
        
        // A missing time entry leaves cols null, so the table has only the fixed columns.
        cols = (List)param.get("time");
    	
    	columns.add(columnToAdd(model, "strategy", "display"));
        columns.add(columnToAdd(model, "businessUnit", "display"));
        columns.add(columnToAdd(model, "multiOrg", "display"));
        columns.add(columnToAdd(model, "alertType", "display")); 
   
        if ("viewFullFSR".equals(report)) {
        	
        	columns.add(columnToAdd(model, "queue", "display"));
            columns.add(columnToAdd(model, "totalAlerts", "display"));
            columns.add(columnToAdd(model, "scheduled", "display"));
        }
        
        if (cols != null) {
	        for (int i = 0; i< cols.size(); i++) {
	        	String time = (String)cols.get(i);
	        	columns.add(columnToAdd(model, time, "display"));
	        }
        }
    
        return columns;
    }

    private Map columnToAdd(TableModel model, String property, String cell) {

        // The time format is read again for every column; the fixed columns never use the
        // formatter.
        String timeFormat = (String) RetrievalUtils.retrieve(model.getContext(), "timeFormat");
  		Format formatter = new SimpleDateFormat(timeFormat);
  		
        Map column = new HashMap();
        column.put(CELL, cell);
        column.put("headerStyle", "border-top:1px solid #7F9DB9;border-right:none;color:#960;font-weight:bold;");
        column.put("headerClass", "tableHeader");
        
        // These seven names are the only non-hour properties; any other value must parse as an
        // integer.
        if (("strategy".equals(property) || "businessUnit".equals(property) || "multiOrg".equals(property) || "alertType".equals(property)
        		|| "queue".equals(property) || "totalAlerts".equals(property) || "scheduled".equals(property))) {
        	
        	column.put(PROPERTY, property);
        	column.put("title", ResourceBundleUtil.getString("fcm.reports.column.header." + property.toLowerCase() + ".txt", model.getLocale()));
        	column.put("styleClass", "textTableCell");
        } else {
        	// any other property is an hour of the day
        	Calendar local = new GregorianCalendar();
        	// A non-numeric time entry makes parseInt throw a NumberFormatException here.
        	local.set(Calendar.HOUR_OF_DAY, Integer.parseInt(property));
        	local.set(Calendar.MINUTE, 0);
        	local.set(Calendar.SECOND, 0);
        	
        	String fmtTime = convertToGMT(model, Integer.parseInt(property));
        	
        	// The bound property is the GMT hour while the title uses the unshifted hour. For
        	// example, time "9" with tz "300" binds property "14" and titles the column from 9 to
        	// 10.
        	column.put(PROPERTY, fmtTime);
        	column.put("styleClass", "numericTableCell");
        	column.put("title", formatter.format(local.getTime()) + "-" + formatter.format(getEndTime(property).getTime()));
        	column.put("calc", "average,total");
            column.put("calcTitle", "Average,Total");
            column.put("format", "####");
        	
        }
        
        return column;
    }
    
    public String convertToGMT(TableModel model, int time) {
    	
    	Map param = (Map)model.getContext().getRequestAttribute("params");
    	// Integer division keeps whole hours only: "300" gives 5, and "330" also gives 5.
    	int tz = (Integer.parseInt(param.get("tz").toString())/60);
        Calendar local = new GregorianCalendar();

        // The calendar is lenient, so an hour past 23 rolls into the next day. For example, time
        // 22 with tz 5 sets hour 27, and the method returns "3".
        local.set(Calendar.HOUR_OF_DAY, time + tz);
        local.set(Calendar.MINUTE, 0);
        local.set(Calendar.SECOND, 0);     
        
        
        String hour = Integer.toString(local.get(Calendar.HOUR_OF_DAY));
        return hour;
    }
    
    public Calendar getEndTime(String time) {
    	
    	Calendar local = new GregorianCalendar();
    	// For hour 23 this sets hour 24, which rolls over to hour 0 of the next day.
    	local.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time) + 1);
    	local.set(Calendar.MINUTE, 0);
    	local.set(Calendar.SECOND, 0);
    	
        return local;
    }
}
