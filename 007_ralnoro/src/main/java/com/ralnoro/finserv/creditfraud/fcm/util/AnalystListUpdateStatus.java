/*
 * Read-only holder for one analyst list update: the transaction ID, list ID and return code, plus
 * the transaction table name and update type when the five-argument constructor is used.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import java.io.StringWriter;

/**
 * <p>Title: AnalystListUpdateStatus</p>
 * <p>Description: Holds the result of an analyst list update</p>
 */
public class AnalystListUpdateStatus {
	private long tranID;
	
	private String tranTableName;
	private String updateType;
	private int listID;
	private int returnCode;
	
	/**
	 * Leaves tranTableName and updateType null.
	 */
	public AnalystListUpdateStatus(long tranId, int listId, int rc) {
		tranID = tranId;
		listID = listId;
		returnCode = rc;
	}
	
	public AnalystListUpdateStatus(long tranId, String tranTableName, String updateType, int listId, int rc) {
		tranID = tranId;
		this.tranTableName = tranTableName;
		this.updateType = updateType;
		listID = listId;
		returnCode = rc;
	}
	
	public long getTranID() { return tranID; }
	public String getTranTableName() { return tranTableName; }
	public String getUpdateType() { return updateType; }
	public int getListID() { return listID; }
	public int getReturnCode() { return returnCode; }
	
	/**
	 * Omits the table name and update type; for example, tran 5, list 2 and code 0 give "tran
	 * id=5, list id=2, return code=0;" followed by a newline.
	 */
	public String toString() {
		StringWriter writer = new StringWriter();
		writer.append("tran id=").append(String.valueOf(tranID));
		writer.append(", list id=").append(String.valueOf(listID));
		writer.append(", return code=").append(String.valueOf(returnCode));
		writer.append(";\n");
		return writer.toString();
	}
}
