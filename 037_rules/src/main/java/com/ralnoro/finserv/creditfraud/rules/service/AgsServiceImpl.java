/*
 * Reports on and controls AGS engine instances through a listener whose host and port are read per
 * instance from properties through the injected rulesService, so setRulesService must run before
 * any call. Stats, status and control calls first check Controller.isListening and only then send
 * a command to that listener. The instance list comes from the DAO's distinct property sub-types
 * for AGS. Starting an instance runs an operating-system command built from a property.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.Constants;
import com.ralnoro.finserv.creditfraud.ags.startup.AgsCommand;
import com.ralnoro.finserv.creditfraud.ags.startup.Controller;
import com.ralnoro.finserv.creditfraud.ags.startup.ResourceStats;
import com.ralnoro.finserv.creditfraud.rules.OperatingSystemCommandFailedException;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;

public class AgsServiceImpl 
	extends RulesBaseServiceImpl 
	implements AgsService, Constants {
	
	/**
	 * When the listener is down, returns metrics with an error message and no processors or server
	 * stats set. Otherwise it splits the GET_STATS reply map into processor maps (keys starting
	 * with processor) and the server map (key server).
	 */
	public ActivityMetrics getActivityMetrics(String instanceName, String instanceLabel) throws ServiceException {

		ActivityMetrics metrics = new ActivityMetrics();
		String host = getHost(instanceName);
		int listenerPort = getPort(instanceName);
		
		if (Controller.isListening(host, listenerPort)) {
			//now get the status
			if (log.isDebugEnabled()){
					log.debug("Sending request type " + AgsCommand.GET_STATS + " to " + AgsService.SERVICE_NAME + 
							" " + instanceName);
			}				
			Object response = null;
			response = Controller.sendCommandToListener(AgsCommand.GET_STATS, host, listenerPort);
			//get the processors and server elements
			Map data = (Map) response;
			if (log.isDebugEnabled())
			{
				log.debug("Received response for request type " + AgsCommand.GET_STATS + " from " + AgsService.SERVICE_NAME + 
						" " + instanceName);
			}

			ArrayList<Map> processors = new ArrayList<Map>();
			// Stays an empty map if the reply has no server key.
			Map serverStats = new HashMap();

			Iterator it = data.keySet().iterator();
			while (it.hasNext()) 
			{
				String key = (String) it.next();
				if (key.startsWith("processor")) 
				{
					Map processorStats = (Map) data.get(key);
					// Each processor map is changed in place: its name gets the instance suffix,
					// e.g. scorer with instance east becomes scorer_east, and the counts are
					// copied under PROCESS_* keys while the original keys remain.
					String instancedProcessorName = getInstancedName(instanceName, (String) processorStats.get("PROCESSOR_NAME"));
					processorStats.put("PROCESSOR_NAME", instancedProcessorName);
					processorStats.put("PROCESS_NAME", instancedProcessorName);
					processorStats.put("PROCESS_PROC_COUNT", processorStats.get("procCount"));
					processorStats.put("PROCESS_READ_COUNT", processorStats.get("readCount"));
					processorStats.put("PROCESS_SAF_COUNT", processorStats.get("safMessageCount"));
					processorStats.put("PROCESS_UNSAF_COUNT", processorStats.get("unsafMessageCount"));
					
					processors.add(processorStats);
				}
				else if (key.equals("server")) 
				{
					serverStats = (Map) data.get(key);
				}
			}
			
			metrics.setProcessors(processors);
			metrics.setServerStats(serverStats);
		}
		else {
			//flag not running
			metrics.addErrorMsg(msgs.getMessage("console.ags.not.responding.fmt.txt", instanceLabel));			
		}
		
		return metrics;

	}
	
	/**
	 * An empty or blank instance name leaves the base name unchanged; otherwise the instance is
	 * appended after an underscore.
	 */
	private String getInstancedName(String instanceName, String baseName) {
		if (StringUtil.isEmptyIgnoreSpace(instanceName)) {
			return baseName;
		}
		return (baseName + "_" + instanceName);
	}
	
	/**
	 * Gets a space separated string of the names of the server counters which
	 * are to be added together to get to a total for an instance.
	 * @return the space separated counter names
	 * @throws ServiceException
	 */
	public String getServerStatsToSum() throws ServiceException {
		
		// Four fixed counter names come first, then the four property lists for rates, bars,
		// counters and gauges, all joined by single spaces.
		return 
			"agsActiveThreadCount" + " " + "agsActiveSafThreadCount" + " " + 
			"writeThreadCount" + " " + "totalErrorCount" + " " +
			rulesService.getProperty(AGS_MONITOR_RATE_NAMES) + " " +
			rulesService.getProperty(AGS_MONITOR_BAR_NAMES) + " " +
			rulesService.getProperty(AGS_MONITOR_COUNTER_NAMES) + " " +
			rulesService.getProperty(AGS_MONITOR_GAUGE_NAMES);
	
	}
		
	
	/**
	 * This gives us a list of the AGS instances that exist in property table.
	 * @return a list of EngineInstance objects
	 * @throws ServiceException
	 */
	public List<EngineInstance> getInstances() throws ServiceException {
		List<EngineInstance> instances = new ArrayList<EngineInstance>();

		//query the db for the distinct instance names
		List<Map<String,String>> rows =  (List<Map<String,String>>) _dao.retrieveList("getDistinctPropertySubTypes", AgsService.SERVICE_NAME);
		
		for (Map<String,String> row : rows)
		{
			String subType = row.get("PROPERTY_SUB_TYPE");
			String subTypeLabel = row.get("PROPERTY_SUB_TYPE_LABEL");
			// The DEFAULT sub-type, matched in any case, is never listed as an instance.
			if (subType.equalsIgnoreCase("DEFAULT") )
			{
				continue;
			}
			instances.add(new EngineInstance(SERVICE_NAME, subType, subTypeLabel));
		}
		
		return instances;

	}
	
	private String getHost(String instanceName) throws ServiceException {
		
		return getRulesService().getProperty("ags_host", AgsService.SERVICE_NAME, instanceName);
	}
	
	private int getPort(String instanceName) throws ServiceException {
		
		String listenerPortStr =  getRulesService().getProperty("ags_listener_port", AgsService.SERVICE_NAME, instanceName);
		// A non-numeric port property throws NumberFormatException, which is unchecked and is not
		// wrapped in ServiceException.
		return Integer.parseInt(listenerPortStr);
	}

	private MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
	private final Log log = LogFactory.getLog(getClass().getName());
	private RulesService rulesService;
	
	public final RulesService getRulesService() {
		return rulesService;
	}

	public final void setRulesService(RulesService rulesService) {
		this.rulesService = rulesService;
	}

	public ResourceStats getAgsStatus() throws ServiceException{
		return getAgsStatus(null);
	}
	
	public ResourceStats getAgsStatus(String instanceName) throws ServiceException{
		ResourceStats stats = null;
		// Returns null when the listener is not listening; host and port are read again from
		// properties for the PING send.
		if (Controller.isListening(getHost(instanceName), getPort(instanceName))) {		
			//now get the status
			stats = (ResourceStats) Controller.sendCommandToListener(AgsCommand.PING, getHost(instanceName), getPort(instanceName));
		}
		return stats;
	}

	public String startAgs(boolean restart, boolean trace, String instanceName) throws ServiceException{
		StringBuffer command = new StringBuffer(rulesService.getProperty("ags_start_command_from_webapp", "AGS", instanceName));
		// Restart takes precedence: with both flags set only restart is appended, e.g. base
		// command agsstart becomes agsstart restart with a trailing space.
		if (restart){
			command.append(" restart ");
		} else if (trace) {
			command.append(" -Dtrace=true");
		}

		try
		{
			// The command output is prefixed with the command text. A failed command is reported
			// by returning the exception's log messages instead of throwing.
			return "Issuing Command " + command.toString() + "\n" 
					+ rulesService.runOperatingSystemCommand(command.toString(), 3000, "EOF");
		} 
		catch (OperatingSystemCommandFailedException osx)
		{
			return osx.getLogMessages(); 
		}

	}
	
	public String controlAgs(AgsCommand command) throws ServiceException{
		
		return controlAgs(command, null);
	}

	public String controlAgs(AgsCommand command, String instanceName) throws ServiceException {
		
		// A listener that is not responding is reported as returned text, not as an exception;
		// otherwise the listener's reply is cast to String and appended after a header line.
		if (!Controller.isListening(getHost(instanceName), getPort(instanceName))) {
			return " The alert engine " + instanceName + " is not responding";
		}
		return "Issuing Command to AGS " + instanceName + " " + command.toString() + "\n" +
		(String) Controller.sendCommandToListener(command, getHost(instanceName), getPort(instanceName));
	}

}
