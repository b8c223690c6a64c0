package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.core.RuleFiredData;
import com.ralnoro.finserv.creditfraud.ags.core.RuleProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.TransactionProcData;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XAMSRuleProcessor extends RuleProcessor {

    public XAMSRuleProcessor(Integer buildId, String procName, boolean trace) throws ServiceException, IOException {
        super(buildId, procName, trace);
    }

    public XAMSRuleProcessor(Integer buildId, boolean trace) throws ServiceException, IOException {
        super(buildId, trace);
    }

    /**
     * Collects the fired rules of the transaction and stores them on the processing data.
     * 
     * @param tpd - instance of the object handling the transaction to be processed
     */
    @Override
    public void processRuleFired(TransactionProcData tpd) {
        //the map is not used here
        Map<String, RuleFiredData> globalEntityMap = new HashMap<String, RuleFiredData>();

        if (log.isDebugEnabled()) {
            log.info("Start rule fired processing build " + _buildNum + " for " + _processorName);
        }

        // Only collects the fired rules and stores the list on tpd. No per-entity grouping happens
        // here.
        List<RuleFiredData> allFiredRules = getFiredRuleIds(tpd.transaction);
        tpd.allFiredRules = allFiredRules;

    }

}
