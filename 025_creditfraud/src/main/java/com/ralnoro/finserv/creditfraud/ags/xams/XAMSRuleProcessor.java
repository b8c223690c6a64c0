/*
 * Subclass of RuleProcessor whose rule-fired step wraps the transaction in a RuleVariableData,
 * asks the inherited getFiredRuleIds for the rules that fired, and stores that list on the
 * TransactionProcData, where later stages read it.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.core.RuleFiredData;
import com.ralnoro.finserv.creditfraud.ags.core.RuleProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.RuleVariableData;
import com.ralnoro.finserv.creditfraud.ags.core.TransactionProcData;
import com.ralnoro.finserv.creditfraud.ags.startup.LogHelper;

import java.io.IOException;
import java.util.List;

public class XAMSRuleProcessor extends RuleProcessor {

    public XAMSRuleProcessor(Integer buildId, String procName, boolean debug, boolean trace) throws ServiceException, IOException {
        super(buildId,procName,debug,trace);
    }

    public XAMSRuleProcessor(Integer buildId, boolean debug, boolean trace) throws ServiceException, IOException {
        super(buildId,debug,trace);
    }

    @Override
    public void processRuleFired(TransactionProcData tpd) {
        // The check is on debug, but the message is logged at info level, so the start line
        // appears only when debug logging is enabled.
        if (log.isDebugEnabled()) {
            LogHelper.info(log,"Start rule fired processing build " + _buildNum + " for " + _processorName);
        }
        RuleVariableData rvd = new RuleVariableData(tpd.transaction);
        List<RuleFiredData> allFiredRules = getFiredRuleIds(tpd.transaction, rvd);
        // Replaces any list already held by tpd rather than adding to it.
        tpd.allFiredRules = allFiredRules;
    }

}
