/*
 * Carries the values for one transaction-marking request: the transaction and its type, whether it
 * is marked as fraud, the alert's id, version and entity type, the transaction table to mark, the
 * requesting user and the transaction processing time. The constructor fills every field, and each
 * field can be read or replaced later through its getter and setter. getEntityType reads a string
 * from the stored alert type instead of from a field of its own.
 */
package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.util.Date;

public class TransactionMarkingParams 
{

	/**
	 * The transaction id
	 */
	private String _tranID;
	
	/**
	 * The transaction type
	 */
	private String _type;
	
	/**
	 * Whether the transaction is marked as fraud
	 */
	private boolean _fraudMarking;
	
	/**
	 * The type of entity that has initiated the request
	 */
	private EntityType _alertType;
	
	/**
	 * The alert id
	 */
	private long _alertID;
	
	/**
	 * The alert version
	 */
	private int _alertVersion;
	
	/**
	 * The transaction table name to mark on
	 */
	private String _tranTableName;
	
	/**
	 * The requestor user name
	 */
	private String _username;
	
	/**
	 * Transaction processing time
	 */
	private Date _tranProcTime;
	
	/**
	 * Each argument is stored in its matching field without any check, so null strings, a null
	 * alert type or a null date are kept as given.
	 */
	public TransactionMarkingParams(String tranID, String type, boolean fraudMarking,
	                                EntityType alertType, long alertID, int alertVersion, 
					String tranTableName, String username, Date tranProcTime) 
	{
		_tranID = tranID;
		_type = type;
		_fraudMarking = fraudMarking;
		_tranTableName = tranTableName;
		_alertType = alertType;
		_alertID = alertID;
		_alertVersion = alertVersion;
		_username = username;
		_tranProcTime = tranProcTime;
	}

	public String getTranID() 
	{
		return _tranID;
	}

	public void setTranID(String tranID) 
	{
		_tranID = tranID;
	}

	public String getType() 
	{
	  return _type;
	}

	public void setType(String type) 
	{
		_type = type;
	}

	public boolean getFraudMarking() 
	{
		return _fraudMarking;
	}

	public void setFraudMarking(boolean fraudMarking) 
	{
		_fraudMarking = fraudMarking;
	}

	/**
	 * Alert id and version are primitives, so a holder built with zeros reports 0 rather than
	 * null.
	 */
	public long getAlertID() 
	{
		return _alertID;
	}

	public void setAlertID(long alertID) 
	{
		_alertID = alertID;
	}

	public int getAlertVersion() 
	{
		return _alertVersion;
	}

  public void setAlertVersion(int alertVersion) 
  {
  	_alertVersion = alertVersion;
  }

	public EntityType getAlertType() 
	{
		return _alertType;
	}

	public void setAlertType(EntityType alertType) 
	{
		_alertType = alertType;
	}
	
	/**
	 * Reads the type through the stored alert type, so it throws NullPointerException when the
	 * alert type is null, while getAlertType returns that null.
	 */
	public String getEntityType() 
	{
		return _alertType.getType();
	}
	
	public String getTranTableName() 
	{
	    return _tranTableName;
	}

	public void setTranTableName(String tranTableName) 
	{
	    _tranTableName = tranTableName;
	}

  public String getUsername() 
  {
    return this._username;
  }

  public void setUsername(String username) 
  {
    this._username = username;
  }

	public Date getTranProcTime() 
	{
	    return _tranProcTime;
	}

	public void setTranProcTime(Date tranProcTime) 
	{
	    _tranProcTime = tranProcTime;
	}
}
