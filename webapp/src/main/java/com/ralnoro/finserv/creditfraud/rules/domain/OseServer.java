/*
 * Declares the contract for a managed server record. It covers identity, controller and request
 * queue, a description, a status string with start, stop and restart flags, log viewing position
 * and line preferences, activity metrics, host and port, the leader role, SSL, user id and
 * password, and tracing. The status constants give the texts a status may hold. The interface
 * itself fixes no behavior, only constants and signatures.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

/**
 * An OseServer represents a server with its status, log and connection settings.
 *
 */
public interface OseServer {
    String ACTIVE_STATUS = "Active";
    String IDLE_STATUS = "Idle";
    String RESTART_STATUS = "Restarting";
    String DOWN_STATUS = "Down";
    String NOT_RESPONDING_STATUS = "Not Responding";
    String START_STATUS = "Starting";
    String STARTED_STATUS = "Started";
    /**
     * As interface fields these are implicitly public static final; valid_status lists all seven
     * status texts in declaration order.
     */
    String[] valid_status =
        {ACTIVE_STATUS, IDLE_STATUS, RESTART_STATUS, DOWN_STATUS, NOT_RESPONDING_STATUS, START_STATUS, STARTED_STATUS};
    public Integer getId();
    public void setId(Integer id);
    public void setRestartable(boolean restartable);
    public String getServerId();
    public void setServerId(String serverId);
    public String getControllerId();
    public void setControllerId(String controllerId);
    public String getRequestQueueName();
    public void setRequestQueueName(String requestQueueName);
    public String getDescription();
    public void setDescription(String description);
    public String getStatus();
    public void setStatus(String status);
    public boolean isStartable();
    public boolean isStarting();
    public boolean isStoppable();
    public boolean isRestartable();
    public String getLogOfInterestJobid();
    public void setLogOfInterestJobid(String logOfInterestJobid);
    public int getMaxLogLinePreference();
    public void setMaxLogLinePreference(int maxLogLinePreference);
    public int getCurrentLogLine();
    public void setCurrentLogLine(int currentLogLine);
    public boolean getRestartOnReload();
    public void setRestartOnReload(boolean restartOnReload);
    public void setCollectActivityMetrics(boolean collectActivityMetrics);
    public boolean getCollectActivityMetrics();
    /**
     * Returns a boolean rather than an ordering, so despite its name it is unrelated to
     * Comparable.
     */
    public boolean compareTo(OseServer other);
    public String getHost();
    public void setHost(String host);
    public int getPort();
    public void setPort(int port);
    public boolean isLeader();
    public void setIsLeader(boolean isLeader);
    public void setUseSSL(boolean useSSL);
    public String getUID();
    public void setUID(String uid);
    public String getPwd();
    public void setPwd(String pwd);
    public void setTrace(boolean trace);
    public boolean isTrace();
    public boolean isUseSSL();
}
