/*
 * Declares a mutable alert type as getter and setter pairs over string attributes: a code, short
 * and long names, a description, a message key, parent and contact type/value pairs, a required
 * segment acronym and a highlight indicator. isHighlightable gives a boolean reading of that
 * indicator, which is also kept in its string form.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public interface AlertType
  {

  public abstract String getCode();

  public abstract void setCode(String code);

  public abstract String getShortName();

  public abstract void setShortName(String shortName);

  public abstract String getLongName();

  public abstract void setLongName(String longName);

  public abstract String getDesc();

  public abstract void setDesc(String desc);

  public abstract String getMessageKey();

  public abstract void setMessageKey(String messageKey);

  public abstract String getParentValue();

  public abstract void setParentValue(String parentValue);

  public abstract String getParentType();

  public abstract void setParentType(String parentType);

  public abstract String getContactValue();

  public abstract void setContactValue(String contactValue);

  public abstract String getContactType();

  public abstract void setContactType(String contactType);

  String getRequiredSegmentAcronym();

  void setRequiredSegmentAcronym(String requiredSegmentAcronym);

  void setHighlightableInd(String highlight);
  String getHighlightableInd();
  boolean isHighlightable();

  }
