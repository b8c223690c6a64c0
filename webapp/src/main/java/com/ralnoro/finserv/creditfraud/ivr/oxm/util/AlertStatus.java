/*
 * Fixed set of three save outcome values whose text form is the constant's name.
 */
package com.ralnoro.finserv.creditfraud.ivr.oxm.util;

public class AlertStatus
{
	public static final AlertStatus SUCCESS = new AlertStatus("SUCCESS");
	public static final AlertStatus ERROR = new AlertStatus("ERROR");
	public static final AlertStatus PARTIAL_SUCCESS = new AlertStatus("PARTIAL_SUCCESS");
	
	private String _status;
	
	/**
	 * The constructor is private, so only the three constants exist, and comparing by reference is
	 * enough.
	 */
	private AlertStatus(String status)
	{
		_status = status;
	}
	
	public String toString()
	{
		return _status;
	}
}
