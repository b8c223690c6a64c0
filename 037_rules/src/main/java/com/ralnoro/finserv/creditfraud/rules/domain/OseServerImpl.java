/*
 * Holds one OSE server's identity, address, status and log, metrics and trace preferences as a
 * mutable bean. Only setStatus assigns the startable, stoppable and restartable flags, so set the
 * status before asking which actions are allowed. isStarting reads the status string directly
 * instead of a flag. Only the trace setting lives in an AtomicBoolean, so its reads and writes are
 * atomic while every other field is a plain field. compareTo treats two servers as matching when
 * StringUtil.equals reports their controller ids equal.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 *  Holds information about an OSE server
 * 
 *
 */
public class OseServerImpl implements OseServer {
	private Integer id;
	private String requestQueueName ;
	/**
	 * Until setHost and setPort are called, the address reads as "nohost" and port 0.
	 */
	private String host = "nohost";
	private int port = 0;
    private String controllerId;
    private String serverId ;
    private String description ;
    private String status = null ;
    private boolean startable = false;
    private boolean stoppable = false;
    private boolean restartable = false;
    private String logOfInterestJobid;
    private int maxLogLinePreference = 60 ;
    private int currentLogLine = 1;  // The very next empty log line
    private boolean restartOnReload = false ;	
    private boolean collectMetrics = false ;
    /**
     * toString prints this flag's current value through AtomicBoolean's own toString.
     */
    private AtomicBoolean traceIt = new AtomicBoolean(false);

    

    public OseServerImpl() {
        super();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer value) {
        this.id = value;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String value) {
        this.serverId = value ;
    }

    public String getControllerId() {
        return controllerId;
    }

    public void setControllerId(String value) {
        this.controllerId = value ;
    }

    public String getRequestQueueName() {
        return requestQueueName;
    }

    public void setRequestQueueName(String value) {
        this.requestQueueName = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * @return the status
     */
    public String getStatus() {
        return status;
    }

    /**
     * Matching is case-insensitive. For example, "active" or "IDLE" make the server stoppable and
     * restartable but not startable, "Down" makes it only startable, and "Restarting" makes it
     * only stoppable. Null and "Not Responding" clear all three flags. Any other value, including
     * "Starting" and "Started", stores the status but leaves the flags as the previous status set
     * them.
     */
    public void setStatus(String value) {
        this.status = value;
        if (status == null) {
        	startable = false;
        	stoppable = false;
        	restartable = false;
        }
        else if (OseServer.NOT_RESPONDING_STATUS.compareToIgnoreCase(status) == 0) {
        	startable = false;
        	stoppable = false;
        	restartable = false;
        }
        else if (OseServer.DOWN_STATUS.compareToIgnoreCase(status) == 0) {
        	startable = true;
        	stoppable = false;
        	restartable = false;
        }
        else if (OseServer.ACTIVE_STATUS.compareToIgnoreCase(status) == 0) {
        	startable = false;
        	stoppable = true;
        	restartable = true;
        }
        else if (OseServer.IDLE_STATUS.compareToIgnoreCase(status) == 0) {
        	startable = false;
        	stoppable = true;
        	restartable = true;
        }
        else if (OseServer.RESTART_STATUS.compareToIgnoreCase(status) == 0) {
        	startable = false;
        	stoppable = true;
        	restartable = false;
        }
    }
    
    
    public boolean isStartable() {
    	return startable;
    }
    
    public boolean isStoppable() {
    	return stoppable;
    }
    
    public boolean isRestartable() {
    	return restartable;
    }
    

    public String getLogOfInterestJobid() {
        return logOfInterestJobid;
    }

    public void setLogOfInterestJobid(String value) {
        this.logOfInterestJobid = value;
    }

    public int getMaxLogLinePreference() {
        return maxLogLinePreference ;
    }
    
    public void setMaxLogLinePreference(int value) {
    	this.maxLogLinePreference = value;
    }
    
    /**
     * Host, port, the log settings, restartOnReload and the metrics flag are left out of this
     * text.
     */
    public String toString(){
    	StringBuffer sb = new StringBuffer() ;
    	sb.append("id=" + id) ;
    	sb.append(", controllerId=" + controllerId) ;
    	sb.append(", requestQueueName=" + requestQueueName) ;
    	sb.append(", serverId=" + serverId) ;
    	sb.append(", status=" + status) ;
    	sb.append(", startable=" + startable) ;
    	sb.append(", stoppable=" + stoppable) ;
    	sb.append(", restartable=" + restartable) ;
    	sb.append(", trace=" + traceIt) ;
    	sb.append(", description=" + description) ;

    	return sb.toString();
    }

    public int getCurrentLogLine() {
        return currentLogLine ;
    }

    public void setCurrentLogLine(int currentLogLine) {
    	this.currentLogLine = currentLogLine;
    }

    public void setRestartOnReload(boolean value) {
    	this.restartOnReload = value ;
    }
    public boolean getRestartOnReload() {
        return restartOnReload;
    }
    
    
    public void setCollectActivityMetrics(boolean value) {
    	this.collectMetrics = value ;
    }
    public boolean getCollectActivityMetrics() {
        return collectMetrics;
    }
    
    

    /*
     * @see com.ralnoro.finserv.creditfraud.rules.domain.OseServer#isStarting()
     */
    public boolean isStarting(){
    	// The null guard is needed because compareToIgnoreCase throws NullPointerException on a
    	// null argument. Any letter case of "Starting" returns true.
    	if (status == null) return false;
    	if (OseServer.START_STATUS.compareToIgnoreCase(this.status) == 0){
    		return true;
    	}
    	return false;
    }
    

	@Override
	public boolean compareTo(OseServer s) {
		// Only the controller id takes part, so host, port, status and all other fields never
		// affect the result. A null argument throws NullPointerException here.
		if( !StringUtil.equals(this.getControllerId(), s.getControllerId()) ) // Controller::server name
			return false;
		return true;
	}


	@Override
	public String getHost() {
		return host;
	}

	@Override
	public int getPort() {
		return port;
	}


	@Override
	public void setHost(String value) {
		host = value;
		
	}


	@Override
	public void setPort(String value) {
	    // Integer.parseInt throws NumberFormatException for null or non-numeric text such as
	    // "80a". The catch prints the stack trace and leaves port at its previous value, 0 if it
	    // was never set.
	    try {
            port = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
	}

	@Override
	public void setTrace(boolean value ) {
		traceIt.set(value);
	}

	@Override
	public boolean isTrace() {
		return traceIt.get();
	}

}
