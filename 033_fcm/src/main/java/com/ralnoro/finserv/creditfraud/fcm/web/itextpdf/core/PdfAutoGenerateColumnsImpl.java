/*
 * Builds the column list for an hourly PDF report table from the current request: four fixed text
 * columns, then one numeric column for each hour string in the request's params map. addColumns
 * hands off to columnsToAdd, which calls columnToAdd once per column. Each hour column's header is
 * the local hour range, formatted with the session's time pattern. Its key comes from
 * convertToGMT, which shifts the hour by the tz parameter. No fields are kept, so every call reads
 * the request afresh.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.core;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.NumberValueCell;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell.TextValueCell;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class PdfAutoGenerateColumnsImpl implements PdfAutoGenerateColumns{

	/**
	 * Returns today's date at the hour after the given one, with minutes and seconds zeroed. For
	 * "23" it sets hour 24, which the lenient calendar rolls to 00:00 of the next day; a
	 * non-numeric string throws NumberFormatException.
	 */
	public static Calendar getEndTime(String time){
		Calendar local = new GregorianCalendar();
		local.set(Calendar.HOUR_OF_DAY, (Integer.parseInt(time)+1));
		local.set(Calendar.MINUTE, 00);
		local.set(Calendar.SECOND, 00);
		return local;
	}
	public List addColumns(HttpServletRequest req){
		return columnsToAdd(req);
	}
	
	/**
	 * Requires a Map under the request attribute "params" whose "time" entry is a List of hour
	 * strings; if either is absent, the casts or cols.size() throw. The fixed columns always come
	 * first in this order, followed by the hours in list order.
	 */
	private List columnsToAdd(HttpServletRequest req){	
		Map param = (Map)req.getAttribute("params");
		List columns = new ArrayList();
		List cols = new ArrayList();
		cols = (List)param.get("time");

		columns.add(columnToAdd(req, PdfConstants.STRATEGY, "display"));
		columns.add(columnToAdd(req, PdfConstants.BUSINESS_UNIT, "display"));
		columns.add(columnToAdd(req, PdfConstants.MULTI_ORG, "display"));
		columns.add(columnToAdd(req, PdfConstants.ALERT_TYPE, "display"));


		for (int i =0 ; i< cols.size(); i++)
		{
			String time=(String)cols.get(i);
			columns.add(columnToAdd(req, time, "display"));
		}

		return columns;
	}
	
	/**
	 * Picks the cell type by property: the four fixed keys become TextValueCell columns whose
	 * header text comes from the resource bundle, and any other value is treated as an hour and
	 * must parse as an int.
	 */
	private TextValueCell columnToAdd(HttpServletRequest req, String property, String cell){	
		String timeFormat = (String)req.getSession().getAttribute("timeFormat");
		// The session must hold "timeFormat" as a SimpleDateFormat pattern; the formatter is
		// rebuilt on every call.
		Format formatter = new SimpleDateFormat(timeFormat);
		Enumeration<Locale> locales                 = req.getLocales();
		// Localized labels, with average first and total second, in the same order as the
		// calculation names passed to hour cells.
		String AVG_TOTAL_TITLE[] = {ResourceBundleUtil.getString("fcm.reports.column.header.average.txt", locales),ResourceBundleUtil.getString("fcm.reports.column.header.total.txt", locales)};
		// These four branches differ only in the bundle key used for the header text.
		if(PdfConstants.STRATEGY.equals(property) ){
			TextValueCell textCell = new TextValueCell(property, "", "", PdfConstants._NUMBER_FORMAT,null,PdfTableConstants.black,null, AVG_TOTAL_TITLE, 1f, 
					false,
			        false, 
			        false, 
			        false, 
			        false,
			        false,
			        "",
			        ResourceBundleUtil.getString("fcm.reports.column.header.strategy.txt", locales),
			        false, 1);
			return textCell;
		}
		else if(PdfConstants.BUSINESS_UNIT.equals(property) ){
			TextValueCell textCell = new TextValueCell(property, "", "", PdfConstants._NUMBER_FORMAT,null,PdfTableConstants.black,null, AVG_TOTAL_TITLE, 1f, 
					false,
				        false, 
				        false, 
				        false, 
				        false,
				        false,
				        "",
				        ResourceBundleUtil.getString("fcm.reports.column.header.businessUnit.txt", locales),
				        false, 1);
			return textCell;
		}
		else if(PdfConstants.MULTI_ORG.equals(property) ){
			TextValueCell textCell = new TextValueCell(property, "", "", PdfConstants._NUMBER_FORMAT,null,PdfTableConstants.black,null, AVG_TOTAL_TITLE, 1f, 
					false,
				        false, 
				        false, 
				        false, 
				        false,
				        false,
				        "",
				        ResourceBundleUtil.getString("fcm.reports.column.header.multiOrg.txt", locales),
				        false, 1);
			return textCell;
		}
		else if(PdfConstants.ALERT_TYPE.equals(property) ){
			TextValueCell textCell = new TextValueCell(property, "", "", PdfConstants._NUMBER_FORMAT,null,PdfTableConstants.black,null, AVG_TOTAL_TITLE, 1f, 
					false,
				        false, 
				        false, 
				        false, 
				        false,
				        false,
				        "",
				        ResourceBundleUtil.getString("fcm.reports.column.header.alertType.txt", locales),
				        false, 1);
			return textCell;
		}
		
		
		else{
			Calendar local = new GregorianCalendar();
			// Start of the hour slot in local time, on today's date.
			local.set(Calendar.HOUR_OF_DAY, Integer.parseInt(property));
			local.set(Calendar.MINUTE, 00);
			local.set(Calendar.SECOND, 00);
			// The cell key is the hour shifted by the tz parameter: property "9" with tz 60 gives
			// "10".
			String fmtTime = convertToGMT(req, Integer.parseInt(property));
			// With pattern "HH:mm" and property "9" this yields "09:00-10:00", and the same text
			// is passed twice to the cell.
			String formattedString = formatter.format(local.getTime()) + "-" + formatter.format(getEndTime(property).getTime());
			NumberValueCell dateCell = new NumberValueCell(fmtTime, "", "N", PdfConstants._NUMBER_FORMAT,null,PdfTableConstants.black,new String[]{"average", "total"}, AVG_TOTAL_TITLE, 1f, 
					false,
			        false, 
			        false, 
			        false, 
			        false,
			        false,
			        formattedString,
			        formattedString,
			        false, 0);
			return dateCell;
		
		}
	}
	
	
	/***
	 * convert the local time to GMT time
	 * @param req     HttpServeletRequest object
	 * @param time    local time
	 * @return        GMT time
	 */
	public String convertToGMT(HttpServletRequest req, int time)
	{
		Map param = (Map)req.getAttribute("params");
		// The tz value is divided by 60 using integer division, which truncates toward zero: 90
		// gives 1 and -330 gives -5.
		int tz = Integer.parseInt(param.get(PdfConstants.TZ).toString())/60;
		Calendar local = new GregorianCalendar();
		// The lenient calendar wraps out-of-range hours: 23 plus 2 sets 25 and reads back 1, and 0
		// minus 5 reads back 19. Only the hour is returned, with no leading zero.
		local.set(Calendar.HOUR_OF_DAY, time + tz);
		local.set(Calendar.MINUTE, 00);
		local.set(Calendar.SECOND, 00);
		String hour = Integer.toString(local.get(Calendar.HOUR_OF_DAY));
		return hour;
	}



}
