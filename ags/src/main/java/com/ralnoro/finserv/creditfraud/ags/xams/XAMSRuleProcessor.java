/*
 * Supplies the fired-rule list for the XAMS path. processRuleFired wraps the transaction in a
 * RuleVariableData, asks the inherited getFiredRuleIds for the rules that fired, and stores the
 * result on the TransactionProcData, where XAMSAlertProcessor.processAlert later reads it. Both
 * constructors pass their arguments straight to RuleProcessor.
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

public class XAMSRuleProcessor
        extends RuleProcessor
{
    public XAMSRuleProcessor(Integer buildId, Integer tenantRootMultiOrg, String procName, boolean debug, boolean trace)
            throws ServiceException, IOException
    {
        super(buildId, tenantRootMultiOrg, procName, debug, trace);
    }

    public XAMSRuleProcessor(Integer buildId, Integer tenantRootMultiOrg, boolean debug, boolean trace)
            throws ServiceException, IOException
    {
        super(buildId, tenantRootMultiOrg, debug, trace);
    }

    @Override
    protected void processRuleFired(TransactionProcData tpd)
            throws ServiceException
    {
        if (log.isDebugEnabled())
            LogHelper.info(log, "Start rule fired processing build " + this._buildNum + " for " + this._processorName);

        RuleVariableData rvd = new RuleVariableData(tpd.transaction);

        List<RuleFiredData> allFiredRules = getFiredRuleIds(tpd.transaction, rvd);
        // This replaces any earlier list on the same TransactionProcData.
        tpd.allFiredRules = allFiredRules;

    }
}
