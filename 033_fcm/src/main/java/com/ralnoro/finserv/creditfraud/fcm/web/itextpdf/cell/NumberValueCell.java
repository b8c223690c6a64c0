/*
 * Turns raw cell text into display strings for numeric PDF cells: plain numbers via
 * ITextUtils.formatNumber, second counts as zero-padded clock strings, hours or dates shifted by a
 * minute offset and printed with session patterns, and amounts as locale currency. The
 * constructors only forward column settings to TextValueCell. The static helpers share nothing but
 * the logger, and each one first replaces an empty value with "0".
 */
package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell;

import com.lowagie.text.Font;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.util.ITextUtils;

import java.text.Format;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class NumberValueCell extends TextValueCell
{
  private static final Log log = LogFactory.getLog(NumberValueCell.class);
  
  public NumberValueCell(String property, Object propertyValue, String format, String parse, String[] calc, String[] calcTitle, String alias, String title, int position)
  {
    super(property, propertyValue, format, parse, calc, calcTitle, alias, title, position);
  }
  
  public NumberValueCell(String property, Object propertyValue, String styleClass, String format, String parse, Font dataFont, String[] calc, String[] calcTitle, float colWidth, boolean isFirstColumn, boolean isLastColumn, boolean isDate, boolean isDateTime, boolean isNumber, boolean isCurrency, String alias, String title, boolean escapeAutoFormat, int position)
  {
    super(property, propertyValue, styleClass, format, parse, dataFont, calc, calcTitle, colWidth, isFirstColumn, isLastColumn, isDate, isDateTime, isNumber, isCurrency, alias, title, escapeAutoFormat, position);
  }
  
  /**
   * Formats the value with the given pattern and locale; unlike the other helpers, a failure in
   * formatNumber is not caught here.
   */
  public static String getCellValue(Locale locale, String value, String format, String parse)
  {
    if (StringUtil.isEmpty(value)) {
      value = "0";
    }
    if (StringUtils.isNotBlank(value)) {
      value = ITextUtils.formatNumber(format, value, locale);
    }
    return value;
  }
  
  public static String getCellValue(Locale locale, String value)
  {
    if (StringUtil.isEmpty(value)) {
      value = "0";
    }
    try
    {
      // Reduces the value to an integer string with the ###0 pattern; anything that fails to
      // format or parse ends in the catch and yields an empty string.
      long valueLong = Long.parseLong(ITextUtils.formatNumber("###0", value));
      


      // Hours are not wrapped at 24: 3725 prints 01:02:05, while 90000 prints 25:00:00.
      int hour = (int)valueLong / 3600;
      int min = (int)valueLong % 3600 / 60;
      int secs = (int)valueLong % 3600 % 60;
      
      String returnValue = "";
      if (hour < 10) {
        returnValue = returnValue + "0" + hour + ":";
      } else {
        returnValue = returnValue + hour + ":";
      }
      if (min < 10) {
        returnValue = returnValue + "0" + min + ":";
      } else {
        returnValue = returnValue + min + ":";
      }
      if (secs < 10) {
        returnValue = returnValue + "0" + secs;
      } else {
        returnValue = returnValue + secs;
      }
      return returnValue;
    }
    catch (Exception e) {
      log.error("Error in NumberValueCell class getCellValue(Locale locale, String value) method " + e.getMessage());
    }
    return "";
  }
  




  /**
   * Shifts a value by the minute offset in format and prints it with the session's dateFormat,
   * timeFormat or dateTimeFormat pattern. With no parse, value is an hour of today. Otherwise
   * parse holds two comma-separated words: the first says whether dateValue supplies the whole
   * timestamp or only its time, and the second chooses the output.
   */
  public static String getCellValue(HttpServletRequest req, Locale locale, String value, Date dateValue, String format, String parse)
  {
    String dateFormat = (String)req.getSession().getAttribute("dateFormat");
    String timeFormat = (String)req.getSession().getAttribute("timeFormat");
    String dateTimeFormat = (String)req.getSession().getAttribute("dateTimeFormat");
    String retVal = "";
    String[] types = null;
    if (StringUtil.isEmpty(value)) {
      value = "0";
    }
    if (StringUtil.isEmpty(format)) {
      format = "0";
    }
    Format year = new SimpleDateFormat("yyyy");
    Format month = new SimpleDateFormat("MM");
    Format day = new SimpleDateFormat("dd");
    
    Format hour = new SimpleDateFormat("HH");
    Format minutes = new SimpleDateFormat("mm");
    Format seconds = new SimpleDateFormat("ss");
    
    if (!"".equals(value))
    {
      Calendar local = new GregorianCalendar();
      // Calendar fields 1, 2, 5, 11 and 12 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY and MINUTE;
      // fields not replaced below keep today's value.
      int y = local.get(1);
      int m = local.get(2);
      int d = local.get(5);
      
      int h = local.get(11);
      int min = local.get(12);
      int secs = 0;
      
      // Minutes are applied with the opposite sign and split into hours and leftover minutes by
      // truncating division: 300 gives -5 and 0, and -330 gives 5 and 30. A non-numeric format
      // throws here to the caller, since the try starts below.
      int tz = Integer.parseInt(format) / 60 * -1;
      int mins = Integer.parseInt(format) % 60 * -1;
      
      if (parse != null) {
        types = parse.split(",");
      }
      try
      {
        // Value 14 with format 60 sets today at 14:00:00 and then subtracts one hour, so
        // timeFormat prints a time of 13:00.
        if (types == null) {
          Format formatter = new SimpleDateFormat(timeFormat);
          int hr = Integer.parseInt(value);
          
          local.set(11, hr);
          local.set(12, 0);
          local.set(13, 0);
          
          local.add(11, tz);
          local.add(12, mins);
          
          retVal = formatter.format(local.getTime());
        }
        else { if ("timestamp".equals(types[0])) {
            y = Integer.parseInt(year.format(dateValue));
            // MM gives 1 to 12, but Calendar months start at 0.
            m = Integer.parseInt(month.format(dateValue)) - 1;
            d = Integer.parseInt(day.format(dateValue));
            
            h = Integer.parseInt(hour.format(dateValue));
            min = Integer.parseInt(minutes.format(dateValue));
            secs = Integer.parseInt(seconds.format(dateValue));
          } else {
            h = Integer.parseInt(hour.format(dateValue));
            min = Integer.parseInt(minutes.format(dateValue));
            secs = Integer.parseInt(seconds.format(dateValue));
          }
          local.set(y, m, d, h, min, secs);
          
          local.add(11, tz);
          local.add(12, mins);
          
          // A second word that matches none of these leaves retVal empty; a parse with only one
          // word throws on types[1], so the catch returns value.
          if ("time".equals(types[1])) {
            Format formatter = new SimpleDateFormat(timeFormat);
            retVal = formatter.format(local.getTime());
          }
          if ("fullTime".equals(types[1])) {
            // Built from raw calendar fields without padding, e.g. 9:5:3.
            retVal = local.get(11) + ":" + Integer.toString(local.get(12)) + ":" + Integer.toString(local.get(13));
          }
          if ("date".equals(types[1])) {
            Format formatter = new SimpleDateFormat(dateFormat);
            retVal = formatter.format(local.getTime());
          }
          if ("timestamp".equals(types[1])) {
            Format formatter = new SimpleDateFormat(dateTimeFormat);
            retVal = formatter.format(local.getTime());
          }
        }
      }
      catch (Exception ex)
      {
        log.error("Error in NumberValueCell class getCellValue(HttpServletRequest req, Locale locale, String value, String format, String parse) method " + ex.getMessage());
        return value;
      }
    }
    return retVal;
  }
  
  /**
   * Works like the two-argument Locale variant but accepts fractions, which are rounded first, and
   * adds a day count; input that does not parse is logged and returned unchanged.
   */
  public static String getCellValue(String value)
  {
    if (StringUtil.isEmpty(value)) {
      value = "0";
    }
    try
    {
      long valueLong = Math.round(Double.parseDouble(value));
      
      int hour = (int)valueLong / 3600;
      int min = (int)valueLong % 3600 / 60;
      int secs = (int)valueLong % 3600 % 60;
      String returnValue = "";
      int day = 0;
      // Only more than 24 hours adds days: 90061 seconds is 25 h 1 m 1 s and prints 1:01:01:01,
      // yet 86400 stays 24:00:00.
      if (hour > 24) {
        day = hour / 24;
        hour %= 24;
      }
      if (day > 0) {
        returnValue = day + ":";
      }
      if (hour < 10) {
        returnValue = returnValue + "0" + hour + ":";
      } else {
        returnValue = returnValue + hour + ":";
      }
      if (min < 10) {
        returnValue = returnValue + "0" + min + ":";
      } else {
        returnValue = returnValue + min + ":";
      }
      if (secs < 10) {
        returnValue = returnValue + "0" + secs;
      } else {
        returnValue = returnValue + secs;
      }
      return returnValue;
    } catch (Exception e) {
      log.error("Error in NumberValueCell class getCellValue(String value) method " + e.getMessage());
    }
    return value;
  }
  
  /**
   * A null locale falls back to US English, where 1234.5 becomes $1,234.50; text that is not a
   * number is logged and returned unchanged.
   */
  public static String getCurrencyFormat(String value, Locale currentLocale)
  {
    if (StringUtil.isEmpty(value)) {
      value = "0";
    }
    if (currentLocale == null) {
      currentLocale = new Locale("en", "US");
    }
    try {
      NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(currentLocale);
      String currencyOut = currencyFormatter.format(new Double(value));
      return currencyOut;
    } catch (Exception ex) {
      log.error("Error in NumberValueCell class getCurrencyFormat(String value, Locale currentLocale) method " + ex.getMessage());
    }
    return value;
  }
}
