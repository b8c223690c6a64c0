/*
 * Prepares data for rule screens from the request, the DAO (`_dao`) and the working business unit
 * that the base class supplies. It builds the space-delimited lists of detail-row columns to show
 * first or hide, and posts them on the request. It also fills a `RuleTestRaptorImpl` from request
 * parameters by reflection, and builds macro rows for lookup lists and recognized variables. It
 * resolves a multi-org key's transaction letter strings by recursing from the top-level key down
 * to that key. Alert type data comes through `getAlertTypeInfo(null)`, which the column-list
 * methods share.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ApplicationException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.rules.domain.AlertType;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.Signature;
import com.ralnoro.finserv.creditfraud.rules.domain.UserSegment;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements RulesService {
	/**
	 * Named after the runtime class, so a subclass logs under its own name.
	 */
	private final Log log = LogFactory.getLog(this.getClass().getName());

	// Name of the view containing the detail rows
	public static String HIGHLIGHT_TABLE_TYPE = "highruleview";
    // Columns to list first
    private static Set<String> HIGHLIGHT_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList("RULE_LINK_COUNT", "FIRING_RULE_ID", "RULE_NAME"));
    // Columns to leave out
    private static Set<String> HIGHLIGHT_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList("HIGHLIGHT_ID", "FIRING_RULE_VERSION"));

	// Name of the view containing the detail rows
	public static String NOTE_TABLE_TYPE = "notetranview";
    // Columns to list first
    private static Set<String> NOTE_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList("RULE_ID", "NOTE_TEXT", "${hKey}"));
    // Columns to leave out
    private static Set<String> NOTE_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList("NOTED_ID","RULE_VERSION"));

	// Name of the view containing the detail rows
	public static String LINK_TABLE_TYPE = "highlinkview";
    // Columns to list first
    private static Set<String> LINK_VIP_COLUMNS = new LinkedHashSet<String>(Arrays.asList("HIGHLIGHT_ID", "FIRING_RULE_ID", "RULE_NAME"));
    // Columns to leave out
    private static Set<String> LINK_USELESS_COLUMNS = new LinkedHashSet<String>(Arrays.asList("FIRING_RULE_VERSION","LINK_ID"));


	/**
	 * Work out which columns of the detail row table to list first and which to leave out.
	 * Both lists are posted to the request as space-delimited Strings in the attributes
	 * vipColumns and uselessColumns.
	 * @param request the request to post the attributes to
	 * @param ruleTypeName -- rule type name or empty
	 * @param fireTypeName -- 'QUE' for queue firing, anything else for authorization firing, or empty
	 * @param alertTypeCode -- alert type code or null
	 * @param knownVipColumns -- known column names or null
	 * @param tableType -- one of the table type names, or anything else for the transaction detail rows
	 * @throws ServiceException
	 */
	public void loadColumnNamesForDetailRows(HttpServletRequest request, String ruleTypeName, String fireTypeName, String alertTypeCode,
	                                         Set<String> knownVipColumns, String tableType) throws ServiceException {
		if(log.isDebugEnabled()){
			log.info("Enter loadColumnNamesForDetailRows: ruleTypeName="+ruleTypeName+" fireTypeName="+fireTypeName+
		              " alertTypeCode="+alertTypeCode+" tableType="+tableType+" knownVipColumns="+knownVipColumns);
		}

		Set<String> vipColumns = null;
		Set<String> uselessColumns = null;

		// The three named table types differ only in their static base sets; each copies them
		// first so the `add` calls below never change the shared statics.
		if(HIGHLIGHT_TABLE_TYPE.equals(tableType)){
			uselessColumns = new LinkedHashSet<String>(HIGHLIGHT_USELESS_COLUMNS);
			vipColumns =  new LinkedHashSet<String>(HIGHLIGHT_VIP_COLUMNS);
			String hKey;
			// The highlight alert type's message key, upper-cased, follows the fixed VIP columns;
			// `CMX_TRAN_ID` comes after it unless the key already is that column.
			vipColumns.add(hKey=getAlertTypeInfo(null).get(getHighlightAlertTypeCode()).getMessageKey().toUpperCase());
			if(!"CMX_TRAN_ID".equalsIgnoreCase(hKey)){
				vipColumns.add("CMX_TRAN_ID");
			}
		}else if(NOTE_TABLE_TYPE.equals(tableType)){
			uselessColumns = new LinkedHashSet<String>(NOTE_USELESS_COLUMNS);
			vipColumns =  new LinkedHashSet<String>(NOTE_VIP_COLUMNS);
			String hKey;
			vipColumns.add(hKey=getAlertTypeInfo(null).get(getHighlightAlertTypeCode()).getMessageKey().toUpperCase());
			if(!"CMX_TRAN_ID".equalsIgnoreCase(hKey)){
				vipColumns.add("CMX_TRAN_ID");
			}
		}else if(LINK_TABLE_TYPE.equals(tableType)){
			uselessColumns = new LinkedHashSet<String>(LINK_USELESS_COLUMNS);
			vipColumns =  new LinkedHashSet<String>(LINK_VIP_COLUMNS);
			String hKey;
			vipColumns.add(hKey=getAlertTypeInfo(null).get(getHighlightAlertTypeCode()).getMessageKey().toUpperCase());
			if(!"CMX_TRAN_ID".equalsIgnoreCase(hKey)){
				vipColumns.add("CMX_TRAN_ID");
			}
		}else{
		
			// Each input is reduced to one letter, or to null when blank: "Queue" gives ruleType
			// "Q", fire type "QUE" gives "Q" and any other non-blank fire type gives "A".
			String ruleType = StringUtil.isEmptyIgnoreSpace(ruleTypeName) ? null : ruleTypeName.substring(0,1);
			String fireType = StringUtil.isEmptyIgnoreSpace(fireTypeName) ? null : fireTypeName.equals("QUE")? "Q" : "A";
			alertTypeCode = StringUtil.isEmptyIgnoreSpace(alertTypeCode)  ? null : alertTypeCode.substring(0,1);
	
			// Known columns are kept only when the set is non-empty and its first element in
			// iteration order does not start with '<'; otherwise the whole set is replaced by an
			// empty one.
			knownVipColumns = knownVipColumns!=null && knownVipColumns.size()!=0 && !((String)knownVipColumns.toArray()[0]).startsWith("<") ?
			                  knownVipColumns : new LinkedHashSet<String>();

			// Start defining the vip and useless columns to what getVipColumnSet and getUselessColumnSet return for the fire type
			vipColumns =  getVipColumnSet(fireTypeName);
	
			// Copied because later steps add to it and remove from it.
			uselessColumns = new LinkedHashSet<String>(getUselessColumnSet(fireTypeName));
			if(log.isDebugEnabled()){log.info(fireTypeName+" vipColumns init : "+vipColumns+"\nuselessColumns="+uselessColumns);}
	
			// Add the segment keys of the usable tenants for known columns that name a segment prefix
			List<UserSegment> segments = getUserSegmentsForTenants(getUsableTenantNodes());
			// Maps a segment prefix character to that segment's key field names; segments with no
			// key fields are left out, and a later segment with the same prefix replaces an
			// earlier one.
			Map<String,List<String>> prefixToKeyMap = new HashMap<String,List<String>>();
			for(UserSegment userSeg : segments){
				List<String> keyFields = userSeg.getSegmentKeyFieldNames(true);
				if(keyFields.size() > 0){
					prefixToKeyMap.put(userSeg.getSegmentPrefixChar(),keyFields);
				}
			}
			for(String col : knownVipColumns){
				if(col != null && col.startsWith("_")){
					// For a known column beginning with '_', its second character, lower-cased,
					// selects the segment whose key fields are added as VIP columns.
					List<String> keyCols = prefixToKeyMap.get(col.substring(1,2).toLowerCase());
					if(keyCols != null){
						for(String keyCol : keyCols){
							// Upper-cased so it matches the upper-case column names already in the
							// set.
							keyCol = keyCol.toUpperCase();
							if(!vipColumns.contains(keyCol)){
								vipColumns.add(keyCol);
							}
						}
					}
				}
			}
			if(log.isDebugEnabled()){log.info("vipColumns keys : "+vipColumns+" prefixToKeyMap: "+prefixToKeyMap);}
	
			// The `LinkedHashSet` keeps first-insertion order, so the final order is base VIP
			// columns, then segment keys, known columns, ARD columns and alert columns; a column
			// already present keeps its earlier place.
			for(String col : knownVipColumns){
				if(!vipColumns.contains(col)){
					vipColumns.add(col);
				}
			}
			if(log.isDebugEnabled()){log.info("vipColumns known: "+vipColumns);}
	
			// ARD columns join when both types are blank, when only authorization firing is given,
			// or when only a rule type starting with 'A' is given. For example, "Queue" with a
			// blank fire type gives ruleType "Q" and fireType null, so none of these cases holds.
			if((ruleType==null&&fireType==null) || (ruleType==null&&"A".equals(fireType)) || (fireType==null&&"A".equals(ruleType))){
			  for(String col : ARD_COLUMN_SET){
			      if(!vipColumns.contains(col)){
			          vipColumns.add(col);
			      }
			  }
			}
			if(log.isDebugEnabled()){log.info("vipColumns Arule: "+vipColumns);}
	
	
			// Alert columns join when both types are blank, when only queue firing is given, or
			// when only a rule type starting with 'Q' or 'A' is given. So "Authorization" with a
			// blank fire type gets both ARD and alert columns.
			if((ruleType==null&&fireType==null) || (ruleType==null&&"Q".equals(fireType)) || (fireType==null&&("Q".equals(ruleType)||"A".equals(ruleType)))){
				// A null alert code brings in the columns of every alert type.
				for(String col : getAlertVipColumns(alertTypeCode)){
					if(!vipColumns.contains(col)){
						vipColumns.add(col);
					}
				}
			}
			if(log.isDebugEnabled()){log.info("vipColumns Qrule: "+vipColumns);}
	
			// Get columns from the alert definitions for the less significant columns
			uselessColumns.addAll(getAlertUselessColumns(alertTypeCode));
			if("V".equals(fireType)) uselessColumns.addAll(getAlertVipColumns(null));
			// With queue firing, ARD columns are marked as useless unless the next step finds them
			// among the VIP columns.
			if("Q".equals(fireType)||"V".equals(fireType)) uselessColumns.addAll(ARD_COLUMN_SET);
			// A column in both sets stays VIP: VIP wins over useless.
			uselessColumns.removeAll(vipColumns);
			// No alert type's message key is ever hidden, even when it is not a VIP column.
			for(AlertType alertType : getAlertTypeInfo(null).values()){
				uselessColumns.remove(alertType.getMessageKey().toUpperCase());
			}
		}

		// Post both column lists on the request as space-delimited strings
		request.setAttribute("vipColumns", StringUtils.join(vipColumns, " "));
		request.setAttribute("uselessColumns", StringUtils.join(uselessColumns, " "));
		if(log.isDebugEnabled()){
			log.info("Exit loadColumnNamesForDetailRows: vipColumns="+vipColumns+" uselessColumns="+uselessColumns);
		}
	}

	/**
	 * For the given alert code, or for every alert type when the code is null, collects the
	 * message key, the five `RPT_ALERT_<shortName>_...` report columns and
	 * `CMX_USER_FRAUD_<code>_IND`.
	 */
	private Set<String> getAlertVipColumns(String alertTypeCode) throws ServiceException {
		Map<String, AlertType> alertTypes = getAlertTypeInfo(null);
		Set<String> alertVipColumns = new LinkedHashSet<String>();
		Iterator<AlertType> it = alertTypes.values().iterator();
		while(it.hasNext()){
			AlertType alertType = it.next();
			if(alertTypeCode==null || alertTypeCode.equals(alertType.getCode())){
				alertVipColumns.add(alertType.getMessageKey().toUpperCase());
				alertVipColumns.add("RPT_ALERT_"+alertType.getShortName()+"_REASON");
				alertVipColumns.add("RPT_ALERT_"+alertType.getShortName()+"_QNAME");
				alertVipColumns.add("RPT_ALERT_"+alertType.getShortName()+"_QPRIORITY");
				alertVipColumns.add("RPT_ALERT_"+alertType.getShortName()+"_RULE_ID");
				alertVipColumns.add("RPT_ALERT_"+alertType.getShortName()+"_RULE_VERSION");
				alertVipColumns.add("CMX_USER_FRAUD_"+alertType.getCode()+"_IND");
			}
		}
		return alertVipColumns;
	}

	/**
	 * Every alert type always contributes its QID and `EST_` bit columns. When a code is given,
	 * each other alert type also adds the report and fraud-indicator columns that
	 * `getAlertVipColumns` gives for it, so the two methods split the alert types between them.
	 */
	private Set<String> getAlertUselessColumns(String alertTypeCode) throws ServiceException {
		Map<String, AlertType> alertTypes = getAlertTypeInfo(null);
		Set<String> alertUselessColumns = new LinkedHashSet<String>();
		Iterator<AlertType> it = alertTypes.values().iterator();
		while(it.hasNext()){
			AlertType alertType = it.next();
			alertUselessColumns.add("RPT_ALERT_"+alertType.getShortName()+"_QID");
			alertUselessColumns.add("EST_PROCESSED_"+alertType.getCode()+"_BITS");
			alertUselessColumns.add("EST_QUEFIRED_"+alertType.getCode()+"_BITS");
			alertUselessColumns.add("EST_QUEFIRED_"+alertType.getCode()+"_RIX");
			if(alertTypeCode!=null&&!alertTypeCode.equals(alertType.getCode())){
				alertUselessColumns.add("RPT_ALERT_"+alertType.getShortName()+"_REASON");
				alertUselessColumns.add("RPT_ALERT_"+alertType.getShortName()+"_QNAME");
				alertUselessColumns.add("RPT_ALERT_"+alertType.getShortName()+"_QPRIORITY");
				alertUselessColumns.add("RPT_ALERT_"+alertType.getShortName()+"_RULE_ID");
				alertUselessColumns.add("RPT_ALERT_"+alertType.getShortName()+"_RULE_VERSION");
				alertUselessColumns.add("CMX_USER_FRAUD_"+alertType.getCode()+"_IND");
			}
		}
		return alertUselessColumns;
	}


	/**
	 * Builds the test object for the session's "username" attribute, then calls a public
	 * one-String setter for each request parameter that has a matching method name.
	 */
	public RuleTestRaptorImpl loadParms(HttpServletRequest request) throws ApplicationException {
		RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl((String)(request.getSession().getAttribute("username")));

		Class c = sasServer.getClass();
		Class[] parameterTypes = new Class[] { String.class };

		Method[] methods = c.getMethods();
		ArrayList methodNames = new ArrayList();
		// Names from `getMethods()` include inherited public methods, so a parameter can match any
		// public setter in the class's hierarchy.
		for(int i=0;i<methods.length;i++) methodNames.add(methods[i].getName());

		// Copy each request parameter that has a matching String setter
		Enumeration parmNames = request.getParameterNames();
		while(parmNames.hasMoreElements()) {
			String name = (String)parmNames.nextElement();
			// A parameter "ruleId" is looked for as "setRuleId".
			String methodName = "set"+StringUtils.capitalizeFirstChar(name);
			if(methodNames.contains(methodName)) {
				String value = request.getParameter(name);
				try {
					Object[] arguments = new Object[] { value };
					// A matching name with no single-String overload makes `getMethod` throw,
					// which the catch below turns into an `ApplicationException`.
					Method setter =  c.getMethod(methodName,parameterTypes);
					setter.invoke(sasServer, arguments);
					if(log.isDebugEnabled()) { log.info("COPIED: "+name+"="+value); }

				} catch (Throwable th) {
					log.error("Unable to invoke "+methodName+" for request parm "+name+" with value "+value);
					throw new ApplicationException(th);
				}
			}
		}

		return sasServer;
	}

	/**
	 * The ids are copied into an `ArrayList` for the query parameters.
	 */
	public List<String> getTransactionTableNamesForRules(Collection<Integer> ruleIds, boolean usingArchive) throws ServiceException {
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("ruleIds", new ArrayList<Integer>(ruleIds));
		if(usingArchive){
			// The flag is put only when true; when false the key is simply absent.
			params.put("usingArchive","1");
		}
		List<String> tableNames = _dao.retrieveList("getTransactionTableNamesForRules",params);
		return tableNames;
	}

	/**
	 * Builds macro definitions from the recognized lookup lists.
	 * Each list with at least one key column gives a list-contains entry and a list-values entry;
	 * a list that also has data columns gives a lookup entry typed by its first data column.
	 * Key columns marked with '$' (or any column of a csv list) are strings, with '#' numbers,
	 * otherwise unknown; columns marked with '@' are data columns.
	 */
	public List getRecognizedLookupListList(String ruleTypeName) throws ServiceException {

		// Lookup all lookup lists for the engine and the working business unit
		Map         params       = new HashMap();
		// Queue rules read AGE lookup lists and every other rule type reads OSE lists, always for
		// the working business unit.
		params.put("engine", "Queue".equals(ruleTypeName) ? "AGE" : "OSE");
		params.put("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem().getBuId());
		List origListDefs = _dao.retrieveList("getRecognizedLookupLists", params);

		List newListDefs = new ArrayList();

		// The rule type id is "203" for "Queue", "202" for "Authorization" and "201" for anything
		// else, blank included.
		String ruleTypeIdStr = "Queue".equals(ruleTypeName) ? "203" :
			                ("Authorization".equals(ruleTypeName) ? "202" : "201");
		for(int i=0;i<origListDefs.size();i++){
			Map origRow = (Map)origListDefs.get(i);

			String listName = ((String)origRow.get("LIST_NAME")).trim();
			// Any ".csv" in the dataset name makes every key and the data type string-typed.
			boolean isCsv = ((String)origRow.get("INPUT_DATASET")).indexOf(".csv") >= 0;
			// Split on single spaces, so two adjacent spaces give an empty token, which counts as
			// an unknown key (a string one for csv).
			List<String> typedCols = Arrays.asList(((String)origRow.get("KEY_COLUMNS")).trim().split(" "));

			// Figure out the arg types from the column types
			String firstDataCol = null;
			List<String> arguments = new ArrayList<String>();
			for(String typedCol : typedCols){
				// The '@' test comes first, so "@NAME$" is a data column, not a string key. For
				// example, "ACCT$ AMT# @NAME$" gives arguments "reqstr reqnum" and first data
				// column "@NAME$".
				if(typedCol.contains("@")) {
					if(firstDataCol==null){ firstDataCol = typedCol; }
				}else if(typedCol.contains("$")||isCsv) {
					arguments.add("reqstr");
				}else if(typedCol.contains("#")) {
					arguments.add("reqnum");
				}else{
					arguments.add("requnk");
				}
			}

			// A list whose columns are all data columns, or which has no columns, yields no macro
			// rows.
			if(arguments.size() == 0){
				log.error("Ignoring lookup list definition that has no keys: "+StringUtils.toString(origRow));
				continue;
			}

			// Each macro row starts from a copy of the database row, so all the original columns
			// carry through.
			Map macRow = new HashMap(origRow);
			macRow.put("RULE_TYPE", ruleTypeIdStr);
			macRow.put("ARGUMENTS", StringUtils.join(arguments," "));
			macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LIST_CONTAINS));
			macRow.put("NAME", Signature.LIST_PREFIX_CHAR + listName.toUpperCase());
			newListDefs.add(macRow);

			// The list-values entry copies the list-contains entry and differs only in `TYPE`.
			macRow = new HashMap(macRow);
			macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LIST_VALUES));
			newListDefs.add(macRow);

			// More columns than arguments means at least one '@' column was seen, so
			// `firstDataCol` is set here. In the example above it holds "$", giving a string
			// lookup.
			if(typedCols.size() > arguments.size()){

				// Lookup entry typed by the first data column
				macRow = new HashMap(macRow);
				if(firstDataCol.indexOf("$") >=0 || isCsv){
					macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_STR));
				}else if(firstDataCol.indexOf("#") >=0){
					macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_NUM));
				}else{
					macRow.put("TYPE", Signature.getTypeName(Signature.SIGTYPE_LOOKUP_UNK));
				}
				newListDefs.add(macRow);
			}
		}
		return newListDefs;
	}

	/**
	 * Null or empty components return an empty list without querying.
	 */
	public List<Map<String,Object>> getRecognizedVariableList(List<Component> components, String ruleType, List<MultiOrgNode> ruleMultiOrgs) throws ServiceException {
		if(log.isDebugEnabled()){ log.info("Entering getRecognizedVariableList: ruleType="+ruleType+" components="+StringUtils.toString(components)); }
		List<Map<String,Object>> recognizedVariables = new ArrayList<Map<String,Object>>();
		if(components != null && components.size()> 0){
			List<Long> componentIds = new ArrayList<Long>();
			Map<String,Map<String,Object>> compFields = new HashMap<String,Map<String,Object>>();
			Component comp;
			Iterator<Component> it = components.iterator();
			while(it.hasNext()){
				comp = it.next();
				componentIds.add(new Long(comp.getId()));
				// Entries are keyed by trimmed field name, so components sharing a name leave only
				// the last one's entry.
				String fieldName = comp.getComponentFieldName().trim();
				Map<String,Object> fieldInfo = new HashMap<String,Object>();
				fieldInfo.put("FIELD_ID", comp.getComponentFieldId());
				// The segment acronym is the field name's first three characters, upper-cased.
				fieldInfo.put("SEGMENT_ACRONYM", fieldName.substring(0,3).toUpperCase());
				fieldInfo.put("FIELD_NAME", fieldName);
				fieldInfo.put("FIELD_BUSINESSNAME", fieldName);
				fieldInfo.put("VARIABLE_TYPE", comp.getComponentFieldType());
				compFields.put(fieldName, fieldInfo);
			}
			Map         params       = new HashMap();
			params.put("componentIds", componentIds);
			params.put("user", getUser());
			// The test ignores case here, unlike the exact "Queue" match in the lookup-list
			// method.
			if("Queue".equalsIgnoreCase(ruleType)){
				params.put("ageOnly","1");
			}else{
				params.put("oseOnly","1");
			}
			BusinessUnitItem bu = _authorizationManager.getWorkingBusinessUnitItem();
			params.put("businessUnitId", bu.getBuId());
			params.put("segmentMultiOrgs", ruleMultiOrgs);
			recognizedVariables = _dao.retrieveList("getRecognizedVariables", params);
			// Component entries come after the query's rows.
			recognizedVariables.addAll(compFields.values());
		}
		return recognizedVariables;
	}

	/**
	 * A key whose trimmed length is zero is the top level and starts with an empty map. Any other
	 * key first resolves its parent and then lays its own overrides from "multiOrgTranTypeMap" on
	 * top, so overrides apply from the top level down.
	 */
	public Map getTranIdsForMorgKey(String morgKey, Map selectorMaps) throws ServiceException {
		if(log.isDebugEnabled()){ log.info("morgKey="+morgKey+" len="+morgKey.trim().length()); }
		Map resultTranIds;
		int trimmedLen = morgKey.trim().length();
		if(trimmedLen==0){
			// Top level
			resultTranIds = new HashMap();
		}else{
			Map morgTranMap = (Map)selectorMaps.get("multiOrgTranTypeMap");

			// Start from the parent key's values, then apply this key's overrides letter by letter ('.' keeps the parent's letter)
			resultTranIds = getTranIdsForMorgKey(morgKey.substring(0,trimmedLen-1)+"      ".substring(trimmedLen-1), selectorMaps);
			Map overrideTranIds = (Map)morgTranMap.get(morgKey);
			if(log.isDebugEnabled()){ log.info("morgKey="+morgKey+" overrideTranIds="+overrideTranIds); }
			if(overrideTranIds != null){
				Iterator it = overrideTranIds.keySet().iterator();
				while(it.hasNext()){
					String tid = (String)it.next();
					// Both strings are split into single characters so they can be merged position
					// by position.
					String[] overrideLetters = ((String)overrideTranIds.get(tid)).split("");
					String[] resultLetters = resultTranIds.containsKey(tid) ? ((String)resultTranIds.get(tid)).split("") : null;
					// A transaction id that the parent lacks takes the override string as it is,
					// dots included.
					if(resultLetters==null){
						resultLetters = overrideLetters;
					}else{
						// A '.' keeps the parent's letter and any other letter replaces it: parent
						// "YNY" with override ".Y." gives "YYY".
						for(int c=0;c<overrideLetters.length;c++){
							if(!overrideLetters[c].equals(".")){
								resultLetters[c]=overrideLetters[c];
							}
						}
					}
					// The merged letters are written back into the map that the parent call
					// returned, so deeper keys build on that same map.
					resultTranIds.put(tid,StringUtils.join(resultLetters, ""));
				}
			}
		}

		if(log.isDebugEnabled()){ log.info("return morgKey="+morgKey+" resultTranIds="+resultTranIds); }
		return resultTranIds;
	}

}
