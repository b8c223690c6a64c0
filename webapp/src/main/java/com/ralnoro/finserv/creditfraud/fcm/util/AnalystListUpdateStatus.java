/*
 * Holds the outcome of an update to a list: the list id and a return code, plus an optional
 * transaction id, table name, update type, timestamp and user. Each constructor fills a different
 * subset of these fields and leaves the rest null.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import java.util.Date;

public class AnalystListUpdateStatus {

	/**
	 * A boxed Long so that null can mean no transaction. The constructors that take a long tranId
	 * always set it, and toString uses it to choose its format.
	 */
	private Long tranID;
	private String tranTableName;
	private String updateType;
	private int listID;
	private int returnCode;
	private Date updateTimestamp;
	private String updateUser;
	
	public AnalystListUpdateStatus(int listId, int rc) {
		this.listID = listId;
		this.returnCode = rc;
	}
	
	public AnalystListUpdateStatus(int listId, int rc, Date updateTimestamp, String updateUser) {
		this.listID = listId;
		this.returnCode = rc;
		this.updateTimestamp = updateTimestamp;
		this.updateUser = updateUser;
	}
	
	public AnalystListUpdateStatus(long tranId, int listId, int rc) {
		this.tranID = tranId;
		this.listID = listId;
		this.returnCode = rc;
	}
	
	public AnalystListUpdateStatus(long tranId, String tranTableName, String updateType, int listId, int rc, Date updateTimestamp, String updateUser) {
		this.tranID = tranId;
		this.tranTableName = tranTableName;
		this.updateType = updateType;
		this.listID = listId;
		this.returnCode = rc;
		this.updateTimestamp = updateTimestamp;
		this.updateUser = updateUser;
	}
	
	public Long getTranID() {
		return tranID;
	}
	
	public String getTranTableName() {
		return tranTableName;
	}
	
	public String getUpdateType() {
		return updateType;
	}
	
	public int getListID() {
		return listID;
	}
	
	public int getReturnCode() {
		return returnCode;
	}
	
	public Date getUpdateTimestamp() {
		return updateTimestamp;
	}
	
	public String getUpdateUser() {
		return updateUser;
	}
	
	@Override
	public String toString() {
		// For example, tranID 7, listID 3 and return code 0 give "tran id=7, list id=3, return
		// code=0;\n". Without a tranID the first part is left out.
		if(tranID!=null) {
			return "tran id=" + tranID + ", list id=" + listID + ", return code=" + returnCode + ";\n";
		} else {
			return "list id=" + listID + ", return code=" + returnCode + ";\n";
		}
	}
}
