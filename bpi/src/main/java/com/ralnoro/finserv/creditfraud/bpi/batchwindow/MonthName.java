package com.ralnoro.finserv.creditfraud.bpi.batchwindow;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Month numbers are zero-based (JANUARY is 0), matching Calendar.MONTH values.
 */
public enum MonthName
{
  JANUARY("JANUARY", 0),
  FEBRUARY("FEBRUARY", 1),
  MARCH("MARCH", 2),
  APRIL("APRIL", 3),
  MAY("MAY", 4),
  JUNE("JUNE", 5),
  JULY("JULY", 6),
  AUGUST("AUGUST", 7),
  SEPTEMBER("SEPTEMBER", 8),
  OCTOBER("OCTOBER", 9),
  NOVEMBER("NOVEMBER", 10),
  DECEMBER("DECEMBER", 11);

  private static final Logger log = Logger.getLogger(MonthName.class);

  private String name;
  private int number;
  private String shortName;

  MonthName(String name, int number)
  {
    this.name = name;
    this.number = number;
    // "JANUARY" becomes "Jan".
    shortName = name.toUpperCase().substring(0, 1) + name.toLowerCase().substring(1, 3);
  }

  /**
   * Simultaneously parse a list of month names, applying prefix matching to
   * each parsed string.
   * 
   * @param tokens
   *          Tokens parsed from user setting (e.g., {"JAN,mar,Y"} or
   *          {"oct","no"}), in any order or case
   * 
   * @return List of month names or null, if any given month name cannot be
   *         parsed
   */
  public static List<MonthName> parse(List<String> tokens)
  {
    // Duplicates are kept and order is preserved. The first unparsable token makes the whole
    // result null.
    List<MonthName> list = new ArrayList<MonthName>();

    for (String token : tokens)
    {
      MonthName monthNumber = MonthName.parse(token);

      if (monthNumber == null)
      {
        return null;
      }

      list.add(monthNumber);
    }

    return list;
  }

  /**
   * Parse a month name, applying prefix matching
   * 
   * @param token
   *          String parsed from user settings (e.g., "jan" or "M")
   * 
   * @return Month name or null if token cannot be parsed
   */
  public static MonthName parse(String token)
  {
    // Matching is case-insensitive by prefix and must be unique. "M" matches MARCH and MAY, and
    // "JU" matches JUNE and JULY, so both give null. "MAR" gives MARCH.
    String ucToken = token.toUpperCase();

    List<MonthName> matches = new ArrayList<MonthName>();

    for (MonthName monthName : MonthName.values())
    {
      if (monthName.name.startsWith(ucToken))
      {
        matches.add(monthName);
      }
    }

    switch (matches.size())
    {
    case 0:
      if (log.isTraceEnabled())
      {
        String template = "No matching month name found for ''{0}''";
        String message = MessageFormat.format(template, token);

        log.trace(message);
      }

      return null;

    case 1:
      return matches.get(0);

    default:
      if (log.isTraceEnabled())
      {
        String template = "More than one matching month name found for ''{0}''";
        String message = MessageFormat.format(template, token);

        log.trace(message);
      }

      return null;
    }
  }

  /**
   * Numbers outside 0–11 fall back to their digits, so 12 gives "12".
   */
  public static String toString(int monthNumber)
  {
    for (MonthName monthName : MonthName.values())
    {
      if (monthName.number == monthNumber)
      {
        return monthName.shortName;
      }
    }

    return String.valueOf(monthNumber);
  }

  /**
   * Returns null for numbers outside 0–11.
   */
  public static MonthName forMonthNumber(int number)
  {
    for (MonthName monthName : MonthName.values())
    {
      if (monthName.number == number)
      {
        return monthName;
      }
    }

    return null;
  }

  public static String toString(List<MonthName> list)
  {
    StringBuffer sb = new StringBuffer();

    for (int i = 0; i < list.size(); i++)
    {
      if (i > 0)
      {
        sb.append(",");
      }
      sb.append(list.get(i).shortName);
    }

    String output = sb.toString();

    return output;
  }

  public String getName()
  {
    return name;
  }

  public int getNumber()
  {
    return number;
  }
}
