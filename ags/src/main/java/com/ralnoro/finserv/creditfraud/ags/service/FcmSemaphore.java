/*
 * Mutable bean holding a named string value with a description, plus creation and last-update
 * audit fields. Every field is private and reached only through its paired getter and setter,
 * which do no validation or defaulting, so callers must fill in each value themselves.
 */
package com.ralnoro.finserv.creditfraud.ags.service;

import java.util.Date;

public class FcmSemaphore {
	/**
	 * Primitive long, so an id that was never set reads as 0 rather than null.
	 */
	private long semaphoreId;
	private String semaphoreName;
	private String semaphoreValue;
	private String semaphoreDescription;
	private String createUser;
	/**
	 * The Date setters store the given object and the getters return that same object, so mutating
	 * it outside also changes this bean.
	 */
	private Date   createTimestamp;
	private String lstUpdtUser;
	private Date   lstUpdtTimestamp;
	/**
	 * Primitive int, so it starts at 0 and cannot show that no count was set.
	 */
	private int lstUpdtNbr;
	
	public long getSemaphoreId() {
		return semaphoreId;
	}
	public void setSemaphoreId(long semaphoreId) {
		this.semaphoreId = semaphoreId;
	}
	public String getSemaphoreName() {
		return semaphoreName;
	}
	public void setSemaphoreName(String semaphoreName) {
		this.semaphoreName = semaphoreName;
	}
	public String getSemaphoreValue() {
		return semaphoreValue;
	}
	public void setSemaphoreValue(String semaphoreValue) {
		this.semaphoreValue = semaphoreValue;
	}
	public String getSemaphoreDescription() {
		return semaphoreDescription;
	}
	public void setSemaphoreDescription(String semaphoreDescription) {
		this.semaphoreDescription = semaphoreDescription;
	}
	public String getCreateUser() {
		return createUser;
	}
	public void setCreateUser(String createUser) {
		this.createUser = createUser;
	}
	public Date getCreateTimestamp() {
		return createTimestamp;
	}
	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}
	public String getLstUpdtUser() {
		return lstUpdtUser;
	}
	public void setLstUpdtUser(String lstUpdtUser) {
		this.lstUpdtUser = lstUpdtUser;
	}
	public Date getLstUpdtTimestamp() {
		return lstUpdtTimestamp;
	}
	public void setLstUpdtTimestamp(Date lstUpdtTimestamp) {
		this.lstUpdtTimestamp = lstUpdtTimestamp;
	}
	public int getLstUpdtNbr() {
		return lstUpdtNbr;
	}
	public void setLstUpdtNbr(int lstupdtNbr) {
		this.lstUpdtNbr = lstupdtNbr;
	}   
	
	
}
