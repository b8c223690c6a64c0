/*
 * Imports and exports fraud rules as dom4j XML documents. Export asks the repository for the
 * family of rules around the chosen ones, writes each rule's attributes, CDATA text, components,
 * queue, variables and dependency ids under one RuleList root, and serializes the result as UTF-8
 * text. Import first checks the root's export version, then runs ordered passes over all Rule
 * elements: multi-org mapping, variable creation, new base rule ids for hasRuleFired references,
 * and rule type and queue mapping. It then builds, syntax-checks and saves each rule in document
 * order. The passes share instance maps and a RuleImportStatus that gathers per-rule and
 * per-variable results, so one instance holds the state of one run.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.Queue;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.CircularDependencyException;
import com.ralnoro.finserv.creditfraud.rules.RulesConstants;
import com.ralnoro.finserv.creditfraud.rules.SegmentNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.UnsatisfiedDependencyException;
import com.ralnoro.finserv.creditfraud.rules.VariableTypeNotAvailableException;
import com.ralnoro.finserv.creditfraud.rules.domain.BaseRule;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleDependency;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportResult;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleImportStatus;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import com.ralnoro.finserv.creditfraud.rules.domain.UserVariable;
import com.ralnoro.finserv.creditfraud.rules.domain.VariableImportResult;
import com.ralnoro.finserv.creditfraud.rules.domain.Workflow;
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.security.AuthorizationManager;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import com.ralnoro.finserv.creditfraud.webapp.web.AuthorizationFilter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.FlyweightCDATA;

/**
 * The rules and lookup list services come from the app registry in the constructor. The
 * repository, multi-org and authorization services and the note helper arrive only through setters
 * and are dereferenced without null checks, so the setters they need must be called before
 * importRules or exportRules. The maps filled during a run are instance fields and are not cleared
 * between runs.
 */
public class RuleImportExportHelper {
	private final Log log = LogFactory.getLog(getClass().getName());
	/**
	 * Captured once at construction, so the checks that read this field do not see a later change
	 * of log level, whereas importVariable asks the logger directly.
	 */
	private final boolean _isDebug = log.isDebugEnabled();

	private static final String RULE_LIST_ELEM = "RuleList";
	public static final String RULE_ELEM = "Rule";
	public static final String RULE_NAME_ELEM = "name";

	public static final String MSG_API_VERSION_ATTR = "messageAPIVersion";
	public static final String RULE_ID_ATTR = "ruleId";
	private static final String RULE_ALERT_REASON_ELEM = "alertReason";
	private static final String RULE_ALERT_TYPE_ELEM = "alertType";
	public static final String RULE_BASEID_ATTR = "baseRuleId";
	private static final String RULE_VERSION_ATTR = "version";

	private static final String RULE_MULTIORG_ATTR = "multiOrgKey";
	private static final String RULE_MULTIORG_NAME_ATTR = "multiOrgName";
	private static final String RULE_CODE_ELEM = "code";
	private static final String RULE_DESC_ELEM = "desc";
	private static final String RULE_WORKFLOW_ATTR = "workflow";
	public static final String RULE_QUEUE_ATTR = "queue";
	public static final String RULE_TYPE_ATTR = "type";
	private static final String RULE_COMPONENT_ELEM = "component";
	private static final String RULE_COMPONENT_FIELD_ATTR = "componentField";
	private static final String RULE_COMPONENT_VALUE_ATTR = "componentValue";
	private static final String RULE_COMPONENT_DEFAULT_FIELD = "smh_tran_type";
	private static final String RULE_COMPONENT_DEFAULT_VALUE = "TRX";
	/**
	 * Field names whose components getMissingComponents counts in order to build a transaction
	 * acronym from the account type and activity type values.
	 */
	private static final String RULE_COMPONENT_ACTIVITY_TYPE = "smh_activity_type";
	private static final String RULE_COMPONENT_ACCOUNT_TYPE = "smh_acct_type";
	private static final String RULE_COMPONENT_ACTIVITY_DETAIL1 = "smh_activity_detail1";
	private static final String RULE_DEPENDENCY_ELEM = "dependency";

	private static final String RULE_GUIDED_EXPR_ELEM = "expressions";

	private static final String RULE_EXECUTION_ORDER_TYPE = "executionOrderType";
	private static final String RULE_EXECUTION_ORDER_PRIORITY = "executionOrderPriority";

	private static final String RULE_GUIDED_RULE_TYPE = "guidedRuleType";

	public static final String RULESTUDIO_VERSION_ATTR = "applicationVersion";
	public static final String RULES_CATALOG_VERSION_ATTR = "rulesCatalogVersion";
	
	public static final String RULE_TIME_LIMIT = "operationalTimeLimit";

	// Variables
	public static final String VARIABLE_LIST_ELEM = "VariableList";
	public static final String VARIABLE_ELEM = "Variable";
	public static final String VARIABLE_FIELD_DESC_ATTR = "FieldDesc";
	public static final String VARIABLE_FIELD_BUSINESS_NAME_ATTR = "FieldBusinessName";
	public static final String VARIABLE_FIELD_LENGTH_ATTR = "FieldLength";
	public static final String VARIABLE_FIELD_NAME_ATTR = "FieldName";
	public static final String VARIABLE_INITIAL_VALUE_ATTR = "InitialValue";
	public static final String VARIABLE_TYPE_ATTR = "VariableType";

	public static final String VARIABLE_DATA_POP_ATTR = "VariableDataPop";
	public static final String VARIABLE_DATA_MASKING_ATTR = "VariableDataMasking";
	public static final String VARIABLE_FIELD_OFFSET_ATTR = "FieldOffset";
	public static final String VARIABLE_SEGMENT_KEY_FIELD_NAME_ATTR= "SegmentKeyFieldName";
	public static final String VARIABLE_SEGMENT_KEY_FIELD_BUSINESS_NAME_ATTR = "SegmentKeyFieldBusinessName";
	public static final String VARIABLE_SEGMENT_KEY_FIELD_NAMES_ATTR= "SegmentKeyFieldNames";
	public static final String VARIABLE_SEGMENT_KEY_FIELD_BUSINESS_NAMES_ATTR = "SegmentKeyFieldBusinessNames"; 
	
	private static final String XML_SAFE_CNTL_CHARS = "\t\n\r\u0085"; // control chars kept on export besides the ranges 0x20-0x7E and 0xA0 and up

	public static final String RULE_EXPORT_VERSION_ATTR = "ruleExportVersion"; // used to track ruleset version
	public static final String RULE_EXPORT_VERSION_DEFAULT_VALUE = "3.0";	// Version written on export

	private static final String NEWLINE = "\n";
	private Map ruleDependencyMap = new HashMap(); // Keys: ruleIds; values: List of ruleIds
	/**
	 * On import, maps an exported base rule id as captured from hasRuleFired text to the base rule
	 * id newly allocated for it; leading zeros are dropped, so "007" is stored as "7". On export,
	 * maps each exported rule's base rule id to its rule id.
	 */
	private Map<String, Integer> referencedBaseRuleMap = new HashMap<String, Integer>();
	/**
	 * Set by determineRuleMoAssignments to the root multi-org of the working business unit. It is
	 * the fallback node for unknown multi-org names and supplies the tenant id for segment and
	 * variable lookups, so that pass has to run before variables are imported.
	 */
	private MultiOrgNode owningTenantMultiOrg = null;
	/**
	 * Rule type name to RuleType, filled by determineRuleTypeAssignments; on a tenant install
	 * every name is mapped to the "Authorization" type.
	 */
	Map<String, RuleType> ruleTypeMap = new HashMap<String, RuleType>(); 
	Map<String, List<String>> transactionComponentMap = null;

	private RuleRepositoryService _repositoryService;
	private MultiOrgService _multiOrgService;
	private AuthorizationManager _authorizationManager;
	private RulesService _rulesService;
	private LookupListService _lookupListService;
	private NoteHelper noteHelper;
	private ConfigurationService _configurationService;
	// resourceBundleUtil for getting resource bundle
	protected ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	// flag for the version of the imported rules; needs to be in support for migration to work
	public String ruleExportVersionImported;
	public String migrationRuleImportInd; //Flag to help determine if migration is in effect
	public Locale locale;
	
	/**
	 * Fetched per import for the working business unit and handed to the repository's duplicate
	 * search and transaction type creation.
	 */
	Map<Integer, List<Integer>> transactionDefinitionDictionary;
	TransactionDefinition defaultTransactionType;
	/**
	 * Target business unit of the running import, set by importRules before any pass that reads
	 * it.
	 */
	BusinessUnitItem workingBusinessUnitItem;
	Map legalVarByRuleType = new HashMap();
	List legalLookupListList;											// needs to be in support for syntax checker
	Map<String, MultiOrgNode> multiOrgMap = new HashMap<String, MultiOrgNode>();  			// keyed on multiOrg tree name (which isn't necessarily multiOrgKey)
	/**
	 * Business unit ids the current user may access; isVariablePresent uses them to tell a clash
	 * in a visible business unit from one in a hidden business unit.
	 */
	List<Long> accessibleBuisnessUnitIds;
	Map<String, Map> queueMap = new HashMap<String, Map>();   // maps queue name to a map with queueId and queueName
	Map selectorMaps;
	RuleImportStatus results;
	
	
	/**
	 * The migration indicator is read once here; isSupportedImportVersion compares it with "1" to
	 * decide whether version-less exports are accepted.
	 */
	RuleImportExportHelper(Locale locale) {
		_rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
		_lookupListService = (LookupListService)AppRegistryFactory.getAppRegistry().getBean("lookupListService");
		this.locale = locale;
		migrationRuleImportInd = _rulesService.getMigrationRuleImportInd();
	}
	
	public void setConfigurationService(ConfigurationService configurationService) {
		this._configurationService = configurationService;
	}
	
	public void setMultiOrgService(MultiOrgService multiOrgService) {
		this._multiOrgService = multiOrgService;
	}
	
	public void setAuthorizationManager(AuthorizationManager manager) {
		this._authorizationManager = manager;
	}	
	
	public void setRulesRepositoryService(RuleRepositoryService rulesRepositoryService) {
		this._repositoryService = rulesRepositoryService;
	}
	
	public void setNoteHelper(NoteHelper noteHelper) {
		this.noteHelper = noteHelper;
	}

	
	/**
	 * Stores the root's trimmed ruleExportVersion in ruleExportVersionImported, with a missing or
	 * empty value becoming "0". It accepts only "3.0", or "0" when the migration indicator is "1".
	 * For example "2.5" is refused, and an export with no version is refused when the indicator is
	 * "0". importRule later uses the stored value to choose between the two processing paths, so
	 * this must run before any rule is built.
	 */
	boolean isSupportedImportVersion(Document importDocument) {
		// Rule list
		Element ruleListElem = importDocument.getRootElement();
		List<Element> ruleElemList = ruleListElem.elements(RULE_ELEM);		
		
		// Get RS version 
		this.ruleExportVersionImported = getAttributeValue(ruleListElem,RULE_EXPORT_VERSION_ATTR); 

		
		// RS v3.0 get first crack, followed by v2.X 'migration levels'
		if(StringUtils.isEmpty(ruleExportVersionImported)) {
			this.ruleExportVersionImported = "0";
		}
		
		if(ruleExportVersionImported.equals(RULE_EXPORT_VERSION_DEFAULT_VALUE)) {
			return true;
		}else if(ruleExportVersionImported.equals("0") && (migrationRuleImportInd.equals("1"))) {
			//2.X -- we are migrating to tenant or singletenant with migration mode on --still support this mode
			// Can similarly add other supportable versions here
			return true;	
		}else {
			return false;
		}
	}

	
	/**
	 * Sets are created on first use per key and keep insertion order, so each distinct message is
	 * kept once, in the order it first arrived.
	 */
	private void addImportMessage(Map<String, Set<String>> messageMap, String key, String message) {
		Set<String> messageSet = messageMap.get(key);

		if (null == messageSet) {
			messageMap.put(key, messageSet = new LinkedHashSet<String>());
		}

		if (!messageSet.contains(message)) {
			messageSet.add(message);
		}
	}
	


	/**
	 * Returns false for null or empty names and true for names starting with "_u_", without any
	 * lookup. Otherwise the character at index 1 is the segment prefix, so a name like "xq_amount"
	 * looks up segment "q" for the tenant. Lookups are cached in the caller's map, null results
	 * included, because containsKey is checked rather than the value. A missing segment is
	 * therefore queried once per import, not once per variable.
	 */
	boolean isContainingSegmentPresent(String businessName, Map<String, UserSegment>segments)
			throws ServiceException, OptimisticLockException, SegmentNotAvailableException {

		if ( null == businessName || businessName.isEmpty() ) {
			return false;
		} else if ( businessName.startsWith("_u_") ) {
			return true;
		}
		
		String prefixChar = businessName.substring(1,2);
		UserSegment segment = null;

		// First check to see if we have already found the segment;
		if (!segments.containsKey(prefixChar)) {
			UserSegment s = _rulesService.getSegment(owningTenantMultiOrg.getId(),prefixChar,null);
			segments.put(prefixChar, s);
		}
		segment = segments.get(prefixChar);
		return !(null == segment);
	}

	/**
	 * Looks up a variable with this business name in the tenant and, when one exists, classifies
	 * the clash from the first match. No business unit, or the working business unit, counts as
	 * this business unit; a business unit in accessibleBuisnessUnitIds is reported by name; any
	 * other counts as not accessible. It returns true for every clash so the caller skips the
	 * variable; the result object carries the reason.
	 */
	boolean isVariablePresent(String businessName, String dataType, String dataTypeLength, VariableImportResult variableImportResult) {
		List<UserVariable> existingVariables = _rulesService.getPerishableVariable(owningTenantMultiOrg.getId(), businessName);
		if ( null != existingVariables && !existingVariables.isEmpty() ) {
			UserVariable dupVar = existingVariables.get(0);
			Long dupVarBusinessUnitId = dupVar.getBusinessUnitId();
			Long workingBusinessUnitId = workingBusinessUnitItem.getBuId();
			if (null == dupVarBusinessUnitId) {
				variableImportResult.errorAlreadyExistsInThisBu();
			} else if (dupVarBusinessUnitId.longValue() == workingBusinessUnitId.longValue()) {
				variableImportResult.errorAlreadyExistsInThisBu();
			} else if (accessibleBuisnessUnitIds.contains(dupVarBusinessUnitId)) {
				variableImportResult.errorAlreadyExistsInAnotherBu(dupVar.getBusinessUnitName());
			} else {
				variableImportResult.errorAlreadyExistsInNonAccessibleBu();
			}
			return true;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	boolean isSegmentKeyEqual(Element variableElem, UserSegment segment, VariableImportResult variableImportResult) {

		String existingSegmentKeyFieldBusinessNames = segment.getSegmentKeyFieldNames(" ",true);

		String originalSegmentKeyFieldBusinessNames = getAttributeValue(variableElem,VARIABLE_SEGMENT_KEY_FIELD_BUSINESS_NAMES_ATTR);
		boolean mismatch;

		if (null != originalSegmentKeyFieldBusinessNames) {
			mismatch = !originalSegmentKeyFieldBusinessNames.trim().equals(existingSegmentKeyFieldBusinessNames);
		} else { // Older exports carry a single key field name
			originalSegmentKeyFieldBusinessNames = getAttributeValue(variableElem,VARIABLE_SEGMENT_KEY_FIELD_NAME_ATTR);
			mismatch = !originalSegmentKeyFieldBusinessNames.equals(existingSegmentKeyFieldBusinessNames);

			String incomingSegmentKeyFieldBusinessName = getAttributeValue(variableElem,VARIABLE_SEGMENT_KEY_FIELD_BUSINESS_NAME_ATTR);
			if (!existingSegmentKeyFieldBusinessNames.equals(incomingSegmentKeyFieldBusinessName)
					&& incomingSegmentKeyFieldBusinessName.substring(0, 3).equals("rua")) {
				mismatch=true;
			}
		}

		if (mismatch) {
			if (StringUtils.isEmpty(originalSegmentKeyFieldBusinessNames)) {
				variableImportResult.ErrorExpectingVxxSegment(segment);
			} else {
				variableImportResult.errorKeyDifference(segment,originalSegmentKeyFieldBusinessNames,existingSegmentKeyFieldBusinessNames);
			}
		}

		return !mismatch;
	}
	
	/**
	 * Gets the names of all variables occupying space at the given location in this client segment.
	 */
	Set<String> getVariablesAtLocation(UserVariable variable, UserSegment segment, Integer staticHeaderSize) {
		Set<String> collidingFieldNames = new HashSet<String>();
		
		
		// If this variable hasn't been assigned a start position, it can't collide with anything.
		if ( null == variable.getFieldStartingPos() ) {
			return collidingFieldNames;
		}
		
		LinkedHashMap<Integer,Map<String,Object>> variableMap = new LinkedHashMap<Integer,Map<String,Object>>();

		String definer = segment.getSegmentAcronym().substring(0,1);


		// getBucketUsage also fills variableMap, keyed by field offset, with each existing field's
		// FIELD_LENGTH and FIELD_BUSINESSNAME, which the overlap test below reads. The first
		// letter of the segment acronym is passed as the definer.
		boolean [] buckets = _rulesService.getBucketUsage(segment, staticHeaderSize, 0, 0, definer,variableMap);

		
		// Find the starting byte the variable is requesting. Assume it is already on an 8 byte boundary

 
		int incomingBucket = (variable.getFieldStartingPos() - staticHeaderSize)/8;
		// Buckets are counted in 8-byte steps from the end of the static header, with the end
		// rounded up. With a header of 16, a start of 40 and a length of 12, incomingBucket =
		// (40-16)/8 = 3 and incomingBuckets = (40-16+12+7)/8 - 3 = 5 - 3 = 2, so buckets 3 and 4
		// are checked. Indexes past the end of the buckets array are not checked.
		int incomingBuckets = (variable.getFieldStartingPos() - staticHeaderSize + variable.getFieldLength() + 7)/8 - incomingBucket;
		
		// Check to see if any existing field exists at this location
		for ( int i=incomingBucket;i<incomingBucket+incomingBuckets && i<buckets.length;i++) { 
			
			// Only the first occupied bucket starts the scan. The scan compares every existing
			// field with the whole requested range, so the break that follows loses nothing.
			if (buckets[i]) {
				
				for (Integer existingFieldOffset : variableMap.keySet() ) {
					Map<String, Object> r=variableMap.get(existingFieldOffset);
					int existingFieldLength = ((Number)r.get("FIELD_LENGTH")).intValue();
					
					// Covers three overlap cases: the existing field starts inside the new range,
					// ends inside it, or encloses it. For a new range [40,52), a field at 48 of
					// length 8 starts inside it and collides. A field at 32 of length 8 ends at 40
					// and does not collide.
					if (    ( existingFieldOffset >= variable.getFieldStartingPos()
							&& existingFieldOffset < (variable.getFieldStartingPos() + variable.getFieldLength()) ) ||
							( (existingFieldOffset+existingFieldLength) > variable.getFieldStartingPos()
							&& (existingFieldOffset+existingFieldLength) <= (variable.getFieldStartingPos() + variable.getFieldLength()) ) ||
							( existingFieldOffset <= variable.getFieldStartingPos()
							&& (existingFieldOffset+existingFieldLength) > (variable.getFieldStartingPos() + variable.getFieldLength()) ) ) {
						
						collidingFieldNames.add((String) r.get("FIELD_BUSINESSNAME"));
					}
				}
				break;
			}
		}
		
		return collidingFieldNames;
	}

	
	/**
	 * Checks to see if there is space available for this import variable
	 * in this client segment.
	 */
	private boolean isClientVariableLocationAvailable(UserVariable variable, UserSegment segment,  VariableImportResult variableImportResult, Integer staticHeaderSize ) {
		// Check to see if there is space available, and get a list of existing variables in the way so we can report them
		Set<String> collidingFieldNames = getVariablesAtLocation( variable, segment, staticHeaderSize );
		// Any colliding name is reported on the result, and false tells the caller to drop the
		// variable.
		if ( null != collidingFieldNames && !collidingFieldNames.isEmpty() ) {
			variableImportResult.errorClientInputVariabeCollision(collidingFieldNames);
			return false;
		} 
		return true;
	}
	
	/**
	 * Accepts either a VariableList element itself or an element holding one, and returns quietly
	 * when neither is found. Each variable goes through these steps in order: duplicate-name skip,
	 * segment presence, existing-variable clash, "_u_" rejection, key checks for Vxx and client
	 * segments, mask and data-pop warnings, then creation. A rejection is recorded on the
	 * variable's result and ends that variable with continue. The result is added to the status at
	 * the start of the next iteration or after the loop.
	 */
	private void importVariable(Element parent, Map<String, UserSegment> segments, List alreadySeen, Set<String> dataPops, Set<String> dataMasks) {
			// Variable list
			Element variableElemList =  parent.getName().equals(VARIABLE_LIST_ELEM) ? parent : parent.element(VARIABLE_LIST_ELEM); 
			
			if (variableElemList == null ) {
				return;
			}
				
			Map<String, Integer > segmentHeaderSizes = _rulesService.getSegmentHeaderSizes();

			
			List<Element> variableElements = variableElemList.elements(VARIABLE_ELEM);
			results.setNumberVariablesImporting(variableElements.size());
		
			VariableImportResult variableImportResult = null;
			
			// Loop on each variable for this rule
			for (Element variableElem : variableElements) {

				if (null != variableImportResult) {
					results.addVariableImportResult(variableImportResult);
				}
				// Bail if we have already seen this variable being imported.
				String businessName = getAttributeValue(variableElem,VARIABLE_FIELD_BUSINESS_NAME_ATTR);
				// alreadySeen is shared across all calls of one import, so a variable exported
				// under several rules is handled only at its first occurrence.
				if (alreadySeen.contains(businessName)) {
					continue;
				} else {
					alreadySeen.add(businessName);
				}
				
				String dataType = getAttributeValue(variableElem,VARIABLE_TYPE_ATTR);
				String dataTypeLength = getAttributeValue(variableElem,VARIABLE_FIELD_LENGTH_ATTR);
				String prefixChar = businessName.substring(1,2);

				boolean isRua = null != businessName && businessName.startsWith("_u_");
				// The field length is parsed here, outside the try, so a non-numeric length throws
				// NumberFormatException out of the whole import instead of being recorded on this
				// variable.
				variableImportResult = results.createVariableImportResult(businessName,dataType,Integer.parseInt(dataTypeLength));

				// Catching Throwable keeps one failing variable from stopping the rest. Any
				// failure, including the ServiceException raised when the engine lookup fails, is
				// recorded as an unexpected error and the loop moves on.
				try {
					// Do we have a segment
					if ( !isContainingSegmentPresent( businessName, segments ) ) {
						variableImportResult.errorMissingSegment(prefixChar);
						
						continue;
					}
							
					// Skip variables we already have.
					if (isVariablePresent(businessName,dataType,dataTypeLength,variableImportResult)) {
						continue;
					}

					// A "_u_" name passes the segment check without a lookup, so it reaches this
					// point only when no variable of that name exists, and it is then refused.
					if (isRua) {
						variableImportResult.errorRuaVariable();
						continue;
					} else {
						// Continue to import this new variable
					
						// Now create the variable
						UserSegment segment = segments.get(prefixChar);

						// Header sizes are keyed by a template acronym made of the upper-cased
						// first letter of the segment acronym followed by "##", so an acronym
						// beginning with "k" uses the entry "K##".
						String templateAcronym = segment.getSegmentAcronym().toUpperCase().charAt(0) + "##";
						Integer staticHeaderSize = segmentHeaderSizes.get(templateAcronym);

						UserVariable newVariable = new UserVariable();
						newVariable.setFieldBusinessName(businessName);
						newVariable.setDesc(getAttributeValue(variableElem,VARIABLE_FIELD_DESC_ATTR));
						newVariable.setInitialValue(getAttributeValue(variableElem,VARIABLE_INITIAL_VALUE_ATTR));
						newVariable.setVariableType(getAttributeValue(variableElem,VARIABLE_TYPE_ATTR));
						newVariable.setFieldLength(Integer.parseInt(getAttributeValue(variableElem,VARIABLE_FIELD_LENGTH_ATTR)));
						// Stays null unless a client segment supplies the exported offset below;
						// with no starting position the collision check finds nothing.
						newVariable.setFieldStartingPos(null); // default
						
						if ( segment.isVxxSegment() ) {
							if ( !isSegmentKeyEqual(variableElem,segment,variableImportResult) ) {
								continue;
							}
						}
						// Client segment variables must come from an export without key field
						// names. Only then is the exported offset reused and checked for overlap
						// with existing fields.
						if (segment.isClientSegment()) {
							String originalKey = getAttributeValue(variableElem,VARIABLE_SEGMENT_KEY_FIELD_BUSINESS_NAMES_ATTR);
							
							if ( null == originalKey || originalKey.isEmpty() ) {
								String originalOffsetStr = getAttributeValue(variableElem,VARIABLE_FIELD_OFFSET_ATTR);
								if (null != originalOffsetStr) {
									// if the original offset is not null
									int incomingOffset = Integer.parseInt(originalOffsetStr);
									newVariable.setFieldStartingPos(incomingOffset);
								}

								if (!isClientVariableLocationAvailable(newVariable, segment, variableImportResult, staticHeaderSize)) {
									continue;
								}
							} else {
								variableImportResult.errorExpectingClientSegment(segment);
								continue;
							}
						} 

						// Unrecognized masks and data-pop values only produce warnings; the value
						// is still stored on the variable.
						String fieldMask = getAttributeValue(variableElem,VARIABLE_DATA_MASKING_ATTR);
						if ( null != fieldMask && !_rulesService.isValidFieldMask(fieldMask,dataMasks) ) {
							variableImportResult.warnUnrecognizedDatamask(fieldMask);
						}
						newVariable.setMaskingType(fieldMask);
						
						String fieldDataPop = getAttributeValue(variableElem,VARIABLE_DATA_POP_ATTR);
						if ( null != fieldDataPop && !_rulesService.isValidFieldDataPop(fieldDataPop,dataPops) ) {
							variableImportResult.warnUnrecognizedDataPop(fieldDataPop);
						}
						newVariable.setDataPopValue(fieldDataPop);
						
						//call the right method depending on database type
						String engine;
						try {
							engine = _rulesService.getSasAccessEngineName(
							                          RulesConstants.TransactionSource.SOR).toLowerCase();
						} catch (Exception e) {
							String msg = "Unable to lookup database product name for SAS engine name in " +
							             RulesConstants.TransactionSource.SOR.toString();
							log.error(msg + ": " + e.getMessage());
							throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleService.lookupProductNameFailed.fmt.txt",
							                                             new String[] { RulesConstants.TransactionSource.SOR.toString() }), e);
						}
						// The engine name chooses between addVariable and createVariable on the
						// rules service; both receive the segment, the variable and the locale.
						try {
							if ("postgres".equalsIgnoreCase(engine)) {
									_rulesService.addVariable(segment, newVariable, locale);							    
							} else {
									_rulesService.createVariable(segment, newVariable, locale);
		    				}
						
						} catch (VariableTypeNotAvailableException e) {
							if (e.getExeedsMaxOfAllSegments()) {
								variableImportResult.errorAllSegOutOfBounds(segment, e.getNewSegmentSize(), e.getOtherSegmentsTotalLength(), e.getMaxAllSegmentsLength());
								continue;
							} else  if (e.getExceedMaxOfThisSegment()) {
								variableImportResult.errorThisSegOutOfBounds(segment);
								continue;
							}
						}
						if (log.isDebugEnabled())
							log.info("Variable added for import " + newVariable.getName() + ": " + newVariable);
					}
				} catch (Throwable th) {
					variableImportResult.errorUnexpectedException();

					String msg = "Error preparing " + businessName + " for import: " + th.getMessage() + " " + th;
					log.error(msg);
					th.printStackTrace();
				}
			}
			
			if ( null != variableImportResult ) {
				results.addVariableImportResult(variableImportResult);
			}
	}
	/**
	 * Imports the root's own VariableList first, then each rule's. The calls share the segment
	 * cache and the seen-name list, so a segment is looked up at most once and a variable
	 * attempted at most once per import.
	 */
	private void importVariables(Element rootListElem) {

		Map<String, UserSegment> UserSegments = new HashMap<String, UserSegment>();
		Set<String> dataPops = new HashSet<String>();
		Set<String> dataMasks = new HashSet<String>();
		List<String> alreadySeen = new ArrayList<String>();
		
		importVariable(rootListElem, UserSegments, alreadySeen, dataMasks, dataPops);
		List<Element> ruleElemList = rootListElem.elements(RULE_ELEM);

		for(Element element : ruleElemList) {
			importVariable(element, UserSegments, alreadySeen, dataMasks, dataPops);
		}
	}
	
	/**
	 * Scans every rule's code before any rule is built. The pattern accepts "hasRuleFired",
	 * optional spaces, "(", an optional "#", an optional one-character prefix from its class,
	 * leading zeros and then the captured digits, so "hasRuleFired(#a0012)" captures "12". Each
	 * match allocates a new base rule and maps the captured id to it. An id matched again
	 * allocates another base rule, and the map keeps the last one.
	 */
	void determineHasRuleFiredReferences(List<Element> ruleElemList)
			throws ServiceException {
		
		// match the rule code
		Pattern pattern = Pattern.compile("hasRuleFired\\s*\\(\\s*[#]?[a|v|q]?[0]*([0-9]+)\\s*\\)?", Pattern.CASE_INSENSITIVE);
		for (Element ruleElement: ruleElemList) {
			Element ruleCodeElem = ruleElement.element(RULE_CODE_ELEM);
			String code = ruleCodeElem.getText();
			if (StringUtil.isEmptyIgnoreSpace(code)) {
				continue;
			}
			//match "hasRuleFired" and get ruleId from the parentheses
			Matcher m = pattern.matcher(code);
			@SuppressWarnings("unused")
			List<String[]> ruleMatchList = new ArrayList<String[]>();
			while (m.find()) {
				String exportedBaseRuleId = m.group(1);
				// Always create a new baseRuleId for each referenced exported id.
				BaseRule baseRule = _repositoryService.addBaseRule();
				referencedBaseRuleMap.put(exportedBaseRuleId, baseRule.getId());
			}
		}
	}
	
	/**
	 * Collects every match with its start offset before rewriting, then replaces each match in
	 * place while shift carries the running length change. Take "hasRuleFired(12) and
	 * hasRuleFired(7)" with 12 mapped to 1045 and 7 to 88: the first match grows by 2 characters,
	 * so the second, found at offset 21, is rewritten at 23. Each mapped reference adds "#" plus
	 * its new id to a set, which then replaces the rule's dependencies. Unmapped references stay
	 * as written and add nothing.
	 */
	void resolveHasRuleFiredReferences(String exportedRuleId, RuleItemImpl rule) {
		
		Pattern pattern = Pattern.compile("hasRuleFired\\s*\\(\\s*[#]?[a|v|q]?[0]*([0-9]+)\\s*\\)?", Pattern.CASE_INSENSITIVE);

		String code = rule.getCode();
		if (StringUtil.isEmptyIgnoreSpace(code)) {
			return;
		}
		
		//match "hasRuleFired" and get ruleId from the parentheses
		Matcher m = pattern.matcher(code);
		List<String[]> hasFiredList = new ArrayList<String[]>();  
		while(m.find()) {
			String group = m.group();
			String group1 = m.group(1);
			hasFiredList.add(new String[] {group, group1, String.valueOf(m.start())});
		}

		Set dependencies = new HashSet();
		// grows or shrinks as earlier references are rewritten with ids of another length
		int shift = 0;
		for( String[] hasFiredMatch : hasFiredList ) {
			String hasFiredStr = hasFiredMatch[0];
			String hasFiredBaseRuleId = hasFiredMatch[1];
			
			Integer baseRuleId = referencedBaseRuleMap.get(hasFiredBaseRuleId);
			// If the baseRuleId is found, then we replace the hasFiredStr in code with the new baseRuleId
			if (baseRuleId != null) {
				// replaceFirst swaps the first occurrence of the captured digits inside the
				// matched text, so leading zeros before them stay: "hasRuleFired(#a0012)" with 12
				// mapped to 1045 becomes "hasRuleFired(#a001045)".
				String modifiedHasFiredStr = hasFiredStr.replaceFirst(hasFiredMatch[1], baseRuleId.toString());
				// Each match is rewritten at its own position in the code, so text produced by an
				// earlier rewrite is never matched again.
				int at = Integer.parseInt(hasFiredMatch[2]) + shift;
				code = code.substring(0, at) + modifiedHasFiredStr + code.substring(at + hasFiredStr.length());
				shift += modifiedHasFiredStr.length() - hasFiredStr.length();
				dependencies.add("#"+baseRuleId);
				
				if (_isDebug) {
					log.info("Old baseRuleId="+exportedRuleId+" has preReq="+hasFiredBaseRuleId
						+ ", new baseRuleId="+rule.getBaseRuleId()+" has preReq="+baseRuleId);
				}
			}
		}
		
		rule.setCode(code);
		rule.setRuleDependenciesFromIds(new ArrayList<String>(dependencies));
	}
	
	/**
	 * Creates the item first, then runs the syntax checker over it with this import's lookup
	 * lists, multi-org nodes and legal variables. It copies the used and changed variable ids
	 * (space-joined), lookup lists, actions and the exit-remaining-rules flag onto the rule, then
	 * saves it. The import warnings become %RUL_WARN lines that are prepended only after the
	 * check, so the checker never sees them, and the final save persists the prefixed code.
	 */
	void saveImportedRule(RuleItemImpl rule,RuleImportResult ruleImportResult)  throws ServiceException, OptimisticLockException  {
		
		_repositoryService.createItem(rule);

		// Syntax Check and assign the items used 
		List<MultiOrgNode> multiOrgNodeList = new ArrayList<MultiOrgNode>();
		multiOrgNodeList.addAll(multiOrgMap.values());
		RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, false);
		checker.setCheckoutUser(rule.getCheckoutUser());
		checker.setLegalLookupListList(legalLookupListList);
		checker.setMultiOrgDictionary(multiOrgNodeList);
		checker.setLegalVarByRuleType(legalVarByRuleType);
		checker.check();

		// Only the error and warning counts are reported
		ruleImportResult.setSyntaxResults(checker.getErrorCount(), checker.getWarningCount());		
		String usedVariableIds = StringUtils.join(checker.getUsedVariableIds()," ");
		String changedVariableIds = StringUtils.join(checker.getChangedVariableIds()," ");

		rule.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);

		rule.setUsedLookupLists(checker.getLookupListUsed());
		
		//Determine if uses exit remaining rules action
		rule.setActionExitRules(checker.hasExitRemainingRules()?Boolean.TRUE:Boolean.FALSE) ;
		
		rule.setUsedActions(new ArrayList<Long>(checker.getActionsUsed()));
		rule.setChecker(checker);
	
		//Save the warnings in the rule code preamble
		String WarningPreambleCode = getFormattedWarnings(ruleImportResult.getImportMessagesForRuleCode());
		
		rule.setCode(WarningPreambleCode + rule.getCode());
		

		_repositoryService.saveItem(rule);

	}
	
	/**
	 * Loads every rule type by name. On a tenant install each name is then remapped to the
	 * "Authorization" type, so importRule reports a type change for every rule whose exported type
	 * had another name.
	 */
	private void determineRuleTypeAssignments(List<Element> ruleElemList) throws ServiceException {
		
		
		// Read our exported list of legal ruleTypes
		for (RuleType ruleType : _rulesService.getRuleTypes()) {
			ruleTypeMap.put(ruleType.getName(), ruleType);
		}

		// If we are in multi-org, enforce the additional limitation of
		// a single type of rule (default="Authorization") in the a multi
		// org instance.
		if (_multiOrgService.getIsTenantInstall()) {

			// If were in multi-org, all rule types will now register "Authorization"
			RuleType auth = ruleTypeMap.get("Authorization");

			for (RuleType ruleType : ruleTypeMap.values()) {
				ruleTypeMap.put(ruleType.getName(), auth);
			}

			for (Element ruleElement : ruleElemList) {				
				String ruleTypeName = getAttributeValue(ruleElement,RULE_TYPE_ATTR);
				RuleType ruleType = ruleTypeMap.get(ruleTypeName);
			}
		}
	}
	
	/**
	 * Replaces the status object, rejects unsupported versions, and throws when the working
	 * business unit is the wildcard id. The passes run in a fixed order: multi-org mapping sets
	 * the tenant node that variable import needs, hasRuleFired scanning allocates the base rule
	 * ids that importRule reads, and the rule type and queue maps are filled before the first rule
	 * is built. Rules are then imported one by one in document order, and the status builds its
	 * messages in the given locale.
	 */
	RuleImportStatus importRules(Document importDocument,
			BusinessUnitItem workingBusinessUnitItem, Locale locale) throws ServiceException, OptimisticLockException {
		this.results = new RuleImportStatus();
		

		// Rule list
		Element ruleListElem = importDocument.getRootElement();
		List<Element> ruleElemList = ruleListElem.elements(RULE_ELEM);		
		
		// Check for unsupported version
		if(!isSupportedImportVersion(importDocument)) {
			results.errorUnsupportedVersion(ruleExportVersionImported);
			return this.results;
		}
				
		transactionDefinitionDictionary = _repositoryService.getTransactionTypeDictionary(workingBusinessUnitItem.getBuId());
		 
		if (AuthorizationFilter.WILD_BU_ID.equals(workingBusinessUnitItem.getBuId())) { // Attempting to write to "no" business unit
			throw new ServiceException(new ResourceEntry("rules.ruleBuildAction.noBusinessUnit.txt"));
		}
		

		// Get importer context
		this.workingBusinessUnitItem = workingBusinessUnitItem;
		this.accessibleBuisnessUnitIds = _authorizationManager.getBusinessUnitIds();
		
		// Needed by Syntax checker.
		this.legalLookupListList = _lookupListService.getRecognizedLookupListList();
		this.selectorMaps = SasEditorServiceImpl.getStaticSelectorMaps(workingBusinessUnitItem.getBuId());

		determineRuleMoAssignments(ruleElemList);
		importVariables(ruleListElem);
		determineHasRuleFiredReferences(ruleElemList);
		determineRuleTypeAssignments(ruleElemList);
		determineQueueAssignments(ruleElemList);
		
		results.setNumberRulesImporting(ruleElemList.size());
		
		for (Element ruleElement : ruleElemList) {
			importRule(ruleElement);
		}	
		
		results.createMessages(locale);

		return results;
	}	
	

	/**
	 * Builds one rule from its element in a fixed order: name and new base rule id, time limit,
	 * multi-org, queue, rule type, description and alert reason, dependencies, execution order,
	 * guided expression, version-specific components and code, hasRuleFired remapping, then save
	 * and note. Each difference from the exported values is recorded on the rule's result, which
	 * is added to the status only after the save returns. The name, description and code elements
	 * and the rule type attribute are read without null checks.
	 */
	private RuleItem importRule(Element ruleElem) throws ServiceException, OptimisticLockException {
		List<Component> componentList = new ArrayList<Component>();

		Integer defaultTransactionTypeId = 0;
		String exportedBaseRuleVersion = getAttributeValue(ruleElem, RULE_VERSION_ATTR);
		String exportedRuleId = getAttributeValue(ruleElem, RULE_ID_ATTR);
		RuleItemImpl rule = new RuleItemImpl();

		rule.setBusinessUnitItem(workingBusinessUnitItem);
		rule.setBusinessUnitId(workingBusinessUnitItem.getBuId());

		// These attributes will never change for an import
		Element ruleNameElem = ruleElem.element(RULE_NAME_ELEM);		
		String ruleName = (ruleNameElem.getText());
		rule.setName(ruleName);

		//Assign the new baseRuleId mapped from the exported baseRuleId
		String exportedBaseRuleId = getAttributeValue(ruleElem, RULE_BASEID_ATTR);
		// The new base rule id comes only from the hasRuleFired pass, so a rule whose id is never
		// referenced in any rule's code gets a null base rule id here.
		Integer baseRuleId = referencedBaseRuleMap.get(exportedBaseRuleId);
		rule.setBaseRuleId(baseRuleId);		

		// Make a result for this rule.
		RuleImportResult ruleImportResult = results.createRuleImportResult(ruleName);

		// Operational rules
		String timeLimitStr = getAttributeValue(ruleElem, RULE_TIME_LIMIT);
		if (!StringUtils.isEmpty(timeLimitStr)) {
			rule.setOperationalTimeLimit(Integer.valueOf(timeLimitStr));
		}

		// Multi-org assignment
		String originalMoName = getRuleMultiOrgKeyName(ruleElem);
		// The multi-org pass stores a node for every distinct exported name, so this lookup finds
		// one. A change is reported when the node's name differs from the exported name, e.g. when
		// an unknown name fell back to the tenant root.
		MultiOrgNode ruleMultiOrg = multiOrgMap.get(originalMoName);
		rule.setMultiOrgNode(ruleMultiOrg);
		rule.setMultiOrgNodeId(ruleMultiOrg.getId());
		if (!originalMoName.equals(ruleMultiOrg.getName())) {
			ruleImportResult.changeMultiOrgAssignment(originalMoName,ruleMultiOrg.getName());
		}
		// Queue --
		String originalQName = getRuleQueueName(ruleElem);
		// An empty queue name leaves the queue unset. A mapped name sets the queue id and reports
		// a rename when the mapped queue's name differs. A name that could not be mapped clears
		// the queue and reports a change to an empty name.
		if (!"".equals(originalQName)) {
			Map ruleQueue = queueMap.get(originalQName);
			if (ruleQueue != null) {
				Integer queueId = new Integer(ruleQueue.get("QUEUE_ID").toString());
				rule.setQueueId(queueId);
				if (!originalQName.equals(ruleQueue.get("QUEUE_NAME"))) {
					ruleImportResult.changeQueueAssignment(originalQName,ruleQueue.get("QUEUE_NAME").toString());
				}
			}else {
				rule.setQueueId(null);
				ruleImportResult.changeQueueAssignment(originalQName,"");
			}
		}	
		
		
		// rule type --	
		String originalRuleTypeName = getAttributeValue(ruleElem,RULE_TYPE_ATTR) ;
		RuleType ruleType = ruleTypeMap.get(originalRuleTypeName);
		rule.setRuleType(ruleType);
		// The names differ on tenant installs, where every type becomes "Authorization".
		if ( !originalRuleTypeName.equals(ruleType.getName()) ) {
			ruleImportResult.changeRuleType();
		}

		ruleImportResult.type = ruleType.getName();
		
		Element ruleDescElem = ruleElem.element(RULE_DESC_ELEM);		
		String ruleDesc = (ruleDescElem.getText());
		rule.setDescription(ruleDesc);
		

		// Alert reasons are read only for exported type names starting with "Queue" or
		// "Authorization"; for those the element must be present.
		if (originalRuleTypeName.startsWith("Queue") || originalRuleTypeName.startsWith("Authorization")) {
			Element ruleAlertReasonElem = ruleElem.element(RULE_ALERT_REASON_ELEM);
			String alertReason = ruleAlertReasonElem.getText();
			rule.setAlertReason(alertReason);
		}

		// Make a list of the ruleIds we depend on
		List dependencyElemList = ruleElem.elements(RULE_DEPENDENCY_ELEM);
		List dependencyList = new ArrayList();
		for (Iterator depIter = dependencyElemList.iterator();depIter.hasNext();) {
			Element dependencyElem = (Element)depIter.next();
			String dependentRuleId = getAttributeValue(dependencyElem, RULE_ID_ATTR);
			dependencyList.add(dependentRuleId);
		}
		// Only rules with at least one dependency get an entry, keyed by the exported rule id.
		if (!dependencyList.isEmpty()) {
			this.ruleDependencyMap.put(exportedRuleId,dependencyList);
		}

		// Rule Execution ordering
		
		rule.setExecutionOrderType(new Integer(0));
		// The defaults are type 0 and no priority; a missing type keeps them and is reported as a
		// change. A non-zero type needs the priority attribute, since a missing one fails Integer
		// parsing.
		rule.setExecutionOrderPriority(null);
		
		String ruleExecutionType = getAttributeValue(ruleElem, RULE_EXECUTION_ORDER_TYPE);
		if (StringUtil.isEmptyIgnoreSpace(ruleExecutionType)) {
			ruleImportResult.changeExecutionOrder();
		} else {
			rule.setExecutionOrderType(new Integer(ruleExecutionType));
		}
		
		if (rule.getExecutionOrderType() != 0) {

			String ruleExecutionOrderPriority = getAttributeValue(ruleElem, RULE_EXECUTION_ORDER_PRIORITY);
			rule.setExecutionOrderPriority(new Integer(ruleExecutionOrderPriority));
		}

		// Guided expression
		String guidedRuleType = getAttributeValue(ruleElem, RULE_GUIDED_RULE_TYPE);
		// Only the value "1" marks a guided rule; its expression JSON is taken from the
		// expressions element when that element has non-blank text.
		if (!StringUtil.isEmptyIgnoreSpace(guidedRuleType) && "1".equals(guidedRuleType)) {
			rule.setGuidedRule(true);
			Element guidedRuleExpressionElem = ruleElem.element(RULE_GUIDED_EXPR_ELEM);
			if (guidedRuleExpressionElem != null) {
				String guidedRuleExpession = guidedRuleExpressionElem.getText();
				if (!StringUtil.isEmptyIgnoreSpace(guidedRuleExpession)) {
					try {
						rule.setExpressionJson(guidedRuleExpession);
					} catch (ExpressionException e) {
						// This should never, ever happen.
						throw new ServiceException(e.getLocalizedMessage(),e);
					}
				}
			}
		}
		
		// "0" means the export carried no version, which is accepted only in migration mode; every
		// other accepted value takes the V3 path.
		if(ruleExportVersionImported.equals("0")) {
			// Implement pre-V3.0 processing chunk -- 
			processV2XRuleExportVersion(ruleElem, rule, ruleImportResult, ruleName,  exportedBaseRuleId, exportedBaseRuleVersion, originalRuleTypeName);
			
		} else {
			// Implement V3.0+ processing chunk -- 
			processV3RuleExportVersion(ruleElem, rule, ruleImportResult, ruleName, originalRuleTypeName, ruleExportVersionImported, exportedBaseRuleId,  exportedBaseRuleVersion);
		}
		
		// Remap hasRuleFired references to the new base rule ids
		resolveHasRuleFiredReferences(exportedRuleId, rule);

		// Create Rule
		saveImportedRule(rule, ruleImportResult);
		
		// The note text records whether the rule came from a version-less export.
		String importNote = ruleExportVersionImported.equals("0")
			? resourceBundleUtil.getString("rules.rule.imported.fromRelease2.txt", null, locale)
			: resourceBundleUtil.getString("rules.rule.imported.txt", null, locale);
			
		noteHelper.addNote(rule, null, SystemNoteCodes.CREATED.getCode(), 
				_authorizationManager.getUsername(), importNote);
		//provide information for export on failure
		ruleImportResult.baseRuleId = rule.getBaseRuleId();
		results.addRuleImportResult(ruleImportResult);

		return rule;
	}
	
	/**
	 * Returns "" instead of null for a missing attribute, so the value can serve as a key in
	 * multiOrgMap.
	 */
	String getRuleMultiOrgKeyName(Element ruleElem) {
		
		// The multi-org name is used, not the key
		String multiOrgKeyName = getAttributeValue(ruleElem, RULE_MULTIORG_NAME_ATTR);
		if (null == multiOrgKeyName)
			multiOrgKeyName="";
		
		return multiOrgKeyName.trim();		
	}
	
	
	/**
	 * Trims and maps a missing attribute to "" in the same way; importRule treats "" as no queue.
	 */
	String getRuleQueueName(Element ruleElem) {
		String queueName = getAttributeValue(ruleElem, RULE_QUEUE_ATTR);
		if(null == queueName)
			queueName = "";
		
		return queueName.trim();
	}
	
	/**
	 * Builds queueMap once per distinct trimmed queue name. A name with no matching queue falls
	 * back to the first queue the rules service lists: if exported queue "A" is missing and the
	 * first listed queue is "B", "A" maps to "B", and importRule reports this as a reassignment.
	 * Only the queue's id and name are kept. Names left unmapped because no queue exists at all
	 * make importRule clear the rule's queue.
	 */
	private void determineQueueAssignments(List<Element> ruleElemList) throws ServiceException {
		List<String> ruleErrors = new ArrayList<String>();

		for (Element ruleElem : ruleElemList) {

			String queueName = getAttributeValue(ruleElem, RULE_QUEUE_ATTR);
			if (null != queueName && !StringUtil.isEmpty(queueName)) {
				queueName = queueName.trim();
				Map queue = _rulesService.getQueueByName(queueName);
				if (!queueMap.containsKey(queueName)) {
					// Fall back to the first available queue
					if (queue == null) {
						List<Map> queues = _rulesService.getQueues();
						if (!queues.isEmpty()) {
							queue = queues.get(0);
						}
					}
					if (queue != null) {
						Map<String, Object> queueIdName = new HashMap<String, Object>();
						queueIdName.put("QUEUE_ID", queue.get("QUEUE_ID"));
						queueIdName.put("QUEUE_NAME", queue.get("QUEUE_NAME"));
						queueMap.put(queueName, queueIdName);
					}
				}
			}
		}
	}

	/**
	 * Legal targets are the nodes visible under the working business unit user filter that are not
	 * above the tenant level, keyed by name. Each distinct exported name is resolved once. For
	 * version-less exports, the rule's old multi-org key is first translated through the migration
	 * table, taking the new name from the first row whose old node equals the trimmed key. An
	 * unknown name falls back to the tenant root.
	 */
	private void determineRuleMoAssignments(List<Element> ruleElemList) throws ServiceException {
		Integer id = workingBusinessUnitItem.getRootMultiOrgId();
		owningTenantMultiOrg = _multiOrgService.getMultiOrgNode(id);

		List<MultiOrgNode> buAccessibleMultiOrgNodes = _multiOrgService
				.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
		Map<String, MultiOrgNode> legalMultiOrgMap = new HashMap<String, MultiOrgNode>();

		for (MultiOrgNode n : buAccessibleMultiOrgNodes) {
			if (n.isAboveTenantMOLevel())
				continue;
			legalMultiOrgMap.put(n.getName(), n);
		}

		List<String> ruleErrors= new ArrayList<String>();


		for (Element ruleElem : ruleElemList) {
			String multiOrgKeyName = getRuleMultiOrgKeyName(ruleElem);

			if (multiOrgMap.containsKey(multiOrgKeyName)) {
				continue;
			} else {

				// First see if it was migrated
				if(ruleExportVersionImported.equals("0")) {
					String docMultiOrgNodeKey = getAttributeValue(ruleElem, RULE_MULTIORG_ATTR);
					if (null == docMultiOrgNodeKey)
						docMultiOrgNodeKey = "";
					List<Map<String, String>> multiOrgResults = _multiOrgService.getMigratedOrgInfo();
					for (final Iterator multiOrgIter = multiOrgResults.iterator(); multiOrgIter.hasNext();) {
						final Map<String, String> rowMulti = (Map<String, String>)multiOrgIter.next();
						final String oldMultiOrgNode = rowMulti.get("OLD_MULTI_ORG_NODE");
						final String newMultiOrgNode = rowMulti.get("NEW_MULTI_ORG_NODE");
						String multiOrgName = rowMulti.get("NEW_MULTI_ORG_NAME");
						//now loop through and see if the rule is listed -  otherwise default to singletenant
						
						
						if (docMultiOrgNodeKey.trim().equals(oldMultiOrgNode.trim())) {
							String multiOrgDisplayInfo = multiOrgKeyName.equals("")
										? "none"
										:multiOrgKeyName;
							
							multiOrgKeyName = multiOrgName;	
							results.noteMigratedMultiOrg(oldMultiOrgNode,newMultiOrgNode,multiOrgName.trim()); 	
							break;
						}
					}
				}
				
				MultiOrgNode node = legalMultiOrgMap.get(multiOrgKeyName);
				if (null == node) {
					node = owningTenantMultiOrg;
					String multiOrgDisplayInfo = multiOrgKeyName.equals("") ? "none" : multiOrgKeyName;

				}
				
				// The name is recomputed here because multiOrgKeyName may now hold the migrated
				// name, and importRule looks nodes up by the exported name.
				multiOrgMap.put(getRuleMultiOrgKeyName(ruleElem), node);

			}
		}		
	}
	
	
	/**
	 * For rules whose exported type starts with "Queue" or "Authorization", a missing alert type
	 * element becomes " " and is reported. Components named in the export are resolved, unknown
	 * ones are reported and skipped, and an empty result falls back to the smh_tran_type TRX
	 * component. Requisite components are then added. When the root's messageAPIVersion differs
	 * from the current one, missing components are added and renamed fields are rewritten in the
	 * code. Duplicates are removed before the transaction definition is chosen.
	 */
	private void processV3RuleExportVersion(Element ruleElem, RuleItemImpl rule, RuleImportResult ruleImportResult, String ruleName,
			String ruleTypeName, String importedExportVersion, String exportedBaseRuleId, String exportedBaseRuleVersion) throws ServiceException, OptimisticLockException{

		
		// Alert type is only used by queue and authorization rules
		if (ruleTypeName.startsWith("Queue") || ruleTypeName.startsWith("Authorization")) {
			Element ruleAlertTypeElem = ruleElem.element(RULE_ALERT_TYPE_ELEM);
			String alertType;
			if (null == ruleAlertTypeElem) {
				alertType=" ";
				ruleImportResult.changeAlertType();
			} else {
				alertType = ruleAlertTypeElem.getText();
			}
			rule.setAlertTypeCode(alertType);
		}
		
		
		// Make a list of the components this belongs to.
		List<Element> componentElemList = ruleElem.elements(RULE_COMPONENT_ELEM);
		List<Component> componentList = new ArrayList<Component>();
		for (Element componentElem : componentElemList) {
			Component comp = _repositoryService.getComponent(
					getAttributeValue(componentElem, RULE_COMPONENT_FIELD_ATTR),
					getAttributeValue(componentElem, RULE_COMPONENT_VALUE_ATTR));

			if( comp == null ) {
				// Component is not available for the BuId
				ruleImportResult.UnrecognizedTransactionComponent(getAttributeValue(componentElem, RULE_COMPONENT_FIELD_ATTR),getAttributeValue(componentElem, RULE_COMPONENT_VALUE_ATTR));
				continue;
			}

			componentList.add(comp);
		}
		
		if( componentList.isEmpty() ) {
			// no components found - place default TRX component
			Component comp = _repositoryService.getComponent("smh_tran_type", "TRX");
			componentList.add(comp);
			// Note in report.
			ruleImportResult.changeTransactionType("smh_tran_type", "TRX");
		}
		// add the requisite components to the given list.
		componentList.addAll(_repositoryService.getRequisiteComponents(componentList));

		// If the message API version changed since the export, add the components missing from the import.
		String importedMsgApiVersion = getAttributeValue(ruleElem.getParent(), MSG_API_VERSION_ATTR);
		// The version is read from the parent element, the RuleList root, where exportRules writes
		// it.
		if (!_rulesService.getMessageApiVersion().equals(importedMsgApiVersion)) {  //these should match
			componentList.addAll(getMissingComponents(componentList));
		}
		
		componentList = removeDuplicateComponents(componentList);

		addTransactionDefinition(rule, ruleImportResult, componentList, exportedBaseRuleId, exportedBaseRuleVersion);
		Element ruleCodeElem = ruleElem.element(RULE_CODE_ELEM);
		rule.setCode(ruleCodeElem.getText());
		
		// Scan for renamed fields only when the message API version changed
		if (!_rulesService.getMessageApiVersion().equals(importedMsgApiVersion)) {
			// The rename scan reads the code element again, not the rule, so it starts from the
			// same exported text set just above.
			String newModifiedCode = updateDeletedRenamedFields(ruleElem, rule, ruleImportResult);
			rule.setCode(newModifiedCode); 
		}

	}

	/**
	 * The HashSet drops components that are equal under Component's equals and hashCode, and the
	 * original order is not kept.
	 */
	private List<Component> removeDuplicateComponents(List<Component> componentList) {
		Set<Component> compSet = new HashSet<Component>();
		compSet.addAll(componentList);
		return new ArrayList<Component>(compSet);
	}

	/**
	 * Probes for an existing definition of the business unit with exactly these components, using
	 * a throwaway definition with id 0. If none exists, a new one is created named "IMPORT-" plus
	 * the exported base rule id and version, e.g. base rule 17 version 3 gives "IMPORT-17.3", and
	 * is then given the components. When that second creation answers "duplicate", the new
	 * definition is deleted and the search repeated; finding nothing then throws ServiceException.
	 */
	private void addTransactionDefinition(RuleItemImpl rule, RuleImportResult ruleImportResult, List<Component> componentList,
			String exportedBaseRuleId, String exportedBaseRuleVersion)
			throws ServiceException, OptimisticLockException {

		// will use this list to find exact components and assign Transaction Definition to the rule
		TransactionDefinition newTranDef = new  TransactionDefinition(Long.valueOf(0));

		newTranDef.setBusinessUnitId(rule.getBusinessUnitId());
		newTranDef.setComponents(componentList);



		// Attempt to find existing, exact-matching Transaction Definition for this business unit
		TransactionDefinition existingTranDef = _repositoryService
				.checkForDuplicates(newTranDef, workingBusinessUnitItem, transactionDefinitionDictionary);

		if (existingTranDef != null) {
			rule.setTransactionType(existingTranDef);
		} else { // A new transactionDef needs to be created

			newTranDef = _repositoryService.createTransactionType(workingBusinessUnitItem, "IMPORT-"+exportedBaseRuleId+"."+exportedBaseRuleVersion);

			newTranDef.setComponents(componentList);
			newTranDef.setLstupdtUser(_authorizationManager.getUsername());
			String message = _repositoryService.createTransactionType(newTranDef,workingBusinessUnitItem, transactionDefinitionDictionary);

			// Any answer other than "duplicate", compared ignoring case, counts as success and is
			// reported with the new definition's description.
			if (!"duplicate".equalsIgnoreCase(message)) {
				rule.setTransactionType(newTranDef);
				ruleImportResult.createTransactionType(newTranDef.getDesc());
			} else {
				_repositoryService.deleteTransactionType( newTranDef );

				// An existing Transaction Definition will be assigned
				TransactionDefinition searchTranDef = new TransactionDefinition(Long.valueOf("0"));
				searchTranDef.setBusinessUnitId(rule.getBusinessUnitId());
				searchTranDef.setComponents(componentList);
				existingTranDef = _repositoryService.checkForDuplicates( searchTranDef, workingBusinessUnitItem, transactionDefinitionDictionary );
				if( null == existingTranDef ) {
					log.error("Unable to find Transaction Definition successfully");
					throw new ServiceException("Unable to find Transaction Definition successfully");
				} else {
					rule.setTransactionType( existingTranDef );
				}
			}
		}

	}

	/** 
	 * accepts TRX and TR## acronym and component name
	 * and returns a string of component IDs
	 * @param acronym transaction acronym
	 * @param fieldName component field name
	 * @return space separated component IDs
	*/

	public String getRequisiteComponentsForAcronym(String acronym, String fieldName) {

		List<Long> comps;
		//Get cached map
		Map<String, List<Long>> compMap = _repositoryService.getComponentMapByTranTypeField();

		// The cached map is keyed "acronym:field" with both parts trimmed, so acronym "AB " and
		// field "f" look up "AB:f"; a missing key yields "".
		comps = compMap.get(acronym.trim()+":"+fieldName.trim());
		if (comps == null)
			return "";

		List<String> compIds = new ArrayList<String>(comps.size());

		for (Long id: comps) {
			compIds.add(id.toString());
		}
		String reqCompIds = StringUtils.join(compIds," ");

		return reqCompIds;
	}

	/** When exactly one account type and one activity type are present, returns the requisite
	 * components of that transaction acronym that are missing from the given list. */
	private List<Component> getMissingComponents(List<Component> comps) {

		Map<String, List<String>> fieldNameMap = new HashMap<String, List<String>>();
		String	acctType = null;
		int acctTypeCount = 0;
		String	activityType = null;
		int activityTypeCount = 0;

		String compFieldName;
		// Groups the given components' ids by field name and counts account type and activity type
		// components, keeping the last value seen of each.
		for (final Iterator iterator = comps.iterator(); iterator.hasNext();) {
			final Component component = (Component)iterator.next();
			compFieldName =component.getComponentFieldName();
			List<String> fieldIds = fieldNameMap.get(compFieldName);

			if (fieldIds == null) {
				fieldIds =  new ArrayList<String>();
				fieldNameMap.put(compFieldName , fieldIds);
			}
			fieldIds.add(Long.toString(component.getId()));

			if (compFieldName.equals(RULE_COMPONENT_ACCOUNT_TYPE)){
				acctTypeCount++;
				acctType = component.getComponentValue();
			} else if (compFieldName.equals(RULE_COMPONENT_ACTIVITY_TYPE)) {
				activityTypeCount++;
				activityType = component.getComponentValue();
			}
		}

		StringBuilder reqCompIds = new StringBuilder();

		// With exactly one of each, the transaction acronym is the account value followed by the
		// activity value, e.g. "X" and "YZ" give "XYZ". Requisite ids for every other field
		// present are gathered, split on spaces into a set, and ids already in the list are
		// removed before the rest are fetched. Any other count returns the immutable empty list,
		// which callers only pass to addAll.
		if ( (acctTypeCount == 1) && (activityTypeCount == 1)
				// if we have two acct types or activit types, pass the bowl on them
				) 
		{
			String tranAcronym = acctType+activityType;
			for( String fieldName : fieldNameMap.keySet() ) {
				if(    (!fieldName.equals(RULE_COMPONENT_ACCOUNT_TYPE)) 
						&& (!fieldName.equals(RULE_COMPONENT_ACTIVITY_TYPE)) 
						) {
					reqCompIds.append(getRequisiteComponentsForAcronym(tranAcronym,fieldName));
					reqCompIds.append(" ");
				}
			}

			Set<String> reqCompsSet =
					new HashSet<String>(Arrays.asList(reqCompIds.toString().trim().split(" ")));

			//removing the default components back from missing components list
			for (Component comp : comps) {
				String id = String.valueOf(comp.getId());
				reqCompsSet.remove(id);
			}

			return _repositoryService.getComponents(reqCompsSet.toArray(new String[] {}));
		} else {
			return Collections.EMPTY_LIST;
		}

	}

	/**
	 * Components come from the export's component elements. When none resolve, they are derived
	 * from the migration table row for the rule's tranType acronym. Null lookups are then dropped,
	 * and an empty list falls back to the smh_tran_type TRX component. Missing components are
	 * always added and duplicates removed before the transaction definition is chosen. The code
	 * then has renamed fields rewritten, double quotes turned into single quotes, obsolete
	 * %DeclareFormat macros removed, and a "#" added to %hasRuleFired arguments.
	 */
	private void processV2XRuleExportVersion(Element ruleElem, RuleItemImpl rule, RuleImportResult ruleImportResult, String ruleName, 
			String exportedBaseRuleId, String exportedBaseRuleVersion,
			String ruleTypeName) throws ServiceException, OptimisticLockException {
		
		// Make a list of the components this belongs to.
		List<Element> componentElemList = ruleElem.elements(RULE_COMPONENT_ELEM);
		List<Component> componentList = new ArrayList<Component>();
		for (Element componentElem : componentElemList) {
			Component comp = _repositoryService.getComponent(
					getAttributeValue(componentElem, RULE_COMPONENT_FIELD_ATTR),
					getAttributeValue(componentElem, RULE_COMPONENT_VALUE_ATTR));

			if( comp == null ) {
				// Component is not available for the BuId
				ruleImportResult.UnrecognizedTransactionComponent(getAttributeValue(componentElem, RULE_COMPONENT_FIELD_ATTR),getAttributeValue(componentElem, RULE_COMPONENT_VALUE_ATTR));
				continue;
			}

			componentList.add(comp);
		}
		// Since components are empty, use the migrated transaction table
		// to get the right transaction type.
		if (componentList.size() == 0) {
			
			// Core attributes
			final String RULE_TRANTYPE_ACRONYM_ATTR = "tranType";
			
			// The attribute must be present and non-empty, because substring(0, 1) is taken
			// without a check. A first character of "C" becomes "R" and "E" becomes "D", compared
			// case-insensitively, so "Cab" becomes "Rab".
			String tranTypeAcronym = getAttributeValue(ruleElem, RULE_TRANTYPE_ACRONYM_ATTR); 
			
			// Handle new 'C' and 'E' transaction types
			if (tranTypeAcronym.substring(0, 1).toUpperCase().equals("C")) {
				tranTypeAcronym = tranTypeAcronym.substring(0, 0) + 'R'
					+ tranTypeAcronym.substring(1);
			}
			if (tranTypeAcronym.substring(0, 1).toUpperCase().equals("E")) {
				tranTypeAcronym = tranTypeAcronym.substring(0, 0) + 'D'
					+ tranTypeAcronym.substring(1);
			}
			
			// Only the first row whose old acronym equals the adjusted acronym is used; the break
			// after it ends the search.
			List<Map<String, Object>> tranResults = _rulesService.getMigratedTranId();
			Map<String, Object> rowTran;
			for (final Iterator tranIter= tranResults.iterator(); tranIter.hasNext();) {
				rowTran = (Map<String, Object>)tranIter.next();
				Object oldTranAcr = rowTran.get("OLD_TRANSACTION_ACRONYM");
				if (oldTranAcr.equals(tranTypeAcronym)) {
					// For types starting with "Queue", the alert type comes from the row; when the
					// row has none it defaults to "C" and a change is reported.
					if (ruleTypeName.startsWith("Queue")){
						String alertType = (String) rowTran.get("OLD_ALERT_TYPE");
						if (null==  alertType) {
							alertType = "C";
							rule.setAlertTypeCode(alertType);
							ruleImportResult.changeAlertType();		// This will cause a little notice on the rule with 'changes' such as executionorder.
						}
						rule.setAlertTypeCode(alertType);
					}

					
					
					//its actual value could be 'B', 'I', or 'BI'--so need to figure that out	
					
					String tranValueVarCust = (String) rowTran.get("NEW_SMH_CUST_TYPE"); 
					// Each letter found adds its own component, so a value holding both letters
					// adds two.
					if (!StringUtil.isEmpty(tranValueVarCust)) {
						if (tranValueVarCust.contains("B")) {
							Component comp = _repositoryService.getComponent("smh_cust_type", "B");
							componentList.add(comp);
						}
						if (tranValueVarCust.contains("I")) {
							Component comp = _repositoryService.getComponent("smh_cust_type", "I");
							componentList.add(comp);
						}
					}
				
					// The two arrays are parallel: the column at index i of tranValue supplies the
					// value for the component field at index i of tranField, and empty columns add
					// nothing.
					String [] tranField = {"smh_tran_type", "smh_acct_type", "smh_authenticate_mtd", "smh_channel_type", "smh_activity_type", "smh_activity_detail1", "smh_activity_detail2"};
					String [] tranValue = {"NEW_SMH_TRAN_TYPE", "NEW_SMH_ACCT_TYPE", "NEW_SMH_AUTHENTICATE_MTD", "NEW_SMH_CHANNEL_TYPE", "NEW_SMH_ACTIVITY_TYPE", "NEW_SMH_ACTIVITY_DETAIL1", "NEW_SMH_ACTIVITY_DETAIL2"};
					
					for ( int i = 0; i < tranField.length; i++) {
						String tranValueVar = (String) rowTran.get(tranValue[i]);
						if(!StringUtil.isEmpty(tranValueVar)) {
							Component comp = _repositoryService.getComponent(tranField[i], tranValueVar);
							componentList.add(comp);
						}
					}
					break;
				}
			}
		}
		// Lookups for unknown values yield null entries; removing them here means the empty-list
		// fallback and later steps see only real components.
		componentList.removeAll(Collections.singleton(null));
		
		if( componentList.isEmpty() ) {
			// no components found - place default TRX component
			Component comp = _repositoryService.getComponent("smh_tran_type", "TRX");
			componentList.add(comp);
			// Note in report.
			ruleImportResult.changeTransactionType("smh_tran_type", "TRX");
		}

		// Add the components missing from the import.
		componentList.addAll(getMissingComponents(componentList));
		
		componentList = removeDuplicateComponents(componentList);

		addTransactionDefinition(rule, ruleImportResult, componentList, exportedBaseRuleId, exportedBaseRuleVersion);
		Element ruleCodeElem = ruleElem.element(RULE_CODE_ELEM);
		String ruleCode = ruleCodeElem.getText();

		if (ruleCode.contains("\"")) {
			ruleCode = ruleCode.replaceAll("\"", "'");
		}
		
		
	    String newModifiedCode;

		newModifiedCode=ruleCode;
		String fieldOfInterest = "";

		//always scan for renamed fields
		newModifiedCode=updateDeletedRenamedFields(ruleElem, rule, ruleImportResult).replaceAll("\"", "'");
		
		
		final String declareFormatMatch = "%declareformat";

		// Obsolete %DeclareFormat macros are removed
		if (newModifiedCode.toLowerCase().contains(declareFormatMatch)) {
			 
			// Matches %declareformat(name, a.b); case-insensitively, with optional spaces around
			// each part. Each first argument is taken from the lower-cased code, so
			// "%DeclareFormat(Amt, fmt.x);" reports "amt". Names are joined with ", " and a
			// newline, and every match is replaced by a comment marker.
			Pattern pD = Pattern.compile("%declareformat[\\s]*[(][\\s]*[a-zA-Z_0-9]*[\\s]*[\\,][\\s]*[a-zA-Z_0-9]*[.][a-zA-Z_0-9]*[\\s]*[)][\\s]*\\;", Pattern.CASE_INSENSITIVE);

			Matcher mD = pD.matcher(newModifiedCode);
			Integer countD = 0;
			
			StringBuffer sb = new StringBuffer(0); 
			String varList=" "; //variables called out in the list
			while(mD.find()) {
				  countD++;			
					String formatVar = newModifiedCode.toLowerCase().substring(mD.start(),mD.end());
					varList = formatVar.substring(formatVar.indexOf("(")+1,formatVar.indexOf(",")).trim();
					sb = (sb.length() == 0) ? sb.append(varList) :  sb.append(", \n "+varList);
			}  			
		
			if (countD > 0)  {		
				 	newModifiedCode = mD.replaceAll(" /*Import deleted obsolete DeclareFormat macro*/ ");
				 	ruleImportResult.deleteObsoleteDeclareFormat(sb.toString());
			}				
		}
		

		// Prefix %hasRuleFired arguments with '#' where missing
		if (newModifiedCode.toLowerCase().contains("%hasrulefired")) {
			// Inserts "#" after the opening parenthesis and any spaces when no "#" follows, so
			// "%hasRuleFired( 12)" becomes "%hasRuleFired( #12)". resolveHasRuleFiredReferences
			// accepts the "#" later.
			newModifiedCode = newModifiedCode.replaceAll("(?i)%hasrulefired\\s*\\((?!\\s*#)\\s*","$0#");
		}
		
		rule.setCode(newModifiedCode); 
	}
	
	
	/**
	 * Starts from the code element's text, not from the rule, and applies every migration field
	 * row in order, so rows chain: a row renaming a to b followed by one renaming b to c turns a
	 * into c. The containment test is a plain case-insensitive substring test, but the replacement
	 * uses word boundaries. An old name found only inside a longer word can therefore trigger the
	 * review note without being replaced.
	 */
	private String updateDeletedRenamedFields(Element ruleElem, RuleItem rule,
		RuleImportResult ruleImportResult) {
		// Fix up modified, deleted, and renamed fields

		String newModifiedCode;
		Element ruleCodeElem;
		ruleCodeElem = ruleElem.element(RULE_CODE_ELEM);
		String ruleCode = ruleCodeElem.getText();

		newModifiedCode=ruleCode;
		String fieldOfInterest = "";

		//Now loop from tenant manager configuration to see  if there are any renamed fields, which
		// is true if there is entry in the list.  The reported field of interest should depend whether
		// there is a new field list.
	  List<Map<String, Object>> codeResults = _rulesService.getMigrationFieldNames();
	  
		for (final Map<String, Object> rowCode : codeResults) {
			//see if the code contains the old field name, so we can replace it with the new field name
			String oldFieldName = ((String)rowCode.get("OLD_FIELDNAME")).toLowerCase();
			String newFieldName = (String)rowCode.get("NEW_FIELDNAME");
			String newAttentionRequired = (String)rowCode.get("SPECIAL_PROCESSING_IND");
			String newComment = (String)rowCode.get("FIELD_MAPPING_COMMENTS");

			
			if (newModifiedCode.toLowerCase().contains(oldFieldName.trim())) {

				
				if (newFieldName != null) {
					// Form a regular expression which matches the old field name surrounded by word boundaries
					Pattern p = Pattern.compile("\\b"+oldFieldName.trim()+"\\b", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(newModifiedCode);
	
					Integer countFM = 0;
					// The counting loop only decides whether to replace; Matcher.replaceAll resets
					// the matcher first, so the earlier find calls do not affect it.
					while(m.find()) {
						countFM++;
					}
	
					if (countFM > 0) {
						// Replace the old field name with the new one in its place
						newModifiedCode = m.replaceAll(newFieldName.trim());
	
						ResourceEntry r = new ResourceEntry("rules.import.converted.field.name.fmt.txt",
								new String[] { oldFieldName.trim(), newFieldName.trim() });
	
						if (_isDebug) {
							Element ruleNameElem = ruleElem.element(RULE_NAME_ELEM);
							String ruleName = ruleNameElem.getText();
							log.warn(r.toString()+" for rule "+ruleName);
						}

					}
				}
				// Now check if more attention is required by the developer
				// THis needs to occur even if the field was "removed" since the recommendation message needs to be given.
				if (newAttentionRequired.equals("1")) {
					// Rows marked "1" ask for review even when there is no new name; the note then
					// names the old field.
					fieldOfInterest = newFieldName==null ?  oldFieldName : newFieldName;
					ruleImportResult.reviewMigratedField(fieldOfInterest,newComment.trim());
				}
			}
		}	
		
		return newModifiedCode;
	 
	}
	
	/**
	 * Localizes each entry, doubles its single quotes and wraps it as a %RUL_WARN call, so the
	 * message It's late becomes %RUL_WARN('It''s late');. Lines are joined by newlines with a
	 * trailing newline, so the rule code starts on its own line; no warnings gives "".
	 */
	private String getFormattedWarnings(Collection<ResourceEntry> unFormattedWarnings) {
		if(unFormattedWarnings.isEmpty()) return "";
		List<String> warnings = new ArrayList<String>();
		for(ResourceEntry r: unFormattedWarnings) {
			String warning = "%RUL_WARN('"+
				resourceBundleUtil.getString(r, locale).replaceAll("'", "''") + "');";
			warnings.add(warning);
		}
		return StringUtils.toString(warnings, "\n")+"\n";
	}
	
	
	/**
	 * Writes the root attributes, then asks the repository for the rules to export, already in
	 * export family order. The map from base rule id to rule id is filled for every rule before
	 * any rule is written, so dependency elements can name rules that appear later in the
	 * document. The document is written as UTF-8 text with dom4j's default output format, and a
	 * write failure becomes ServiceException.
	 */
	String exportRules( Collection<RuleItem> rulesOfInterest,
			final Workflow lookThruFrom, final Long businessUnitId)
	throws ServiceException, UnsatisfiedDependencyException,
	CircularDependencyException {
		Document document = DocumentHelper.createDocument();
		document.setXMLEncoding("UTF-8");
		Element root = document.addElement(RULE_LIST_ELEM);

		root.addAttribute(MSG_API_VERSION_ATTR, _rulesService.getMessageApiVersion());
		root.addAttribute(RULESTUDIO_VERSION_ATTR, this.getClass().getPackage().getImplementationVersion());
		root.addAttribute(RULES_CATALOG_VERSION_ATTR, "4.4.20181016");
		root.addAttribute(MSG_API_VERSION_ATTR, _rulesService.getMessageApiVersion());
		root.addAttribute(RULE_EXPORT_VERSION_ATTR,RULE_EXPORT_VERSION_DEFAULT_VALUE);
		
		//List returned is already in export family order, so no need to worry about it
		List rules = _repositoryService.getRulesInExportFamily(rulesOfInterest,lookThruFrom,businessUnitId);
		
		//handle reference map here
		for(Iterator iter=rules.iterator();iter.hasNext();) {
			RuleItem rule = (RuleItem)iter.next();
			referencedBaseRuleMap.put(rule.getBaseRuleId().toString(), rule.getId());
		}
		for(Iterator iter1=rules.iterator();iter1.hasNext();) {
			RuleItem rule = (RuleItem)iter1.next();
			exportRule(rule, root);
		}


		try {
			// write the document to a string
			OutputFormat format = new OutputFormat();
			format.setEncoding("UTF-8");

			StringWriter stringWriter = new StringWriter();
			XMLWriter writer = new XMLWriter(stringWriter, format);
			writer.write(document);
			writer.close();

			
			return stringWriter.toString();
		}
		catch (IOException e) {
			throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.errorWritingExportedRules.txt"), e);
		}
	}// exportRules
	
	/**
	 * Rule id, base rule id and version are written as attributes. Name, code, description and
	 * alert reason go into CDATA after disallowed characters become spaces. The alert type is
	 * written as CDATA without that filtering, multi-org key and name become attributes, and the
	 * variables the rule uses are added by the rules service inside this element.
	 */
	private void exportRule(RuleItem rule, Element parent)
	throws ServiceException {
		Element ruleElem = parent.addElement(RULE_ELEM);

		ruleElem.addAttribute(RULE_ID_ATTR, "" + rule.getId());
		ruleElem.addAttribute(RULE_BASEID_ATTR, "" + rule.getBaseRuleId());
		ruleElem.addAttribute(RULE_VERSION_ATTR, ""+rule.getVersion());
		
		// Set the type on the rule
		ruleElem.addAttribute(RULE_TYPE_ATTR, rule.getRuleType().getName());


		// These attributes will never change for an import
		Element ruleNameElem = ruleElem.addElement(RULE_NAME_ELEM);		
		ruleNameElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getName())));
		Element ruleCodeElem = ruleElem.addElement(RULE_CODE_ELEM);
		ruleCodeElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getCode())));
		Element ruleDescElem = ruleElem.addElement(RULE_DESC_ELEM);		
		ruleDescElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getDescription())));

		// Indicate what multiOrgKey we are "keyed" to.

		ruleElem.addAttribute(RULE_MULTIORG_ATTR, rule.getMultiOrgNode().getKey().trim());
		ruleElem.addAttribute(RULE_MULTIORG_NAME_ATTR, rule.getMultiOrgNode().getName());


		ruleElem.addAttribute(RULE_WORKFLOW_ATTR, rule.getWorkflow().getState());
		Element ruleAlertReasonElem = ruleElem.addElement(RULE_ALERT_REASON_ELEM);
		ruleAlertReasonElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getAlertReason())));

		Element ruleAlertTypeElem = ruleElem.addElement(RULE_ALERT_TYPE_ELEM);		
		ruleAlertTypeElem.add(new FlyweightCDATA(rule.getAlertTypeCode()));

		// Output the components; activity components whose field name ends in 2 or 3 are skipped
		List<Component> components = rule.getComponents();
		for (Component comp : components) {

			// The nested negation reduces to: component type "ACTIVITY" and a trimmed field name
			// ending in "2" or "3".
			if (("ACTIVITY".equals(comp.getComponentType()))					
					&& 	  !("ACTIVITY".equals(comp.getComponentType())
							&&  (!(comp.getComponentFieldName().trim().endsWith("2")) && !(comp.getComponentFieldName().trim().endsWith("3")))
							))
				continue;
			Element componentElem = ruleElem.addElement(RULE_COMPONENT_ELEM);

			componentElem.addAttribute(RULE_COMPONENT_FIELD_ATTR, comp.getComponentFieldName());
			componentElem.addAttribute(RULE_COMPONENT_VALUE_ATTR, comp.getComponentValue());
		}

		// The queue service is fetched from the app registry for each rule. A queue id whose queue
		// is not found is written as an empty queue name, which the importer treats as no queue.
		QueueService queueService = (QueueService)AppRegistryFactory.getAppRegistry().getBean("queueService");
		if (rule.getQueueId() != null) {
			Queue queue = queueService.getQueue(new Long(rule.getQueueId()));
			String queueName = queue != null ? queue.getName() : "";
			ruleElem.addAttribute(RULE_QUEUE_ATTR,getSafeXmlChars(queueName));
		}

		_rulesService.exportVariables(ruleElem, rule.getUsedVariables());


		Set dependencies = rule.getRuleDependencies();
		
		for(Iterator iter=dependencies.iterator();iter.hasNext();) {
			RuleDependency dependency = (RuleDependency)iter.next();
		
			Element dependencyElem = ruleElem.addElement(RULE_DEPENDENCY_ELEM);
			// Dependency ids are resolved through the map filled in exportRules. A dependency
			// outside the exported set has no entry and is written as the text "null". Both
			// attributes carry the same rule id.
			Integer dependencyRuleId = referencedBaseRuleMap.get(dependency.getBaseRuleId().toString());
			
			
			dependencyElem.addAttribute(RULE_ID_ATTR, ""+dependencyRuleId);
			dependencyElem.addAttribute(RULE_BASEID_ATTR, ""+dependencyRuleId);
		}
		
		// Export executionOrderType and executionOrderPriority 
		String executionOrderType = rule.getExecutionOrderType().toString();
		ruleElem.addAttribute(RULE_EXECUTION_ORDER_TYPE, executionOrderType);

		// The priority is written only for a non-zero execution order type, matching importRule,
		// which reads the priority only in that case.
		if (rule.getExecutionOrderType() != 0) {
			String executionOrderPriority = rule.getExecutionOrderPriority().toString();
			ruleElem.addAttribute(RULE_EXECUTION_ORDER_PRIORITY, executionOrderPriority);
		}

		// Export guided rule expressions
		if (rule.isGuidedRule()) {
			// "1" is the only value importRule treats as a guided rule.
			ruleElem.addAttribute(RULE_GUIDED_RULE_TYPE, "1");
			Element expressionsElem = ruleElem.addElement(RULE_GUIDED_EXPR_ELEM);
			try {
				expressionsElem.add(new FlyweightCDATA(rule.getExpressionJson()));
			} catch (ExpressionException e) {
				// This should never, ever happen.
				throw new ServiceException(e.getLocalizedMessage(),e);
			}
		}

		
		if (rule.getOperationalTimeLimit() != null) {
			ruleElem.addAttribute(RULE_TIME_LIMIT, rule.getOperationalTimeLimit().toString());
		}

	}// exportRule

	

	private String getSafeXmlChars(String unsafe) {
		String safe = "";
		if (null != unsafe) {
			StringBuffer sb = new StringBuffer();
			for (int i=0; i<unsafe.length(); i++) {
				char chr = unsafe.charAt(i);
				if (   (XML_SAFE_CNTL_CHARS.indexOf(chr) >= 0)
						|| ( ( chr > 0x1f )      && ( chr < 0x7f ) )
						|| ( ( chr > 0x9f ) ) ) {
					sb.append(chr);
				} else {
					sb.append(" ");
				}
			}
			safe = sb.toString();
		}
		return safe;
	}
	
	
	/**
	 * Returns the trimmed attribute value, or null when the attribute is absent; each caller
	 * decides what null means.
	 */
	private String getAttributeValue(Element element, String tag) {
		String value = element.attributeValue(tag);
		if (null != value) {
			value = value.trim();
		}
		return value;
	}
	
}
