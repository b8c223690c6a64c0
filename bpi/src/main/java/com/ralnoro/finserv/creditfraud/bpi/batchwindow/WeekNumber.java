/*
 * Enumerates the ordinal weeks first to fifth plus LAST, which carries 99 rather than 6; toString
 * returns the short label, such as "3rd".
 */
package com.ralnoro.finserv.creditfraud.bpi.batchwindow;

public enum WeekNumber
{
  FIRST(1, "1st"),
  SECOND(2, "2nd"),
  THIRD(3, "3rd"),
  FOURTH(4, "4th"),
  FIFTH(5, "5th"),
  LAST(99, "Last");

  private int number;
  private String name;

  WeekNumber(int number, String name)
  {
    this.number = number;
    this.name = name;
  }

  public int getNumber()
  {
    return number;
  }

  public String getName()
  {
    return name;
  }

  /**
   * Matches case-insensitively against the full word or its ordinal abbreviation, so "third" or
   * "3rd" gives THIRD. LAST accepts only the word, and null or any other text returns null.
   */
  public static WeekNumber parse(String input)
  {
    if (input == null)
    {
      return null;
    }

    String ucInput = input.toUpperCase();

    if (ucInput.equals("FIRST") || ucInput.equals("1ST"))
    {
      return WeekNumber.FIRST;
    }
    if (ucInput.equals("SECOND") || ucInput.equals("2ND"))
    {
      return WeekNumber.SECOND;
    }
    if (ucInput.equals("THIRD") || ucInput.equals("3RD"))
    {
      return WeekNumber.THIRD;
    }
    if (ucInput.equals("FOURTH") || ucInput.equals("4TH"))
    {
      return WeekNumber.FOURTH;
    }
    if (ucInput.equals("FIFTH") || ucInput.equals("5TH"))
    {
      return WeekNumber.FIFTH;
    }
    if (ucInput.equals("LAST"))
    {
      return WeekNumber.LAST;
    }

    return null;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
