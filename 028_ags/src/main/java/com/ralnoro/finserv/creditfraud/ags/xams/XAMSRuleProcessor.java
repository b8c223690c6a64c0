/*
 * Rule processor for XAMS whose fired-rule step only collects the rules that fired for a
 * transaction and stores them on the TransactionProcData for later use.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.core.RuleFiredData;
import com.ralnoro.finserv.creditfraud.ags.core.RuleProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.RuleVariableData;
import com.ralnoro.finserv.creditfraud.ags.core.TransactionProcData;

import java.io.IOException;
import java.util.List;

public class XAMSRuleProcessor extends RuleProcessor
{
	public XAMSRuleProcessor(Integer buildId, String procName, boolean trace) throws ServiceException, IOException {
		super(buildId, procName, trace);
	}

	public XAMSRuleProcessor(Integer buildId, boolean trace) throws ServiceException, IOException {
		super(buildId, trace);
	}

	@Override
	public void processRuleFired(TransactionProcData tpd)
	{
		if(log.isDebugEnabled()) log.info("Start rule fired processing build " + _buildNum + " for " + _processorName);
		
		// Builds rule variable data from the transaction and passes it to getFiredRuleIds along
		// with the transaction; the result replaces any earlier allFiredRules list on tpd.
		RuleVariableData rvd = new RuleVariableData(tpd.transaction);
		List<RuleFiredData> allFiredRules = getFiredRuleIds(tpd.transaction, rvd);
		tpd.allFiredRules = allFiredRules;
	}
}
