/*
 * Implements OseServer with plain fields. Its one piece of logic is status handling: setStatus
 * stores the string and recomputes the startable, stoppable and restartable flags, which the
 * is-methods then return unchanged. isStarting instead tests the stored status on each call. Host
 * and port start as "nohost" and 0, and the log preferences start at 60 and 1.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class OseServerImpl implements OseServer {

	private Integer id;

	private String requestQueueName;
	private String host = "nohost";
	private int  port = 0;
	private String uid;
	private String pwd;
	private String controllerId;
	private String serverId;
	private String description;

	/**
	 * Null until setStatus runs, and with null all three action flags stay false.
	 */
	private String status = null;
	private boolean startable = false;
	private boolean stoppable = false;
	private boolean restartable = false;
	private String logOfInterestJobid;
	private int maxLogLinePreference = 60;
	private int currentLogLine = 1;
	private boolean restartOnReload = false;
	private boolean collectMetrics = false;
	/**
	 * The trace switch alone is an AtomicBoolean, so its set and get are visible across threads;
	 * the other fields have no such guarantee.
	 */
	private AtomicBoolean traceIt = new AtomicBoolean(false);
	private boolean useSSL;
	
	public OseServerImpl() {
		super();
	}

	@Override
	public Integer getId() {
		return id;
	}

	@Override
	public void setId(Integer value) {
		id = value;
	}

	@Override
	public String getServerId() {
		return serverId;
	}

	@Override
	public void setServerId(String value) {
		serverId = value;
	}

	@Override
	public String getControllerId() {
		return controllerId;
	}

	@Override
	public void setControllerId(String value) {
		controllerId = value;
	}

    @Override
    public String getRequestQueueName() {
		return this.requestQueueName;
	}

	@Override
	public void setRequestQueueName(String value) {
		this.requestQueueName = value;
	}


	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String value) {
		description = value;
	}

	@Override
	public String getStatus() {
		return status;
	}

	@Override
	public void setStatus(String value) {
		// Statuses are matched with compareToIgnoreCase, so "down" and "DOWN" both take the Down
		// branch. A status matching no branch, such as Starting, Started or unknown text, leaves
		// the flags as the previous call set them. For example, Active followed by Starting keeps
		// stoppable and restartable true.
		status = value;

		// Derive which control actions are available from the new status
		if (status == null) {
			startable = false;
			stoppable = false;
			restartable = false;
		} else if(NOT_RESPONDING_STATUS.compareToIgnoreCase(status)==0) {
			// Not Responding clears all three flags, the same as null.
			startable = false;
			stoppable = false;
			restartable = false;
		} else if(DOWN_STATUS.compareToIgnoreCase(status)==0) {
			// Down is the only status that makes the server startable.
			startable = true;
			stoppable = false;
			restartable = false;
		} else if (ACTIVE_STATUS.compareToIgnoreCase(status) == 0) {
			// Active and Idle give the same result: stop and restart allowed, start not.
			startable = false;
			stoppable = true;
			restartable = true;
		} else if (IDLE_STATUS.compareToIgnoreCase(status) == 0) {
			startable = false;
			stoppable = true;
			restartable = true;
		} else if (RESTART_STATUS.compareToIgnoreCase(status) == 0) {
			// While restarting, only stop is offered.
			startable = false;
			stoppable = true;
			restartable = false;
		}
 
	}

	@Override
	public boolean isStartable() {
		return startable;
	}

	@Override
	public boolean isStoppable() {
		return stoppable;
	}

	@Override
	public boolean isRestartable() {
		return restartable;
	}

	@Override
	public String getLogOfInterestJobid() {
		return logOfInterestJobid;
	}

	@Override
	public void setLogOfInterestJobid(String value) {
		logOfInterestJobid = value;
	}

	@Override
	public int getMaxLogLinePreference() {
		return this.maxLogLinePreference;
	}

	@Override
	public void setMaxLogLinePreference(int value) {
		this.maxLogLinePreference = value;
	}

	@Override
	public String toString() {

		StringBuffer sb = new StringBuffer();

		sb.append("id=" + this.id);
		sb.append(", controllerId=" + this.controllerId);
		sb.append(", requestQueueName=" + this.requestQueueName);
		sb.append(", serverId=" + this.serverId);
		sb.append(", status=" + this.status);
		sb.append(", startable=" + this.startable);
		sb.append(", stoppable=" + this.stoppable);
		sb.append(", restartable=" + this.restartable);
		// AtomicBoolean's toString prints its current value. Host, port, SSL, credentials and log
		// settings are not included.
		sb.append(", trace=" + this.traceIt);
	
		sb.append(", description=" + this.description);

		return sb.toString();
	}

	@Override
	public int getCurrentLogLine() {
		return currentLogLine;
	}

	@Override
	public void setCurrentLogLine(int currentLogLine) {
		this.currentLogLine = currentLogLine;
	}

	@Override
	public void setRestartOnReload(boolean value) {
		this.restartOnReload = value;
	}

	@Override
	public boolean getRestartOnReload() {
		return this.restartOnReload;
	}

	@Override
	public void setCollectActivityMetrics(boolean value) {
		this.collectMetrics = value;
	}

	@Override
	public boolean getCollectActivityMetrics() {
		return this.collectMetrics;
	}

	@Override
	public boolean isStarting() {
		if(status==null) {
			return false;
		}
		// Starting is tested here against the status because setStatus keeps no flag for it.
		if(START_STATUS.compareToIgnoreCase(status)==0) {
			return true;
		}
		return false;
	}

	/** Servers match when their controller ids are equal. */
	@Override
	public boolean compareTo(OseServer copyServer) {
		
		// Only controller ids are compared, so servers differing in every other field still match.
		// Passing null throws NullPointerException from the getter call.
		if(!StringUtil.equals(this.getControllerId(), copyServer.getControllerId())) {
			return false;
		}
		
		return true;
	}

	@Override
	public String getHost() {
		return this.host;
	}

	@Override
	public int getPort() {
		return this.port;
	}

	@Override
	public void setHost(String value) {
		this.host = value;
	}

	@Override
	public boolean isUseSSL() {
		return this.useSSL;
	}

	@Override
	public void setPort(int value) {
		this.port = value;
	}

	@Override
	public void setUseSSL(boolean value) {
		this.useSSL = value;
	}

	@Override
	public String getUID() {
		return this.uid;
	}

	@Override
	public void setUID(String value) {
		this.uid = value;
	}

	@Override
	public String getPwd() {
		return this.pwd;
	}

	@Override
	public void setPwd(String value) {
		this.pwd = value;
	}

	@Override
	public void setTrace(boolean value) {
		this.traceIt.set(value);
	}

	@Override
	public boolean isTrace() {
		return this.traceIt.get();
	}

}
