/*
 * Base class for the loader beans. It holds the state every record carries: last updated user,
 * mode, action, an update number and an error text. It implements Serializable, so subclasses
 * inherit both the fields and the interface.
 */
package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IncrementalLoader implements Serializable 
{

	private static final Logger log = LogManager.getLogger(IncrementalLoader.class);

	/**
	 * Strings start as "" and lstUpdtNbr at 0; setters store values as given, including null.
	 */
	private String lastUpdatedUser = "";
	private String mode = "";
	private String action = "";
	private int lstUpdtNbr = 0;
	private String error = "";

	public int getLstUpdtNbr() {
		return lstUpdtNbr;
	}

	public void setLstUpdtNbr(int updateNbr) {
		this.lstUpdtNbr = updateNbr;
	}

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}
	public String getLastUpdatedUser()
	{
	    return lastUpdatedUser;
	}

	public void setLastUpdatedUser(String lastUsr)
	{
	    this.lastUpdatedUser = lastUsr;
	}
	public String getMode() {
	    return mode;
	}
	public void setMode(String currentMode) {
	   this.mode = currentMode;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}

	
	
}
