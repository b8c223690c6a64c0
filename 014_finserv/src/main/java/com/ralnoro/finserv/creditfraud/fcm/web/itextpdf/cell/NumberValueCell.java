package com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.cell;

import com.lowagie.text.Font;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.web.itextpdf.util.ITextUtils;

import jakarta.servlet.http.HttpServletRequest;

import java.text.DecimalFormat;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * NumberValueCell - Num value
 *
 */
public class NumberValueCell extends TextValueCell {

    private static final Logger log = LogManager.getLogger(NumberValueCell.class);

    /**
     * Creates a new NumberValueCell object
     *
     * @param property the property of the underlying data
     * @param propertyValue the property value
     * @param format the format
     * @param parse the parse
     * @param calc Calculation for this cell. Values: total, avgerage etc..
     * @param calcTitle the title
     * @param alias the alias
     * @param title the title
     * @param position Value of Position: 0 - left, 1 - center, 2 - right
     */
    public NumberValueCell(String property, Object propertyValue, String format, String parse, String[] calc, String[] calcTitle, String alias, String title, int position) {
        super(property, propertyValue, format, parse, calc, calcTitle, alias, title, position);
    }

    /**
     * Creates a new NumberValueCell object with the construction details.
     *
     * @param property the property of the underlying data
     * @param propertyValue the property value
     * @param styleClass the class of style
     * @param format the format
     * @param parse the parse
     * @param dataFont the data font
     * @param calc Calculation for this cell. Values: total, avgerage etc..
     * @param calcTitle the calculation titles
     * @param colWidth the column width
     * @param isFirstColumn boolean
     * @param isLastColumn boolean
     * @param isDate Value date
     * @param isDateTime Value date time
     * @param isNumber Value number
     * @param isCurrency Value currency
     * @param alias the cell alias, this is the target property in the table, when define calculation
     * @param title the cell title, this title will show in column head
     * @param escapeAutoFormat boolean given for include Auto format Style
     * @param position position for alignment
     */
    public NumberValueCell(String property, Object propertyValue, String styleClass, String format, String parse,
            Font dataFont, String[] calc, String[] calcTitle, float colWidth, boolean isFirstColumn,
            boolean isLastColumn, boolean isDate, boolean isDateTime, boolean isNumber,
            boolean isCurrency, String alias, String title, boolean escapeAutoFormat,
            int position) {
        super(property, propertyValue, styleClass, format, parse, dataFont, calc, calcTitle, colWidth, isFirstColumn,
                isLastColumn, isDate, isDateTime, isNumber, isCurrency, alias, title,escapeAutoFormat,
                position);
    }


    /**
     * Format a numeric value by locale.
     *
     * @param locale   The locale.
     * @param value    The value to be formatted.
     * @param format   The target format
     * @param parse    The source format
     *
     * @return The formatted value.
     */
    public static String getCellValue(Locale locale, String value, String format, String parse) {
       // A value StringUtil treats as empty is formatted as zero instead of leaving the cell
       // blank.
       if (StringUtil.isEmpty(value)) {
            value = "0";
        }
       // A value made only of whitespace that reaches this check is returned unchanged rather than
       // formatted.
       if(StringUtils.isNotBlank(value)){
      // This how generate Formated Value
         value = ITextUtils.formatNumber(format, value, locale);
       }
        return value;
    }

    /**
     * Formats a number of seconds as hh:mm:ss.
     *
     * @param locale   The locale.
     * @param value    The value to be formatted.
     * @return The formatted value.
     */
    public static String getCellValue(Locale locale, String value) {
        if (StringUtil.isEmpty(value)) {
            value = "0";
        }
        try {
            // The value goes through the "###0" pattern first so that Long.parseLong gets a plain
            // integer string.
            long valueLong = Long.parseLong(ITextUtils.formatNumber("###0", value));
            // Hours are not capped at 24. For example, 3725 gives "01:02:05" and 90000 gives
            // "25:00:00".
            int hour = (int) valueLong / 3600;
            int min = (int) valueLong % 3600 / 60;
            int secs = (int) valueLong % 3600 % 60;
            String returnValue = "";
            // If value is single digit append zero
            if (hour < 10) {
            // Only values below 10 are padded, so hours of 100 or more print with three or more
            // digits.
            returnValue = returnValue + "0" +hour+":";
            }
            else {
            returnValue = returnValue + hour+":";
            }
            if (min < 10) {
            returnValue = returnValue + "0" + min+":";
            }
            else {
                returnValue = returnValue + min+":";
            }
            if (secs < 10) {
                returnValue = returnValue + "0" + secs;
            }
            else {
               returnValue = returnValue + secs;
            }
            return returnValue;
        } catch (Exception e) {
            // Any parse or format failure yields an empty string, not the raw value.
            log.error("Error in NumberValueCell class getCellValue(Locale locale, String value) method " + e.getMessage());
        }
        return "";
    }

    /**
     * Method for format Date for pdf reports
     *
     * @param req
     * @param locale
     * @param value
     * @param dateValue
     * @param format
     * @param parse
     * @return
     */
    public static String getCellValue(HttpServletRequest req, Locale locale, String value, Date dateValue, String format, String parse) {
        // Format patterns from the request parameters
        String dateFormat = req.getParameter("dateFormat");
        // If one of these parameters is absent, building its SimpleDateFormat throws, and the
        // catch below returns value unchanged.
        String timeFormat = req.getParameter("timeFormat");
        String dateTimeFormat = req.getParameter("dateTimeFormat");
        // Declaration
        String retVal = "";
        String[] types = null;
        if (StringUtil.isEmpty(value)) {
            value = "0";
        }
        // format carries the user's time zone offset in minutes, and an empty one means no shift.
        if (StringUtil.isEmpty(format)) {
            format = "0";
        }

        Format year = new SimpleDateFormat("yyyy");
        Format month = new SimpleDateFormat("MM");
        Format day = new SimpleDateFormat("dd");
        Format hour = new SimpleDateFormat("HH");
        Format minutes = new SimpleDateFormat("mm");
        Format seconds = new SimpleDateFormat("ss");

        if (!"".equals(value)) {
            Calendar local = new GregorianCalendar();
            int y = local.get(Calendar.YEAR);
            int m = local.get(Calendar.MONTH);
            int d = local.get(Calendar.DAY_OF_MONTH);
            int h = local.get(Calendar.HOUR_OF_DAY);
            int min = local.get(Calendar.MINUTE);
            int secs = 0;

            // Get User time zone offset
            int tz = Integer.parseInt(format) / 60 * -1;
            // The offset's sign is reversed and split into hours and minutes. For example, "-330"
            // gives tz 5 and mins 30, and "90" gives tz -1 and mins -30. A non-numeric format
            // throws here, outside the try, so the exception reaches the caller.
            int mins = (Integer.parseInt(format) % 60) * -1;

            if (parse != null) {
                // parse is "source,target", for example "timestamp,date". The first part chooses
                // which fields come from dateValue, and the second chooses the output. A parse
                // without a comma fails at types[1] and returns value.
                types = parse.split(",");
            }
            try {
                // Set time zone TimeStamp related
                if (types == null) {
                    // time only
                    Format formatter = new SimpleDateFormat(timeFormat);
                    // With no parse, value must be an integer hour of day, which is placed on
                    // today's date before the offset is added.
                    int hr = Integer.parseInt(value);
                    local.set(Calendar.HOUR_OF_DAY, hr);
                    local.set(Calendar.MINUTE, 0);
                    local.set(Calendar.SECOND, 0);

                    local.add(Calendar.HOUR_OF_DAY, tz);
                    local.add(Calendar.MINUTE, mins);
                    retVal = formatter.format(local.getTime());
                }
                else {
                    // "timestamp" takes date and time from dateValue, and "date" takes the date
                    // only. Any other source keeps today's date and takes only the time.
                    if ("timestamp".equals(types[0]) || "date".equals(types[0])) {
                        y = Integer.parseInt(year.format(dateValue));
                        // SimpleDateFormat prints months 1 to 12, while Calendar months start at
                        // 0.
                        m = Integer.parseInt(month.format(dateValue)) - 1;
                        d = Integer.parseInt(day.format(dateValue));
                        if ("timestamp".equals(types[0])) {
                            h = Integer.parseInt(hour.format(dateValue));
                            min = Integer.parseInt(minutes.format(dateValue));
                            secs = Integer.parseInt(seconds.format(dateValue));
                        }
                    }
                    else {
                        h = Integer.parseInt(hour.format(dateValue));
                        min = Integer.parseInt(minutes.format(dateValue));
                        secs = Integer.parseInt(seconds.format(dateValue));
                    }
                    local.set(y, m, d, h, min, secs);
                    // A tz of 0 means the offset is under one hour in magnitude. In that case the
                    // server zone's standard offset is used instead of a user hour shift.
                    if (tz == 0) {
                        int gmtTz = local.get(Calendar.ZONE_OFFSET);
                        // ZONE_OFFSET is in milliseconds and excludes daylight saving. For
                        // example, -18000000 gives gmtTz -5 and gmtTzMins 0.
                        int gmtTzMins = (gmtTz / 1000) % (3600) / 60;
                        gmtTz = (gmtTz / 1000) / (3600);
                        if (gmtTz < 0) {
                            local.add(Calendar.HOUR_OF_DAY, gmtTz);
                            local.add(Calendar.MINUTE, gmtTzMins);
                        }
                    }
                    else {
                        local.add(Calendar.HOUR_OF_DAY, tz);
                    }
                    // The minute part of the user offset is applied in both branches.
                    local.add(Calendar.MINUTE, mins);

                    // Each target is tested separately. A target that matches none of them leaves
                    // retVal as "".
                    if ("time".equals(types[1])) {
                        // 16:21
                        Format formatter = new SimpleDateFormat(timeFormat);
                        retVal = formatter.format(local.getTime());
                    }
                    // This output is not zero-padded, so 09:05:07 prints as "9:5:7".
                    if ("fullTime".equals(types[1])) {
                        // 16:21:48
                        retVal = local.get(Calendar.HOUR_OF_DAY) + ":" + Integer.toString(local.get(Calendar.MINUTE)) + ":" + Integer.toString(local.get(Calendar.SECOND));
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
                
                return retVal;
              } catch (Exception ex) {
                log.error("Error in NumberValueCell class getCellValue(HttpServletRequest req, Locale locale, String value, String format, String parse) method " + ex.getMessage());
                // On any failure the raw value is returned, so the cell still shows something.
                return value;
              }
            }            
            return retVal;
    }

    /**
     * Method for format second value to hh:MM:ss, prefixed by the day count when over 24 hours
     * @param value
     * @return 
     */
    public static String getCellValue(String value) {
        if (StringUtil.isEmpty(value)) {
            value = "0";
        }
        try {
            // Fractional seconds are rounded to the nearest second. For example, "59.6" becomes 60
            // and prints "00:01:00".
            long valueLong = Math.round(Double.parseDouble(value));
            int hour = (int) valueLong / 3600;
            int min = (int) valueLong % 3600 / 60;
            int secs = (int) valueLong % 3600 % 60;
            String returnValue = "";
            int day = 0;
            // Days are split off only above 24 hours. So 86400 prints "24:00:00", and 90000 prints
            // "1:01:00:00" with an unpadded day count.
            if (hour > 24) {
                day = hour / 24;
                hour = hour % 24;
            }
            
            if (day > 0) {
                returnValue = day + ":";
            }
            // If value is single digit append zero
            if (hour < 10) {
            returnValue = returnValue + "0" +hour+":";
            }
            else {
            returnValue = returnValue + hour+":";
            }
            if (min < 10) {
            returnValue = returnValue + "0" + min+":";
            }
            else {
                returnValue = returnValue + min+":";
            }
            if (secs < 10) {
                returnValue = returnValue + "0" + secs;
            }
            else {
               returnValue = returnValue + secs;
            }
            return returnValue;
        } catch (Exception e) {
            log.error("Error in NumberValueCell class getCellValue(String value) method " + e.getMessage());
            // Unparseable input is returned unchanged.
            return value;
        }
    }
        /**
         * Get currency format
         * @param value
         * @param format
         * @param currentLocale
         * @return 
         */
        public static String getCurrencyFormat (String value, String format, Locale currentLocale) {
        String currencyOut = "";
        DecimalFormat currencyFormatter = null;
        if (StringUtil.isEmpty(value)) {
            value = "0";
        }
        String currencyFormat = format;
        if (currentLocale == null) {
            currentLocale = new Locale("en", "US"); // Dollar value
        }
        try {
            // '#' and ',' are stripped, so grouping is dropped. For example, "$#,##0.00" becomes
            // "$0.00" and then "'$'0.00".
            currencyFormat = currencyFormat.replaceAll("#", "");
            currencyFormat = currencyFormat.replaceAll(",", "");
            // Quote the leading currency symbol so DecimalFormat treats it literally
            currencyFormat = currencyFormat.replace(currencyFormat.substring(0, 1), "'" +currencyFormat.substring(0, 1) + "'");
            currencyFormatter = new DecimalFormat(currencyFormat);
            // A non-numeric value throws here, and the catch returns it unchanged.
            currencyOut = currencyFormatter.format(new Double(value));
        }
        catch(Exception ex) {
          log.error("Error in NumberValueCell class getCurrencyFormat(String value, Locale currentLocale) method " + ex.getMessage());
          return value;
        }
        return currencyOut;
    }
}
