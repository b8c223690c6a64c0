/*
 * Parses a format specification such as "$CHAR8." or "E12.3" into a character flag (leading $), an
 * upper-cased name that defaults to F, an optional width, optional decimals, and a binary flag for
 * names with one of three prefixes. Specs are ordered by a fixed-width string key built from the
 * character flag, name, width and decimals. equals and hashCode also take in the raw spec text, so
 * spacing and letter case in the spec matter there.
 */
package com.ralnoro.finserv.client.messaging.formats;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Format implements Comparable<Format> {

  private static final String TYPE_PATTERN = "(\\$?)";
  private static final String NAME_PATTERN = "([A-Z_0-9]*?)";
  private static final String WIDTH_PATTERN = "(\\d*)";
  private static final String DOT_PATTERN = "\\.";
  private static final String DEC_PATTERN = "(\\d*)";
  /**
   * The dot is required and the name is matched lazily, so trailing digits go to the width:
   * "S370FIB4.2" gives name S370FIB, width 4, decimals 2, and "8.2" gives an empty name, width 8,
   * decimals 2.
   */
  private static final String PATTERN_STRING = TYPE_PATTERN + NAME_PATTERN + WIDTH_PATTERN + DOT_PATTERN + DEC_PATTERN;
  private static final Pattern PATTERN = Pattern.compile(PATTERN_STRING);

  private final String spec;
  private final boolean character;
  private final String name;
  private final Integer width;
  private final Integer decimals;
  private final boolean binary;

  /**
   * Right-pads with blanks to len; a longer string comes back whole, not cut, so a name over 32
   * characters lengthens the sort key.
   */
  static final String pad(String s, int len) {
    StringBuilder sb = new StringBuilder(s);
    while (sb.length() < len)
      sb.append(' ');
    String result = sb.toString();
    return result;
  }
  
  /**
   * Zero-fills on the left to len, e.g. 8 at len 4 gives "0008", so string order matches numeric
   * order for values of up to len digits; null gives len-1 blanks and a trailing dot, and needs
   * len of at least 1.
   */
  static final String pad(Integer x, int len) {
    StringBuilder sb = new StringBuilder();
    if ( x == null ) {
      for (int i = 0 ; i < len ; i++ ) sb.append(' ');
      sb.setCharAt(len-1, '.'); // a missing value sorts before any digits in our comparisons
    } else {
      sb.append(String.valueOf(x));
      while (sb.length() < len) sb.insert(0, '0');
    }
    String result = sb.toString();
    return result;
  }

  public Format(String spec) {
    
    this.spec = spec;
    
    if (spec == null)
      throw new RuntimeException("Format specification is null");
    
    if (spec.length() == 0)
      throw new RuntimeException("Format specification is empty");
    
    // Trimming and upper-casing here let " e12. " match, while the stored spec keeps the raw text;
    // a blank-only spec passes the empty check but fails here because the dot is mandatory.
    Matcher m = PATTERN.matcher(spec.trim().toUpperCase());
    
    if (!m.matches())
      throw new RuntimeException("Format specification [" + spec + "]" + " syntax is invalid");
    
    character = m.group(1).equals("$");

    name = m.group(2).length() == 0 ? "F" : m.group(2); // no format name means format F
    
    // A digit run too large for an int makes this throw NumberFormatException.
    width = m.group(3).length() == 0 ? null : new Integer(m.group(3));
    
    decimals = m.group(4).length() == 0 ? null : new Integer(m.group(4));
    
    // This is a prefix test, so any name starting with UTF8, S370 or IEEE counts as binary, e.g.
    // S370FIB.
    binary = name.startsWith("UTF8") || name.startsWith("S370") || name.startsWith("IEEE");

  }

  public String getName() {
    return name;
  }

  public boolean isCharacter() {
    return character;
  }

  public boolean isNumeric() {
    return ! isCharacter();
  }

  public Integer getWidth() {
    return width;
  }

  public Integer getDecimals() {
    return decimals;
  }

  public boolean isBinary() {
    return binary;
  }

  public String toString() {
    return spec;
  }

  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + (binary ? 1231 : 1237);
    result = prime * result + (character ? 1231 : 1237);
    result = prime * result + ((decimals == null) ? 0 : decimals.hashCode());
    result = prime * result + ((name == null) ? 0 : name.hashCode());
    result = prime * result + ((spec == null) ? 0 : spec.hashCode());
    result = prime * result + ((width == null) ? 0 : width.hashCode());
    return result;
  }

  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Format other = (Format) obj;
    if (binary != other.binary)
      return false;
    if (character != other.character)
      return false;
    if (decimals == null) {
      if (other.decimals != null)
        return false;
    } else if (!decimals.equals(other.decimals))
      return false;
    if (name == null) {
      if (other.name != null)
        return false;
    } else if (!name.equals(other.name))
      return false;
    if (spec == null) {
      if (other.spec != null)
        return false;
    } else if (!spec.equals(other.spec))
      return false;
    if (width == null) {
      if (other.width != null)
        return false;
    } else if (!width.equals(other.width))
      return false;
    return true;
  }

  /**
   * Character formats sort before numeric ones because their key starts with 0; after that, keys
   * order by name, then width, then decimals.
   */
  public int compareTo(Format other) {
    return this.getParmString().compareTo(other.getParmString());
  }
  
  private String getParmString() {
    StringBuilder sb = new StringBuilder();
    // Example: "$CHAR8." yields "0CHAR" plus 28 blanks, then "0008" and "   .", for 41 characters
    // in all.
    sb.append(    this.isCharacter()     ? "0" : "1" );
    sb.append(pad(this.getName(), 32));
    sb.append(pad(this.getWidth(),   4));
    sb.append(pad(this.getDecimals(),4));
    String result = sb.toString();
    return result;
  }

}
