/*
 * Holds the settings and live state of one OSE server entry: ids, request queue, host, port, SSL
 * and login fields, description, status, log-viewing position and several flags. setStatus drives
 * the startable, stoppable and restartable flags, so callers set the status first and read the
 * flags afterwards; setRestartable can then override one flag until the next recognised status
 * arrives. The trace flag sits in an AtomicBoolean, so a change is seen at once by other threads,
 * while all other fields are plain and unsynchronised.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.StringUtil;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Server business class implementation
 * 
 *
 */
public class OseServerImpl implements OseServer
{
	/** unique identifier */
	private Integer				id;

	/** OSE Controller request-Queue-Name */
	private String				requestQueueName;

	/** OSE Hostname/ip address */
	private String				host					= "nohost";
	
	/** OSE Port */
	private int					port					= 0;
	
	/** OSE Controller is leader */
	private boolean				isLeader				= false;

	/** OSE SSL Enabled */
	private boolean				useSSL;

	/** OSE User id */
	private String				uid;

	/** OSE User password */
	private String				pwd;

	/** OSE Controller id (i.e. TD1) */
	private String				controllerId;

	/** OSE Server id (i.e. TD1) */
	private String				serverId;

	/** Description */
	private String				description;

	/** Server status (Active, Idle, Down, etc.) */
	private String				status					= null;

	/** Is this server startable? */
	private boolean				startable				= false;

	/** Is this server stoppable? */
	private boolean				stoppable				= false;
	
	/** Is this server restartable? */
	private boolean				restartable				= false;

	/** Job of interest; used when retrieving log file lines */
	private String				logOfInterestJobid;

	/** Maximum number of line preference */
	private int					maxLogLinePreference	= 60;

	/**
	 * The current log line number (this is not a preference).<br>
	 * 
	 * Default is 1
	 */
	private int					currentLogLine			= 1;
	
	/** When true, the server should be restarted on reload. */
	private boolean				restartOnReload			= false;
	
	/** set collect activity metrics - when true, collect metrics when running */
	private boolean 				collectMetrics 			= false;
	
	/** trace flag */
	private AtomicBoolean 		traceIt					= new AtomicBoolean(false);
	
	/**
	 * Default constructor
	 */
	public OseServerImpl()
	{
	}

	/**
	 * Set or reset the restartable flag on the server
	 * @param value true||false
	 */
	@Override
	public void setRestartable(boolean value)
	{
		// Only this flag changes; status and the other two flags stay as they are, and the next
		// setStatus with a recognised value recomputes it.
		this.restartable = value;
	}

	@Override
	public Integer getId()
	{
		return (id);
	}

	@Override
	public void setId(Integer value)
	{
		this.id = value;
	}

	@Override
	public String getServerId()
	{
		return (serverId);
	}

	@Override
	public void setServerId(String value)
	{
		this.serverId = value;
	}

	@Override
	public String getControllerId()
	{
		return (controllerId);
	}

	@Override
	public void setControllerId(String value)
	{
		this.controllerId = value;
	}

	@Override
	public String getRequestQueueName()
	{
		return (requestQueueName);
	}

	@Override
	public void setRequestQueueName(String value)
	{
		this.requestQueueName = value;
	}

	@Override
	public String getDescription()
	{
		return (description);
	}

	@Override
	public void setDescription(String value)
	{
		this.description = value;
	}

	@Override
	public String getStatus()
	{
		return (status);
	}

	@Override
	public void setStatus(String value)
	{
		status = value;
		// Matches are case-insensitive. Null and Not Responding clear all three flags, Down allows
		// start only, Active and Restarting allow stop only, and Idle allows stop and restart, so
		// setStatus("idle") makes stoppable and restartable true. Any other value, such as
		// Starting, leaves the flags as the previous status set them.
		if (status == null)
		{
			startable = false;
			stoppable = false;
			restartable = false;
		}
		else if ("Not Responding".compareToIgnoreCase(status) == 0)
		{
			startable = false;
			stoppable = false;
			restartable = false;
		}
		else if ("Down".compareToIgnoreCase(status) == 0)
		{
			startable = true;
			stoppable = false;
			restartable = false;
		}
		else if ("Active".compareToIgnoreCase(status) == 0)
		{
			startable = false;
			stoppable = true;
			restartable = false;
		}
		else if ("Idle".compareToIgnoreCase(status) == 0)
		{
			startable = false;
			stoppable = true;
			restartable = true;
		}
		else if ("Restarting".compareToIgnoreCase(status) == 0)
		{
			startable = false;
			stoppable = true;
			restartable = false;
		}
	}

	@Override
	public boolean isStartable()
	{
		return startable;
	}

	@Override
	public boolean isStoppable()
	{
		return stoppable;
	}

	@Override
	public boolean isRestartable()
	{
		return restartable;
	}

	@Override
	public String getLogOfInterestJobid()
	{
		return logOfInterestJobid;
	}

	@Override
	public void setLogOfInterestJobid(String value)
	{
		logOfInterestJobid = value;
	}

	@Override
	public int getMaxLogLinePreference()
	{
		// Starts at 60 until set; currentLogLine is a separate position that starts at 1 and is
		// not a preference.
		return maxLogLinePreference;
	}

	@Override
	public void setMaxLogLinePreference(int value)
	{
		maxLogLinePreference = value;
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();

		// Host, port and the login fields are left out of this text; the trace entry prints the
		// AtomicBoolean as true or false.
		sb.append("id=" + id);
		sb.append(", controllerId=" + controllerId);
		sb.append(", requestQueueName=" + requestQueueName);
		sb.append(", serverId=" + serverId);
		sb.append(", status=" + status);
		sb.append(", startable=" + startable);
		sb.append(", stoppable=" + stoppable);
		sb.append(", restartable=" + restartable);
		sb.append(", trace=" + traceIt);
		sb.append(", description=" + description);

		return (sb.toString());
	}

	@Override
	public int getCurrentLogLine()
	{
		return currentLogLine;
	}

	@Override
	public void setCurrentLogLine(int currentLogLine)
	{
		this.currentLogLine = currentLogLine;
	}

	@Override
	public void setRestartOnReload(boolean value)
	{
		this.restartOnReload = value;
	}

	@Override
	public boolean getRestartOnReload()
	{
		return restartOnReload;
	}

	@Override
	public void setCollectActivityMetrics(boolean value)
	{
		this.collectMetrics = value;
	}

	@Override
	public boolean getCollectActivityMetrics()
	{
		return this.collectMetrics;
	}

	@Override
	public boolean isStarting()
	{
		// The null guard comes first because compareToIgnoreCase throws on a null argument;
		// Starting is matched case-insensitively.
		if (status == null)
			return false;
		
		if ("Starting".compareToIgnoreCase(status) == 0)
			return true;
		
		return false;
	}

	@Override
	public boolean compareTo(OseServer s)
	{
		// Not an ordering: an equality test on controller id alone, returning true when the ids
		// match and ignoring every other field, including serverId and host.
		if (! StringUtil.equals(this.getControllerId(), s.getControllerId()))
			return false;

		return true;
	}
		
	@Override
	public String getHost()
	{
		// Returns nohost until setHost is called, just as getPort returns 0 until setPort is
		// called.
		return this.host;
	}

	@Override
	public int getPort()
	{
		return this.port;
	}

	@Override
	public void setHost(String value)
	{
		this.host = value;
	}

	@Override
	public boolean isLeader()
	{
		return this.isLeader;
	}

	@Override
	public void setIsLeader(boolean isLeader)
	{
		this.isLeader = isLeader;
	}

	@Override
	public boolean isUseSSL()
	{
		return useSSL;
	}

	@Override
	public void setPort(int value)
	{
		this.port = value;		
	}

	@Override
	public void setUseSSL(boolean value)
	{
		this.useSSL = value;	
	}
	
	@Override
	public String getUID()
	{
		return this.uid;
	}

	@Override
	public void setUID(String value)
	{
		this.uid = value;		
	}

	@Override
	public String getPwd()
	{
		return this.pwd;
	}

	@Override
	public void setPwd(String value)
	{
		this.pwd = value;		
	}

	@Override
	public void setTrace(boolean value)
	{
		this.traceIt.set(value);
	}

	@Override
	public boolean isTrace()
	{
		return this.traceIt.get();
	}
}
