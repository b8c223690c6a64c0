/*
 * Supplies monitoring data for the USC pipeline service: a list holding a single engine instance,
 * labelled from the credit fraud message resources, and a space-separated list of statistic names
 * read from rules properties. The statistic names come through the injected rulesService, so
 * setRulesService must be called before getServerStatsToSum or the call fails on a null reference.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.util.MessageResources;

public class UscServiceImpl extends RulesBaseServiceImpl implements UscService
{
    private RulesService rulesService;

    private static final String USC_MONITOR_CONFIG_NAMES = "usc_monitor_config_names";
    /**
     * Property keys looked up in getServerStatsToSum, which joins them in rate, bar, counter,
     * gauge order rather than in the order declared here.
     */
    private static final String USC_MONITOR_GAUGE_NAMES = "usc_monitor_gauge_names";
    private static final String USC_MONITOR_RATE_NAMES = "usc_monitor_rate_names";
    private static final String USC_MONITOR_COUNTER_NAMES = "usc_monitor_counter_names";
    private static final String USC_MONITOR_BAR_NAMES = "usc_monitor_bar_names";
    
    public ActivityMetrics getActivityMetrics(String instanceName, String instanceLabel)
    {
        ActivityMetrics metrics = new ActivityMetrics();
        return metrics;
    }

    /*
     * Available USC engine instances.
     */
    public List<EngineInstance> getInstances() throws ServiceException
    {
        // A new list is built on each call, so callers may change it without affecting later
        // results.
        List<EngineInstance> instances = new ArrayList<EngineInstance>();
        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

        // The instance is named by SERVICE_NAME ("USC"), gets null as its second argument, and its
        // display text is looked up by key in the resource bundle loaded above.
        instances.add(new EngineInstance(SERVICE_NAME, null, msgs.getMessage("console.monitor.pipeline.service.usc.txt")));
        
        return instances;
    }

   

    /**
     * Joins the four property values with single spaces, e.g. rate "a b", bar "c", counter "d",
     * gauge "e" gives "a b c d e", so a caller splitting on spaces sees every name.
     */
    public String getServerStatsToSum() throws ServiceException
    {
        // USC Stats to include and sum.
         return rulesService.getProperty(USC_MONITOR_RATE_NAMES) + " " +
                             rulesService.getProperty(USC_MONITOR_BAR_NAMES) + " " + 
                             rulesService.getProperty(USC_MONITOR_COUNTER_NAMES) + " " +
                             rulesService.getProperty(USC_MONITOR_GAUGE_NAMES);
    }

	public final RulesService getRulesService() {
		return rulesService;
	}

	/**
	 * Injection point for the rules service; final so subclasses cannot replace it.
	 */
	public final void setRulesService(RulesService rulesService) {
		this.rulesService = rulesService;
	}
}
