/*
 * Describes one function argument by its data type and by whether it may be omitted. The type
 * codes are copied from Symbol's datatype constants, and toString names them through
 * Symbol.getDataTypeName.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public class Argument
  {
  /**
   * Pass these as the optional parameter: IS_OPTIONAL supplies true and IS_REQUIRED supplies
   * false.
   */
  static public boolean IS_OPTIONAL=true;
  static public boolean IS_REQUIRED=false;

  static public int ARGTYPE_UNKNOWN = Symbol.DATATYPE_UNKNOWN;
  static public int ARGTYPE_NUMERIC = Symbol.DATATYPE_NUMERIC;
  static public int ARGTYPE_STRING = Symbol.DATATYPE_STRING;
  static public int ARGTYPE_MAX = Symbol.DATATYPE_MAX;

  private int argType;
  private boolean optional;

  public String toString()
    {
    StringBuffer sb = new StringBuffer();
    sb.append("argType=" + Symbol.getDataTypeName(argType) + ", ");
    sb.append("optional=" + optional);
    return sb.toString();
    }

  /**
   * Leaves argType at 0 and optional false until the setters are called.
   */
  public Argument()
    {
    }

  public Argument(int argType)
    {
    this.argType = argType;
    this.optional = false;
    }

  public Argument(int argType, boolean optional)
    {
    this.argType = argType;
    this.optional = optional;
    }

  public int getArgType()
    {
    return argType;
    }

  public void setArgType(int argType)
    {
    this.argType = argType;
    }

  public boolean isOptional()
    {
    return optional;
    }

  public void setOptional(boolean optional)
    {
    this.optional = optional;
    }

}
