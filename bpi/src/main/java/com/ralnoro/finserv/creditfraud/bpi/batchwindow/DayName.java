package com.ralnoro.finserv.creditfraud.bpi.batchwindow;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Day names paired with their Calendar day-of-week constants.
 */
public enum DayName
{
  MONDAY("MONDAY", Calendar.MONDAY),
  TUESDAY("TUESDAY", Calendar.TUESDAY),
  WEDNESDAY("WEDNESDAY", Calendar.WEDNESDAY),
  THURSDAY("THURSDAY", Calendar.THURSDAY),
  FRIDAY("FRIDAY", Calendar.FRIDAY),
  SATURDAY("SATURDAY", Calendar.SATURDAY),
  SUNDAY("SUNDAY", Calendar.SUNDAY);

  private static final Logger log = Logger.getLogger(DayName.class);

  private String name;
  private String shortName;
  private int number;

  DayName(String name, int number)
  {
    this.name = name;
    this.number = number;
    // "MONDAY" becomes "Mon".
    shortName = name.substring(0, 1).toUpperCase() + name.substring(1, 3).toLowerCase();
  }

  /**
   * Returns null for any number that is not one of the Calendar day constants.
   */
  public static DayName forDayNumber(int number)
  {
    for (DayName dayName : DayName.values())
    {
      if (dayName.number == number)
      {
        return dayName;
      }
    }

    return null;
  }

  /**
   * Simultaneously parse a list of period names, applying prefix matching to
   * each parsed string.
   * 
   * @param tokens
   *          Tokens parsed from user setting (e.g., {"SUN,mon,F"} or
   *          {"sat","tu"}), in any order or case
   * 
   * @return List of period names or null, if any given period name cannot be
   *         parsed
   */
  public static List<DayName> parse(List<String> tokens)
  {
    // Duplicates are kept and order is preserved. An empty token list gives an empty list. The
    // first unparsable token makes the whole result null.
    List<DayName> list = new ArrayList<DayName>();

    for (String token : tokens)
    {
      DayName dayName = DayName.parse(token);

      if (dayName == null)
      {
        return null;
      }

      list.add(dayName);
    }

    return list;
  }

  /**
   * Parse a period name, applying prefix matching
   * 
   * @param token
   *          String parsed from user settings (e.g., "mon" or "F")
   * 
   * @return Period name or null if token cannot be parsed
   */
  public static DayName parse(String token)
  {
    // Matching is case-insensitive by prefix and must pick out exactly one day. "T" matches
    // TUESDAY and THURSDAY, so it gives null, while "TU" gives TUESDAY.
    String ucToken = token.toUpperCase();

    List<DayName> matches = new ArrayList<DayName>();

    for (DayName dayName : DayName.values())
    {
      if (dayName.name.startsWith(ucToken))
      {
        matches.add(dayName);
      }
    }

    switch (matches.size())
    {
    case 0:
      if (log.isTraceEnabled())
      {
        String template = "No matching day name found for ''{0}''";
        String message = MessageFormat.format(template, token);

        log.trace(message);
      }

      return null;

    case 1:
      return matches.get(0);

    default:
      if (log.isTraceEnabled())
      {
        String template = "More than one matching day name found for ''{0}''";
        String message = MessageFormat.format(template, token);

        log.trace(message);
      }

      return null;
    }
  }

  /**
   * Short names joined by commas without spaces, for example "Mon,Fri".
   */
  public static String toString(List<DayName> list)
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

  @Override
  public String toString()
  {
    return shortName;
  }
}
