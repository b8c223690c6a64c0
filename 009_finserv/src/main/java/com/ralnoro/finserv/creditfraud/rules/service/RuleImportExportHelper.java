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
 * Helper class to export and import rules. Imports accept export version 3.0
 * and, when the migration switch is set, version 0.
 * 
 */
public class RuleImportExportHelper
{
	private final Log log            = LogFactory.getLog(getClass().getName());
	/**
	 * Read once at construction; later changes to the log level are not seen where this flag is
	 * used.
	 */
	private final boolean _isDebug   = log.isDebugEnabled();


	private static final String RULE_LIST_ELEM              = "RuleList";
	public  static final String RULE_ELEM                   = "Rule";
	public  static final String RULE_NAME_ELEM              = "name";
	public  static final String MSG_API_VERSION_ATTR        = "messageAPIVersion";
	public  static final String RULE_ID_ATTR                = "ruleId";
	private static final String RULE_ALERT_REASON_ELEM      = "alertReason";
	private static final String RULE_ALERT_TYPE_ELEM        = "alertType";
	public  static final String RULE_BASEID_ATTR			= "baseRuleId";
	private static final String RULE_VERSION_ATTR			= "version";
	private static final String RULE_MULTIORG_ATTR			= "multiOrgKey";
	private static final String RULE_MULTIORG_NAME_ATTR		= "multiOrgName";
	private static final String RULE_CODE_ELEM              = "code";
	private static final String RULE_DESC_ELEM              = "desc";
	private static final String RULE_WORKFLOW_ATTR          = "workflow";
	public  static final String RULE_QUEUE_ATTR             = "queue";
	public  static final String RULE_TYPE_ATTR		        = "type";
	private static final String RULE_COMPONENT_ELEM         = "component";
	private static final String RULE_COMPONENT_FIELD_ATTR   = "componentField";
	private static final String RULE_COMPONENT_VALUE_ATTR   = "componentValue";
	private static final String RULE_COMPONENT_DEFAULT_FIELD= "smh_tran_type";
	private static final String RULE_COMPONENT_DEFAULT_VALUE= "TRX";
	private static final String RULE_COMPONENT_ACTIVITY_TYPE = "smh_activity_type";
	private static final String RULE_COMPONENT_ACCOUNT_TYPE = "smh_acct_type";
    private static final String RULE_COMPONENT_ACTIVITY_DETAIL1 = "smh_activity_detail1";
	private static final String RULE_DEPENDENCY_ELEM        = "dependency";
	private static final String RULE_GUIDED_EXPR_ELEM       = "expressions";
	private static final String RULE_EXECUTION_ORDER_TYPE   = "executionOrderType";
	private static final String RULE_EXECUTION_ORDER_PRIORITY = "executionOrderPriority";
	private static final String RULE_GUIDED_RULE_TYPE       = "guidedRuleType";
	public  static final String RULESTUDIO_VERSION_ATTR     = "applicationVersion";
	public  static final String RULES_CATALOG_VERSION_ATTR  = "rulesCatalogVersion";
	public  static final String RULE_TIME_LIMIT				= "operationalTimeLimit";

	public  static final String VARIABLE_LIST_ELEM          = "VariableList";
	public  static final String VARIABLE_ELEM               = "Variable";
	public  static final String VARIABLE_FIELD_DESC_ATTR    = "FieldDesc";
	public  static final String VARIABLE_FIELD_BUSINESS_NAME_ATTR = "FieldBusinessName";
	public  static final String VARIABLE_FIELD_LENGTH_ATTR  = "FieldLength";
	public  static final String VARIABLE_FIELD_NAME_ATTR  = "FieldName";
	public  static final String VARIABLE_INITIAL_VALUE_ATTR = "InitialValue";
	public  static final String VARIABLE_TYPE_ATTR          = "VariableType";
	public  static final String VARIABLE_DATA_POP_ATTR      = "VariableDataPop";
	public  static final String VARIABLE_DATA_MASKING_ATTR  = "VariableDataMasking";
	public	static final String VARIABLE_FIELD_OFFSET_ATTR	= "FieldOffset";
	public	static final String VARIABLE_SEGMENT_KEY_FIELD_NAME_ATTR		  = "SegmentKeyFieldName";
	public	static final String VARIABLE_SEGMENT_KEY_FIELD_BUSINESS_NAME_ATTR= "SegmentKeyFieldBusinessName";
	public	static final String VARIABLE_SEGMENT_KEY_FIELD_NAMES_ATTR		  = "SegmentKeyFieldNames";
	public	static final String VARIABLE_SEGMENT_KEY_FIELD_BUSINESS_NAMES_ATTR  = "SegmentKeyFieldBusinessNames";

	// Control characters that are kept as they are in exported text
	private static final String XML_SAFE_CNTL_CHARS = "\t\n\r\u0085";


	public static final String RULE_EXPORT_VERSION_ATTR		    = "ruleExportVersion";
	public static final String RULE_EXPORT_VERSION_DEFAULT_VALUE = "3.0";
	private static final String NEWLINE    = "\n";

	private Map  ruleDependencyMap              = new HashMap();
	/**
	 * During import this maps an exported base rule id to a newly created base rule id. During
	 * export it maps a base rule id to the exported rule id. Like the other maps here, it is never
	 * cleared, so entries from an earlier call on the same instance remain.
	 */
	private Map<String, Integer> referencedBaseRuleMap = new HashMap<String, Integer>();
	private MultiOrgNode owningTenantMultiOrg   = null;


	Map<String,RuleType> ruleTypeMap = new HashMap<String,RuleType>();
	Map<String, List<String>> transactionComponentMap = null;
	private RuleRepositoryService _repositoryService;
	private MultiOrgService _multiOrgService;
	private AuthorizationManager _authorizationManager;
	private RulesService _rulesService;
	private NoteHelper noteHelper;
	private ConfigurationService _configurationService;

	/**
	 * The export version of the imported file. It is set to "0"
	 * when the file carries no export version.
	 */
	public String ruleExportVersionImported;

	/** The migrationRuleImportInd test switch. */
	public  String  migrationRuleImportInd;    // migration test ind

	public  Locale locale;

    Map<Integer, List<Integer>> transactionDefinitionDictionary;
    TransactionDefinition	defaultTransactionType;
	BusinessUnitItem 		workingBusinessUnitItem;

	Map legalVarByRuleType 					= new HashMap();
	Map<Long,List<String>> tableNameByTrxType= new HashMap<Long,List<String>>();
	List 		legalLookupListList;
	Map<String, MultiOrgNode> multiOrgMap = new HashMap<String, MultiOrgNode>();
	List<Long> accessibleBuisnessUnitIds;
    Map<String,Integer> queueMap = new HashMap<String,Integer>();
    Map  selectorMaps;

	RuleImportStatus 	results;


	/**
	 * Package-friendly constructor to permit enhanced decomposition of the service layer.
	 * Not usually called directly.
	 */
	RuleImportExportHelper(Locale locale)
	{
		// The rules service comes from the application registry. The migration switch is read
		// once, here.
		_rulesService = (RulesService)AppRegistryFactory.getAppRegistry().getBean("rulesService");
		this.locale   = locale;
		migrationRuleImportInd = _rulesService.getMigrationRuleImportInd();
	}

	public void setMultiOrgService(MultiOrgService multiOrgService)
	{
		_multiOrgService = multiOrgService;
	}



	public void setAuthorizationManager(AuthorizationManager manager)
	{
		_authorizationManager = manager;
	}

	public void setRulesRepositoryService(RuleRepositoryService rulesRepositoryService)
	{
		_repositoryService = rulesRepositoryService;
	}

	public void setNoteHelper(NoteHelper noteHelper)
	{
		this.noteHelper = noteHelper;
	}


	/**
	 * 
	 * @param importDocument
	 * @return true if the version is 3.0 or version 0 (if migrationRuleImportInd is set)
	 */
	boolean isSupportedImportVersion(Document importDocument)
	{
		Element ruleListElem = importDocument.getRootElement();
		@SuppressWarnings("unchecked")
		List<Element> ruleElemList = ruleListElem.elements(RULE_ELEM);

		// Also stored in a field that determineRuleMoAssignments and importRule read later, so
		// this check must run first. A blank attribute counts as "0".
		ruleExportVersionImported = getAttributeValue(ruleListElem, RULE_EXPORT_VERSION_ATTR);
		if (StringUtils.isEmpty(ruleExportVersionImported) )
		{
			ruleExportVersionImported = "0";
		}

		if (ruleExportVersionImported.equals(RULE_EXPORT_VERSION_DEFAULT_VALUE)) // import from rules export version 3.0
		{
			return true;
		}
		else if (ruleExportVersionImported.equals("0") && migrationRuleImportInd.equals("1")) // migration script testing switch
		{
			return true;
		}

		return false;
	}



	private void addImportMessage(Map<String, Set<String>> messageMap,
			                      String key,
			                      String message)
	{
		Set<String> messageSet = messageMap.get(key);
		if (messageSet == null)
		{
			messageMap.put(key, messageSet = new LinkedHashSet<String>());
		}
		if (!messageSet.contains(message))
		{
			messageSet.add(message);
		}
	}


		/**
		 * Checks whether the segment named by the business name's 2nd char exists.
		 * If not yet fetched the segment is fetched and cached in the given map.
		 * Names starting with "_u_" are always accepted.
		 * 
		 * @param businessName
		 * @return true if has a containing segment
		 */
		boolean isContainingSegmentPresent(String businessName, Map<String, UserSegment> segments)
		throws ServiceException,
		       OptimisticLockException,
		       SegmentNotAvailableException
		{
			if (businessName == null || businessName.isEmpty())
			{
				return false;
			}

			if (businessName.startsWith("_u_"))
			{
				return true;
			}
			// The segment is named by the second character: "vAbc" looks up segment "A".
			String prefixChar =  businessName.substring(1,2);
			UserSegment segment = null;
			// containsKey is used, not a null test, so a segment found missing is cached as null
			// and fetched only once per import. Requires owningTenantMultiOrg, which
			// determineRuleMoAssignments sets.
			if(!segments.containsKey(prefixChar))
			{
				UserSegment s = _rulesService.getSegment(owningTenantMultiOrg.getId(), prefixChar, null);
				segments.put(prefixChar, s);
			}
			segment 	= segments.get(prefixChar);
			return (segment != null);
		}


		/**
		 *  Is the proposed variable name available to be taken?<br> 
		 *  Not if there is another existing variable with the same name.
		 *  The import result records whether it belongs to no business unit,
		 *  to this business unit, to another accessible one or to one
		 *  the user cannot access.<br>
		 * 
		 * @param businessName
		 * @param dataType
		 * @param dataTypeLength
		 * @param variableImportResult 
		 * @return true if the variable name is taken and the import cannot be completed.
		 */
		boolean isVariablePresent(String businessName, String dataType, String dataTypeLength,
				                  VariableImportResult variableImportResult)
		{
			// given an incoming variable name get the list of variables with same name
			List<UserVariable> existingVariables = _rulesService.getPerishableVariable(
									owningTenantMultiOrg.getId(), businessName);

			if (existingVariables == null || existingVariables.isEmpty()) // all good no variable with that name
			{
				return false;
			}

			// Only the first variable returned with this name is examined.
			UserVariable dupVar = existingVariables.get(0);
			Long dupVarBusinessUnitId = dupVar.getBusinessUnitId();
			Long workingBusinessUnitId = workingBusinessUnitItem.getBuId();
			
			// A variable with no business unit is reported the same way as one already in the
			// working business unit.
			if (dupVarBusinessUnitId == null) // no business unit - global variable illegal
			{
				variableImportResult.errorAlreadyExistsInThisBu();
			}
			else if (dupVarBusinessUnitId.longValue() == workingBusinessUnitId.longValue()) // second copy held by owning bu is illegal!
			{
				variableImportResult.errorAlreadyExistsInThisBu();
			}
			else if (accessibleBuisnessUnitIds.contains(dupVarBusinessUnitId)) // exists in another accessible business unit
			{
				variableImportResult.errorAlreadyExistsInAnotherBu(dupVar.getBusinessUnitName());
			}
			else                                         // exists in a business unit the user cannot access
			{
				variableImportResult.errorAlreadyExistsInNonAccessibleBu();
			}
			return true;
		}

		/**
		 * Note that variable FieldName is divergent with Segment Key Field Name. The latter are
		 * the fields that make up the key.
		 * @param variableElem
		 * @param segment
		 * @param variableImportResult 
		 * @return boolean true if the segment key is equal to that of the import source file
		 */
		 boolean isSegmentKeyEqual(Element variableElem, UserSegment segment, VariableImportResult variableImportResult)
		 {
			// Business names of the existing key fields, joined by single spaces, compared with
			// the trimmed attribute from the file.
			String existingSegmentKeyFieldBusinessNames = segment.getSegmentKeyFieldNames(" ",true);
			String originalSegmentKeyFieldBusinessNames;
			boolean mismatch;

			originalSegmentKeyFieldBusinessNames = getAttributeValue(variableElem, VARIABLE_SEGMENT_KEY_FIELD_BUSINESS_NAMES_ATTR);
			if (originalSegmentKeyFieldBusinessNames != null)
			{
				mismatch = !( originalSegmentKeyFieldBusinessNames.trim().equals(existingSegmentKeyFieldBusinessNames) );
			}
			else
			{
				// Files without the plural attribute are compared on the single key field name.
				originalSegmentKeyFieldBusinessNames = getAttributeValue(variableElem, VARIABLE_SEGMENT_KEY_FIELD_NAME_ATTR);
				mismatch = !( originalSegmentKeyFieldBusinessNames.equals(existingSegmentKeyFieldBusinessNames) );
				
				String incomingSegmentKeyFieldBusinessName = getAttributeValue(variableElem, VARIABLE_SEGMENT_KEY_FIELD_BUSINESS_NAME_ATTR);
				if (!existingSegmentKeyFieldBusinessNames.equals(incomingSegmentKeyFieldBusinessName))
				{
					// A single incoming business name starting with "rua" that differs from the
					// existing key always counts as a mismatch.
					if (incomingSegmentKeyFieldBusinessName.substring(0,3).equals("rua"))
					{
						mismatch = true;
					}
				}
			}

			if (mismatch)
			{
			     // An empty original key gives the Vxx-segment error instead of a key-difference
			     // error.
			     if(StringUtils.isEmpty(originalSegmentKeyFieldBusinessNames))
				  {
					 variableImportResult.ErrorExpectingVxxSegment(segment);
				  }
				 else
				 {
					 variableImportResult.errorKeyDifference(segment, originalSegmentKeyFieldBusinessNames, existingSegmentKeyFieldBusinessNames);
				 }
			}

			return !mismatch;
		}

		
		/**
		 * 
		 * This method is used ONLY with client input segments -
		 * it gets the business names of the variables in that segment
		 * that overlap the location requested by the given variable.<p> 
		 *
		 * The bucket usage is a boolean array which contains each bucket status
		 */
		Set<String> getVariablesAtLocation(UserVariable variable, UserSegment segment, Integer staticHeaderSize)
		{

			Set<String> collidingFieldNames = new HashSet<String>();

			if (variable.getFieldStartingPos() == null)
			{
				return collidingFieldNames; // no location requested
			}

			LinkedHashMap<Integer, Map<String, Object>> variableMap = new LinkedHashMap<Integer, Map<String, Object>>();
			String definer = segment.getSegmentAcronym().substring(0,1);
			boolean [] buckets = _rulesService.getBucketUsage(segment, staticHeaderSize, 0, 0, definer, variableMap);

			// Integer division maps byte positions to 8-byte buckets. With a header size of 16, a
			// start of 40 and a length of 16, the first bucket is (40-16)/8 = 3, and buckets 3 and
			// 4 are examined. A partly covered bucket counts, so a length under 8 still examines one bucket.
			int incomingBucket = (variable.getFieldStartingPos() - staticHeaderSize)/8;
			int incomingBuckets = (variable.getFieldStartingPos() - staticHeaderSize + variable.getFieldLength() + 7)/8 - incomingBucket;
			// Here we go through the segment buckets until we find
			// it is occupied and get the details of the variable that occupies that space
		   	for (int i = incomingBucket; i < incomingBucket + incomingBuckets; i++)
			{
				// Buckets past the end of the segment's usage array are not checked, so a request
				// running off the end only reports collisions inside the array.
				if(i >= buckets.length)
				{
                    break;
				}

				if(buckets[i]) // the bucket is occupied - collect the colliding variables
				{
					for (Integer existingFieldOffset : variableMap.keySet())
					{
						Map<String,Object> r = variableMap.get(existingFieldOffset);
						int existingFieldLength = ((Number)r.get("FIELD_LENGTH")).intValue();

						// Three overlap cases against the requested range [start, start+length):
						// the existing field starts inside it, or ends inside it, or covers it.
						// With a request at 40 of length 16, a field at 32 of length 16 ends at 48
						// and is caught by the second case.
						if (existingFieldOffset >= variable.getFieldStartingPos()
							&&
						    existingFieldOffset < variable.getFieldStartingPos()+variable.getFieldLength())
						{
							collidingFieldNames.add((String)r.get("FIELD_BUSINESSNAME"));
						}
						else if (existingFieldOffset + existingFieldLength > variable.getFieldStartingPos()
								 &&
							     existingFieldOffset + existingFieldLength <= variable.getFieldStartingPos()+variable.getFieldLength())
						{
							collidingFieldNames.add((String)r.get("FIELD_BUSINESSNAME"));
						}
						else if (existingFieldOffset <= variable.getFieldStartingPos()
								 &&
						       	 existingFieldOffset + existingFieldLength > variable.getFieldStartingPos()+variable.getFieldLength())
						{
	                        collidingFieldNames.add((String)r.get("FIELD_BUSINESSNAME"));
						}
					}
					// One occupied bucket is enough. The scan above compares every existing field
					// with the whole requested range, so later buckets would add nothing.
					break;
				}
			}
			return collidingFieldNames;
		}


		/**
		 * @param variable note that this is a pojo not even yet persisted
		 * @param segment
		 * @param variableImportResult 
		 * @return true if all good and the variable can be placed in the space alloted!
		 */
		 private boolean isClientVariableLocationAvailable(UserVariable variable, UserSegment segment, VariableImportResult variableImportResult, Integer staticHeaderSize)
		 {
            Set<String> collidingFieldNames = getVariablesAtLocation(variable, segment, staticHeaderSize);

			if(collidingFieldNames != null && !collidingFieldNames.isEmpty())
			{
					variableImportResult.errorClientInputVariabeCollision(collidingFieldNames);
					return false;
			}

			return true;
		}




	/**
	 * This takes the variable element of the variableList from the enclosing parent 
	 * and creates the imported <code>UserVariable</code>.<br> 
	 * But there are lots of checks for consistency.<br>
	 * Here is a list of problems that cause a variable to be skipped.
     * <li>Segment missing
     * <li>Incompatible segment key change
     * <li>Incompatible location assignment / location already assigned.
     *
	 * @param parent
	 * @param segments 
	 */
	private void importVariable(Element parent,
			                    Map<String, UserSegment> segments,
			                    List  alreadySeen,
			                    Set<String> dataPops,
			                    Set<String> dataMasks
			                    )
	{
		// The parent may be the VariableList itself or a Rule element holding one. A missing list
		// imports nothing.
		Element variableElemList =  parent.getName().equals(VARIABLE_LIST_ELEM)
						? parent : parent.element(VARIABLE_LIST_ELEM);
		if (variableElemList == null)
		{
			return;
		}

		@SuppressWarnings("rawtypes")
		Map<String, Integer>segmentHeaderSizes = _rulesService.getSegmentHeaderSizes();
		@SuppressWarnings("unchecked")
		List<Element> variableElements = variableElemList.elements(VARIABLE_ELEM);
		VariableImportResult  variableImportResult = null;

		for (Element variableElem : variableElements)
		{
			// Reporting at the top of the next pass lets every continue below still record the
			// result of the variable just handled. The last one is reported after the loop.
			if(variableImportResult != null) // add what we got from the last iteration to the results
			{
				results.addVariableImportMessage(variableImportResult);
			}
			String businessName =getAttributeValue(variableElem, VARIABLE_FIELD_BUSINESS_NAME_ATTR);

			// the same variable may appear more than once in the file - import it only once
			if (alreadySeen.contains(businessName))
			{
				continue;
			}
			alreadySeen.add(businessName);

			String dataType =       getAttributeValue(variableElem, VARIABLE_TYPE_ATTR);
			String dataTypeLength = getAttributeValue(variableElem, VARIABLE_FIELD_LENGTH_ATTR);
			String prefixChar =     businessName.substring(1,2);
			boolean isRua = businessName != null && businessName.startsWith("_u_");
			variableImportResult = new VariableImportResult(businessName, dataType, dataTypeLength);

			try
			{
				// loads the segment up and stores it
				if(!isContainingSegmentPresent(businessName, segments))
				{
					variableImportResult.errorMissingSegment(prefixChar);
					continue;
				}

			 	// Is there already an instance of the variable on an accessible business unit?
			 	if (isVariablePresent(businessName, dataType, dataTypeLength, variableImportResult))
				{
			 		continue;
				}

				if (isRua)
				{
					variableImportResult.errorRuaVariable();
					continue;
				}

				UserSegment segment = segments.get(prefixChar);
		        // The segment acronym's first letter, upper-cased, plus "##" selects the header
		        // size: acronym "abc" looks up "A##".
		        String templateAcronym = segment.getSegmentAcronym().toUpperCase().charAt(0) + "##";
		        Integer staticHeaderSize = segmentHeaderSizes.get(templateAcronym);

				UserVariable newVariable = new UserVariable();
				newVariable.setFieldBusinessName(businessName);
				newVariable.setDesc(        getAttributeValue(variableElem, VARIABLE_FIELD_DESC_ATTR));
				newVariable.setInitialValue(getAttributeValue(variableElem, VARIABLE_INITIAL_VALUE_ATTR));
				newVariable.setVariableType(getAttributeValue(variableElem, VARIABLE_TYPE_ATTR));
				newVariable.setFieldLength( Integer.parseInt( getAttributeValue(variableElem, VARIABLE_FIELD_LENGTH_ATTR)));
				// Only client segments take an offset from the file. Every other variable starts
				// with no position.
				newVariable.setFieldStartingPos(null);

				// check key for compatibility
				if (segment.isVxxSegment() && !isSegmentKeyEqual(variableElem, segment, variableImportResult))
				{
					continue;
				}
				
				if (segment.isClientSegment())
				{
					String originalKey = getAttributeValue(variableElem, VARIABLE_SEGMENT_KEY_FIELD_BUSINESS_NAMES_ATTR);
					
					// A client segment must not receive a variable whose source carried a segment
					// key.
					if (originalKey != null && !originalKey.isEmpty())
					{
						// a segment key means the source segment was not a client segment
						variableImportResult.errorSegmentTypeDifference(segment);
						continue;
					}
					
					try
					{
						int incomingOffset = Integer.parseInt(getAttributeValue(variableElem, VARIABLE_FIELD_OFFSET_ATTR));
						newVariable.setFieldStartingPos(incomingOffset);
					}
					catch(NumberFormatException e)
					{
						// A missing or unparseable offset leaves the position null, and
						// getVariablesAtLocation then reports no collisions.
						newVariable.setFieldStartingPos(null);
					}

				    // rudimentary check for key location compatibility
					if ( !isClientVariableLocationAvailable(newVariable, segment, variableImportResult, staticHeaderSize) )
					{
						continue;
					}
				}
				
				String fieldMask = getAttributeValue(variableElem,VARIABLE_DATA_MASKING_ATTR);
				// An unrecognised mask or data-pop value only warns; the value is still set on the
				// variable.
				if (fieldMask != null &&
					!_rulesService.isValidFieldMask(fieldMask, dataMasks))
				{
					variableImportResult.warnUnrecognizedDatamask(fieldMask);
				}
				newVariable.setMaskingType(fieldMask);

				String fieldDataPop = getAttributeValue(variableElem,VARIABLE_DATA_POP_ATTR);
				if (fieldDataPop != null &&
					!_rulesService.isValidFieldDataPop(fieldDataPop, dataPops))
				{
					variableImportResult.warnUnrecognizedDataPop(fieldDataPop);
					
				}
				newVariable.setDataPopValue(fieldDataPop);

				try
				{
					_rulesService.createVariable(segment, newVariable, locale);
				}
				catch(VariableTypeNotAvailableException e)
				{

					if (e.getExeedsMaxOfAllSegments())
					{
						variableImportResult.errorAllSegOutOfBounds(segment, e.getNewSegmentSize(), e.getOtherSegmentsTotalLength(), e.getMaxAllSegmentsLength());
						continue;
					}
					else if (e.getExceedMaxOfThisSegment())
					{
						variableImportResult.errorThisSegOutOfBounds(segment);
						continue;
					}
				}

				if (log.isDebugEnabled())
				{
					log.info("Variable added for import " + newVariable.getName() +": " +newVariable);
				}
			}
			catch(Throwable th)
			{
				variableImportResult.errorUnexpectedException();
				String msg = "Error preparing "
					+ businessName
					+ " for import: "
					+ th.getMessage()
					+ " "
					+ th;
				log.error(msg);
				th.printStackTrace();
			}
		}

		if(variableImportResult != null) // add what we got from the last iteration to the results
		{
			results.addVariableImportMessage(variableImportResult);
		}
	}



	/**
	 * Imports the global variables of the file and then those of each rule.
	 * 
	 * @param rootListElem
	 */
	@SuppressWarnings("unchecked")
	private void importVariables( Element rootListElem)
	{
		Map<String, UserSegment> UserSegments  = new HashMap<String,  UserSegment>();
		Set<String> dataPops = new HashSet<String>();
		Set<String> dataMasks = new HashSet<String>();
		List alreadySeen = new ArrayList<String>();
		importVariable(rootListElem, UserSegments, alreadySeen, dataMasks, dataPops ); // global variables

		// we also have to run through the list of rules
		List<Element> ruleElemList = rootListElem.elements(RULE_ELEM);

		for (Element element : ruleElemList)
		{
			importVariable(element, UserSegments, alreadySeen, dataMasks, dataPops);
		}
	}


	/**
	 * Determines which baseRuleIds are referenced from a hasRuleFired expression in each of the rules. 
	 * 
	 * @param ruleElemList
	 * @throws ServiceException 
	 */
	void determineHasRuleFiredReferences(List<Element> ruleElemList) 
			throws ServiceException
	{
		// pattern to match %hasRuleFired(#ruleBaseId)
		Pattern pattern = Pattern.compile(
				"hasRuleFired\\s*\\(\\s*"	// hasRuleFired 
				+ "[#]?[a|v|q]?[0]*([0-9]+)"	// optional # and prefix, leading zeros ignored
				+ "\\s*\\)?", Pattern.CASE_INSENSITIVE); 
		for (Element ruleElement : ruleElemList)
		{
			Element ruleCodeElem = ruleElement.element(RULE_CODE_ELEM);
			String code = ruleCodeElem.getText();

			if (StringUtil.isEmptyIgnoreSpace(code))
			{
				continue;
			}
			Matcher m = pattern.matcher(code);


			List<String []> hasFiredList = new ArrayList<String []>();
	 
			while (m.find())
			{
				// get baseRuleId
				String exportedBaseRuleId = m.group(1);

				// add new (empty) baseRuleID. 
				
				// Once actual ruleId is generated, this baseRuleId can be mapped
				// to it
				BaseRule baseRule = _repositoryService.addBaseRule();
				// Each exported id gets a newly created base rule. Later in the same file,
				// importRule gives that id to the rule whose baseRuleId attribute matches. This
				// must run before any rule is imported, whatever order the rules have in the file.
				referencedBaseRuleMap.put(exportedBaseRuleId, baseRule.getId());
			}
		}
	}

	/**
	 * This resolves hasRuleFired refs in a rule 
	 * 
	 * @param rule - code is updated with resolved hasFired references
	 */
	void resolveHasRuleFiredReferences(String exportedRuleId, RuleItemImpl rule) 
	{
		// pattern to match %hasRuleFired(ruleId)
		Pattern pattern = Pattern.compile(
				"hasRuleFired\\s*\\(\\s*"	// hasRuleFired
				+ "[#]?[a|v|q]?[0]*([0-9]+)"	// optional # and prefix, leading zeros ignored
				+ "\\s*\\)?", Pattern.CASE_INSENSITIVE);

		String code = rule.getCode();

		if (StringUtil.isEmptyIgnoreSpace(code))
		{
			return;
		}
		
		Matcher m = pattern.matcher(code);
 
		List<String []> hasFiredList = new ArrayList<String []>();

		while (m.find())
		{
			// complete match - %hasRuleFired(ruleId)
			String group = m.group();
			// capture ruleId as group 1
			String group1 = m.group(1);
			hasFiredList.add(new String []{group,group1});
		}

		Set dependencies = new HashSet();
		
		for (String [] hasFiredMatch : hasFiredList)
		{
			// exact match from rule code 
			String hasFiredStr = hasFiredMatch[0];
			// The exported ruleId
			String hasFiredBaseRuleId = hasFiredMatch[1];
			// get new assigned base rule id for exported rule id
			Integer baseRuleId = referencedBaseRuleMap.get(hasFiredBaseRuleId);
			
			if (baseRuleId != null)
			{
				// replace this with new baseRuleID
				// %hasRuleFired('#' + baseRuleId)
				String modifiedHasFiredStr = hasFiredStr.replaceFirst(hasFiredMatch[1], baseRuleId.toString());
				
				// escape ( so the match can be used as a pattern (but _not_ in replacement string)
				hasFiredStr = hasFiredStr.replaceAll("\\(", "\\\\(");
				// escape ) so the match can be used as a pattern (but _not_ in replacement string)
				hasFiredStr = hasFiredStr.replaceAll("\\)", "\\\\)");

				// Now update the code in rule
				code = code.replaceFirst(hasFiredStr, modifiedHasFiredStr);
				
				// add this as dependency
				dependencies.add("#" + baseRuleId);
				
				if(_isDebug)
				{
					log.info("Old baseRuleId="
						+ exportedRuleId
						+ " has preReq="
						+ hasFiredBaseRuleId
						+ ", new baseRuleId="
						+ rule.getBaseRuleId()
						+ " has preReq="
						+ baseRuleId);
				} // end of if (_isDebug)
			} // end of if (baseRuleId != null)
		} // end of for
		
		// now set updated code
		rule.setCode(code);
		// ... and dependencies which were missed in the initial pass
		rule.setRuleDependenciesFromIds(new ArrayList<String>(dependencies));
	}



	void saveImportedRule(RuleItemImpl rule,           RuleImportResult ruleImportResult)
	throws ServiceException,
	OptimisticLockException
	{
		// The rule is created before checking and saved again afterwards with the analysis
		// results.
		_repositoryService.createItem(rule);
		List<MultiOrgNode> multiOrgNodeList = new ArrayList<MultiOrgNode>();
		multiOrgNodeList.addAll(multiOrgMap.values());

		RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, false);

		checker.setCheckoutUser(rule.getCheckoutUser());
		checker.setLegalLookupListList(legalLookupListList);
		checker.setMultiOrgDictionary(multiOrgNodeList );
		checker.setSelectorMaps(selectorMaps);
		checker.setTableNameByTrxType(tableNameByTrxType);
		checker.setLegalVarByRuleType(legalVarByRuleType);

		checker.check();
		ruleImportResult.nSyntaxErrors= checker.getErrorCount();
		ruleImportResult.nSyntaxWarnings = checker.getWarningCount();
		
		// Get the analysed information
		String usedVariableIds = StringUtils.join(checker.getUsedVariableIds(),   " "); // which vars used
		String changedVariableIds = StringUtils.join(checker.getChangedVariableIds(), " "); // which changed
		rule.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);
		rule.setUsedLookupLists(checker.getLookupListUsed()); 
		rule.setActionExitRules(checker.hasExitRemainingRules() ? Boolean.TRUE : Boolean.FALSE);
		rule.setTemplateTexts(checker.getTemplateTexts());
		rule.setUsedActions(new ArrayList<String>(checker.getActionsUsed()));
		rule.setChecker(checker);
		// The warning preamble is added after the syntax check, so the check, its counts and the
		// variable analysis cover only the imported code.
		String WarningPreambleCode = getFormattedWarnings(ruleImportResult.getImportMessagesForRuleCode());
		rule.setCode(WarningPreambleCode + rule.getCode());
		_repositoryService.saveItem(rule);
	}


	private void determineRuleTypeAssignments(List<Element> ruleElemList) throws ServiceException
	{
		for (RuleType ruleType : _rulesService.getRuleTypes())
		{
			ruleTypeMap.put(ruleType.getName(), ruleType);
		}

		// on a tenant install every rule type is mapped to the Authorization rule type
		 if (_multiOrgService.getIsTenantInstall())
		 {
			 // On a tenant install every rule type name maps to the Authorization type. importRule
			 // then sees a different name and sets changedRuleType.
			 RuleType auth = ruleTypeMap.get("Authorization");
			 for(RuleType ruleType : ruleTypeMap.values())
			 {
				 ruleTypeMap.put(ruleType.getName(), auth) ;
			 }

			 for (Element ruleElement : ruleElemList)
			 {
				 String ruleTypeName = getAttributeValue(ruleElement, RULE_TYPE_ATTR);
				 RuleType ruleType = ruleTypeMap.get(ruleTypeName);
			 }
		}
	}

	/**
	 * Main method for the import function. Checks what it can, reports what it cant. 
	 * currently only version 3.0 is supported or version 0 if a migration script
	 * indicates it should be.
	 * 
	 * @param importDocument
	 * @param businessUnitItem 
	 * @param locale 
	 * @return  a status for each variable and rule in the import file.
	 *          this may include analysis of lower version data model 
	 *          differences as lower version data can be imported. 
	 * @throws ServiceException 
	 * @throws OptimisticLockException 
	 */
	@SuppressWarnings("unchecked")
	RuleImportStatus importRules(Document importDocument, BusinessUnitItem businessUnitItem, Locale locale)
			throws ServiceException, OptimisticLockException
	{
		results = new RuleImportStatus();

		Element ruleListElem = importDocument.getRootElement();
		List<Element> ruleElemList = ruleListElem.elements(RULE_ELEM);

		// An unsupported version returns before anything is created.
		if (!isSupportedImportVersion(importDocument))
		{
			results.errorUnsupportedVersion(ruleExportVersionImported);
			return results;
		}

		results.setNumberRulesImporting(ruleElemList.size());

		transactionDefinitionDictionary = _repositoryService.getTransactionTypeDictionary(businessUnitItem.getBuId());
		if(AuthorizationFilter.WILD_BU_ID.equals(businessUnitItem.getBuId())) // user cannot resolve to this business unit
		{
			throw new ServiceException(new ResourceEntry("rules.ruleBuildAction.noBusinessUnit.txt"));
		}
		workingBusinessUnitItem = businessUnitItem;


		// for quick lookup when deliberating if a variable can be imported
		accessibleBuisnessUnitIds = _authorizationManager.getBusinessUnitIds();

		// for syntax checking
		legalLookupListList  = _rulesService.getRecognizedLookupListList();

		// for syntax checking
		selectorMaps 		 = SasEditorServiceImpl.getStaticSelectorMaps(businessUnitItem.getBuId(), null);

		// map the multi org nodes named in the file to available ones
		determineRuleMoAssignments(ruleElemList);

		// import the variables before the rules that use them
		importVariables(ruleListElem);

		// initialise base rule assignment from hasRuleFired references
		determineHasRuleFiredReferences(ruleElemList);
		
		// inspect definitions of rule and determine where they are to be reassigned
		determineRuleTypeAssignments(ruleElemList);
		
		// inspect definitions of queues and determine where they are to be reassigned
		determineQueueAssignments(ruleElemList);

		// Rule types, queues and multi-org nodes have all been mapped by this point; importRule
		// only looks them up.
		for (Element ruleElement : ruleElemList)
		{
			importRule(ruleElement);
		}

		return results;
	}

	/**
	 * Creates and saves a new rule from the XML definition.
	 * 
	 * @param ruleElem
	 * @return the imported rule
	 * @throws ServiceException 
	 * @throws OptimisticLockException 
	 */
	@SuppressWarnings({ "unused", "unchecked" })
	private RuleItem importRule(Element ruleElem ) throws ServiceException, OptimisticLockException
	{
		List<Component> components = new ArrayList();
		Integer  compareLhsAsInteger =0;

		String exportedBaseRuleVersion = getAttributeValue(ruleElem, RULE_VERSION_ATTR);

		// id of the rule in the exporting system
		String exportedRuleId  = getAttributeValue(ruleElem, RULE_ID_ATTR);

		RuleItemImpl rule = new RuleItemImpl();
		rule.setBusinessUnitItem(workingBusinessUnitItem);
		// initialise business unit
		rule.setBusinessUnitId(workingBusinessUnitItem.getBuId());

		Element ruleNameElem = ruleElem.element(RULE_NAME_ELEM);
		String ruleName = ruleNameElem.getText();
		rule.setName(ruleName);

		String exportedBaseRuleId   = getAttributeValue(ruleElem, RULE_BASEID_ATTR);
		// Null when no hasRuleFired in the file refers to this rule's exported base id.
		Integer baseRuleId = referencedBaseRuleMap.get(exportedBaseRuleId);
		rule.setBaseRuleId(baseRuleId);

		RuleImportResult ruleImportResult = new RuleImportResult(ruleName);

		
		String timeLimitStr = getAttributeValue(ruleElem, RULE_TIME_LIMIT);
		if (!StringUtils.isEmpty(timeLimitStr))
		{
			rule.setOperationalTimeLimit(Integer.valueOf(timeLimitStr));
		}

		String originalMoName = getRuleMultiOrgKeyName(ruleElem);
		// For 3.0 files determineRuleMoAssignments has made an entry for every name in the file.
		MultiOrgNode ruleMultiOrg = multiOrgMap.get(originalMoName);
		rule.setMultiOrgNode(ruleMultiOrg);
		rule.setMultiOrgNodeId(ruleMultiOrg.getId());
		
		// The names differ when the rule fell back to the owning tenant node.
		if (!originalMoName.equals(ruleMultiOrg.getName()))
		{
			ruleImportResult.changedMultiOrgAssignment = true;
			ruleImportResult.originalMultiOrgName = originalMoName;
			ruleImportResult.multiOrgName = ruleMultiOrg.getName();
		}

		String originalRuleTypeName = getAttributeValue(ruleElem, RULE_TYPE_ATTR);
		RuleType ruleType = ruleTypeMap.get(originalRuleTypeName);
		rule.setRuleType(ruleType);
		if (!originalRuleTypeName.equals(ruleType.getName()))
		{
			ruleImportResult.changedRuleType = true;
		}
		ruleImportResult.ruleType = ruleType.getName();


		Element ruleDescElem =  ruleElem.element( RULE_DESC_ELEM);
		String ruleDesc = ruleDescElem.getText();
		rule.setDescription(ruleDesc);

		// queue and authorization rules carry an alert reason and a queue
		if(originalRuleTypeName.startsWith("Queue") || originalRuleTypeName.startsWith("Authorization"))
		{
			Element ruleAlertReasonElem = ruleElem.element(RULE_ALERT_REASON_ELEM);
			String alertReason = ruleAlertReasonElem.getText();
			rule.setAlertReason(alertReason);
			String queueName = getAttributeValue(ruleElem, RULE_QUEUE_ATTR);
			if(queueName != null)
			{
				// Unknown queue names map to null and are reported as ignored. An empty name,
				// written on export for a missing queue, ends up here as well.
				Integer id = queueMap.get(queueName.trim());
				rule.setQueueId(id);
				if (id == null)
				{
					ruleImportResult.ignoredQueueAssignment = true;
					ruleImportResult.originalQueuename = queueName;
				}

			}
		}


		/*
		 * Determine all of the rules for which this is a predecessor
		 */
		List dependencyList = new ArrayList();
		List dependencyElemList = ruleElem.elements(RULE_DEPENDENCY_ELEM);
		for (Iterator depIter = dependencyElemList.iterator(); depIter.hasNext();)
		{
			Element dependencyElem = (Element) depIter.next();
			String dependentRuleId = getAttributeValue(dependencyElem, RULE_ID_ATTR);
			dependencyList.add(dependentRuleId);
		}
		if (!dependencyList.isEmpty())
		{
			// Keyed by the exported rule id. Only rules with at least one dependency element get
			// an entry.
			ruleDependencyMap.put(exportedRuleId, dependencyList);
		}

		// set defaults and check to see if they should be overwritten
		rule.setExecutionOrderType( new Integer(0));
		rule.setExecutionOrderPriority(null);

		String ruleExecutionType = getAttributeValue(ruleElem, RULE_EXECUTION_ORDER_TYPE);

		if(StringUtil.isEmptyIgnoreSpace(ruleExecutionType))
		{
			ruleImportResult.changedExecutionOrder = true;
		}
		else
		{
			rule.setExecutionOrderType(new Integer(ruleExecutionType));  
		}

		// A nonzero type needs a numeric priority attribute, or the Integer constructor throws
		// NumberFormatException.
		if(rule.getExecutionOrderType().intValue()!=0)
		{
			String ruleExecutionOrderPriority = getAttributeValue(ruleElem, RULE_EXECUTION_ORDER_PRIORITY );
			rule.setExecutionOrderPriority(new Integer(ruleExecutionOrderPriority));
		}

		String guidedRuleType = getAttributeValue( ruleElem, RULE_GUIDED_RULE_TYPE );

		// Only the value "1" marks a guided rule; the expressions element is optional.
		if( !StringUtil.isEmptyIgnoreSpace( guidedRuleType ) && ("1".equals( guidedRuleType )) )
		{
			rule.setGuidedRule( true );

			Element guidedRuleExpressionElem = ruleElem.element( RULE_GUIDED_EXPR_ELEM );
			if(guidedRuleExpressionElem!=null)  // a guided rule doesnt have to have any
			{
				String guidedRuleExpession = guidedRuleExpressionElem.getText();
				if(!StringUtil.isEmptyIgnoreSpace(guidedRuleExpession))
				{
					try
					{
						rule.setExpressionJson(guidedRuleExpession);
					}
					catch(ExpressionException e)
					{
						throw new ServiceException(e.getLocalizedMessage(), e);
					}

				}
			}

		}


		/*
		 * Set the transaction type component of the rule - we create it
		 * if it does not exists.
		 * For export version 0 it does this via the migration mappings
		 */
		if(ruleExportVersionImported.equals("0"))
		{
			processV2XRuleExportVersion(ruleElem, rule, ruleImportResult, ruleName,  exportedBaseRuleId, exportedBaseRuleVersion, originalRuleTypeName );
		}
		else // Rule version 3.0
		{
			processV3RuleExportVersion(ruleElem,  rule, ruleImportResult,  ruleName,  originalRuleTypeName, ruleExportVersionImported, exportedBaseRuleId, exportedBaseRuleVersion);
		}

		// update hasFired to point to new baseRuleId via dependencies
		resolveHasRuleFiredReferences(exportedRuleId, rule);

		saveImportedRule(rule, ruleImportResult);

		// Version-0 files get the release-2 import note.
		String importNote = ruleExportVersionImported.equals("0")
					?
							ResourceBundleUtil.getString("rules.rule.imported.fromRelease2.txt", locale)
					:
							ResourceBundleUtil.getString("rules.rule.imported.txt", locale);

		noteHelper.addNote(rule, null, 1, _authorizationManager.getUsername(), importNote);

		ruleImportResult.baseRuleId = rule.getBaseRuleId();
		results.addRuleImportMessage(ruleImportResult);

		return rule;
	}

	/** The missing name is represented by an empty String ("")
	 * @param ruleElem the xml element from which the name is retrieved
	 * @return the trimmed multi org name of the rule
	 */
	String getRuleMultiOrgKeyName(Element ruleElem)
	{
		// Reads the name attribute, not the key attribute. A missing name becomes "".
		String multiOrgKeyName = getAttributeValue(ruleElem, RULE_MULTIORG_NAME_ATTR);
		if(multiOrgKeyName == null)
		{
			multiOrgKeyName = "";
		}
		return multiOrgKeyName.trim();
	}

	/**
	 * Queue names are embedded within the rule file, so check which ones exist
	 *
	 * @param ruleElemList
	 * @throws ServiceException
	 */
	@SuppressWarnings("unchecked")
	private void determineQueueAssignments(List<Element> ruleElemList) throws ServiceException
	{
		List<String> seen = new ArrayList<String>();

		for (Element ruleElem : ruleElemList)
		{
			String queueName = getAttributeValue(ruleElem, RULE_QUEUE_ATTR);
			if ((queueName == null) || StringUtil.isEmpty(queueName))
			{
				continue;
			}
			queueName = queueName.trim();
			Map queue = _rulesService.getQueueByName(queueName);
			// Names not found are cached as null so importRule can report them. Keys are trimmed,
			// matching the lookup in importRule.
			if (!queueMap.containsKey(queueName))
			{
				Integer queueId = null;
				if(queue!=null)  //found
				{
				    queueId =  new Integer(queue.get("QUEUE_ID").toString());
				}

				queueMap.put(queueName,  queueId);
			}
		}
	}

	/**
	 * Determines where the multiorg nodes specified in the rule XML should map to in
	 * the database (existing one, or tenant default). The multiOrgMap is initialised 
	 * 
	 * @param ruleElemList
	 * @throws ServiceException 
	 */
	@SuppressWarnings("unchecked")
	private void  determineRuleMoAssignments( List<Element> ruleElemList) throws ServiceException
	{
		// filter for searching for business unit names
		List<MultiOrgNode> buAccessibleMultiOrgNodes =
			_multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
		Map<String,MultiOrgNode>  legalMultiOrgMap= new HashMap<String,MultiOrgNode>();
		for (MultiOrgNode n : buAccessibleMultiOrgNodes)
		{
			// Nodes above tenant level are never chosen as a target.
			if(n.isAboveTenantMOLevel())
			{
				continue;
			}

			legalMultiOrgMap.put(n.getName(), n);
		}


		// Fetched once per helper instance from the working business unit's root multi-org id.
		if(owningTenantMultiOrg == null)
		{

			Integer id = _authorizationManager.getWorkingBusinessUnitItem().getRootMultiOrgId();

			owningTenantMultiOrg = _multiOrgService.getMultiOrgNode(id);
		}

		List<String> seen = new ArrayList<String>();

		for (Element ruleElem : ruleElemList)
		{
			// get the multi org node for this rule from the import xml file
			String multiOrgKeyName = getRuleMultiOrgKeyName(ruleElem);  // the document key
			String originalKeyName = multiOrgKeyName;


			if (multiOrgMap.containsKey(multiOrgKeyName))
			{
				continue;
			}

			if(ruleExportVersionImported.equals("0")) // no export version in the file
			{

				String docMultiOrgNodeKey = getAttributeValue(ruleElem, RULE_MULTIORG_ATTR);
				if (docMultiOrgNodeKey == null)
				{
					docMultiOrgNodeKey = "";
				}
				List<Map<String, String>> multiOrgResults = _multiOrgService.getMigratedOrgInfo();

				for (@SuppressWarnings("rawtypes")
				Iterator multiOrgIter = multiOrgResults.iterator(); multiOrgIter.hasNext();)
				{

					Map<String, String> rowMulti = (Map) multiOrgIter.next();
					String oldMultiOrgNode = rowMulti.get("OLD_MULTI_ORG_NODE");
					String newMultiOrgNode = rowMulti.get("NEW_MULTI_ORG_NODE");
					String multiOrgName = rowMulti.get("NEW_MULTI_ORG_NAME");

					if (docMultiOrgNodeKey.trim().equals(oldMultiOrgNode.trim()))
					{
						multiOrgKeyName = multiOrgName;
						String multiOrgDisplayInfo = multiOrgKeyName.equals("") 
								? "none" : multiOrgKeyName;
						results.noteMigratedMultiOrg (oldMultiOrgNode, newMultiOrgNode, multiOrgName.trim());
						break;
					}
				}
			} // if (ruleExportVersionImported.equals("0"))

			// Names that match no accessible node, including "", fall back to the owning tenant
			// node.
			MultiOrgNode node = legalMultiOrgMap.get(multiOrgKeyName); // looked up by name
			if(node == null)
			{
				// default to the owning tenant node
				node = owningTenantMultiOrg;
				String multiOrgDisplayInfo = multiOrgKeyName.equals("")
					? "none"
					: multiOrgKeyName;
			}
			multiOrgMap.put(originalKeyName, node);
		}

	}


	/**
	 * Imports the alert type, components and code of a rule exported in version 3.0 format.
	 *
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void processV3RuleExportVersion(Element ruleElem,
						 					RuleItemImpl   rule,
						 					RuleImportResult ruleImportResult,
						 					String ruleName,
						 					String ruleTypeName,
						 					String importedExportVersion,
						 					String exportedBaseRuleId,
						 					String exportedBaseRuleVersion)
						throws ServiceException, OptimisticLockException
	{
	    if(ruleTypeName.startsWith("Queue") || ruleTypeName.startsWith("Authorization"))
		{
			Element ruleAlertTypeElem = ruleElem.element( RULE_ALERT_TYPE_ELEM );
			String alertType;

			if(ruleAlertTypeElem == null)
			{
				// Queue and Authorization rules without an alert type get a blank one, which is
				// reported.
				alertType = " "; // default to blank
				ruleImportResult.changedAlertType  = true;

			}
			else
			{
				alertType = ruleAlertTypeElem.getText();
			}
			rule.setAlertTypeCode(alertType);
		}

		// <component componentField="smh_tran_cat" componentValue="3"/>
		List<Element> componentElemList = ruleElem.elements(RULE_COMPONENT_ELEM);
		List<Component> componentList = new ArrayList<Component>();
		for (Iterator<Element> it = componentElemList.iterator(); it.hasNext();)
		{
			Element componentElem = it.next();
			Component comp   = _repositoryService.getComponent(
					getAttributeValue(componentElem, RULE_COMPONENT_FIELD_ATTR)
						,
					getAttributeValue(componentElem,RULE_COMPONENT_VALUE_ATTR)
			);
			// Unresolved components are reported and left out; the rest of the rule is still
			// imported.
			if(comp == null)     // user should know!
			{
			    ruleImportResult.addImportMessage( new ResourceEntry( "rules.import.bad.component.fmt.txt"
	            		 , new String[]{getAttributeValue(
	            				 componentElem, RULE_COMPONENT_FIELD_ATTR)
	            				 , getAttributeValue(componentElem,RULE_COMPONENT_VALUE_ATTR)
	            		 } ));
			    continue;
			}
			componentList.add(comp);
		}

		// no usable component - fall back to the default one
		if (componentList.isEmpty()){
			Component comp   = _repositoryService.getComponent( RULE_COMPONENT_DEFAULT_FIELD, RULE_COMPONENT_DEFAULT_VALUE);
			componentList.add(comp);
			ruleImportResult.addImportMessage( new ResourceEntry( "rules.import.assumed.component.fmt.txt"
           		 , new String[]{RULE_COMPONENT_DEFAULT_FIELD,RULE_COMPONENT_DEFAULT_VALUE} ));
		}

		// fill out the component list with dependencies as required by the actual component definition
		List<Component> requisites =_repositoryService.getRequisiteComponents(componentList);
		componentList.addAll(requisites);

		// exported with a different message API version - add any missing components
		String fileApiVersion = getAttributeValue(ruleElem.getDocument().getRootElement(), MSG_API_VERSION_ATTR);
		if(!_rulesService.getMessageApiVersion().equals(fileApiVersion))
		{
			componentList.addAll(getMissingComponents(componentList));
		}

		// the list would not be accepted in a transaction definition with duplicates in it
		componentList = removeDuplicateComponents(componentList);
		
		addTransactionDefinition(rule, ruleImportResult,componentList, exportedBaseRuleId, exportedBaseRuleVersion );


		Element ruleCodeElem = ruleElem.element(RULE_CODE_ELEM);
		String code = ruleCodeElem.getText();
		rule.setCode(code);
		
 		if(!_rulesService.getMessageApiVersion().equals(fileApiVersion))
		{
			// swap out renamed field references
			String newModifiedCode = updateDeletedRenamedFields(ruleElem, rule, ruleImportResult);
			rule.setCode(newModifiedCode);
		}
	}


	/**
	 * Removes duplicate components from the list, as a transaction
	 * definition does not accept duplicates.
	 * @param componentList
	 * @return the list without duplicates
	 */
	private List<Component> removeDuplicateComponents(List<Component> componentList)
	{
		Set<Component> compSet = new HashSet<Component>();
		// Duplicates are judged by Component's equals and hashCode. The order of the result is not
		// kept.
		compSet.addAll(componentList);
		return new ArrayList<Component>(compSet);
	}

	/**
	 * If we can find an existing transaction definition with these components then we use it,
	 * otherwise a new one is created.
	 * @param rule
	 * @param ruleImportResult
	 * @param componentList
	 * @param exportedBaseRuleId
	 * @param exportedBaseRuleVersion
	 * @throws ServiceException
	 * @throws OptimisticLockException
	 */
	private void addTransactionDefinition(RuleItemImpl rule, RuleImportResult ruleImportResult, List<Component> componentList, String exportedBaseRuleId, String exportedBaseRuleVersion)
		throws ServiceException,
		OptimisticLockException
	{
		// An unsaved probe with id 0, compared against the business unit's dictionary.
		TransactionDefinition newTranDef = new TransactionDefinition(Long.valueOf(0));
		newTranDef.setBusinessUnitId(rule.getBusinessUnitId());
		// the set of components for this new transaction definition
		newTranDef.setComponents(componentList);

		TransactionDefinition existingTranDef = _repositoryService.checkForDuplicates(newTranDef, transactionDefinitionDictionary);

		if (existingTranDef != null) // an exact match exists - use it!
		{
			rule.setTransactionType(existingTranDef);
		}
		else
		{
			// give the new transaction type a label derived from the exported rule
			newTranDef = _repositoryService.
					createTransactionType("IMPORT-" + exportedBaseRuleId + "." + exportedBaseRuleVersion);
			// the set of components for this new transaction definition
			newTranDef.setComponents(componentList);
			newTranDef.setLstupdtUser(_authorizationManager.getUsername());

			String message = _repositoryService.createTransactionType(newTranDef, transactionDefinitionDictionary);

			// createTransactionType reports "duplicate" when the dictionary already holds this
			// component set.
			if (!"duplicate".equalsIgnoreCase(message))
			{
				rule.setTransactionType(newTranDef);
				// Add import message.
				ruleImportResult.createdTransactionType = true;
				ruleImportResult.transactionTypeName    = newTranDef.getDesc();
			}
			else  // reported as a duplicate - cant use it
			{
				// try and clean up
				_repositoryService.deleteTransactionType(newTranDef);

				existingTranDef = _repositoryService.checkForDuplicates(new TransactionDefinition(Long.valueOf("0")), transactionDefinitionDictionary);

				if(existingTranDef == null)
				{
					log.error("Unable to find Transaction Definition successfully");
					throw new ServiceException("Unable to find Transaction Definition successfully");
				}
				rule.setTransactionType(existingTranDef);
			}
		}
	}




	/**
	 * Gets the required components for a rule based on
	 * a transaction acronym and a field.
	 *
	 * @param acronym the transaction type code
	 * @param fieldName the component field name
	 * @return the required component Ids, separated by spaces
	 */
	public String getRequisiteComponentsForAcronym(String acronym, String fieldName)
	{
		Map<String, List<Long>> compMap = _repositoryService.getComponentMapByTranTypeField();

		// Keys have the form "acronym:field", for example "AB:smh_channel_type". Both parts are
		// trimmed.
		List<Long> comps =  compMap.get(acronym.trim() + ":" + fieldName.trim()) ;
		if (comps == null)
		{
			return "";
		}
		List<String> compIds = new ArrayList<String>(comps.size());
		for (Long id : comps)
		{
			compIds.add(id.toString());
		}
		String reqCompIds =  StringUtils.join(compIds, " ");
		return reqCompIds;
	}
	
	/**
	 * Determines the components required by the given ones when exactly one
	 * account type and one activity type component are present.
	 * 
	 * @param comps
	 * @return the components required by the list that are not yet in it
	 */
	private List<Component>getMissingComponents(List<Component> comps)
	{
		Component component;
		Map<String,List<String>> fieldNameMap = new HashMap<String,List<String>>();
		String compFieldName;



		String acctType = null;
		int  acctTypeCount = 0;
		String activityType = null;
		int  activityTypeCount = 0;

		for (Iterator<Component> iterator = comps.iterator(); iterator.hasNext();)
		{
			component = iterator.next();
			compFieldName = component.getComponentFieldName();

			List<String> fieldIds = fieldNameMap.get(compFieldName);
			if (fieldIds == null)
			{
				fieldIds = new ArrayList<String>();
				fieldNameMap.put(compFieldName, fieldIds);
			}

			fieldIds.add(Long.toString(component.getId()));

			if (compFieldName.equals(RULE_COMPONENT_ACCOUNT_TYPE))
			{
				acctTypeCount++;
				acctType = component.getComponentValue();
			}
			else if (compFieldName.equals(RULE_COMPONENT_ACTIVITY_TYPE))
			{
				activityTypeCount++;
				activityType = component.getComponentValue();
			}
		}

		StringBuilder reqCompIds = new StringBuilder();
		// extracting requisite components only when exactly ONE activity type and account type are defined

		if (acctTypeCount != 1 || activityTypeCount != 1)
		{
			return Collections.EMPTY_LIST; // ambiguous definition
		}

		// The acronym is the account-type value followed by the activity-type value: "A" and "B"
		// give "AB".
		String tranAcronym = acctType + activityType;
		for (String fieldName : fieldNameMap.keySet())
		{
			if (fieldName.equals(RULE_COMPONENT_ACCOUNT_TYPE) || fieldName.equals(RULE_COMPONENT_ACTIVITY_TYPE))
			{
				continue;
			}
			reqCompIds.append(getRequisiteComponentsForAcronym(tranAcronym, fieldName));
			reqCompIds.append(" ");
		}


		// drop the components that are already present
		Set<String> reqCompsSet = new HashSet<String>( Arrays.asList(reqCompIds.toString().trim().split(" ")));

		// Ids already in the list are dropped, so only missing components are fetched.
		for (Component comp : comps)
		{
			String id = String.valueOf(comp.getId());
			reqCompsSet.remove(id);
		}

		return _repositoryService.getComponents( reqCompsSet.toArray(new String[0]) );
	}


	/**
	 * Imports the components and code of a rule exported without an export version.<br>
	 * If the rule has no known components they are derived from the migration
	 * mapping of its transaction type acronym. The code is updated with the
	 * migrated field names, obsolete DeclareFormat macros are removed and
	 * hasRuleFired references get a # prefix.
	 * 
	 * @param ruleElem the xml element currently being scanned at the Rule level
	 */
	@SuppressWarnings("rawtypes")
	private void processV2XRuleExportVersion(Element ruleElem, RuleItemImpl rule, RuleImportResult ruleImportResult, String ruleName, String  exportedBaseRuleId, String exportedBaseRuleVersion, String ruleTypeName )
					throws ServiceException, OptimisticLockException
	{
		Component component;

		List componentElemList    = ruleElem.elements(RULE_COMPONENT_ELEM);

		List<Component>componentList      = new ArrayList<Component>();
		for (Iterator it = componentElemList.iterator(); it.hasNext();)
		{
			Element componentElem = (Element) it.next();
			component   = _repositoryService.getComponent(
					getAttributeValue(componentElem, RULE_COMPONENT_FIELD_ATTR),
					getAttributeValue(componentElem, RULE_COMPONENT_VALUE_ATTR)
			);

			if(component == null)     // user should know!
			{
			    ruleImportResult.addImportMessage(new ResourceEntry("rules.import.bad.component.fmt.txt"
	            		 , new String[]{getAttributeValue(componentElem, RULE_COMPONENT_FIELD_ATTR)
	            		 , getAttributeValue(componentElem,RULE_COMPONENT_VALUE_ATTR)} ));
			    continue;
			}
			componentList.add(component);
		}

		if (componentList.size() == 0)
		{
			/*
			 *  Add in missing components.
			 *  Reverse compile the selected transaction acronym
			 *  using the migration mapping
			 */
			String RULE_TRANTYPE_ACRONYM_ATTR = "tranType";
			String tranTypeAcronym = getAttributeValue(ruleElem, RULE_TRANTYPE_ACRONYM_ATTR);

			// Special branch for migration
			if (tranTypeAcronym.substring(0, 1).toUpperCase().equals("C"))
			{
				// Replaces the first character only, so "CXY" becomes "RXY" and "EXY" becomes
				// "DXY". The second test sees the result of the first.
				tranTypeAcronym = tranTypeAcronym.substring(0, 0) + 'R' + tranTypeAcronym.substring(1);
			}
			if (tranTypeAcronym.substring(0, 1).toUpperCase().equals("E"))
			{
				tranTypeAcronym = tranTypeAcronym.substring(0, 0) + 'D' + tranTypeAcronym.substring(1);
			}


			List<Map<String, Object>> tranResults = _rulesService.getMigratedTranId();

			for (Iterator tranIter = tranResults.iterator(); tranIter.hasNext();)
			{

				Map<String, Object> rowTran = (Map<String, Object>) tranIter.next();

				if (rowTran.get("OLD_TRANSACTION_ACRONYM").equals(tranTypeAcronym))
				{
					if(ruleTypeName.startsWith("Queue")) // an alert type is required for queue rules
					{
						String alertType = (String)rowTran.get("OLD_ALERT_TYPE");
						if(alertType == null)
						{
							alertType = "C";
							ruleImportResult.changedAlertType = true;
						}
						rule.setAlertTypeCode(alertType);
					}
					String tranValueVarCust = (String) rowTran.get("NEW_SMH_CUST_TYPE");
					if ( !StringUtil.isEmpty(tranValueVarCust))
					{
						// A customer type value can contain both B and I, which adds two
						// components.
						if(tranValueVarCust.contains("B")){
							Component comp   = _repositoryService.getComponent( "smh_cust_type", "B");
							componentList.add(comp);
						}
						if(tranValueVarCust.contains("I")){
							Component comp   = _repositoryService.getComponent( "smh_cust_type", "I");
							componentList.add(comp);
						}
					}

					// The two arrays are index-aligned: the column tranValue[i] supplies the value
					// of component field tranField[i].
					String[] tranField = new String[]{"smh_tran_type","smh_acct_type","smh_authenticate_mtd","smh_channel_type","smh_activity_type","smh_activity_detail1","smh_activity_detail2"};
					String[] tranValue = new String[]{"NEW_SMH_TRAN_TYPE","NEW_SMH_ACCT_TYPE","NEW_SMH_AUTHENTICATE_MTD","NEW_SMH_CHANNEL_TYPE","NEW_SMH_ACTIVITY_TYPE", "NEW_SMH_ACTIVITY_DETAIL1","NEW_SMH_ACTIVITY_DETAIL2"};

					String compFieldName;
					String compFiledValue;
					for (int i = 0; i < tranField.length; i++)         {

						String tranValueVar = (String) rowTran.get(tranValue[i]);
						if (!StringUtil.isEmpty(tranValueVar))
						{
							compFieldName = tranField[i];
							compFiledValue = tranValueVar;
							component   = _repositoryService.getComponent(
									compFieldName,
									compFiledValue
							);
							componentList.add(component);
						}
					}
					// only the first matching mapping is used
					break;
				}
			}
  		}

		if (componentList.isEmpty()){

			component   = _repositoryService.getComponent( "smh_tran_type" , "TRX"); // the global tran type
			componentList.add(component);
			ruleImportResult.addImportMessage( new ResourceEntry( "rules.import.assumed.component.fmt.txt"
					, new String[]{"smh_tran_type" , "TRX"} ));
		}

		// add the components required by those found
		componentList.addAll(getMissingComponents(componentList));

		// the list would not be accepted in a transaction definition with duplicates in it
		componentList = removeDuplicateComponents(componentList);

		addTransactionDefinition(rule,  ruleImportResult, componentList, exportedBaseRuleId, exportedBaseRuleVersion);

		Element ruleCodeElem = ruleElem.element(RULE_CODE_ELEM);
		String ruleCode = ruleCodeElem.getText();

		//update code with updated field names and add hints into the code from field mapping information
		String newModifiedCode = ruleCode;
		String fieldOfInterest = "";

		if(newModifiedCode.contains("\"")){
			newModifiedCode = newModifiedCode.replaceAll("\"","'");
		}

		// swap out renamed field references
		rule.setCode(newModifiedCode);
		newModifiedCode = updateDeletedRenamedFields(ruleElem, rule, ruleImportResult);


  		if(newModifiedCode.toLowerCase().contains("%declareformat")){
			// Matches a whole "%DeclareFormat(name, a.b);" statement, case-insensitively. The
			// first argument of each match is collected, so "%DeclareFormat(amt, fmt.x);" collects
			// "amt".
			Pattern pD = Pattern.compile("%declareformat[\\s]*[(][\\s]*[a-zA-Z_0-9]*[\\s]*[\\,][\\s]*[a-zA-Z_0-9]*[.][a-zA-Z_0-9]*[\\s]*[)][\\s]*\\;", Pattern.CASE_INSENSITIVE);
			Matcher mD = pD.matcher(newModifiedCode);
			Integer countD = 0;
			StringBuffer sb = new StringBuffer(0);
			String varList = " ";
			while(mD.find()){
				countD++;
				String formatVar = newModifiedCode.toLowerCase().substring(mD.start(), mD.end());
				varList = formatVar.substring(formatVar.indexOf("(") + 1, formatVar.indexOf(",")).trim();

				// Collected names are separated by a comma and a line break for the user message.
				sb = sb.length() == 0 ? sb.append(varList) : sb.append(", \n "+ varList);

			}

			if (countD > 0)	        {
				// replaceAll resets the matcher, so the earlier find loop does not affect it. Each
				// macro is replaced by the comment text.
				newModifiedCode = mD.
						replaceAll("" + " /*Import deleted obsolete DeclareFormat macro*/ ");
				// turn on the switch and show the user
				ruleImportResult.deleteObsoleteDeclareFormat = true;
				ruleImportResult.variableName = sb.toString();

			}

		}

   		if(newModifiedCode.toLowerCase().contains("%hasrulefired")){
   			// prefix the rule id of each hasRuleFired reference with #
   			newModifiedCode = newModifiedCode.replaceAll("(?i)%hasrulefired\\s*\\((?!\\s*#)\\s*", "$0#");



	}
		rule.setCode(newModifiedCode);
	}


	/**
	 * o Retrieves migration information about deleted and 
	 *   re-named fields in the system<br>
	 * o Renamed references in the rule code are replaced by their new names<br>
	 * o Fields that require special processing are messaged back to the user
	 * 
	 * @param ruleElem - the rule element holding the name
	 * @param rule - the rule being imported
	 * @param ruleImportResult - receives the messages to be sent back to the user
	 * @return the updated code
	 */
	private String updateDeletedRenamedFields(Element ruleElem, RuleItem rule, RuleImportResult ruleImportResult)
	{
		Element ruleCodeElem = ruleElem.element(RULE_CODE_ELEM);
		// Reads the code from the rule, not from the element, so earlier edits to the rule's code
		// are seen here.
		String ruleCode = rule.getCode();
		String newModifiedCode = ruleCode;
		String fieldOfInterest="";

		List<Map<String, Object>> codeResults = _rulesService.getMigrationFieldNames();

		for (Map<String,Object>rowCode :  codeResults)
		{
			String oldFieldName = (String) rowCode.get("OLD_FIELDNAME");
			oldFieldName = oldFieldName.toLowerCase();
			// this is the new name of the field or just null if it has been deleted
			String newFieldName = (String)rowCode.get("NEW_FIELDNAME");
			String newAttentionRequired = (String)rowCode.get("SPECIAL_PROCESSING_IND");
			String newComment = (String)rowCode.get("FIELD_MAPPING_COMMENTS");

			// Deleted fields, which have a null new name, stay in the code unchanged and are only
			// reported when special processing is flagged.
			if (newModifiedCode.toLowerCase().contains(oldFieldName.trim()))
			{
				// reply with a renamed string
				if (newFieldName != null)
				{
					// Whole-word, case-insensitive replacement: old_amt is renamed but old_amt2 is
					// not. The contains test above is only a cheap filter and can pass on partial
					// words.
					Pattern p = Pattern.compile("\\b" + oldFieldName.trim() + "\\b", Pattern.CASE_INSENSITIVE);
					Matcher m = p.matcher(newModifiedCode);
					Integer countFM = 0;

					while (m.find())
					{
						countFM++;
					}

					if (countFM > 0)
					{
						newModifiedCode = m.replaceAll(newFieldName.trim());
						ResourceEntry r = new ResourceEntry("rules.import.converted.field.name.fmt.txt",new String[]{oldFieldName.trim(), newFieldName.trim()} );
						if(_isDebug)
						{
							Element ruleNameElem = ruleElem.element(RULE_NAME_ELEM);
							String ruleName = ruleNameElem.getText();
									log.warn(r.toString() + " for rule " + ruleName);
						}
					}
				}
				if(newAttentionRequired.equals("1"))
				{
					// Reports the new name, or the old one when the field was deleted.
					fieldOfInterest = (newFieldName == null )?oldFieldName:newFieldName;
					ruleImportResult.addImportMessage( new ResourceEntry("rules.import.field.requires.processing.fmt.txt", new String[]{fieldOfInterest.trim(), newComment.trim()}));
				}
			}
		}
		return newModifiedCode;
	}


	/**
	 * Converts a collection of messages for client
	 * side messages to a form that can be written as
	 * a prefix to the beginning of a rule.
	 * 
	 *   @param unFormattedWarnings
	 *   @return the warning statements, one per line
	 */
	private String getFormattedWarnings(Collection<ResourceEntry> unFormattedWarnings)
	 {
		 // No messages gives an empty prefix, so the code is saved unchanged.
		 if (unFormattedWarnings.isEmpty()){
			 return "";
		 }

		 List<String> warnings = new ArrayList<String>();
		 for (ResourceEntry r : unFormattedWarnings)
		 {
			 // these are the warnings sent back to the user preceding the rule
			 String warning = "%RUL_WARN('" + r.getValue(locale).replaceAll("'", "''") + "');" ;
			 warnings.add(warning);
		 }
		 // The trailing newline puts the rule's own code on a new line after the warnings.
		 return StringUtils.toString(warnings, NEWLINE) + NEWLINE;
	 }


    /**
     * Export the rules of interest together with the rules of their
     * export family as an XML document.
     * 
     * @param  rulesOfInterest the rules to export
     * @param  lookThruFrom the workflow to look through from
     * @param  businessUnitId the currently selected business unit
     * @throws ServiceException
     * @throws CircularDependencyException
     * @throws UnsatisfiedDependencyException
     */
    String exportRules(Collection<RuleItem> rulesOfInterest, Workflow lookThruFrom, Long businessUnitId) throws ServiceException, UnsatisfiedDependencyException, CircularDependencyException
    {

        Document document = DocumentHelper.createDocument();
        // The declaration and the writer both use UTF-8, so the returned string matches its
        // declared encoding.
        document.setXMLEncoding("UTF-8");
        Element root = document.addElement(RULE_LIST_ELEM);

        root.addAttribute(MSG_API_VERSION_ATTR, _rulesService.getMessageApiVersion());
        root.addAttribute(RULESTUDIO_VERSION_ATTR, this.getClass().getPackage().getImplementationVersion());
        root.addAttribute(RULES_CATALOG_VERSION_ATTR, "4.4.20181016"); // rules catalog version

        root.addAttribute(MSG_API_VERSION_ATTR, _rulesService.getMessageApiVersion());
        root.addAttribute(RULE_EXPORT_VERSION_ATTR,  RULE_EXPORT_VERSION_DEFAULT_VALUE);

		List rules = _repositoryService.getRulesInExportFamily(rulesOfInterest, lookThruFrom, businessUnitId);  
	    
        Iterator iter = rules.iterator();
        while (iter.hasNext())
        {
            RuleItem rule = (RuleItem) iter.next();
            // add rule base id to referenced map
            referencedBaseRuleMap.put(rule.getBaseRuleId().toString(), rule.getId());
        }

        iter = rules.iterator();
        while (iter.hasNext())
        {
            RuleItem rule = (RuleItem) iter.next();
            exportRule(rule, root);
        }

        try
        {
            OutputFormat format = new OutputFormat();
            format.setEncoding("UTF-8");
            StringWriter stringWriter = new StringWriter();
            XMLWriter writer = new XMLWriter(stringWriter, format);
            writer.write(document);
            writer.close();
            return stringWriter.toString();
        }
        catch (IOException e)
        {
            throw new ServiceException(new ResourceEntry("rules.ruleAction.ruleRepoService.errorWritingExportedRules.txt"), e);
        }
    }

    /**
     * Adds the rule element with its details, components, variables
     * and dependencies to the parent element.
     * 
     * @param rule
     * @param parent
     * @throws ServiceException
     */
    @SuppressWarnings("unused")
	private void exportRule(RuleItem rule, Element parent) throws ServiceException
    {
        /*
         * Add Rule
         */
        Element ruleElem = parent.addElement(RULE_ELEM);
        ruleElem.addAttribute(RULE_ID_ATTR, "" + rule.getId());
        ruleElem.addAttribute(RULE_BASEID_ATTR, "" + rule.getBaseRuleId());        
        ruleElem.addAttribute(RULE_VERSION_ATTR, "" + rule.getVersion());
        ruleElem.addAttribute(RULE_TYPE_ATTR, rule.getRuleType().getName());

        Element ruleNameElem = ruleElem.addElement(RULE_NAME_ELEM);
        ruleNameElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getName())));   

        Element ruleCodeElem = ruleElem.addElement(RULE_CODE_ELEM);
        ruleCodeElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getCode())));

        Element ruleDescElem = ruleElem.addElement(RULE_DESC_ELEM);
        ruleDescElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getDescription())));
        
        ruleElem.addAttribute(RULE_MULTIORG_ATTR,      rule.getMultiOrgNode().getKey().trim());
        ruleElem.addAttribute(RULE_MULTIORG_NAME_ATTR,  rule.getMultiOrgNode().getName());
        String workflow = rule.getWorkflow().getState();
        ruleElem.addAttribute(RULE_WORKFLOW_ATTR, workflow);

        Element ruleAlertReasonElem = ruleElem.addElement(RULE_ALERT_REASON_ELEM);
        ruleAlertReasonElem.add(new FlyweightCDATA(getSafeXmlChars(rule.getAlertReason())));
        
        Element ruleAlertTypeElem = ruleElem.addElement(RULE_ALERT_TYPE_ELEM);
        ruleAlertTypeElem.add(new FlyweightCDATA(rule.getAlertTypeCode()));

        List<Component> components = rule.getComponents();
        for (Component comp : components)
        {
            // Activity components whose field name ends in 2 or 3 are left out of the file; every
            // other component is written.
            if ("ACTIVITY".equals(comp.getComponentType()))
            {
            	if (!"ACTIVITY".equals(comp.getComponentType()) ||
            		comp.getComponentFieldName().trim().endsWith("2") ||
            		comp.getComponentFieldName().trim().endsWith("3"))
            	{
            		continue;
            	}
            }
            Element componentElem = ruleElem.addElement(RULE_COMPONENT_ELEM);
            componentElem.addAttribute(RULE_COMPONENT_FIELD_ATTR, comp.getComponentFieldName());
            componentElem.addAttribute(RULE_COMPONENT_VALUE_ATTR, comp.getComponentValue());
        }
        
        QueueService queueService =(QueueService)AppRegistryFactory.getAppRegistry().getBean("queueService");
        if (rule.getQueueId() != null)
        {
            Queue queue = queueService.getQueue(new Long(rule.getQueueId().intValue()));
			// A queue that no longer exists is written with an empty name.
			String queueName = (queue != null) ? queue.getName() : "";
            ruleElem.addAttribute(RULE_QUEUE_ATTR, getSafeXmlChars(queueName));
        }
        
        _rulesService.exportVariables(ruleElem, rule.getUsedVariables());

        /*
         * Add Dependencies: Note we get the remapped-to-new-base-rule-ids here
         */
        Set dependencies = rule.getRuleDependencies();
        for (Iterator iter = dependencies.iterator(); iter.hasNext();)
        {
            RuleDependency dependency = (RuleDependency) iter.next();
            Element dependencyElem = ruleElem.addElement(RULE_DEPENDENCY_ELEM);
            Integer dependencyRuleId = referencedBaseRuleMap.get(dependency.getBaseRuleId().toString());
            // Both attributes carry the mapped rule id. The text is "null" when the dependency's
            // rule is not part of the exported family.
            dependencyElem.addAttribute(RULE_ID_ATTR, "" + dependencyRuleId);
            dependencyElem.addAttribute(RULE_BASEID_ATTR, "" + dependencyRuleId);                    
        } 
        
        /*
         * Add In Execution Order Details
         */
         String executionOrderType = rule.getExecutionOrderType().toString();
         ruleElem.addAttribute(RULE_EXECUTION_ORDER_TYPE, executionOrderType);
         // The priority is written only for a nonzero order type, the same rule the import
         // applies.
         if(rule.getExecutionOrderType().intValue()!=0) 
         {
             String executionOrderPriority = rule.getExecutionOrderPriority().toString();
             ruleElem.addAttribute(RULE_EXECUTION_ORDER_PRIORITY, executionOrderPriority);        
         }
   
        // Conditionally add in guided rule attribute - if guided rule is present, then this is added
        // to the ruleElem's attribute
        
        if( rule.isGuidedRule() ) 
        {
        	ruleElem.addAttribute( RULE_GUIDED_RULE_TYPE, "1" );
        				
	        Element expressionsElem = ruleElem.addElement( RULE_GUIDED_EXPR_ELEM );
			try
			{
				expressionsElem.add( new FlyweightCDATA( rule.getExpressionJson() ) );
			}
			catch(ExpressionException e)
			{
				throw new ServiceException(e.getLocalizedMessage(), e);
			}
       }
        if( rule.getOperationalTimeLimit() != null )
        {
            ruleElem.addAttribute( RULE_TIME_LIMIT, rule.getOperationalTimeLimit().toString() );
        }
    }

    private String getSafeXmlChars(String unsafe)
    {
        // A null input gives an empty string.
        String safe = "";
        if (unsafe != null)
        {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < unsafe.length(); i++)
            {
                char chr = unsafe.charAt(i);
                // replace anything that is below 0x20 (except for the above) and in-between 0x7F and 0x9F with blank
                if ((XML_SAFE_CNTL_CHARS.indexOf(chr) >= 0) || (chr > 0x1F && chr < 0x7F) || (chr > 0x9F))
                {
                    sb.append(chr);
                }
                else
                {
                    sb.append(" ");
                }
            }
            safe = sb.toString();
        }
        return safe;
    }

    private String getAttributeValue(Element element, String tag)
	{
	    // Every attribute read in this class is trimmed. An absent attribute gives null.
	    String value = element.attributeValue(tag);
	    if (value != null)
	    {
	        value = value.trim();
	    }
	    return value;
	}

}
