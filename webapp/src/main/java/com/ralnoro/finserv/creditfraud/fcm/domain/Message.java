/*
 * Holds a message definition: text, name, locale, a type code, host key, version, last-update
 * user, current and previous business unit, and lists of queue and strategy ids. No method
 * validates or defaults any field, so strings and lists stay null until set and the id starts at
 * 0.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.io.Serializable;
import java.util.List;

public class Message implements Serializable{
  private static final long serialVersionUID = -5502381845854882577L;
  
  /**
   * Three-letter codes for the message kinds; setTypeCode does not check its argument against
   * them.
   */
  public final static String MEMO_FREE_FORM_TYPE_CODE = "FFM";
  public final static String MEMO_TEMPLATE_TYPE_CODE = "TPM";
  public final static String EMAIL_TYPE_CODE = "EML";
  public final static String SMS_TYPE_CODE = "SMS";
  public final static String LETTER_TYPE_CODE = "LTR";
  public final static String CALL_SCRIPT_TYPE_CODE = "CLS";

  private long _id;
  private String _text;
  private String _name;
  private String _locale;
  private String _typeCode;
  private long _messageVersion;
  private String _lastUpdateUser;
  private String _hostKey;
  /**
   * Primitive, so it defaults to 0 rather than null even though its accessors use Long.
   */
  private long _businessUnit;
  private long _oldBusinessUnit;
  private List<Long> queues;
  private List<Long> strategies;


  public String getLastUpdateUser()
  {
    return _lastUpdateUser;
  }

  public void setLastUpdateUser(String lastUpdateUser)
  {
    _lastUpdateUser = lastUpdateUser;
  }

  public long getId()
  {
    return _id;
  }

  public void setId(long messageId)
  {
    this._id = messageId;
  }

  public String getLocale()
  {
    return _locale;
  }

  public void setLocale(String messageLocale)
  {
    _locale = messageLocale;
  }

  public String getName()
  {
    return _name;
  }

  public void setName(String messageName)
  {
    _name = messageName;
  }

  public String getText()
  {
    return _text;
  }

  public void setText(String messageText)
  {
    _text = messageText;
  }

  public String getTypeCode()
  {
    return _typeCode;
  }

  public void setTypeCode(String messageTypeCode)
  {
    _typeCode = messageTypeCode;
  }

  public String getHostKey()
  {
    return _hostKey;
  }

  public void setHostKey(String messageHostKey)
  {
    _hostKey = messageHostKey;
  }

  public long getVersion()
  {
    return _messageVersion;
  }

  public void setVersion(long messageVersion)
  {
    _messageVersion = messageVersion;
  }
  
  public Long getBusinessUnit()
  {
    return _businessUnit;
  }

  /**
   * The Long argument is unboxed into a primitive field, so passing null throws a
   * NullPointerException.
   */
  public void setBusinessUnit(Long businessUnit)
  {
    _businessUnit = businessUnit;
  }
  
  /**
   * Omits the last-update user, business units, queues and strategies; null fields print as
   * "null".
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("Message Definition").append("\n");
    buf.append("Message ID: " + _id).append("\n");
    buf.append("Message Name: " + _name).append("\n");
    buf.append("Message Text: " + _text).append("\n");
    buf.append("Message Type: " + _typeCode).append("\n");
    buf.append("Message Host Key: " + _hostKey).append("\n");
    buf.append("Message Locale: " + _locale).append("\n");
    buf.append("Message Version: " + _messageVersion).append("\n");
    return buf.toString();
  }

  /**
   * Unlike the business-unit accessors these take and return primitive long, so no boxing or null
   * case arises.
   */
  public long getoldBusinessUnit() {
	return _oldBusinessUnit;
  }
  public void setoldBusinessUnit(long businessUnit) {
	this._oldBusinessUnit = businessUnit;
  }

public List<Long> getQueues() {
	return queues;
}

public void setQueues(List<Long> queues) {
	this.queues = queues;
}

public List<Long> getStrategies() {
	return strategies;
}

public void setStrategies(List<Long> strategies) {
	this.strategies = strategies;
}

}
