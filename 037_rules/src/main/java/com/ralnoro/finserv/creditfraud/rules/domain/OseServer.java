package com.ralnoro.finserv.creditfraud.rules.domain;

/**
 * State of one OSE server instance. compareTo returns a boolean equality test, not an ordering.
 * getPort gives an int, while setPort takes a String that the implementation parses.
 */
public interface OseServer {

    /**
     * OseServerImpl compares status ignoring case, so "active" matches ACTIVE_STATUS.
     */
    public static final String ACTIVE_STATUS = "Active";
    public static final String IDLE_STATUS = "Idle";
    /**
     * Restarting allows stop only. Starting makes isStarting true.
     */
    public static final String RESTART_STATUS = "Restarting";
    /**
     * Down is the only status that allows a start.
     */
    public static final String DOWN_STATUS = "Down";
    /**
     * Not Responding, like a null status, clears all three action flags.
     */
    public static final String NOT_RESPONDING_STATUS = "Not Responding";
    public static final String START_STATUS = "Starting";
    /**
     * Started has no branch in OseServerImpl.setStatus, so the action flags keep whatever values
     * they had before.
     */
    public static final String STARTED_STATUS = "Started";

    /**
     * OseServerImpl checks status against the individual constants, not against this array.
     */
    public static final String[] valid_status = { ACTIVE_STATUS, IDLE_STATUS, RESTART_STATUS, DOWN_STATUS,
            NOT_RESPONDING_STATUS, START_STATUS, STARTED_STATUS };

    /**
     * This is an Integer ID for this Server.
     * 
     * @return   Integer id for server.
     */
    public Integer getId();
    
    /**
     * This is the Integer ID for this Server.
     * 
     * @param value   Integer id for server.
     */
    public void setId(Integer value);

    /**
     * This is the server name/id of this OSE Server instance.
     * 
     * @return   Server id
     */
    public String getServerId();

    /**
     * This is the server name/id of this OSE Server instance.
     * 
     * @param value   Server id
     */
    public void setServerId(String value);

    /**
     * This is the name/id of the DC Host Node running an instance of the OSE Server.
     * This is the XMLA Server name from the Application's point of view. The HTTP based
     * XMLA Requests will use this host name as does the Registry.
     * 
     * @return   Server Host name
     */
    public String getHost();
    
    /**
     * This is the port name/id of the DC Host Node running an instance of the OSE Server.
     * This is the XMLA Server name from the Application's point of view. The HTTP based
     * XMLA Requests will use this port name as does the Registry.
     * 
     * @return   Server port
     */
    public int getPort();
    
    /**
     * This is the name/id of the DC Host Node running an instance of the OSE Server.
     * 
     * @param value   Server Host name
     */
    public void setHost(String value);
    
    /**
     * This is the port name/id of the DC Host Node running an instance of the OSE Server.
     * 
     * @param value   Server Port name
     */
    public void setPort(String value);

    /**
     * This is a controller::server name/id for a DC OSE instance
     * 
     * @return   Server name
     */
    public String getControllerId();
    
    /**
     * This is a controller::server name/id for a DC OSE instance
     * 
     * @param value   Server name
     */
    public void setControllerId(String value);

    /**
     * This is the Qpid request Queue name used for polling by the OSE Servers.
     * 
     * @return   Queue name
     */
    public String getRequestQueueName();
    
    /**
     * This is the Qpid request Queue name used for polling by the OSE Servers.
     * 
     * @param value   Queue name
     */
    public void setRequestQueueName(String value);

    /**
     * Description or commentary of this server.
     * This is part of the metadata repository.  It can be used to note
     * any standing aspects of this server instance.
     * It can be updated via the OSE Administrator when a install is added, deleted or
     * one's purpose for an instance is changed.
     * 
     * @return   Server Description
     */
    public String getDescription();
    
    /**
     * Description or commentary of this server.
     * This is part of the metadata repository.  It can be used to note
     * any standing aspects of this server instance.
     * It can be updated via the OSE Administrator when a install is added, deleted or
     * one's purpose for an instance is changed.
     * 
     * @param value   Server Description
     */
    public void setDescription(String value);

    /**
     * This is the current status of the OSE Server.
     * 
     * @return the status.
     */
    public String getStatus();
    
    /**
     * This is the current status of the OSE Server.
     * 
     * @param value the status.
     */
    public void setStatus(String value);
    
    /**
     * Determines whether this server instance is in a state such that it can be (re)started.
     * Restart of a started OSE server instance should be guarded with an "Are You Sure?"
     * confirmation.  The restart restarts the XMLA Server and the Start restarts the OSE
     * Controller that restarts the XMLA Server.
     * 
     * @return  true if this server instance can be started
     */
    public boolean isStartable();
    
    /**
     * Determines whether this server instance is currently trying to start.
     * While true the UI should disable all options to start, stop or restart.
     * and proivde some feedback to the user to indicate the server is starting.
     * 
     * @return  true if this server instance is currently trying to start
     */
    public boolean isStarting();

    /**
     * Determines whether this server instance is in a state such that it can be stopped.
     * The shutdown needed to be guarded with an "Are You Sure?" confirmation.
     * 
     * @return  true if this server instance can be stopped
     */
    public boolean isStoppable();
    
    /**
     * Determines whether this server instance is in a state such that it can be restarted.
     * 
     * @return  true if this server instance can be restarted
     */
    public boolean isRestartable();
        
    /**
     * This server utilizes an OSE log proxy.
     * The proxy is able to gather all the the log lines for its current configured JobID
     * and provide log lines that have occured since the client last requested them.
     * Additionally, the client can reset the "last time checked" level so that it may
     * receive all available loglines.
     * 
     * @return the value.
     */
    public String getLogOfInterestJobid();
    
    /**
     * This server utilizes an OSE log proxy.
     * The proxy is able to gather all the the log lines for its current configured JobID
     * and provide log lines that have occured since the client last requested them.
     * Additionally, the client can reset the "last time checked" level so that it may
     * receive all available loglines.
     * 
     * @param value the JobID of interest
     */
    public void setLogOfInterestJobid(String value);
 
    /**
     * Get user's specified limit on the number and total line size of XMLA calls made to the AE
     * Admin APIs and what the display the results in the AWR Control Panel.
     * 
     * 
     * Since an XMLA to OSE Server can result in various sized OLAP data cells,
     * the server will limit the number of XMLA/MDX data cells returned at the server level
     * and mitigate any actual back end of time effort limits at the OSE Server Controller level.
     * The result data will either be truncated and/or the XMLA call will take a long
     * time or fail.
     * 
     * @return the value.
     */
    public int getMaxLogLinePreference();
    /**
     * Position in the proxy's log lines. OseServerImpl starts it at 1, the next empty line.
     */
    public int getCurrentLogLine();
    public void setCurrentLogLine(int currentLastLine);
    
    /**
     * Set user's number of loglines for the AWR Control Panel.
     *
     * @param value the number of loglines
     */
    public void setMaxLogLinePreference(int value);

    /**
     * Sets whether the OSE Server is to be restarted on reload.
     * 
     * @param value true to restart on reload.
     */
    public void setRestartOnReload(boolean value);

    /**
     * Gets whether the OSE Server is to be restarted on reload.
     * 
     * @return whether to restart on reload.
     */
    public boolean getRestartOnReload();

	/**
	 * This is a boolean to indicate whether to collect Activity "telemetry" info
	 * 
	 * @param boolean value
	 */
	public void setCollectActivityMetrics(boolean value);

	/**
	 *This is a boolean to indicate whether to collect Activity "telemetry" info
	 *
	 * @return boolean
	 */
	public boolean getCollectActivityMetrics();
	
	
	/**
	 * @param  - an OseServer
	 * @return - true, if they "equal", in terms of the OseServer attributes that matter
	 */
	public boolean compareTo(OseServer s);

	/**
	 * Set the OseServer to trace.
	 * @param value
	 */
	public void setTrace(boolean value);
	
	/**
	 * Get's whether this OseServer should trace - part of tracing, if set.
	 * @return true or false
	 */
	public boolean isTrace();
}
