package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.common.persistence.NoRecordsUpdatedException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleAction;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleEstimate;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.webapp.domain.Model;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService
{
	private RuleRepositoryService _ruleRepositoryService;
	private List<RuleType> ruleTypes;
	private HashMap<Integer, RuleAction> actionsMap = new HashMap<Integer, RuleAction>();
	
	private final Log log = LogFactory.getLog(this.getClass().getName());
         
	/**
	 * Rescans the SAS log of an estimate and sets its final status. It only acts when the trimmed
	 * status is "Stopped", or "Failed" when rescanFailures is true. The do/while(false) lets each
	 * break skip the rest. A null estimate does nothing.
	 */
	private void setEstimateStatusFromLogIfNotDoneSoYet(RuleEstimate estimate, boolean rescanFailures) throws ServiceException
	{
		do
		{
			if (estimate==null)
				break;
			String status = estimate.getStatus();
			status = status==null ? "" : status.trim();
			if (!status.trim().equals("Stopped") && !(rescanFailures && status.trim().equals("Failed")))
				break;
			try
			{
				Integer firedCount = estimate.getTransactionFiredCount();
				Integer tranCount = estimate.getTransactionCount();
				// A run that saw 0 transactions reports -1 fired. That is stored as 0 fired, so
				// the count is not negative.
				if (firedCount!=null && tranCount!=null && tranCount.intValue()==0 && firedCount.intValue()==-1)
				{
					estimate.setTransactionFiredCount(0);
				}
				else
				{
					estimate.setTransactionFiredCount(firedCount);
				}
				List<String> errorMessages = new Estimator().getErrorMessages(new Integer(estimate.getId().intValue()), getResultDirectory("estimate_results_dir_webapp"), getResultDirectory("estimate_results_dir_sasiom"), this, estimate.getThreadCount());
				int errorCount = errorMessages.size();
				if (errorCount==0)
				{
					estimate.setStatus("Completed");
				}
				else
				{
					int notAvailIndex;
					// indexOf needs an exact match of the whole message. When this message is
					// present, the status is left as "Stopped", so the finally block skips the
					// write and a later call can scan the estimate again.
					if (0<=(notAvailIndex = errorMessages.indexOf("ERROR: File is not available for estimate number ")))
					{
						if (log.isDebugEnabled()) log.info("Estimate "+estimate.getId()+": "+errorMessages.get(notAvailIndex));
					}
					else
					{
						if (log.isDebugEnabled()) log.info("Estimate "+estimate.getId()+" stopped: errorCount="+errorCount+"\r\n"+StringUtils.join(errorMessages,"\r\n"));
						estimate.setStatus("Failed");
					}
				}
			}
			catch (Throwable th)
			{
				log.error("Unable to scan SAS log of estimate "+estimate.getId()+": "+th.getMessage());
			}
			finally
			{
				// Persists whenever the status is no longer "Stopped", ignoring trailing spaces.
				// This covers "Completed", "Failed" and a rescanned "Failed".
				if (!StringUtil.equalsIgnoreTrailingSpaces("Stopped",estimate.getStatus()))
					_dao.update("updateEstimate",estimate);
			}
		}
		while (false);
	}

	@Override
	public String getEstimateSasCode(
			Integer estimateId,
			String  userName)
	throws ServiceException
	{
		
		if (log.isDebugEnabled()) 
			log.info("Entering getEstimateSasCode "+estimateId);

		/// get estimate sas file content
		Collection codeLines = getEstimateSasFile(estimateId,"codeview",userName);
		
		// reform code lines into a string buffer
		StringBuffer sb = new StringBuffer();
		Iterator lineIter = codeLines.iterator();
		while (lineIter.hasNext())
			sb.append((lineIter.next()+"\r\n"));
		
		// return as simple String
		if (log.isDebugEnabled())
			log.info("Exiting getEstimateSasCode "+sb.length());
		return sb.toString();
	}
	
	public Collection getEstimateSasFile(
			Integer estimateId,
			String  fileType,
			String  userName)
	throws ServiceException
	{
		if (log.isDebugEnabled()) 
			log.info("Entering getEstimateSasFile "+estimateId+" "+fileType);
		
		// get estimate sas file content
		Collection rows = null;
		try
		{
			// Any failure reading the results table becomes a single ERROR line, so callers always
			// get lines to show instead of an exception.
			rows = getTableRows("RESULTS."+fileType, new Integer(1),null,null,"estimation",estimateId,userName,null);
		}
		catch (Throwable th) 
		{
			Map line = new HashMap();
			line.put("LINE","ERROR: Unable to access RESULTS."+fileType.toUpperCase());
			rows = new ArrayList();
			rows.add(line);
		}
		
		// extract lines as a collection
		ArrayList lines = new ArrayList();
		// An empty or null result yields one empty line, never an empty collection.
		// getEstimateSasCode then returns just "\r\n".
		if (rows==null || rows.size()==0)
			lines.add("");
		else
		{
			Iterator rowIter = rows.iterator();
			while (rowIter.hasNext())
			{
				// Each row must be a HashMap with a "LINE" entry. A missing entry adds a null
				// line.
				HashMap row = (HashMap)rowIter.next();
				lines.add(row.get("LINE"));
			}
			
			if (log.isDebugEnabled())
				log.info("Log lines: "+lines.size()+lines);
		}
		
		if (log.isDebugEnabled()) 
			log.info("Exiting getEstimateSasFile "+lines.size());
		return lines;
	}
	
	@Override
	public String getDecoratedEstimateSasLog(
			Integer estimateId,
			String  userName)
	throws ServiceException
	{
		if (log.isDebugEnabled()) 
			log.info("Entering getDecoratedEstimateSasLog "+estimateId);
		return getEstimateSasLog(estimateId,userName).getDecoratedLog();
	}
	
	public SasLogRaptorImpl getEstimateSasLog(
			Integer estimateId,
			String  userName)
	throws ServiceException
	{
		if (log.isDebugEnabled()) 
			log.info("Entering getEstimateSasLog "+estimateId);

		// getEstimateSasFile returns a collection of log lines
		Collection logLines = getEstimateSasFile(estimateId,"logview",userName);
				
		// wrap the log lines in a SasLogRaptorImpl
		SasLogRaptorImpl sasLog = new SasLogRaptorImpl();
		// Each LINE value must be a String, or toArray throws ArrayStoreException.
		sasLog.setLogLines((String[])(String[])logLines.toArray(new String[0]));
				
		// return the complete object instance
		if (log.isDebugEnabled())
			log.info("Exiting getEstimateSasLog "+logLines.size());
		return sasLog;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.finserv.creditfraud.rules.service.RulesService#getIntegerSafely(java.lang.Object, int)
	 */
	public int getIntegerSafely(Object obj, int standby)
	{
		// Any failure, including a null obj, gives standby. parseInt does not trim, so "12" gives
		// 12 but " 12" gives standby.
		int value = standby;
		try
		{
			value = Integer.parseInt(obj.toString());
		}
		catch (Throwable th)
		{
			value = standby;
		}
		return value;
	}
	
	public Collection getLocalVariables() throws ServiceException
	{
		return null;
	}

	public Model getModel(Integer id) throws ServiceException
	{
		Model model = (Model) this._dao.get("getModel", id, Model.class);
		return model;
	}
	
	public Model getModel(MultiOrgNode node, String type) throws ServiceException
	{
		return node.getModel(type);
	}

	public Model getModel(String lcid) throws ServiceException
	{
		return null;
	}

	public List<Map<String, Object>> getMultiOrgTranTypes()
	{
		return this._dao.getAll("getMultiOrgTranTypes", null, ITypeLiteral.MAP_SO.refClass());
	}

	/**
	 * Depth-first, parent before children. A null legalUserMorgIds keeps every node. Children of
	 * an excluded node are still visited, so allowed descendants are kept.
	 */
	private List _getNodeList(MultiOrgNode node, List<Integer> legalUserMorgIds)
	{
		List nodes = new ArrayList();

		if ( (legalUserMorgIds==null) || legalUserMorgIds.contains(node.getId()) )
		{
			nodes.add(node);
		}

		Iterator iter = node.getChildren().iterator();
		while (iter.hasNext())
		{
			MultiOrgNode childNode = (MultiOrgNode) iter.next();
			nodes.addAll(this._getNodeList(childNode, legalUserMorgIds));
		}

		return nodes;
	}

	public MultiOrgNode getNode(String name) throws ServiceException
	{
		MultiOrgNode node = (MultiOrgNode) this._dao.get("getMultiOrgNodeByName", name, MultiOrgNode.class);
		return node;
	}

	public MultiOrgNode getNodeByKey(String key) throws ServiceException
	{
		MultiOrgNode node = (MultiOrgNode) this._dao.get("getMultiOrgNodeByKey", key, MultiOrgNode.class);
		return node;
	}

	/**
	 * Order matters. The challenger percentage is saved first, then every existing assignment is
	 * removed before champion and challenger are re-added. A node with neither model ends with no
	 * assignments. The same params map is reused, so the challenger call overwrites model_id and
	 * model_type_code.
	 */
	public void assignMultiOrgModels(MultiOrgNode node) throws ServiceException, OptimisticLockException
	{
		try
		{
			this._dao.update("updateMultiOrgChallengerPercentage", node);
			// First unassign all existing models assigned to this node...
			this._dao.deleteMultiple("unassignMultiOrgNodeModel", node.getId());
			HashMap params = new HashMap();
			params.put("multi_org_id", node.getId());
			params.put("lastUpdateUser", getUser());
			Model champion = node.getModel("CHP");
			// If this node has a champion model, then re-assign it...
			if (champion != null)
			{
				params.put("model_id", champion.getId());
				String model_type = "CHP";
				params.put("model_type_code", model_type);
				this._dao.update("assignMultiOrgNodeModel", params);
				log.debug("............MultiOrgNode/champion model Updated.");
			}
			Model challenger = node.getModel("CHL");
			// If this node has a challenger model, then re-assign it...
			if (challenger != null)
			{
				params.put("model_id", challenger.getId());
				String model_type = "CHL";
				params.put("model_type_code", model_type);
				this._dao.updateMultiple("assignMultiOrgNodeModel", params);
				log.debug("............MultiOrgNode/challenger model Updated.");
			}
		}
		catch (NoRecordsUpdatedException dar)
		{
			// No rows updated means the node changed or vanished since it was read, so this is
			// reported as an optimistic lock conflict.
			throw new OptimisticLockException(new ResourceEntry("rules.ruleAction.ruleService.multiOrgNodeNotSaved.txt"));
		}
	}

	public Map<String, Object> getTransactionDefinitionForAcronym(String acronym) throws ServiceException
	{
		Map params = new HashMap();
		params.put("acronym", acronym);
		return (Map)this._dao.get("getTransactionDefinition", params, Map.class);
	}

	public synchronized String getProperty(String propertyName, String propertyType, String propertySubType)
	throws ServiceException
	{
		return _configurationService.getSystemPropertyValue(propertyType, propertySubType, propertyName, null);
	}

	public synchronized String getProperty(
			String propertyName, 
			String propertyType, 
			String propertySubType,
			String defaultValue)
	throws ServiceException
	{
		return _configurationService.getSystemPropertyValue(propertyType, propertySubType, propertyName, defaultValue);
	}
	
	public boolean getBooleanProperty(String propertyName) throws ServiceException 
	{
		Boolean value = this._configurationService.getSystemPropertyValueAsBoolean(propertyName);
		// A missing or unparsable value counts as false.
		return value != null ? value.booleanValue() : false;
	}
	
	public int getIntProperty(String propertyName, int defaultValue) throws ServiceException 
	{
		return this._configurationService.getSystemPropertyValueAsInteger(propertyName, Integer.valueOf(defaultValue)).intValue();
	}

	public String getProperty(String propertyName) throws ServiceException 
	{
		return this._configurationService.getSystemPropertyValue(propertyName, "");
	}
	
	public synchronized String getProperty(String propertyName, String defaultValue) throws ServiceException 
	{
		return this._configurationService.getSystemPropertyValue(propertyName, defaultValue);
	}

	public long getNumericProperty(String propertyName, long defaultValue) throws ServiceException {
		return this._configurationService.getSystemPropertyValueAsLong(propertyName, Long.valueOf(defaultValue)).longValue();
	}
	
	public Map getQueueByName(String name) throws ServiceException 
	{
		Map params = new HashMap();
		params.put("queueName", name.trim());
		return (Map)this._dao.get("getQueueByName", params, Map.class);
	}

	public List<Map<String, Object>> getQueues() throws ServiceException
	{
		return this._dao.getAll("getQueueByName", new HashMap(), ITypeLiteral.MAP_SO.refClass());
	}
	
	public String getWorkingRootMultiOrgNodeKey()
	{
		String nodeKey = null;
		try
		{
			// Returns null when any step fails. The error is logged, not thrown.
			nodeKey = _multiOrgService.getMultiOrgNode(_authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgId()).getKey().trim();	
		} catch (Exception e)
		{
			log.error(e.getMessage() + " exception attempting to access working business unit multiorg key");
			e.printStackTrace();
		}
		return nodeKey;		
	}
	
	private String getCommaSeparatedValues(Collection list, boolean useQuotedSasName)
	{

		if (list != null && list.size() > 0)
		{
			// Example: [a, b] gives "a"n, "b"n when quoted (SAS name literals) and a,b when not. A
			// null or empty collection gives "*".
			String sep = useQuotedSasName? "\"":"";
			StringBuffer buf = new StringBuffer();
			Iterator it = list.iterator();
			while (it.hasNext())
			{
				Object obj = it.next();
				buf.append(sep);
				buf.append(obj.toString());
				sep = useQuotedSasName? "\"n, \"":",";
			}
			buf.append(useQuotedSasName? "\"n":"");

			return buf.toString();
		}
		return "*";			
	}

	public Map getRuleCountsByUserForBU(Workflow[] workflows, BusinessUnitItem businessUnitItem) throws ServiceException
	{
		Map params = new HashMap();
		params.put("workflows", workflows);
		params.put("businessUnitId", businessUnitItem.getBuId());
		List<Map<String, Object>> results = this._dao.getAll("getRuleCountsByUser", params, ITypeLiteral.MAP_SO.refClass());
		// Counts are keyed by USERID, and "all" holds their sum. COUNT must be a non-null Integer.
		// "all" is put last, so it replaces any row whose USERID is "all".
		int total = 0;
		Map ruleCountMap = new HashMap();
		Iterator iter = results.iterator();
		while (iter.hasNext())
		{
			Map result = (Map)iter.next();
			Integer count = (Integer)result.get("COUNT"); 
			ruleCountMap.put(result.get("USERID"), count);
			total += count.intValue();
		}
		ruleCountMap.put("all", new Integer(total));
		return ruleCountMap;
	}
	
	public String getTenantMultiOrgNodeKey() throws ServiceException
	{
		return getTenantMultiOrgNodeKey(_authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgId());
	}

	public Collection<RuleItemListEntry> getRulesForQueueId(Integer id) throws ServiceException
	{
		Map params = new HashMap();
		// Rules in every listed workflow are returned, deactivated ones included.
		Workflow[] workflows = new Workflow[]{Workflow.PRODUCTION, Workflow.TESTING, Workflow.CODING, Workflow.DEACTIVATED};
		params.put("workflows", Arrays.asList(workflows));
		params.put("queueId", id);
		List<RuleItemListEntry> rules = this._dao.getAll("getRulesForQueue", params, RuleItemListEntry.class);
		return rules;
	}

	public Collection<RuleType> getRuleTypes() throws ServiceException
	{
		// Loaded once on first call and never refreshed. The check is not synchronized, so
		// concurrent first calls may each query.
		if (this.ruleTypes == null)
		{
			this.ruleTypes = this._dao.getAll("getRuleTypes", new HashMap(), RuleType.class);
		}
		return this.ruleTypes;
	}
	
	public synchronized Collection getActions(Integer ruleTypeId) throws ServiceException
	{
		// A list already held in actionsMap for this rule type is returned without a query.
		Collection<RuleAction> actions = (Collection) this.actionsMap.get(ruleTypeId);
		if (actions == null)
		{
			HashMap params = new HashMap();
			params.put("rule_type_id", ruleTypeId);
			actions = this._dao.getAll("getRuleTypeActions", params, RuleAction.class);
		}
		return actions;
	}

	public Collection<Map<String, Object>> getDictionary(Long businessUnitId, List<MultiOrgNode> tenantMultiOrgNodes)
		throws ServiceException
	{
		Collection<Map<String, Object>> dictionary;
		Map params = new HashMap();
		// The volatile dictionary needs both arguments. The first tenant node supplies the segment
		// id, so the list must not be empty.
		if ((businessUnitId != null) && (tenantMultiOrgNodes != null))
		{
			params.put("businessUnitId", businessUnitId);
			params.put("segmentMultiOrgId", ((MultiOrgNode)tenantMultiOrgNodes.get(0)).getId());
			params.put("fieldIds", getMatchingVarFieldIdsForTenants(tenantMultiOrgNodes));
			params.put("segmentIds", getMatchingUserVarSegmentIdsForTenants(tenantMultiOrgNodes, null));
			dictionary = this._dao.getAll("getVolatileDictionary", params, ITypeLiteral.MAP_SO.refClass());
		}
		else
		{
			// Without tenants, a null businessUnitId leaves the key out of the static dictionary
			// query.
			if (businessUnitId != null)
			{
				params.put("businessUnitId", businessUnitId);
			}
			dictionary = this._dao.getAll("getStaticDictionary", params, ITypeLiteral.MAP_SO.refClass());
		}
		return dictionary;
	}
	
	/**
	 * Builds a rule from form strings. baseRuleId, ruleId, ruleTypeIdStr, transactionTypeIdStr and
	 * version must be numeric, or parsing throws NumberFormatException.
	 */
	public RuleItemImpl getRuleItemFromValues(
		String ruleName,
		String ruleDesc,
		String sasCode,
		String userName,
		String baseRuleId,
		String ruleId,
		String multiOrgId,
		String ruleTypeIdStr,
		String transactionTypeIdStr,
		String queueId,
		String preReqs,
		String state,
		String version,
		int preMainPostType,
		int preMainPostPrty
	)
	throws ServiceException
	{
		RuleItemImpl rule = new RuleItemImpl();
		rule.setName(ruleName);
		rule.setDescription(ruleDesc);
		rule.setCode(sasCode);
		rule.setCheckoutUser(userName==null ? getUser():userName);
		rule.setCheckoutTime(new Date());
		rule.setBaseRuleId(new Integer(baseRuleId));
		if (log.isDebugEnabled())
			log.info("baseRuleId="+rule.getBaseRuleId()+" ruleId="+ruleId);
		rule.setId(new Integer(ruleId));
		if (log.isDebugEnabled())
			log.info("ruleId="+rule.getId()+" multiOrgId="+multiOrgId);

		MultiOrgNode node = null;
		if (! StringUtil.isEmptyIgnoreSpace(multiOrgId) )
		{
			node = this._multiOrgService.getMultiOrgNode(new Integer(multiOrgId));
		}
		rule.setMultiOrgNodeId(node.getId());

		if (log.isDebugEnabled())
			log.debug("multiOrgNode="+rule.getMultiOrgNode()+" ruleTypeId="+ruleTypeIdStr);
		Integer ruleTypeId = new Integer(ruleTypeIdStr);
		Collection ruleTypes = getRuleTypes();
		// Stays null when no cached rule type has this id.
		RuleType ruleType = null;
		Iterator iter = ruleTypes.iterator();
		while (iter.hasNext())
		{
			RuleType type = (RuleType)iter.next(); 
			if ( type.getId().equals(ruleTypeId))
			{
				ruleType = type;
				break;
			}
		}
		rule.setRuleType(ruleType);
		if (log.isDebugEnabled())
			log.info("ruleType="+rule.getRuleType()+" preMainPost="+preMainPostType+" "+preMainPostPrty);
		rule.setExecutionOrderType(Integer.valueOf(preMainPostType));
		rule.setExecutionOrderPriority(preMainPostPrty);

		if (log.isDebugEnabled())
			log.info("preMainPost="+rule.getExecutionOrderType()+" "+rule.getExecutionOrderPriority()+" transactionId="+transactionTypeIdStr);
		TransactionDefinition transactionType = _ruleRepositoryService.getTransactionDefinition(Long.valueOf(transactionTypeIdStr));
		rule.setTransactionType(transactionType);
		if (log.isDebugEnabled())
			log.info("componentList.size="+rule.getTransactionType().getComponents().size()+" queueId="+queueId);
		// set queue
		if (! StringUtil.isEmptyIgnoreSpace(queueId)  )
		{
			rule.setQueueId(new Integer(queueId));
		}
		else
		{
			rule.setQueueId(null);
		}
		
		/// set prereqs
		if (log.isDebugEnabled())
			log.info("queueId="+rule.getQueueId()+" preReqs="+preReqs+".");
		// Prerequisites are base rule ids separated by single spaces. "12 15" gives two
		// dependencies. A doubled space yields an empty token that fails to parse.
		String[] preReqArray = (preReqs == null || preReqs.length() <= 0) ? new String[0] : preReqs.split(" ");
		rule.setRuleDependencies(null);
		Set dependencies = new HashSet();
		// One item is reused for every prerequisite. Only its base rule id changes between calls.
		RuleItemImpl preReqRuleItem = new RuleItemImpl();
		for (int i = 0; i < preReqArray.length; i++)
		{
			preReqRuleItem.setBaseRuleId(new Integer(preReqArray[i]));
			RuleDependency edge = _ruleRepositoryService.addDependentRule(preReqRuleItem);
				dependencies.add(edge);
		}
		rule.setRuleDependencies(dependencies);

		if (log.isDebugEnabled())
			log.info("dependencies.size="+rule.getRuleDependencies().size()+" state="+state);
		rule.setWorkflowState(state);
		if (log.isDebugEnabled())
			log.info("workflowState="+rule.getWorkflowState()+" version="+version);
		rule.setVersion(Integer.parseInt(version));
		if (log.isDebugEnabled())
			log.info("version="+rule.getVersion());
		return rule;
	}

	public Map<String, String> getWebAppFormats(Set columnNames) throws ServiceException
	{
		Map<String, Object> params = new HashMap();
		params.put("columnNames", new ArrayList(columnNames));

		List<Map<String, String>> varTypes = (List<Map<String, String>>)this._dao.getAll("getVariableTypes", params, ITypeLiteral.MAP_SS.refClass());

		// Caches one property lookup per variable type, empty results included. "currency" is
		// pre-seeded with the currency format.
		Map<String, String> typeCache = new HashMap();
		String fmt = getProperty("webapp.currency.format", "");
		typeCache.put("currency", fmt);
		Map<String, String> fmts = new HashMap();
		fmts.put("currency", "currency " + fmt);
		Iterator<Map<String, String>> it = varTypes.iterator();
		while (it.hasNext())
		{
			Map<String, String> row = (Map)it.next();
			String varType = row.get("VARIABLE_TYPE");
			varType = varType.trim();
			// "DateTime" maps to "date.time", so the property read is webapp.date.time.format. If
			// that is "X", column name gets "date.time X".
			varType = varType.equalsIgnoreCase("DateTime") ? "date.time" : varType.toLowerCase();
			fmt = (String)typeCache.get(varType);
			if (fmt == null) {
				fmt = getProperty("webapp." + varType + ".format", "");
				typeCache.put(varType, fmt);
			}
			// Types without a configured format get no entry.
			if (!fmt.equals("")) {
				fmts.put(((String)row.get("NAME")).toUpperCase(), varType + " " + fmt);
			}
		}
		return fmts;
	}

	public String getHighlightAlertTypeCode() throws ServiceException
	{
		// " " is returned when no alert type is highlightable. Otherwise the first match in the
		// map's iteration order wins.
		String alertTypeCode = " ";

		Map<String, AlertType> alertTypes = this._ruleRepositoryService.getAllAlertTypeInfo();
		if (log.isDebugEnabled())
			log.info("AlertTypes: " + alertTypes);
		for (AlertType alertType : alertTypes.values())
		{
			if (alertType.isHighlightable())
			{
				alertTypeCode = alertType.getCode();
				break;
			}
		}
		return alertTypeCode;
	}
}
