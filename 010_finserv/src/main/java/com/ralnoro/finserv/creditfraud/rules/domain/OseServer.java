/*
 * Contract for a managed server record. It covers identity (id, server id, controller id),
 * connection settings (host, port, SSL, credentials, request queue), a status string drawn from
 * the constants below, and flags telling which start, stop or restart controls apply. It also
 * carries log-viewing preferences and switches for tracing, restart on reload and activity
 * metrics.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

public interface OseServer {

	public final static String ACTIVE_STATUS = "Active" ;
	public final static String IDLE_STATUS = "Idle" ;
	public final static String RESTART_STATUS = "Restarting" ;
	public static final String DOWN_STATUS = "Down";
	public static final String NOT_RESPONDING_STATUS = "Not Responding";
	public final static String START_STATUS = "Starting" ;
	public final static String STARTED_STATUS = "Started" ;
	
	
    /**
     * Interface fields are implicitly static and final, so valid_status is one shared array
     * listing all seven status strings.
     */
    public  final String[]  valid_status = new String[] {ACTIVE_STATUS,
                                     	   				 IDLE_STATUS,
                                       	  				 RESTART_STATUS,							 
		                                   	  			 DOWN_STATUS,
		                                   	  			 NOT_RESPONDING_STATUS,
		                                   	  			 START_STATUS,
		                                   	  			 STARTED_STATUS};

	public Integer getId();
	
	public void setId(Integer value);
	
	public String getServerId();
	
	public void setServerId(String value);
	
	public String getControllerId();
	
	public void setControllerId(String value);
	
   public String getRequestQueueName();
	
	public void setRequestQueueName(String value);
	
	
	public String getDescription();
	
	public void setDescription(String value);
	
	public String getStatus();
	
	/**
	 * In OseServerImpl this setter is what recomputes isStartable, isStoppable and isRestartable,
	 * so status changes must go through it for those flags to follow.
	 */
	public void setStatus(String value);
	
	public boolean isStartable();
	
	public boolean isStarting();
	
	public boolean isStoppable();
	
	public boolean isRestartable();
	
	public boolean isTrace();
	
	public void setTrace(boolean value);
	
	public String getLogOfInterestJobid();
	
	public void setLogOfInterestJobid(String value);
	
	public int getMaxLogLinePreference();
	
	public void setMaxLogLinePreference(int value);
	
	public int getCurrentLogLine();
	
	public void setCurrentLogLine(int value);
	
	public void setRestartOnReload(boolean value);
	
	public boolean getRestartOnReload();
	
	public void setCollectActivityMetrics(boolean value);
	
	public boolean getCollectActivityMetrics();


	/**
	 * Returns a match flag rather than an ordering, so it is not the Comparable method;
	 * OseServerImpl counts servers as matching when their controller ids are equal.
	 */
	public boolean compareTo(OseServer copyServer);

	public String getHost();
	
	public void setHost(String hostName);

	public int getPort();
	
	public void setPort(int port);
	
	public boolean isUseSSL();
	
	public void setUseSSL(boolean value);
	
	public String getUID();
	
	public void setUID(String uid);
	
	public String getPwd();
	
	public void setPwd(String pwd);

}
