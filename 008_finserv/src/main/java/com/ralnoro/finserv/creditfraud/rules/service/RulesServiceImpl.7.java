package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements
        RulesService {

	private RuleRepositoryService _ruleRepositoryService;

	private final static Set<String> DEPRECATED_TENANT_MACROS = new HashSet<String>(
		Arrays.asList("%HASANYVARIABLERULEFIRED", "%HASANYAUTHORIZATIONRULEFIRED",
		              "%ACTION_EXIT_AUTH_RULES"));

	private final static Set<String> TENANT_ONLY_MACROS = new HashSet<String>(
		Arrays.asList("%HASANYRULEFIRED", "%ACTION_EXIT_ALL_RULES"));

	private final Log log = LogFactory.getLog(getClass().getName());

	@Override
	public List<String> getTransactionTableNamesForRules(Collection<RuleItem> rules)
	                                                                                 throws ServiceException {
		List<TransactionDefinition> ruleTransactions = new ArrayList<TransactionDefinition>();

		for (RuleItem rule : rules) {
			List<TransactionDefinition> transactions = _ruleRepositoryService
			    .getStockTransactionsForTransactionType(rule.getTransactionType());

			ruleTransactions.addAll(transactions);
		}

		// The set removes duplicate table names across rules, so the returned order is not
		// defined. Blank names are skipped, and no rules give an empty list.
		Set<String> tableNames = new HashSet<String>();

		for (TransactionDefinition transaction : ruleTransactions) {
			String tableName = transaction.getTdrTableName();

			if (!StringUtil.isEmptyIgnoreSpace(tableName)) {
				tableNames.add(tableName);
			}
		}

		List<String> tables = new ArrayList<String>(tableNames);

		return tables;
	}

	@Override
	public Integer getCompareRuleTransactionComponents(Integer ruleId, String tranName)
	                                                                                   throws ServiceException {
		Map params = new HashMap();
		params.put("ruleId", ruleId);
		params.put("tranName", tranName);

		Integer isEqual = (Integer)_dao.retrieve("getCompareRuleTransactionComponents", params);

		return isEqual;
	}

	/**
	 * Must stay in step with getRuleTypeId. Any name other than "Queue" or "Authorization", null
	 * included, maps to 201.
	 */
	private String getRuleTypeIdStr(String ruleTypeName) {
		return "Queue".equals(ruleTypeName) ? "203" : "Authorization".equals(ruleTypeName) ? "202"
		    : "201";
	}

	@Override
	public Integer getRuleTypeId(String ruleTypeName) {
		return "Queue".equals(ruleTypeName) ? 203 : "Authorization".equals(ruleTypeName) ? 202
		    : 201;
	}

	/**
	 * Get the lookup lists defined for this business unit.
	 * The result is a list of maps, with two maps for each list definition, plus a third
	 * map when the list has data columns.
	 * One map defines the contains function, the other map defines the values() function,
	 * and the third map defines the lookup of the first data column.
	 * Each map has these keys:
	 *    NAME, the list name with the list prefix character
	 *    TYPE, the macro parameter type name from Signature
	 *    ARGUMENTS, the required parameter types as a space separated list
	 *          some subset of: reqstr reqnum requnk
	 *    RULE_TYPE, always "202", the authorization rule type id
	 *    INPUT_DATASET, name of the dataset
	 *    KEY_COLUMNS, the list columns
	 */
	@Override
	public List getRecognizedLookupListList(String ruleTypeName) throws ServiceException {
		Map params = new HashMap();
		params.put("engine", "Queue".equals(ruleTypeName) ? "AGE" : "OSE");
		params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());

		List origListDefs = _dao.retrieveList("getRecognizedLookupLists", params);
		List newListDefs = new ArrayList();
		// use the authorization rule type id
		String ruleTypeIdStr = getRuleTypeIdStr("Authorization");

		for (int i = 0; i < origListDefs.size(); i++) {
			Map origRow = (Map)origListDefs.get(i);
			String listName = ((String)origRow.get("LIST_NAME")).trim();
			boolean isCsv = ((String)origRow.get("INPUT_DATASET")).indexOf(".csv") >= 0;
			// get the list column names, which are separated by spaces
			List<String> typedCols = Arrays.asList(((String)origRow.get("KEY_COLUMNS")).trim().split(
			    " "));
			// if there are any data columns, keep track of the first one
			String firstDataCol = null;
			// construct the argument list
			List<String> arguments = new ArrayList<String>();

			// "@" marks a data column, and only the first one is remembered. Key columns become
			// string arguments when they contain "$" or the dataset is a .csv file, numeric when
			// they contain "#", and unknown otherwise. For example, "ACCT$ AMT# NAME@$" gives
			// ARGUMENTS "reqstr reqnum" and a string lookup on NAME@$.
			for (String typedCol : typedCols) {
				if (typedCol.contains("@")) {
					// data column, not a key
					if (firstDataCol == null)
						firstDataCol = typedCol;
				} else if (typedCol.contains("$") || isCsv) {
					arguments.add("reqstr");
				} else if (typedCol.contains("#")) {
					arguments.add("reqnum");
				} else {
					arguments.add("requnk");
				}
			}

			if (arguments.size() == 0) {
				log.error("Ignoring lookup list definition that has no keys: "
				    + StringUtils.toString(origRow));
			} else {
				Map macRow = new HashMap(origRow);
				macRow.put("RULE_TYPE", ruleTypeIdStr);
				macRow.put("ARGUMENTS", StringUtils.join(arguments, " "));
				macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LIST_CONTAINS));
				macRow.put("NAME", Signature.LIST_PREFIX_CHAR + listName.toUpperCase());
				newListDefs.add(macRow);

				// Each output row needs its own map because only TYPE differs between them.
				// Sharing one map would leave every entry with the last TYPE set.
				macRow = new HashMap(macRow); // don't reuse the previous map!
				macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LIST_VALUES));
				newListDefs.add(macRow);

				// More columns than arguments means at least one data column was seen, so
				// firstDataCol is not null here.
				if (typedCols.size() > arguments.size()) {
					macRow = new HashMap(macRow); // don't reuse the previous map!
					if (firstDataCol.indexOf("$") >= 0 || isCsv) {
						macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_STR));
					} else if (firstDataCol.indexOf("#") >= 0) {
						macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_NUM));
					} else {
						macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_UNK));
					}
					newListDefs.add(macRow);
				}
			}
		}

		return newListDefs;
	}

	/**
	 * The ruleMultiOrgs is the multi orgs on the rule.
	 */
	@Override
	public List<Map<String, Object>> getRecognizedVariableList(List<Component> components,
	                                                           String ruleType,
	                                                           List<MultiOrgNode> ruleMultiOrgs)
	                                                                                            throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Entering getRecognizedVariableList: ruleType=" + ruleType + " components="
			    + StringUtils.toString(components));

		List<Map<String, Object>> recognizedVariables = new ArrayList<Map<String, Object>>();

		// Null or empty components return an empty list without querying.
		if (components != null && components.size() > 0) {
			List<Long> componentIds = new ArrayList<Long>();
			Map<String, Map<String, Object>> compFields = new HashMap<String, Map<String, Object>>();
			Iterator<Component> it = components.iterator();

			while (it.hasNext()) {
				Component comp = it.next();
				componentIds.add(new Long(comp.getId()));

				// convert component to variable document
				String fieldName = comp.getComponentFieldName().trim();
				Map<String, Object> fieldInfo = new HashMap<String, Object>();
				fieldInfo.put("FIELD_ID", comp.getComponentFieldId());
				// Field names must be at least three characters after trimming, or substring
				// throws.
				fieldInfo.put("SEGMENT_ACRONYM", fieldName.substring(0, 3).toUpperCase());
				fieldInfo.put("FIELD_NAME", fieldName);
				fieldInfo.put("FIELD_BUSINESSNAME", fieldName);
				fieldInfo.put("VARIABLE_TYPE", comp.getComponentFieldType());

				// Keyed by field name, so components sharing a field name give one entry, the last
				// one, while all their ids are still queried.
				compFields.put(fieldName, fieldInfo);
			}

			Map params = new HashMap();
			params.put("componentIds", componentIds);
			params.put("user", getUser());

			// The rule type is compared ignoring case here, unlike getRuleTypeId.
			if ("Queue".equalsIgnoreCase(ruleType)) {
				params.put("ageOnly", "1");
			} else {
				params.put("oseOnly", "1");
			}

			BusinessUnitItem bu = _authorizationManager.getWorkingBusinessUnitItem();
			params.put("businessUnitId", bu.getBuId());
			params.put("segmentMultiOrgs", ruleMultiOrgs);

			recognizedVariables = _dao.retrieveList("getRecognizedVariables", params);

			// add the component variables from above
			recognizedVariables.addAll(compFields.values());
		}

		return recognizedVariables;
	}

	/**
	 * This will get the effective multi org tran type for a multi org.
	 * It may look through several layers of multiorgs to get a complete
	 * parsed multi org tran string.
	 * 
	 * @param morgKey
	 * @param selectorMaps
	 *          the selector maps for the selector page, which includes the multi org data
	 * @return Map from multiOrgTranId to tran string for a parsed multi org tran string
	 * @throws ServiceException
	 */
	@Override
	public Map getTranIdsForMorgKey(String morgKey, Map selectorMaps)
	                                                                 throws ServiceException {
		// Resolves indicator strings by walking from the root key down to morgKey. Each level
		// drops the last non-blank character and pads back to six characters, for example "AB"
		// becomes "A     ", then six spaces, which trims to empty and ends the recursion. Keys
		// longer than seven trimmed characters make the substring call throw.
		if (log.isDebugEnabled())
			log.info("morgKey=" + morgKey + " len=" + morgKey.trim().length());
		int trimmedLen = morgKey.trim().length();

		Map resultTranIds;
		if (trimmedLen == 0)
			resultTranIds = new HashMap();
		else {
			// get the top level map from multiorg key to the multiOrgTran
			Map morgTranMap = (Map)selectorMaps.get("multiOrgTranTypeMap");

			// get parent multiOrg tran ids
			resultTranIds = getTranIdsForMorgKey(morgKey.substring(0, trimmedLen - 1)
			    + "      ".substring(trimmedLen - 1), selectorMaps);
			// Overrides are looked up by the key exactly as passed, which below the top level is
			// the six-character padded form.
			Map overrideTranIds = (Map)morgTranMap.get(morgKey);
			if (log.isDebugEnabled())
				log.info("morgKey=" + morgKey + " overrideTranIds=" + overrideTranIds);
			if (overrideTranIds != null) {
				Iterator it = overrideTranIds.keySet().iterator();
				while (it.hasNext()) {
					String tid = (String)it.next();
					// Letters are merged by position: a '.' in the override keeps the parent's
					// letter and any other letter replaces it. For example, parent "1.0.." with
					// override ".1..0" gives "110.0". When the parent has no entry for the id, the
					// override string is taken unchanged, dots included.
					String[] overrideLetters = ((String)overrideTranIds.get(tid)).split("");
					String[] resultLetters = resultTranIds.containsKey(tid) ? ((String)resultTranIds
					    .get(tid)).split("") : null;
					if (resultLetters == null)
						resultLetters = overrideLetters;
					else {
						for (int c = 0; c < overrideLetters.length; c++) {
							// don't override with '.'
							if (!overrideLetters[c].equals("."))
								resultLetters[c] = overrideLetters[c];
						}
					}
					resultTranIds.put(tid, StringUtils.join(resultLetters, ""));
				}
			}
		}

		if (log.isDebugEnabled())
			log.info("return morgKey=" + morgKey + " resultTranIds=" + resultTranIds);
		return resultTranIds;
	}

	/**
	 * This is not used currently. morgTranUpdates is a comma separated lists of
	 * multiOrgId:tranId:prof:type values where prof is one of the values used in the selector
	 * maps, that is 0,1,2,3,or 4, and type is inherited, enabled, or disabled.
	 * 
	 * @param morgTranUpdates
	 * @param maxMorgTranTimeStamp
	 * @throws ServiceException
	 */
	@Override
	public void UNUSED_updateMorgTrans(String morgTranUpdates, String maxMorgTranTimeStamp)
	                                                                               throws ServiceException {
		if (log.isDebugEnabled())
			log.info("Enter updateMorgTrans: morgTranUpdates=" + morgTranUpdates
			    + " maxMorgTranTimeStamp=" + maxMorgTranTimeStamp);

		if (!StringUtil.isEmptyIgnoreSpace(morgTranUpdates)) {
			// Clearing first makes the current indicators come from fresh selector maps, and the
			// clear after saving forces the next read to reload.
			SasEditorServiceImpl.UNUSED_clearSelectorMaps();
			Map selectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(null);
			Map multiOrgTranTypeMap = (Map)selectorMaps.get("multiOrgTranTypeMap");
			Map multiOrgIdKeyMap = (Map)selectorMaps.get("multiOrgIdKeyMap");

			// map from "multiOrgId xactnId" to Map of multiOrgTran field values.
			Map morgTranUpdatesMap = new HashMap();
			// Each entry is "morgId:tranId:prof:className". Entries for the same multi org and
			// transaction pair are merged into one map keyed "morgId tranId".
			String[] morgTranUpdatesAry = morgTranUpdates.trim().split(",");
			for (int i = 0; i < morgTranUpdatesAry.length; i++) {
				String[] morgTranParts = morgTranUpdatesAry[i].split(":");
				Integer morgId = new Integer(morgTranParts[0]);
				Integer tranId = new Integer(morgTranParts[1]);
				// prof is the index in INDICATOR_NAMES of the indicator field
				int profIx = Integer.parseInt(morgTranParts[2]);
				String className = morgTranParts[3];

				Map morgTranMap = (Map)morgTranUpdatesMap.get(morgId + " " + tranId);
				if (morgTranMap == null) {
					Map tranIds = (Map)multiOrgTranTypeMap.get(multiOrgIdKeyMap.get(morgId));
					// Starts from the stored indicators, or "....." (all inherited) when none
					// exist. The string must have at least one character per INDICATOR_NAMES
					// entry.
					String indicators = tranIds == null ? "....." : (String)tranIds.get(tranId);
					indicators = indicators == null ? "....." : indicators;

					morgTranMap = new HashMap();
					morgTranMap.put("multiOrgId", morgId);
					morgTranMap.put("transactionId", tranId);
					for (int t = 0; t < INDICATOR_NAMES.length; t++) {
						String ind = indicators.substring(t, t + 1);
						morgTranMap.put(INDICATOR_NAMES[t], ind);
					}
					morgTranUpdatesMap.put(morgId + " " + tranId, morgTranMap);
				}

				morgTranMap.put(INDICATOR_NAMES[profIx], getIndFromClassName(className));
			}

			Map params = new HashMap();
			params.put("maxMorgTranTimeStamp", maxMorgTranTimeStamp);
			params.put("morgTranList", new ArrayList(morgTranUpdatesMap.values()));
			params.put("user", getUser());

			if (log.isDebugEnabled())
				log.info("Upsert: " + params);

			// Zero updated rows is reported as a failure to save.
			int updateCount = _dao.updateMultiple("updateMorgTrans", params);
			if (updateCount == 0)
				throw new ServiceException(new ResourceEntry(
				    "rules.ruleAction.ruleService.multiOrgTransactionNotSaved.txt"));

			SasEditorServiceImpl.UNUSED_clearSelectorMaps();
		}
	}

	/**
	 * The "inherited" prefix is checked first, so "inheritedEnabled" gives ".".
	 */
	private String getIndFromClassName(String className) {
		if (className.startsWith("inherited"))
			return ".";
		else if (className.endsWith("Enabled"))
			return "1";
		else
			return "0";
	}

	/**
	 * The order matches the character positions in an indicator string and the prof index in
	 * update entries.
	 */
	private static final String[] INDICATOR_NAMES = {"transactionInclusionCode", "cardCode",
	                                                 "accountCode", "customerCode", "extraCode"};

	/**
	 * Return list of maps, one for each macro recognized for the given rule type.
	 */
	@Override
	public List getRecognizedFunctionList(int ruleTypeId) throws ServiceException {
		Map params = new HashMap();
		params.put("ruleTypeId", new Integer(ruleTypeId));
		List recognizedMacros = _dao.retrieveList("getRecognizedFunctions", params);
		return recognizedMacros;
	}

	/**
	 * Get the list of available alert type codes.
	 * 
	 * @return list of alert type codes with highlighting listed first
	 * @throws ServiceException
	 */
	@Override
	public List<String> getAlertTypeCodesWithHighlightableFirst() throws ServiceException {
		List<String> alertTypeCodes = new ArrayList<String>();
		String highlightableAlertTypeCode = "!";
		// there are only highlights when there is alert variable data
		String variableDataSize = getProperty("max_alert_variable_data_size"); // must not be empty or 0
		boolean highlightsPossible = !StringUtil.isEmptyIgnoreSpace(variableDataSize)
		    && !"0".equals(variableDataSize);
		// The last highlightable type seen becomes the first entry, and other highlightable types
		// are dropped. When highlights are impossible, highlightable types are listed with the
		// others and the first entry stays "!".
		for (AlertType alertType : getAlertTypeInfo(null).values()) {
			if (highlightsPossible && alertType.isHighlightable())
				highlightableAlertTypeCode = alertType.getCode();
			else
				alertTypeCodes.add(alertType.getCode());
		}
		// Callers rely on index 0 always being the highlight code, "!" when there is none.
		alertTypeCodes.add(0, highlightableAlertTypeCode);
		return alertTypeCodes;
	}

	/**
	 * Is the configuration for OSE alert service OK?
	 * 
	 * @return true if OSE alerts are enabled or this is a tenant install
	 * @throws ServiceException
	 */
	@Override
	public boolean getIsOseAlertOK() throws ServiceException {
		boolean oseAlertOK = getBooleanProperty("ose_alert_ind");
		// A tenant install always reports true, whatever the property says.
		if (!oseAlertOK && _multiOrgService.getIsTenantInstall()) {
			log.warn("Forcing configuration property ose_alert_ind=1 because this is a tenant install.");
			oseAlertOK = true;
		}
		if (log.isDebugEnabled())
			log.info("oseAlertOK=" + oseAlertOK);
		return oseAlertOK;
	}

	/**
	 * A macro definition map has these keys:
	 * <ul>
	 * <li>RULE_TYPE_ID = rule type id; anything other than the queue rule type id is an OSE rule
	 * <li>NAME = macro name
	 * <li>HIGHLIGHTABLE_IND = empty for macros that don't queue responses, and string "0" or "1"
	 * otherwise
	 * </ul>
	 * 
	 * @param row row from macro definition table
	 * @return true if this is a queued response macro for an OSE rule
	 */
	@Override
	public boolean getIsQueuedResponseMacroInOseRule(Map<String, Object> row) {
		Object ruleTypeId = row.get("RULE_TYPE_ID");
		Object highlightableInd = row.get("HIGHLIGHTABLE_IND");

		Integer queueRuleTypeId = getRuleTypeId("Queue");
		// A missing rule type counts as an OSE rule. Any non-blank indicator, "0" included, marks
		// a queued-response macro.
		boolean isForOseRule = ruleTypeId == null || !ruleTypeId.equals(queueRuleTypeId);
		boolean isQueuedResponseMacro = !StringUtil.isEmptyIgnoreSpace((String)highlightableInd);

		if (log.isDebugEnabled())
			log.info(row.get("NAME") + " isForOseRule=" + isForOseRule + " isQueuedResponseMacro="
			    + isQueuedResponseMacro + " " + row);

		return isForOseRule && isQueuedResponseMacro;
	}

	/**
	 * Get the behavior of a macro. If isHighlightable is null then the macro does not queue a
	 * response. If isHighlightable is true we have a macro to set a queued response with a
	 * highlight color, which needs xams. If isHighlightable is false we have a macro to set a
	 * queued response without a highlight color. Queued response macros can be used in queue
	 * rules, and in authorization rules when the OSE alert configuration is OK.
	 * 
	 * @param macroName
	 * @param ruleTypeId
	 * @param isHighlightable
	 * @return the behavior of the macro
	 * @throws ServiceException
	 */
	@Override
	public MacroBehavior getMacroBehavior(String macroName, Integer ruleTypeId, Boolean isHighlightable)
	                                                                                                   throws ServiceException {
		boolean isTenantInstall = _multiOrgService.getIsTenantInstall();
		boolean xamsEnabled = getBooleanProperty("webapp.enableXAMS");

		boolean macroQueuesResponse = isHighlightable != null;
		// we can create a queued response in either a queued rule or authorization rule
		// assuming certain conditions are met
		boolean typeCanQueueResponse = RuleType.RULE_TYPE_QUEUE_ID.equals(ruleTypeId)
		    || (RuleType.RULE_TYPE_AUTH_ID.equals(ruleTypeId) && getIsOseAlertOK());

		// The order of these checks decides the result. Tenant deprecation and tenant-only checks
		// win over the queuing and highlighting checks, and the unboxing of isHighlightable
		// further down only happens once macroQueuesResponse is known to be true.
		MacroBehavior behavior;

		/*
		 * When we have a combination of allowed rule type and macro an allowed alert type, it can be
		 * usable.
		 */
		if (isTenantInstall && DEPRECATED_TENANT_MACROS.contains(macroName)) {
			behavior = MacroBehavior.DEPRECATED_AUTH_MACRO_IN_TENANT_ENV;
		}
		else if (!isTenantInstall && TENANT_ONLY_MACROS.contains(macroName)) {
			behavior = MacroBehavior.BAD_TENANT_ONLY_MACRO_IN_NON_TENANT_ENV;
		}
		else if (macroQueuesResponse && !typeCanQueueResponse) {
			// only queue rules can call QRESPONSE macros
			// but authorization rules can call the macros if OSE is configured
			behavior = MacroBehavior.BAD_QUEUE_RESPONSE_MACRO_IN_NON_QUEUING_RULE_TYPE;
		}
		else if (isHighlightable != null && isHighlightable && !xamsEnabled) {
			behavior = MacroBehavior.BAD_HIGHLIGHTING_MACRO_WITHOUT_XAMS;
		}
		else if (!macroQueuesResponse) {
			behavior = MacroBehavior.GOOD_NON_QUEUING_MACRO;
		}
		else if (isHighlightable && xamsEnabled) {
			// if we have xams, we can highlight queued responses everywhere
			behavior = MacroBehavior.GOOD_HIGHLIGHTING_MACRO;
		}
		else if (!isHighlightable) {
			// queue responses that are not highlighted are OK for all rule types that can queue
			// responses
			behavior = MacroBehavior.GOOD_ALERTING_MACRO;
		}
		else {
			String msg = "Unrecognized macro behavior type for " + ruleTypeId + " macro " + macroName
			    + ": isTenantInstall=" + isTenantInstall + " macroQueuesResponse=" + macroQueuesResponse
			    + " isHighlightable=" + isHighlightable + " xamsEnabled=" + xamsEnabled + " canQueue="
			    + typeCanQueueResponse + " oseAlertOK=" + getIsOseAlertOK();
			log.error(msg);
			try {
				throw new Exception(msg);
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}

			behavior = MacroBehavior.UNRECOGNIZED;
		}

		if (log.isDebugEnabled())
			log.info("MacroBehaviorType=" + behavior + " for " + ruleTypeId + " macro " + macroName
			    + " because isTenantInstall=" + isTenantInstall + " macroQueuesResponse="
			    + macroQueuesResponse + " isHighlightable=" + isHighlightable + " xamsEnabled="
			    + xamsEnabled + " canQueue=" + typeCanQueueResponse + " oseAlertOK=" + getIsOseAlertOK());

		return behavior;
	}

	/**
	 * Get macro definition list suitable for building the macros palette. Highlighting queued
	 * response macros get the highlightable alert type code as ALERT_TYPE, alerting macros are
	 * repeated once for each other alert type code, and all other usable macros get the empty
	 * string. Macros that can't be used are left out.
	 * 
	 * @return list of maps, one per usable macro definition and alert type
	 * @throws ServiceException
	 */
	@Override
	public List<Map<String, Object>> getMacroDefinitions()
	                                                     throws ServiceException {
		List<Map<String, Object>> allMacroDefinitions = _dao.retrieveList("getMacroDefinitions",
		    new HashMap<String, Object>());

		// get the alert type codes (1 character) in order with highlighting first
		// highlightableAlertTypeCode is the first entry
		List<String> nonHighlightCodes = getAlertTypeCodesWithHighlightableFirst();
		// After this removal the list holds only the non-highlight codes.
		String highlightableAlertTypeCode = nonHighlightCodes.remove(0);

		List<Map<String, Object>> macroDefinitions = new ArrayList<Map<String, Object>>();

		for (Map<String, Object> row : allMacroDefinitions) {
			String macroName = (String)row.get("NAME");
			// RULE_TYPE_ID arrives as a string. A non-numeric value throws NumberFormatException
			// and aborts the whole list. HIGHLIGHTABLE_IND is read as blank for null, "1" for
			// true, and anything else for false.
			Integer ruleTypeKey = Integer.parseInt(((String)row.get("RULE_TYPE_ID")).trim());
			String highlightableInd = (String)row.get("HIGHLIGHTABLE_IND");
			// convert string indicator to one of null, true, false
			Boolean isHighlightable = StringUtil.isEmptyIgnoreSpace(highlightableInd) ? null : "1"
			    .equals(highlightableInd) ? Boolean.TRUE : Boolean.FALSE;

			MacroBehavior behavior = getMacroBehavior(macroName, ruleTypeKey, isHighlightable);
			if (log.isDebugEnabled())
				log.info("Behavior " + behavior + " " + ruleTypeKey + " " + macroName + " "
				    + isHighlightable);

			switch (behavior) {
				case BAD_TENANT_ONLY_MACRO_IN_NON_TENANT_ENV:
				case BAD_QUEUE_RESPONSE_MACRO_IN_NON_QUEUING_RULE_TYPE:
				case BAD_HIGHLIGHTING_MACRO_WITHOUT_XAMS:
					// constraint violation: don't display this macro
					break;

				// Deprecated tenant macros are still offered, with no alert type.
				case DEPRECATED_AUTH_MACRO_IN_TENANT_ENV:
				case GOOD_NON_QUEUING_MACRO:
					row.put("ALERT_TYPE", "");
					macroDefinitions.add(row);
					break;

				case GOOD_HIGHLIGHTING_MACRO:
					// we want to have exactly one entry, so we use the highlightable alert type
					row.put("ALERT_TYPE", highlightableAlertTypeCode);
					macroDefinitions.add(row);
					break;

				// The first alert type reuses the original row, and each later one gets a copy.
				// With codes "!", "X", "Y", an alerting macro yields two rows, one for X and one
				// for Y. If there are no non-highlight codes, the macro is left out.
				case GOOD_ALERTING_MACRO:
					// replicate the macros for each of the non highlighting alert types
					boolean firstTime = true;
					for (String alertTypeCode : nonHighlightCodes) {
						if (!firstTime)
							row = new HashMap<String, Object>(row);
						row.put("ALERT_TYPE", alertTypeCode);
						macroDefinitions.add(row);
						firstTime = false;
					}
					break;

				default:
					// not allowed anywhere
					log
					    .error("Unrecognized macro behavior: " + behavior + " " + ruleTypeKey + macroName
					        + isHighlightable);
					break;
			}
		}

		if (log.isDebugEnabled()) {
			log.info("Macro definitions:\n" + StringUtils.toString(macroDefinitions, "\n"));
		}
		return macroDefinitions;
	}
}
