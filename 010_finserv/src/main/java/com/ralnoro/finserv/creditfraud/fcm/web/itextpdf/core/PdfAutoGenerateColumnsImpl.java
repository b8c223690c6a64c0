/*
 * Builds the ordered list of column cells for a PDF report from a servlet request. It makes four
 * fixed text columns with localized headers, then one numeric column per hour string in the "time"
 * list of the "params" request attribute. Each hourly column shows a header range formatted with
 * the request's timeFormat parameter. It is keyed by that hour shifted by the "tz" offset from the
 * same attribute.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PdfAutoGenerateColumnsImpl implements PdfAutoGenerateColumns
{		
	
    /**
     * Parses the hour string and sets today's calendar to the next hour, with minutes and seconds
     * zeroed. The calendar is lenient, so "23" rolls over to 00:00 of the next day. Non-numeric
     * input throws NumberFormatException.
     */
    static public Calendar getEndTime(String time)
    {
    	Calendar local = new GregorianCalendar();

    	local.set(Calendar.HOUR_OF_DAY, (Integer.parseInt(time) + 1));
		local.set(Calendar.MINUTE, 0);
		local.set(Calendar.SECOND, 0);
    	
    	return local;
    }
    
    @Override
    public List addColumns(HttpServletRequest req)
    {
    	return columnsToAdd(req);
    }
        
	/**
	 * Needs a "params" Map attribute holding a "time" List of hour strings. The four fixed columns
	 * come first, then one column per entry in list order, so an empty list gives exactly four
	 * columns.
	 */
	private List columnsToAdd(HttpServletRequest req)
	{	
		Map param = (Map)req.getAttribute("params");	
		List columns = new ArrayList();
		List cols = new ArrayList();
		
    	cols = (List)param.get("time");
		
		columns.add(columnToAdd(req, PdfConstants.STRATEGY, "display"));
		columns.add(columnToAdd(req, PdfConstants.BUSINESS_UNIT, "display"));
		columns.add(columnToAdd(req, PdfConstants.MULTI_ORG, "display"));
		columns.add(columnToAdd(req, PdfConstants.ALERT_TYPE, "display"));
		
		for (int i=0; i < cols.size(); i++)
		{
			String time = (String)cols.get(i);
			columns.add(columnToAdd(req, time, "display"));
		}
		
		return columns;
    }   
    
	private TextValueCell columnToAdd(HttpServletRequest req, String property, String cell)
	{	
		
		String timeFormat = req.getParameter("timeFormat");
		
		if (timeFormat == null)
		{
			timeFormat = "HH:mm:ss";
		}
		
		Format formatter =  new SimpleDateFormat(timeFormat);
		
		// Get locale from request.
		
		Locale locale = req.getLocale();		
		// Localized per request and shadowing the English PdfConstants.AVG_TOTAL_TITLE: slot 0 is
		// the average title and slot 1 the total title.
		String[] AVG_TOTAL_TITLE = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locale),
				ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locale)};
				
		// Only these four names make text cells; any other property takes the hourly path below
		// and must parse as an integer.
		if (PdfConstants.STRATEGY.equals(property))
		{
			TextValueCell textCell = new TextValueCell(property, "", "", PdfConstants._NUMBER_FORMAT,
			        null, PdfTableConstants.black, null, AVG_TOTAL_TITLE, 1, false, false, false, false, false, false,
			        "", ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locale), false, 1);
			
			return textCell;
		}		
		else if (PdfConstants.BUSINESS_UNIT.equals(property))
		{
			TextValueCell textCell = new TextValueCell(property, "", "", PdfConstants._NUMBER_FORMAT,
			        null, PdfTableConstants.black, null, AVG_TOTAL_TITLE, 1, false, false, false, false, false, false,
			        "", ResourceBundleUtil.getString("fcm.reports.column.header.businessunit.txt", locale), false, 1);
			
			return textCell;
		}	
		else if (PdfConstants.MULTI_ORG.equals(property))
		{
			TextValueCell textCell = new TextValueCell(property, "", "", PdfConstants._NUMBER_FORMAT,
			        null, PdfTableConstants.black, null, AVG_TOTAL_TITLE, 1, false, false, false, false, false, false,
			        "", ResourceBundleUtil.getString("fcm.reports.column.header.multiorg.txt", locale), false, 1);
			
			return textCell;
		}	
		else if (PdfConstants.ALERT_TYPE.equals(property))
		{
			TextValueCell textCell = new TextValueCell(property, "", "", PdfConstants._NUMBER_FORMAT,
			        null, PdfTableConstants.black, null, AVG_TOTAL_TITLE, 1, false, false, false, false, false, false,
			        "", ResourceBundleUtil.getString("fcm.reports.column.header.alerttype.txt", locale), false, 1);
			
			return textCell;
		}	
		
		
    	// For property "9" and the default HH:mm:ss pattern, formattedString becomes
    	// "09:00:00-10:00:00", while the cell key fmtTime uses the shifted hour instead.
    	Calendar local = new GregorianCalendar();
		
        local.set(Calendar.HOUR_OF_DAY, Integer.parseInt(property));
        local.set(Calendar.MINUTE, 0);
        local.set(Calendar.SECOND, 0);
                
        String fmtTime = convertToGMT(req, Integer.parseInt(property));
        String formattedString = formatter.format(local.getTime()) + "-" + formatter.format(getEndTime(property).getTime());
       
        // MIN_HEADER_SPACE is 3, so the last argument is 0.
        NumberValueCell dateCell = new NumberValueCell(fmtTime, "", "N",
                PdfConstants._NUMBER_FORMAT, null, PdfTableConstants.black, PdfConstants.AVG_TOTAL_CALC,
                AVG_TOTAL_TITLE, 1, false, false, false, false, false, false, formattedString, formattedString, false,
                PdfConstants.MIN_HEADER_SPACE - 3);
        
        return dateCell;
    }
	
	
	public String convertToGMT(HttpServletRequest req, int time)
	{
		
		Map param = (Map)req.getAttribute("params");	
		// The value is read as minutes and divided by 60 with integer truncation, so "330" gives 5
		// and the half hour is dropped.
		int tz = Integer.parseInt(param.get(PdfConstants.TZ).toString())/60;
		
		Calendar local = new GregorianCalendar();
		
    	// today at the given hour shifted by the time zone offset in hours
        
    	local.set(Calendar.HOUR_OF_DAY, (time+tz));
		local.set(Calendar.MINUTE, 0);
		local.set(Calendar.SECOND, 0);

		// Out-of-range hours are normalized by the lenient calendar: time 22 with tz 5 sets hour
		// 27 and reads back 3, and time 2 with tz -5 gives 21. The result is unpadded, so it is
		// "3", not "03".
		String hour = Integer.toString(local.get(Calendar.HOUR_OF_DAY));
		
		return hour;
		
	}
}
