package com.ralnoro.finserv.common.model.domain;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

/** The variable types of a field, each with a formatter for its values.
 *
 * Numeric, Character, Currency, Date, Time, DateTime
 *
 */
public enum VariableType {
  CHARACTER("Character", new FormatValue() {
    @Override public Object format(Object val) {
      if (val == null) {
        return null;
      }
      // Any non-null value becomes its String form with leading and trailing whitespace removed;
      // null stays null.
      return String.valueOf(val).trim();
    }
  }),
  CURRENCY("Currency", new FormatValue() {
    @Override public Object format(Object val) {
      Object ret = val;
      // If a Number, format the value, but not if it is already a String.
      if (val != null && val instanceof Number) {
        // Rounds to at most two fraction digits, then parses the text back, so the result is a
        // Double, not a String. For example, 1234.5678 becomes "1234.57" and then 1234.57.
        DecimalFormat decimalFormat = new DecimalFormat("###.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
        ret = decimalFormat.format(val);
        ret = Double.valueOf(ret.toString());
      }
      return ret;
    }
  }),
  DATE("Date", new FormatValue() {
    @Override public Object format(Object val) {
      Object ret = val;
      // If a Date, format the value, but not if it is already a String.
      if (val != null && val instanceof Date) {
        // Just the date part of the date.
        DateTime dt = new DateTime(((Date) val).getTime(), DateTimeZone.UTC);
        // The value is printed in UTC, so the date can differ from the local calendar date near
        // midnight. For example, instant 0 prints as "1970-01-01".
        DateTimeFormatter fmt = DateTimeFormat.forPattern("YYYY-MM-dd");
        ret = fmt.print(dt);
      }
      return ret;
    }
  }),
  TIME("Time", new FormatValue() {
    @Override public Object format(Object val) {
      Object ret = val;
      // If a Date, format the value, but not if it is already a String.
      if (val != null && val instanceof Date) {
        // Just the time part of the date.
        DateTime dt = new DateTime(((Date) val).getTime(), DateTimeZone.UTC);
        // This is a 24-hour clock in UTC. For example, instant 0 prints as "00:00:00".
        DateTimeFormatter fmt = DateTimeFormat.forPattern("HH:mm:ss");
        ret = fmt.print(dt);
      }
      return ret;
    }
  }),
  DATETIME("DateTime", new FormatValue() {
    @Override public Object format(Object val) {
      Object ret = val;
      // If a Date, format the value, but not if it is already a String.
      if (val != null && val instanceof Date) {
        DateTime dt = new DateTime(((Date) val).getTime(), DateTimeZone.UTC);
        // This is ISO-8601 with milliseconds and offset. For example, instant 0 prints as
        // "1970-01-01T00:00:00.000Z".
        DateTimeFormatter isoFormat = ISODateTimeFormat.dateTime();
        ret = isoFormat.print(dt);
      }
      return ret;
    }
  }),
  NUMERIC("Numeric", new FormatValue() {
    @Override public Object format(Object val) {
      Object ret = val;
      // If a Number, format the value, but not if it is already a String.
      if (val != null && val instanceof Number) {
        // Keeps up to six fraction digits and returns a Double. For example, 1.23456789 becomes
        // 1.234568.
        DecimalFormat decimalFormat = new DecimalFormat("###.######", DecimalFormatSymbols.getInstance(Locale.ROOT));
        ret = decimalFormat.format(val);
        ret = Double.valueOf(ret.toString());
      }
      return ret;
    }
  });

  private final String variableType;
  private final FormatValue formatter;

  VariableType(String variableType, FormatValue formatter) {
    this.variableType = variableType;
    this.formatter = formatter;
  }

  @Override
  public String toString() {
    // Returns the label (e.g. "DateTime"), not the constant name; value() maps it back.
    return this.variableType;
  }

  /**
   * Matching on the label ignores case. Returns null when nothing matches, including for null
   * input.
   */
  public static final VariableType value(String variableType) {
    VariableType ret = null;
    for (VariableType value : VariableType.values()) {
      if (value.variableType.equalsIgnoreCase(variableType)) {
        ret = value;
      }
    }
    return ret;
  }

  /** Format the value. Will apply formatting if applicable.
   */
  public Object formatValue(Object val) {
    return formatter.format(val);
  }

  /**
   * Each constant supplies one of these. Values of an unexpected type are passed through
   * unchanged.
   */
  interface  FormatValue {
    Object format(Object val);
  }
}
