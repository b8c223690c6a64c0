package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Builder;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.util.ITypeLiteral;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {

	private Map<String, Integer> segmentHeaderSizes = null;

	private final Log          log                    = LogFactory.getLog(getClass().getName());

	private static final Integer WILDCARD_VALUE       = -9999999;

	/**
	 * Returns one flag per 8-position bucket of the segment's data area; true means a used user
	 * variable occupies it.
	 */
	private boolean[] getBucketUsage(UserSegment segmentInfo, Integer staticHeaderSize
			, int availableStartingPosition, int availableLength, String definer, LinkedHashMap<Integer, Map<String, Object>> variableMap) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The caller's map is cleared first, so afterwards it holds only the variables read by
		// this call.
		if (variableMap != null) {
			variableMap.clear();
		}

		params.put("segmentAcronym", segmentInfo.getSegmentAcronym());
		params.put("segmentMultiOrgId", segmentInfo.getSegmentMultiOrgId());

		List<Map<String, Object>> varList = _dao.getAll("getUsedUserVariables", params, ITypeLiteral.MAP_SO.refClass());

		// Positions are grouped into 8-wide buckets covering only the area after the static
		// header. For example, a max length of 1000 and a header of 200 give 125 buckets; integer
		// division drops any remainder below 8.
		int dataLengthInBuckets = (getMaxSegmentLength(definer) - staticHeaderSize) / 8;
		boolean[] buckets = new boolean[dataLengthInBuckets];
		for (int v = 0; v < varList.size(); v++) {
			Map<String, Object> varInfo = varList.get(v);

			// Stored start positions are absolute, so the header is subtracted to make bucket 0
			// the first data position. For example, start 216 with header 200 gives 16, which is
			// bucket 2; a length of 24 then marks buckets 2 to 4.
			int startPos = ((Number) varInfo.get("FIELD_STARTING_POS")).intValue() - staticHeaderSize;
			int startBucket = startPos / 8;
			int length = ((Number) varInfo.get("FIELD_LENGTH")).intValue();
			int lengthInBuckets = length / 8;
			for (int b = startBucket; b < startBucket + lengthInBuckets; b++) {
				buckets[b] = true;
			}

			if (variableMap != null) {
				// The key adds the header back, so the caller's map is keyed by the absolute
				// FIELD_STARTING_POS.
				variableMap.put(startPos + staticHeaderSize, varInfo);
			}
		}

		// Potentially free up space
		if (availableLength > 0) {
			// The caller's range is marked free so its space counts as reusable, and the map entry
			// keyed by that same position is dropped.
			int availableStartBucket = availableStartingPosition / 8;
			int availableLengthInBuckets = availableLength / 8;
			for (int b = availableStartBucket; b < availableStartBucket + availableLengthInBuckets; b++) {
				buckets[b] = false;
			}

			if (variableMap != null) {
				variableMap.remove(Integer.valueOf(availableStartingPosition));
			}
		}

		return buckets;
	}

	/**
	 * @return Map&lt;SegmentAcronymPrefix, SegmentHeaderSize&gt;
	 */
	@Override
	public synchronized Map<String, Integer> getSegmentHeaderSizes() {
		// Loaded once per instance under the method lock. Later table changes are not seen, and
		// every caller gets the same cached map.
		if (segmentHeaderSizes == null) {
			segmentHeaderSizes = new HashMap<String, Integer>();
			List<Map> results = _dao.getAll("getSegmentHeaderSizes", null, Map.class);
			for (Map r: results) {
				String key = (String) r.get("segmentAcronym");
				Integer value = (Integer) r.get("segmentLength");
				segmentHeaderSizes.put(key, value);
			}
		}

		return segmentHeaderSizes;
	}

	@Override
	public Map getConsumerSegmentIds(List<MultiOrgNode> tenantMultiOrgNodes) {
		// Only the first tenant is queried, and an empty list throws IndexOutOfBoundsException.
		MultiOrgNode firstTenant = tenantMultiOrgNodes.get(0);
		Map params = new HashMap();
		params.put("segmentMultiOrgId", firstTenant.getId());
		List<Map<String, Object>> segmentConsumerList = _dao.getAll("getSegmentConsumers", params, ITypeLiteral.MAP_SO.refClass());

		Map map = new HashMap();

		Map row;
		Iterator rowIter = segmentConsumerList.iterator();
		while(rowIter.hasNext()) {
			row = (Map) rowIter.next();
			Object segId = row.get("SEGMENT_ID");
			String consumer;
			// Every column except SEGMENT_ID is a consumer name, trimmed. Each consumer gets a set
			// even if no segment uses it.
			for (Iterator colIter = row.keySet().iterator(); colIter.hasNext(); ) {
				String colName = (String) colIter.next();
				if (!colName.equals("SEGMENT_ID")) {
					consumer = colName.trim();
					Set segIds = (Set) map.get(consumer);
					if (segIds == null) {
						map.put(consumer, segIds = new HashSet());
					}
					// A blank or whitespace-only cell means the segment is not used by that
					// consumer.
					if (!StringUtil.isEmptyIgnoreSpace((String) row.get(colName))) {
						segIds.add(segId);
					}
				}
			}

		}

		if (log.isDebugEnabled()) {
			log.info("consumerSegmentIds: " + map);
		}

		return map;
	}

	@Override
	public String getTrantypeDemogMapping(Object builder, RuleType ruleType) throws ServiceException {
		return getTrantypeDemogMapping((Builder) builder, ruleType);
	}

	@Override
	public List getAvailableSegmentPrefixChars(String additionalChar, Integer segmentMultiOrgId) throws ServiceException {
		Map params = new HashMap();
		params.put("segmentMultiOrgId", segmentMultiOrgId);
		Set<String> usedPrefixes = new HashSet<String>(_dao.getAll("getSegmentPrefixes", params, String.class));
		// The caller's own prefix is removed from the used set so it is offered as available
		// again.
		if (!StringUtil.isEmptyIgnoreSpace(additionalChar)) {
			usedPrefixes.remove(additionalChar);
		}

		List availablePrefixChars = new ArrayList();
		// Candidates are checked in the literal's order, so the result keeps that order.
		for(int i = 0; i < "abcdefghijklmnopqstvwxyz0123456789".length(); i++) {
			String chr = "abcdefghijklmnopqstvwxyz0123456789".substring(i, i + 1);
			if (!usedPrefixes.contains(chr)) {
				availablePrefixChars.add(chr);
			}
		}

		return availablePrefixChars;
	}

	@Override
	public Map getUserVariableNamesMap() throws ServiceException {
		Map map = new HashMap();
		List<Map<String, Object>> mappings = _dao.getAll("getUserVariableNamesMapping", map, ITypeLiteral.MAP_SO.refClass());
		Iterator it = mappings.iterator();
		while(it.hasNext()) {
			Map row = (Map) it.next();
			// Both directions go into one uppercased map. A business name equal to some field name
			// overwrites that entry, and a null name throws a NullPointerException.
			String uservarName = ((String) row.get("FIELD_BUSINESSNAME")).toUpperCase();
			String fieldName = ((String) row.get("FIELD_NAME")).toUpperCase();

			map.put(fieldName, uservarName);
			map.put(uservarName, fieldName);
		}

		return map;
	}

	@Override
	public String getUserVariableNamesMapping(LinkedHashMap variables, String tenantMultiOrgNodeKey) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Enter getUserVariableNamesMapping: " + variables);
		}

		SasBuffer sb = new SasBuffer();

		String leftName;

		Set<String> leftNames = new HashSet<String>();

		sb.appendLineEnd("");

		// Each line maps 'key.left' to 'right'. leftNames keeps the first mapping for a left side
		// and drops repeats. For example, key T1, business AMT and field v12 give 'T1.AMT' = 'v12'
		// and 'T1.v12' = 'AMT'.
		String morgDot = tenantMultiOrgNodeKey + ".";

		for (Iterator it = variables.values().iterator(); it.hasNext(); ) {
			SystemVariable var = (SystemVariable) it.next();
			String fieldName = var.getFieldName();
			// Only these field prefixes are cast to UserVariable; any other variable is skipped.
			if (fieldName.startsWith("v") || fieldName.startsWith("i") || fieldName.startsWith("o") || fieldName.startsWith("rua")) {
				UserVariable userVar = (UserVariable) var;
				String uservarName = userVar.getFieldBusinessName();

				leftName = morgDot + uservarName.trim();
				if (!leftNames.contains(leftName)) {
					sb.appendLineEnd("  '" + leftName + "' = '" + fieldName.trim() + "'");
					leftNames.add(leftName);
				}

				leftName = morgDot + fieldName.trim();
				if (!leftNames.contains(leftName)) {
					sb.appendLineEnd("  '" + leftName + "' = '" + uservarName.trim() + "'");
					leftNames.add(leftName);
				}

				List<String> keyFieldNames = userVar.getSegmentKeyFieldNames();
				List<String> keyFieldBusinessNames = userVar.getSegmentKeyFieldNames(true);

				// The two key lists are index-aligned, and only rua key fields are mapped.
				for(int ii = 0; ii < keyFieldNames.size(); ii++) {
					String keyFieldName = keyFieldNames.get(ii);
					if (keyFieldName.startsWith("rua")) {
						String keyFieldBusinessName = keyFieldBusinessNames.get(ii);
						leftName = morgDot + keyFieldBusinessName.trim();
						if (!leftNames.contains(leftName)) {
							sb.appendLineEnd("  '" + leftName + "' = '" + keyFieldName.trim() + "'");
							leftNames.add(leftName);
						}

						leftName = morgDot + keyFieldName.trim();
						if (!leftNames.contains(leftName)) {
							sb.appendLineEnd("  '" + leftName + "' = '" + keyFieldBusinessName.trim() + "'");
							leftNames.add(leftName);
						}
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.info("Exit getUserVariableNamesMapping: " + sb);
		}

		return sb.toString();
	}

	private int getSegmentSpaceHighWaterMark(String segmentAcronym, Integer segmentMultiOrgId) throws SegmentNotAvailableException, ServiceException {
		// Header sizes are keyed by the uppercased first character plus "##"; for example, "u12"
		// looks up "U##".
		String templateAcronym = segmentAcronym.toUpperCase().charAt(0) + ("##");
		Map<String, Integer> m = getSegmentHeaderSizes();

		Integer staticHeaderSize = m.get(templateAcronym);

		if (log.isDebugEnabled()) {
			log.info("Enter getSegmentSpaceHighWaterMark: segmentAcronym=" + segmentAcronym + " userSegmentHeaderSize=" + staticHeaderSize);
		}

		Map params = new HashMap();
		params.put("segmentAcronym", segmentAcronym);
		params.put("segmentMultiOrgId", segmentMultiOrgId);
		List<Map<String, Object>> varList = _dao.getAll("getUsedUserVariables", params, ITypeLiteral.MAP_SO.refClass());

		// With no used variables, the mark is the header size. If the acronym's template has no
		// header entry, unboxing the null throws a NullPointerException.
		int highWaterMark = staticHeaderSize;
		if (varList.size() > 0) {
			// The last row is taken as the furthest-reaching variable, so the result is right only
			// when rows are ordered by position. For example, start 216 and length 24 give 240.
			Map<String, Object> var = varList.get(varList.size() - 1);
			int startPos = ((Number) var.get("FIELD_STARTING_POS")).intValue();
			int length = ((Number) var.get("FIELD_LENGTH")).intValue();
			highWaterMark = startPos + length;
		}

		if (log.isDebugEnabled()) {
			log.info("Exit getSegmentSpaceHighWaterMark: " + highWaterMark);
		}

		return highWaterMark;
	}

	@Override
	public void getDeployableVariables(Map deployableRules, boolean addEverDeployedVariables, Integer segmentMultiOrgId,
			LinkedHashMap<Integer, UserVariable> deployableUserVariables,
			LinkedHashMap<Integer, UserVariable> deployableRuaVariables,
			LinkedHashMap<Integer, SystemVariable> deployableSystemVariables) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("AddEverDeployedVariables: " + addEverDeployedVariables + " segmentMultiOrgId=" + segmentMultiOrgId +
					" DeployableRules:\n" + StringUtils.join(deployableRules, "\r\n"));
		}

		BusinessUnitItem workingBusinessUnit = _authorizationManager.getWorkingBusinessUnitItem();

		Set variableIdSet = new HashSet();

		for (Iterator typeIter = deployableRules.values().iterator(); typeIter.hasNext(); ) {
			List ruleList = (List) typeIter.next();
			for(Iterator ruleIter = ruleList.iterator(); ruleIter.hasNext(); ) {
				RuleItemImpl rule = (RuleItemImpl)ruleIter.next();
				for(Iterator varIter = rule.getUsedVariables().iterator(); varIter.hasNext(); ) {
					RuleVariable ruleVar = (RuleVariable)varIter.next();
					variableIdSet.add(ruleVar.getVariableId());
					if (log.isDebugEnabled()) {
						log.info(" Var in rule " +rule.getBaseRuleId() + ": " + ruleVar.getVariableId());
					}
				}
			}
		}

		if (log.isDebugEnabled()) {
			log.info("Deployable variableIdSet: " + variableIdSet);
		}

		Map<String, Object> params = new HashMap<String, Object>();
		// One params map is reused and changed between queries, so later queries inherit every
		// earlier entry.
		params.put("sortByBuildId", "1");
		params.put("needKeyField", "1");

		// Ever-deployed uses the wildcard. A specific working unit filters to it. Otherwise the
		// wildcard is combined with the caller's permitted unit ids.
		if (addEverDeployedVariables) {
			params.put("businessUnitId", WILDCARD_VALUE);
		} else {
			if (workingBusinessUnit != null && !AuthorizationFilter.WILD_BU_ID.equals(workingBusinessUnit.getBuId())) {
				params.put("businessUnitId", workingBusinessUnit.getBuId());
			} else {
				params.put("businessUnitId", WILDCARD_VALUE);
				params.put("businessUnitIds", _authorizationManager.getBusinessUnitIds());
			}
		}
		params.put("segmentMultiOrgId", segmentMultiOrgId);
		params.put("definer", "I");

		// This query still carries definer "I". Later puts with the same field id replace these
		// entries.
		if (addEverDeployedVariables) {
			params.put("includeEverDeployedVariables", "1");
			List<UserVariable> IxxVariables = _dao.getAll("getPerishableVariable", params, UserVariable.class);
			for(UserVariable var : IxxVariables) {
				deployableUserVariables.put(new Integer(var.getSegmentFieldId()), var);
			}
		}

		// With no rule variables, no system variables are loaded and user variables come only from
		// the ever-deployed query.
		if (variableIdSet.size() > 0) {
			params.put("segmentFieldIds", Arrays.asList(variableIdSet.toArray()));
			params.remove("definer"); // use segment field ids to get variables across definers

			List<UserVariable> userVariables = _dao.getAll("getPerishableVariable", params, UserVariable.class);
			for(UserVariable var : userVariables) {
				deployableUserVariables.put(new Integer(var.getSegmentFieldId()), var);
			}

			List<SystemVariable> systemVariables = _dao.getAll("getSystemVariable", params, SystemVariable.class);
			for(SystemVariable var : systemVariables) {
				deployableSystemVariables.put(new Integer(var.getSegmentFieldId()), var);
			}
		}

		Map<String, AlertType> alertTypes = getAlertTypeInfo(null);

		for(AlertType alertType : alertTypes.values()) {
			String messageKey = alertType.getMessageKey();
			if ((messageKey.startsWith("rua"))) {
				Map parms = new HashMap();
				parms.put("fieldName", messageKey);
				// Looked up by field name alone; a null result throws at getSegmentFieldId. An
				// existing entry for the id is kept.
				UserVariable var = (UserVariable) _dao.get("getPerishableVariable", parms, UserVariable.class);
				int fieldId = var.getSegmentFieldId();
				if (!deployableRuaVariables.containsKey(fieldId)) {
					deployableRuaVariables.put(fieldId, var);
				}
				if (log.isDebugEnabled()) {
					log.info("add deployableAlertEntityKey: " + var);
				}
			}
		}
	}

	@Override
	public List getUserVariableNamesList(boolean getOnlyUsedInTestProd, 
			boolean getOnlyUsedOrDeployedVariables, boolean getOnlyUsedRuas) throws ServiceException {
		Map params = new HashMap();
		if (getOnlyUsedOrDeployedVariables) {
			params.put("usedOrDeployedOnly", "1");
		}

		if (getOnlyUsedInTestProd) {
			params.put("usedOnlyInTestProd", "1");
		}

		if (getOnlyUsedRuas) {
			params.put("onlyUsedRuas", "1");
		}

		List<Map<String, Object>> mappings = _dao.getAll("getUserVariableNamesMapping", params, ITypeLiteral.MAP_SO.refClass());
		return mappings;
	}


	@Override
	public String getPerishableVariableArrayDeclarations(LinkedHashMap deployableVariables,
			boolean useBusinessName, Integer buildId, String tenantMultiOrgNodeKey) throws ServiceException {
		if (log.isDebugEnabled()) {
			log.info("Enter getPerishableVariableArrayDeclarations: deployableVariables=" + StringUtils.toString(deployableVariables) + 
					" useBusinessName=" + useBusinessName + " buildId=" + buildId);
		}

		SasBuffer sb = new SasBuffer();

		// Declarations are emitted in V, I, B order, separated by CRLF, with none after the last.
		sb.append(getPerishableArrayDeclaration(deployableVariables, 'V', useBusinessName, buildId, tenantMultiOrgNodeKey)).append("\r\n");
		sb.append(getPerishableArrayDeclaration(deployableVariables, 'I', useBusinessName, buildId,     tenantMultiOrgNodeKey)).append("\r\n");
		sb.append(getPerishableArrayDeclaration(deployableVariables, 'B', useBusinessName, buildId,  tenantMultiOrgNodeKey));

		return sb.toString();
	}

}
