package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.ActivityMetrics;
import com.ralnoro.finserv.creditfraud.rules.domain.EngineInstance;

import java.util.ArrayList;
import java.util.List;

import org.apache.struts.util.MessageResources;

/**
 * Service class for USC monitor status page.
 */
public class UscServiceImpl
    extends RulesBaseServiceImpl
    implements UscService
{
    /**
     * Set through setRulesService. getServerStatsToSum dereferences it, so it must be set before
     * that call.
     */
    private RulesService rulesService;

    // Property naming the configuration statistics.
    private static final String USC_MONITOR_CONFIG_NAMES = "usc_monitor_config_names";
    
    // Property naming the gauge statistics.
    private static final String USC_MONITOR_GAUGE_NAMES = "usc_monitor_gauge_names";

    // Property naming the rate statistics.
    private static final String USC_MONITOR_RATE_NAMES = "usc_monitor_rate_names";
    
    // Property naming the counter statistics.
    private static final String USC_MONITOR_COUNTER_NAMES = "usc_monitor_counter_names";
    
    // Property naming the bar statistics.
    private static final String USC_MONITOR_BAR_NAMES = "usc_monitor_bar_names";
    


    /**
     * Retrieve activity metrics for service.
     * 
     * @return a new, empty set of activity metrics.
     */
    public ActivityMetrics getActivityMetrics(String instanceName
                                    , String instanceLabel)
    {
        ActivityMetrics metrics = new ActivityMetrics();

        return metrics;
    }


    /**
     * Get a list EngineInstance objects that represent the various USC instances.
     *
     * @return a list of EngineInstance objects representing the various USC instances
     * @throws com.ralnoro.finserv.common.service.ServiceException
     */
    public List<EngineInstance> getInstances() throws ServiceException
    {
        List<EngineInstance> instances = new ArrayList<EngineInstance>();

        MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
        // The list always holds exactly one entry, labelled with the text the application resource
        // bundle holds for the USC service key.
        instances.add(new EngineInstance("USC", null
                , msgs.getMessage("console.monitor.pipeline.service.usc.txt")));

        return instances;
    }



    /**
     * Server statistics to be summed.
     * <p/>
     * Returns the values of the rate, bar, counter and gauge name properties joined by single
     * spaces. Each property value is itself a space-separated list of statistic names.
     * @return the space-separated list of server stats names.
     */
    public String getServerStatsToSum()
        throws ServiceException
    {
        // The order is rate, bar, counter, gauge; the config names are not part of the sum. With
        // rate "a b", bar "c", counter "d" and gauge "e" the result is "a b c d e". A null
        // property value becomes the word null in the joined string.
        String toSum =   rulesService.getProperty(USC_MONITOR_RATE_NAMES) + " "
                       + rulesService.getProperty(USC_MONITOR_BAR_NAMES) + " "
                       + rulesService.getProperty(USC_MONITOR_COUNTER_NAMES) + " "
                       + rulesService.getProperty(USC_MONITOR_GAUGE_NAMES);
        return toSum;
    }


    public final RulesService getRulesService()
    {
        return rulesService;
    }

    public final void setRulesService(RulesService rulesService)
    {
        this.rulesService = rulesService;
    }


}
