/*
 * A shared base for rule entities that holds the id, the creating and last-updating users and
 * timestamps, a lock version and a deleted flag. It adds these to AbstractPersistedEntity. Each
 * timestamp can be read either as a Date or as UTC milliseconds, with the conversion handed to
 * DateRanger.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.creditfraud.rules.util.DateRanger;
import com.ralnoro.finserv.creditfraud.webapp.domain.AbstractPersistedEntity;

import java.util.Date;

/**
 * A base class for rules
 *
 */
public class BaseRuleImpl extends AbstractPersistedEntity implements
		BaseRule {

	private Integer id;

	private String createUser;
	private Date createTimestamp;
	private String lastUpdateUser;
	private Date lastUpdateTimestamp;
	/**
	 * Has no public accessor here and can only be read through the private getter, but toString
	 * still prints it.
	 */
	private Short lockVersion;

	/**
	 * A primitive flag, so a new instance starts as not deleted (false).
	 */
	private boolean deleted;

	public BaseRuleImpl() {
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("BaseRule: id=" + id);
		sb.append(", createUser=" + createUser);
		sb.append(", createTimestamp=" + createTimestamp);
		sb.append(", lastUpdateUser=" + lastUpdateUser);
		sb.append(", lastUpdateTimestamp=" + lastUpdateTimestamp);
		sb.append(", lockVersion=" + lockVersion);
		sb.append(", deleted=" + deleted);

		return sb.toString();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getCreateUser() {
		return createUser;
	}

	public void setCreateUser(String user) {
		this.createUser = user;
	}

	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	public long getCreateTimestampUtcMillis() {

		// The result, including what happens when the timestamp has not been set yet, depends
		// entirely on DateRanger.getUtcMillis. getLastUpdateTimestampUtcMillis works the same way.
		return DateRanger.getUtcMillis(createTimestamp);
	}

	public void setCreateTimestamp(Date timestamp) {
		this.createTimestamp = timestamp;
	}

	public String getLastUpdateUser() {
		return lastUpdateUser;
	}

	public void setLastUpdateUser(String user) {
		this.lastUpdateUser = user;
	}

	public Date getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}

	public long getLastUpdateTimestampUtcMillis() {

		return DateRanger.getUtcMillis(lastUpdateTimestamp);
	}

	public void setLastUpdateTimestamp(Date timestamp) {
		this.lastUpdateTimestamp = timestamp;
	}

	private Short getLockVersion() {
		return lockVersion;
	}

	/**
	 * Declared final so subclasses cannot change how the deleted flag is read or written.
	 */
	public final boolean isDeleted() {
		return deleted;
	}

	public final void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

}
