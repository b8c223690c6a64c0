package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListColumn;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleActionImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.LabelValueBean;
import org.apache.struts.util.MessageResources;

/**
 * Rule editor related functionality.  This class is primarily
 * used to load and populate static and variable members used for the selectors
 * in the GUI.
 */
public class SasEditorServiceImpl {

  // SAS service classes
  private static RulesService rulesService = null;
  private static RuleRepositoryService ruleReposService = null;
  private static MultiOrgService multiOrgService =null;

  /**
   * Static content include rule types, macros and dictionary
   */
  private static Map staticSelectorMaps = new HashMap();

  // configuration for logging
  private static final Log log = LogFactory.getLog("com.ralnoro.finserv.creditfraud.rules.business.bean.SasEditorServiceImpl");

  // constants for the maps beans that contain the dictionary and selector lists
  public static final String TRAN_LABEL_MAP_NAME = "tranLabelMap";
  public static final String COMP_LABEL_MAP_NAME = "compLabelMap";
  public static final String SEG_LABEL_MAP_NAME = "segLabelMap";
  public static final String FIELD_LABEL_MAP_NAME = "fieldLabelMap";
  public static final String TRAN_COMPS_MAP_NAME = "tranCompsMap";
  public static final String COMP_SEGS_MAP_NAME = "compSegsMap";
  public static final String SEG_FIELDS_MAP_NAME = "segFieldsMap";
  public static final String TRAN_ACRONYM_ID_MAP_NAME = "tranAcronymIdMap";
  public static final String FIELD_COMPS_MAP_NAME = "fieldCompsMap";
  public static final String RULE_TYPE_LABEL_MAP_NAME = "ruleTypeLabelMap";
  public static final String RULE_TYPE_CODE_MAP_NAME = "ruleTypeCodeMap";
  public static final String ACTION_MAP_NAME = "actionMap";
  public static final String TRAN_ACTION_MAP_NAME = "tranActionMap";
  public static final String MULTI_ORG_TRAN_TYPE_MAP_NAME = "multiOrgTranTypeMap";
  public static final String MULTI_ORG_NODE_MAP_NAME = "multiOrgNodeMap";
  // multi-org transaction screen: multi-org id ==> trimmed multi-org key; time of the latest saved assignment
  public static final String MULTI_ORG_ID_KEY_MAP_NAME = "multiOrgIdKeyMap";
  public static final String MAX_MORG_TRAN_TIMESTAMP_NAME = "maxMorgTranTimeStamp";
  public static final String LOOKUP_LIST_MAP_NAME = "lookupListMap";
  // Consumer Segments
  public static final String CONSUMER_SEGMENT_IDS_NAME = "consumerSegmentIds";

  // names for escaped versions of fieldLabelMap and segLabelMap
  public static final String FIELD_LABEL_MAP_ESCAPED_NAME = "fieldLabelMapEscaped";
  public static final String SEG_LABEL_MAP_ESCAPED_NAME = "segLabelMapEscaped";

  // types for static and (filtered) dynamic maps
  //   used to distinguish them and to perform validation
  public static final char TRAN_NAME_TYPE_STATIC = '0';
  /**
   * Only the first character of a row's dictionaryType is compared against these codes.
   */
  public static final char COMP_NAME_TYPE_STATIC = '1';
  public static final char SEG_NAME_TYPE_VOLATILE = '2';
  public static final char FIELD_NAME_TYPE_VOLATILE = '3';
  public static final char TRAN_COMP_MAP_TYPE_STATIC = '4';
  public static final char COMP_SEG_MAP_TYPE_STATIC = '5';
  public static final char SEG_FIELD_MAP_TYPE_VOLATILE = '6';
  public static final char FIELD_COMP_MAP_TYPE_STATIC = '7';

  // regular expression constants for string parsing
  private static final String TRIMMABLE_WHITESPACE = "^\\s*|\\s*$";

  // application resources
  //   See application-resources-creditfraud(*).properties
  private static final MessageResources msgs =
    MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");


  /**
   * WARNING = no longer used
   * Clear the static selector maps, fetching the service references first if needed.
   */
  public static synchronized void UNUSED_clearSelectorMaps(){

    //  If have no service refs, get them.  Initialization handled by Spring App registry.
    if(rulesService==null){
      rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
    }
    if(ruleReposService==null){
      ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
    }

    log.info("Clearing all selector maps");

    // remove all rule maps
    staticSelectorMaps = new HashMap();
  }



  /**
   * Get and populate all static selector maps.
   * <p>
   * Builds the selection maps and lists
   * (ruleTypeLabelMap, ruleTypeCodeMap, actionMap, tranActionMap,
   *  multiOrgTranTypeMap, multiOrgNodeMap) and merges in the dictionary maps.
   *
   * @param businessUnitId - unique id of business unit. Optional (can be null).
   * @return map containing Map beans for static selection attributes.
   */
  public static synchronized Map getStaticSelectorMaps(Long businessUnitId) throws ServiceException {

    // If have no service refs, get them.  Initialization handled by Spring App registry.
    if(multiOrgService==null){
      // Every public method here is synchronized on the class, so these static service fields are
      // fetched and read by one thread at a time.
      multiOrgService = (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean("multiorgService");
    }
    if(rulesService==null){
      rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
    }
    if(ruleReposService==null){
      ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
    }

    // Everything is built into locals and assigned to staticSelectorMaps only at the end. An
    // exception at any step leaves the previously published maps in place.
    Map newStaticSelectorMaps = new HashMap();

    // ======================================================
    // Populate rule type Beans - attributes
    // ======================================================
    Map ruletypeLabelMap = new HashMap();
    Map ruletypeCodeMap = new HashMap();


    // --- Populate rule types ---
    RuleTypeImpl[] ruleTypes = rulesService.getRuleTypes().toArray(new RuleTypeImpl[0]);

    for (int i=0; i<ruleTypes.length; i++) {

      Integer ruletypeKey = ruleTypes[i].getId();

      // escape quotes and other special characters
      String ruletypeLabel = ruleTypes[i].getName();
      // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
      // not doubled again. For example a"b\c becomes a\"b\\c, and newline, tab and carriage return
      // become spaces so the label stays on one line.
      ruletypeLabel = ruletypeLabel.replaceAll("\\\\","\\\\\\\\");  // careful of evil regex
      ruletypeLabel = ruletypeLabel.replaceAll("\"","\\\\\"");
      ruletypeLabel = ruletypeLabel.replaceAll("[\\n\\t\\r]"," ");
      ruletypeLabelMap.put(ruletypeKey, ruletypeLabel);

      // Identify the type of rule type via the 3 tests.  Anything else is rejected
      boolean typeAuth = ruleTypes[i].isAuthType();
      boolean typeVariable = ruleTypes[i].isVariableType();
      boolean typeQueue = ruleTypes[i].isQueueType();
      // A variable-flagged type is always "U", even if it also has the auth or queue flag. Auth
      // beats queue. A type with none of the flags aborts the whole build before any published map
      // is replaced.
      if ( typeVariable ) {  // var type is its own type
        ruletypeCodeMap.put(ruletypeKey, "U");  // U for Util rule type
      } else if ( typeAuth ) { // order of checks is important
        ruletypeCodeMap.put(ruletypeKey, "A");  // Authorization
      } else if ( typeQueue ) {  // order of checks is important
        ruletypeCodeMap.put(ruletypeKey, "Q");  // Queue
      } else {  // throw exception to abort
        String msg = "Unexpected values for type indicators: auth="+ruleTypes[i].isAuthType()+
            " var="+ruleTypes[i].isVariableType()+" queue="+ruleTypes[i].isQueueType();
        log.error(msg);
        throw new ServiceException(msg);
      }
    }
    
    // get possible alerting alert type codes, the highlightable one first
    List<String> nonHighlightCodes = rulesService.getAlertTypeCodesWithHighlightableFirst();
    // the highlightable code is the first one returned
    String highlightableAlertTypeCode = nonHighlightCodes.remove(0);
    

    // --- Get actions for each rule type ---
    HashMap actionMap = new HashMap();
    // Keys come from ruletypeCodeMap, so only rule types that passed the flag check get action
    // lists, in HashMap order.
    Iterator typesIter = ruletypeCodeMap.keySet().iterator();
    while (typesIter.hasNext()) {

      Integer ruleTypeKey = (Integer)typesIter.next();

      // get actions for the type and add them to the return list
      RuleActionImpl[] actions = (RuleActionImpl[]) rulesService.getActions(ruleTypeKey).toArray(new RuleActionImpl[0]);

      ArrayList actionList = new ArrayList();
      for (int i=0; i<actions.length; i++) {

        // escape special characters in label and code
        String actionLabel = actions[i].getName();
        actionLabel = actionLabel.replaceAll("\\\\","\\\\\\\\");  // careful of evil regex
        actionLabel = actionLabel.replaceAll("\"","\\\\\"");
        actionLabel = actionLabel.replaceAll("[\\n\\t\\r]"," ");
        String actionCode = actions[i].getCode();
        actionCode = actionCode.replaceAll("\\\\","\\\\\\\\");  // careful of evil regex
        actionCode = actionCode.replaceAll("\"","\\\\\"");
        actionCode = actionCode.replaceAll("[\\n\\t\\r]"," ");
        
        // skip macros that do not work in this environment
        // split code string on any of "( ;" 
        String macroName = actionCode.split("[\\( ;]")[0].toUpperCase();
        // The macro name is the code's text before the first '(', space or ';', upper-cased. For
        // example "Decline(5)" gives "DECLINE".
        Boolean isHighlightable = actions[i].isHighlightable();
        // check the macro/behavior
        RulesService.MacroBehavior behavior = rulesService.getMacroBehavior(macroName, ruleTypeKey, isHighlightable);
        if(log.isDebugEnabled()){
          log.info("Behavior "+behavior+" "+ruleTypeKey+" "+macroName+" "+isHighlightable);
        }
        // The option value depends on behavior. Non-queuing gives the code alone, and highlighting
        // prefixes the highlightable alert type code. Alerting adds one entry per remaining alert
        // type code, each with the same label, so it adds none when only the highlightable code
        // was returned. Excluded behaviors add nothing.
        switch(behavior){
          case GOOD_NON_QUEUING_MACRO:
            // these rule types are auth rule types without queuing activity (or Var rule type)
            actionList.add(new LabelValueBean(actionLabel, actionCode+""));
            break;
          case GOOD_HIGHLIGHTING_MACRO:
            // combine highlightable alert type code with action (macro) code
            actionList.add(new LabelValueBean(actionLabel, highlightableAlertTypeCode + actionCode));
            break;
          case GOOD_ALERTING_MACRO:
            // add alerting macro once for each *other* type of alert
            for(String alertTypeCode:nonHighlightCodes){
              // combine alert type code with action (macro) code
              actionList.add(new LabelValueBean(actionLabel, alertTypeCode + actionCode));
            }
            break;
          case DEPRECATED_AUTH_MACRO_IN_TENANT_ENV:
          case BAD_QUEUE_RESPONSE_MACRO_IN_NON_QUEUING_RULE_TYPE:
          case BAD_TENANT_ONLY_MACRO_IN_NON_TENANT_ENV:
          case BAD_HIGHLIGHTING_MACRO_WITHOUT_XAMS:
            // these are excluded from the effective list of macros
            break;
          // An unknown behavior is logged and the action is dropped; the build continues.
          default:
            // oops - must be a new behavior that was not added to this switch code
            log.error("Unrecognized macro behavior: "+behavior+" "+ruleTypeKey+macroName+isHighlightable);
            break;
        }
      }
      if (log.isDebugEnabled()) {
        log.info("Actions for Rule Type "+ruleTypeKey+":\n"+StringUtils.toString(actionList, "\n"));
      }

      // add the actions for this ruleTypeKey to the map
      actionMap.put(ruleTypeKey, actionList);
    }


    // get the transaction types for the working business unit
    List transactionIds = rulesService.getTransactionTypesForWorkingBusinessUnit();
    // Shape is transaction id, then rule type id, then a list of LabelValueBean whose value is the
    // alert type code followed directly by the escaped macro code.
    HashMap newActionMap = new HashMap();
    for(int j=0;j<transactionIds.size();j ++) {
      // for each rule type, get the macros for that transaction and assign them to the rule type
      HashMap actionsForRuleType = new HashMap();
      // The definitions are fetched once per transaction and scanned once per rule type, so the
      // work grows with rule types times definitions.
      List<Map<String,Object>> macroDefs = rulesService.getMacroDefinitions(businessUnitId,(Long)transactionIds.get(j));
      Iterator typesIter2 = ruletypeCodeMap.keySet().iterator();
      while (typesIter2.hasNext()) {

        // get actions for the type and add to the map
        ArrayList actionList = new ArrayList();
        Integer ruleTypeKey = (Integer)typesIter2.next();
        for(int i=0;i<macroDefs.size();i++){
          String ruleType = (String)macroDefs.get(i).get("RULE_TYPE_ID");
          // RULE_TYPE_ID is compared as text with the key's decimal form, so "12" matches key 12
          // but "012" does not.
          if(ruleType.equals(ruleTypeKey.toString())){
            String alertTypeCode = (String)macroDefs.get(i).get("ALERT_TYPE");
            String actionLabel = (String)macroDefs.get(i).get("NAME");
            actionLabel = actionLabel.replaceAll("\\\\","\\\\\\\\");  // careful of evil regex
            actionLabel = actionLabel.replaceAll("\"","\\\\\"");
            actionLabel = actionLabel.replaceAll("[\\n\\t\\r]"," ");
            String actionCode = (String)macroDefs.get(i).get("CODE");
            actionCode = actionCode.replaceAll("\\\\","\\\\\\\\");  // careful of evil regex
            actionCode = actionCode.replaceAll("\"","\\\\\"");
            actionCode = actionCode.replaceAll("[\\n\\t\\r]"," ");
            // combine alert type code with action (macro) code
            actionList.add(new LabelValueBean(actionLabel, alertTypeCode+actionCode));
          }
        }

        // add the actions for this ruleTypeKey to the map
        actionsForRuleType.put(ruleTypeKey, actionList);
      }
      newActionMap.put(transactionIds.get(j),actionsForRuleType);
    }


    // ---  build multi org beans ---
    // Use Maps keyed on IDs, instead of array manipulation.

    List multiOrgNodes = ruleReposService.getMultiOrgNodes();
    // ordered map, keeps the order in which the nodes were returned
    Map multiOrgNodeMap = new LinkedHashMap();
    for (Iterator it=multiOrgNodes.iterator(); it.hasNext();) {
      MultiOrgNode morgNode = (MultiOrgNode)it.next();
      // A repeated id replaces the earlier node but keeps the first-seen position in the
      // LinkedHashMap.
      multiOrgNodeMap.put(morgNode.getId(), morgNode);
    }

    // Get transaction types available for each multi org name
    Map multiOrgTranTypeMap = new HashMap();
    List<Map<String, Object>> multiOrgTranTypes = rulesService.getMultiOrgTranTypes();
    for (Iterator it = multiOrgTranTypes.iterator(); it.hasNext();) {
      Map row = (Map)it.next();

      // The org id is parsed through its string form to build an Integer key. A value such as
      // "5.0", or one beyond int range, throws NumberFormatException.
      Integer multiOrgId = new Integer(row.get("MULTI_ORG_ID").toString());

      // look up the org key (name)
      MultiOrgNode morgNode = (MultiOrgNode)multiOrgNodeMap.get(multiOrgId);
      // Each row's org id must be among the nodes loaded above. Orgs whose trimmed keys are equal
      // share one entry.
      String morgKey = morgNode.getKey().trim();

      // get the tran Ids for the org
      Map tranIds = (Map)multiOrgTranTypeMap.get(morgKey);
      if (tranIds==null) { // not yet in the set so instantiate it
        multiOrgTranTypeMap.put(morgKey, tranIds=new HashMap());
      }

      // get the set of products for this tran
      Object tranId = row.get("TRANSACTION_ID");
      Set products = (Set)tranIds.get(tranId);
      if (products==null) { // new set => instantiate and add it
        products = new HashSet();
      }
      // Shape is org key, then transaction id, then a set of product names. Repeated product rows
      // collapse to one.
      products.add(row.get("PRODUCT_NAME"));

      // update/replace entries in the data structure
      tranIds.put(tranId, products);
    }

    // get the dictionary entries
    Map dictionarySelectorMaps = getDictionarySelectorMaps(businessUnitId, null);


    // set the fixed selector values into the new static maps
    newStaticSelectorMaps.put(RULE_TYPE_LABEL_MAP_NAME,     ruletypeLabelMap);
    newStaticSelectorMaps.put(RULE_TYPE_CODE_MAP_NAME,      ruletypeCodeMap);
    newStaticSelectorMaps.put(ACTION_MAP_NAME,              actionMap);
    newStaticSelectorMaps.put(TRAN_ACTION_MAP_NAME,         newActionMap);
    newStaticSelectorMaps.put(MULTI_ORG_TRAN_TYPE_MAP_NAME, multiOrgTranTypeMap);
    newStaticSelectorMaps.put(MULTI_ORG_NODE_MAP_NAME,      multiOrgNodeMap);

    // merge in dictionary values
    newStaticSelectorMaps.putAll(dictionarySelectorMaps);

    // set for external use
    staticSelectorMaps    = newStaticSelectorMaps;

    if(log.isDebugEnabled()) {
      log.info("staticSelectorMaps:\n"+
          StringUtils.toString(staticSelectorMaps, "\n"));
    }


    return staticSelectorMaps;
  }


  /**
   * Get and populate lots of selection related variables into a single hash on demand.
   * <p>
   * Combines the static maps with the consumer segment ids, the dictionary maps filtered by
   * <code>tenantMultiOrgNodes</code> and the lookup list map.
   *
   * @param businessUnit the business unit, may be null.
   * @param tenantMultiOrgNodes List of items representing entity selections.
   * @return selectorMaps
   */
  public static synchronized Map getSelectorMaps(BusinessUnitItem businessUnit, List<MultiOrgNode> tenantMultiOrgNodes)  throws ServiceException {
    return getSelectorMaps(businessUnit, tenantMultiOrgNodes, null);
  }

  /**
   * As getSelectorMaps(businessUnit, tenantMultiOrgNodes), reusing static selector maps fetched
   * before (null fetches them).
   */
  public static synchronized Map getSelectorMaps(BusinessUnitItem businessUnit, List<MultiOrgNode> tenantMultiOrgNodes, Map staticSelectorMaps)  throws ServiceException {

    // The static call already merges unfiltered segment and field maps. The filtered dictionary
    // call below returns only those volatile maps and overwrites them under the same names, so the
    // order of these putAll calls decides which version is published.
    Map selectorMaps = new HashMap();

    // retrieve the current business unit id.  This may be null if no business unit was chosen.
    Long businessUnitId = null;
    if(businessUnit!=null){
      businessUnitId=businessUnit.getBuId();
    }

    // Static maps
    selectorMaps.putAll(staticSelectorMaps != null ? staticSelectorMaps : getStaticSelectorMaps(businessUnitId));

    // Consumer segment ids
    Map consumerSegmentIds = rulesService.getConsumerSegmentIds(tenantMultiOrgNodes);
    // rulesService is assigned lazily inside getStaticSelectorMaps, so this call must stay after
    // that one; moved earlier, it would see a null field on the first request.
    selectorMaps.put( CONSUMER_SEGMENT_IDS_NAME, consumerSegmentIds);

    // Dictionary maps filtered by the tenant nodes
    Map dictionarySelectorMaps = getDictionarySelectorMaps(businessUnitId, tenantMultiOrgNodes);
    selectorMaps.putAll(dictionarySelectorMaps);

    // lookup list features
    Map lookupListMap = getLookupListMap(((Map)selectorMaps.get(ACTION_MAP_NAME)).keySet(), tenantMultiOrgNodes, businessUnit);
    selectorMaps.put(LOOKUP_LIST_MAP_NAME, lookupListMap);
    if(log.isDebugEnabled()) {
      log.info("List of lookup list dictionary selection maps:"+lookupListMap);
    }

    if(log.isDebugEnabled()) {
      log.info("volatileSelectorMaps:\n"+
          StringUtils.toString(selectorMaps, "\n"));
    }

    return selectorMaps;
  }



  /**
   * Selector maps of the multi-org transaction screen (MorgTransAction, RulesService.updateMorgTrans):
   * <ul>
   * <li>tranLabelMap: transaction id ==> "acronym:name"</li>
   * <li>multiOrgNodeMap: multi-org id ==> MultiOrgNode; multiOrgIdKeyMap: multi-org id ==> trimmed key</li>
   * <li>multiOrgTranTypeMap: trimmed multi-org key ==> Map of transaction id ==> indicator string, one letter
   *     each for transaction inclusion, card, account, customer and extra: '1' enabled, '0' disabled,
   *     '.' inherited from the parent node (the static maps hold product sets under this name)</li>
   * <li>maxMorgTranTimeStamp: Timestamp of the latest saved assignment (the epoch when there is none)</li>
   * </ul>
   */
  public static synchronized Map getSelectorMaps() throws ServiceException {
    if(rulesService==null){
      rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
    }
    if(ruleReposService==null){
      ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
    }
    Map selectorMaps = new HashMap();

    Map<String,String> tranLabelMap = new LinkedHashMap();
    Map<String,String> tranNames = (Map<String,String>) getDictionarySelectorMaps(null, null).get(TRAN_LABEL_MAP_NAME);
    for (Map.Entry<String,String> tran : tranNames.entrySet()) {
      String acronym = rulesService.getTransactionType(Integer.valueOf(tran.getKey())).getAcronym();
      tranLabelMap.put(tran.getKey(), (acronym==null ? "" : acronym.trim()) + ":" + tran.getValue());
    }

    Map multiOrgNodeMap = new LinkedHashMap();
    Map multiOrgIdKeyMap = new HashMap();
    for (Iterator it=ruleReposService.getMultiOrgNodes().iterator(); it.hasNext();) {
      MultiOrgNode morgNode = (MultiOrgNode)it.next();
      multiOrgNodeMap.put(morgNode.getId(), morgNode);
      multiOrgIdKeyMap.put(morgNode.getId(), morgNode.getKey().trim());
    }

    Map multiOrgTranTypeMap = new HashMap();
    java.sql.Timestamp maxMorgTranTimeStamp = new java.sql.Timestamp(0L);
    for (Map<String, Object> row : rulesService.getMultiOrgTranIndicators()) {
      String morgKey = (String)multiOrgIdKeyMap.get(Integer.valueOf(row.get("MULTI_ORG_ID").toString()));
      Map tranIds = (Map)multiOrgTranTypeMap.get(morgKey);
      if (tranIds==null) {
        multiOrgTranTypeMap.put(morgKey, tranIds=new HashMap());
      }
      tranIds.put(row.get("TRANSACTION_ID").toString(), row.get("INDICATORS"));
      java.sql.Timestamp updated = (java.sql.Timestamp)row.get("LAST_UPDATE_TIMESTAMP");
      if (updated!=null && updated.after(maxMorgTranTimeStamp)) {
        maxMorgTranTimeStamp = updated;
      }
    }

    selectorMaps.put(TRAN_LABEL_MAP_NAME, tranLabelMap);
    selectorMaps.put(MULTI_ORG_NODE_MAP_NAME, multiOrgNodeMap);
    selectorMaps.put(MULTI_ORG_ID_KEY_MAP_NAME, multiOrgIdKeyMap);
    selectorMaps.put(MULTI_ORG_TRAN_TYPE_MAP_NAME, multiOrgTranTypeMap);
    selectorMaps.put(MAX_MORG_TRAN_TIMESTAMP_NAME, maxMorgTranTimeStamp);
    return selectorMaps;
  }


  /**
   * Get the dictionary selection maps, using the dictionary type flags.
   *
   * @param buId - business unit
   * @param tenantMultiOrgList - if null, the static maps are included as well; otherwise only the
   *                             volatile maps are returned.
   * @return sub-map of dictionary selection map beans.
   */
  private static Map getDictionarySelectorMaps(Long buId, List<MultiOrgNode> tenantMultiOrgList) throws ServiceException {

    // init content maps
    Map dictionarySelectorMaps = new HashMap();

    // mix of both static and dynamic/filtered content.
    Collection<Map<String,Object>> dictionaryNodes = rulesService.getDictionary(buId, tenantMultiOrgList);
    // Every dictionary element must be a HashMap; any other Map implementation makes toArray throw
    // ArrayStoreException.
    Map[] dictionary = dictionaryNodes.toArray(new HashMap[0]);
    Map<String,String> tranLabelMapStatic = new LinkedHashMap();              //   tran key ==> tran label
    Map<String,List<Map<String,String>>> compLabelMapStatic = new HashMap();  //   type+subtype ==> [comp1, comp2, ..]
    Map segLabelMapVolatile = new HashMap();                                   //   segkey ==> segment label
    Map fieldLabelMapVolatile = new HashMap();                                 //   fieldkey ==> field label
    // tran comps 1:M
    Map<String,Set<String>> tranCompsMapStatic = new LinkedHashMap();               //   transaction key ==> [comp key1, comp key2, ..]
    // comp segments 1:M
    Map compSegsMapStatic = new HashMap();                                     //   comp key ==> [seg key1, seg key2, ..]
    // segment fields 1:M
    Map segFieldsMapVolatile = new HashMap();                                  //   seg key ==> [fieldkey1, fieldkey2, ..]
    // acronyms for tran
    Map tranAcronymIdMap = new HashMap();
    // field comps 1:M
    Map fieldCompsMapStatic = new HashMap();                                  //   other orderer ==> [quoted label1, quoted label2, ..]
    // get transactions, comps, segments, fields
    for (int i=0; i<dictionary.length; i++) {

      String dictionaryKey = dictionary[i].get("dictionaryKey").toString();
      String dictionaryFkey = dictionary[i].get("dictionaryFkey").toString();
      // Key, foreign key and type must be non-null. Only the first character of the type selects
      // the branch below, and an empty type throws StringIndexOutOfBoundsException.
      String dictionaryType = dictionary[i].get("dictionaryType").toString();
      String dictionaryLabel = (String)dictionary[i].get("dictionaryLabel");
      String dictionaryOtherOrderer = (String)dictionary[i].get("dictionaryOtherOrderer");
      if ( dictionaryLabel!=null ) {
        dictionaryLabel = dictionaryLabel.replaceAll(TRIMMABLE_WHITESPACE,"")
            .replaceAll("[\\n\\t\\r]"," ");
      } else {
        dictionaryLabel = "";  // must not be null
      }

      // adding values to maps based on type
      switch (dictionaryType.charAt(0)) {
      case TRAN_NAME_TYPE_STATIC:  // transaction
        tranLabelMapStatic.put(dictionaryKey, dictionaryLabel);
        break;
      case COMP_NAME_TYPE_STATIC:  // component
        addToCompLabelMap(compLabelMapStatic,dictionaryKey,dictionaryLabel);
        break;
      case SEG_NAME_TYPE_VOLATILE:  // segment
        segLabelMapVolatile.put(dictionaryKey, dictionaryLabel);
        break;
      case FIELD_NAME_TYPE_VOLATILE:  // field
        fieldLabelMapVolatile.put(dictionaryKey, dictionaryLabel);
        break;
      case TRAN_COMP_MAP_TYPE_STATIC:  // transaction - components
        Set<String> comps = tranCompsMapStatic.get(dictionaryKey);
        if (comps==null) {
          tranCompsMapStatic.put(dictionaryKey, comps=new LinkedHashSet());
        }
        comps.add(dictionaryFkey);
        break;
      case COMP_SEG_MAP_TYPE_STATIC:  // component - segments
        // HashSet drops repeats and does not keep row order, unlike the transaction-component
        // LinkedHashSet, which keeps first-seen order.
        Set segmentSet = (Set)compSegsMapStatic.get(dictionaryKey);
        if(segmentSet==null) {
          segmentSet = new HashSet();
        }
        segmentSet.add(dictionaryFkey);

        compSegsMapStatic.put(dictionaryKey, segmentSet);
        break;
      case SEG_FIELD_MAP_TYPE_VOLATILE:  // segment - fields
        // A segment-field row is kept only if its segment's label row has already been read.
        // Segment rows (type 2) must therefore come before their type 6 rows in the dictionary, or
        // the fields are silently skipped.
        if ( segLabelMapVolatile.get(dictionaryKey)==null ) {  // skip fields of unknown segments
          continue;
        }
        Set fieldSet = (Set)segFieldsMapVolatile.get(dictionaryKey);
        if(fieldSet==null) {
          fieldSet = new HashSet();
        }
        fieldSet.add(dictionaryFkey);

        segFieldsMapVolatile.put(dictionaryKey, fieldSet);
        break;
      case FIELD_COMP_MAP_TYPE_STATIC:  // field - component
        // Grouped by dictionaryOtherOrderer, which HashMap also accepts as null. Each label is
        // made JavaScript-safe, has ':' replaced with ';', and is wrapped in double quotes.
        // Duplicates are kept.
        List fieldCompsStatic = (List)fieldCompsMapStatic.get(dictionaryOtherOrderer);
        if (fieldCompsStatic==null) {
          fieldCompsMapStatic.put(dictionaryOtherOrderer, fieldCompsStatic=new ArrayList());
        }
        fieldCompsStatic.add('"' + StringUtils.getJavascriptSafeString(dictionaryLabel).replaceAll(":",";") + '"');
        break;
      // Any unrecognised type aborts the whole dictionary build.
      default:
        // mutually exclusive types - thrown without catching
        String msg = "Unrecognized dictionaryType: "+dictionaryType;
        log.error(msg);
        throw new ServiceException(msg);
      }
    }

    // static maps only if no filtering is specified
    if (tenantMultiOrgList==null) {
      dictionarySelectorMaps.put(TRAN_LABEL_MAP_NAME, tranLabelMapStatic);
      dictionarySelectorMaps.put(COMP_LABEL_MAP_NAME, compLabelMapStatic);
      dictionarySelectorMaps.put(TRAN_COMPS_MAP_NAME, tranCompsMapStatic);
      dictionarySelectorMaps.put(COMP_SEGS_MAP_NAME, compSegsMapStatic);
      dictionarySelectorMaps.put(TRAN_ACRONYM_ID_MAP_NAME, tranAcronymIdMap);
      dictionarySelectorMaps.put(FIELD_COMPS_MAP_NAME, fieldCompsMapStatic);
    }
    // volatile choices
    //   Note, this will apply even when filtering is specified
    dictionarySelectorMaps.put(SEG_LABEL_MAP_NAME, segLabelMapVolatile);
    dictionarySelectorMaps.put(FIELD_LABEL_MAP_NAME, fieldLabelMapVolatile);
    dictionarySelectorMaps.put(SEG_FIELDS_MAP_NAME, segFieldsMapVolatile);
    
    if(log.isDebugEnabled()) {
      log.info("List of dictionary selection maps:"+dictionarySelectorMaps);
    }

    return dictionarySelectorMaps;
  }





  /**
   * Convert the description string from a dictionary entry into its separate component parts,
   * and then insert into the store format that is used later.  Also combines duplicates (adds
   * in new field).
   * <p>
   * The label is split on '|' into field, type code, type label, subtype code, value, name and description.
   *
   * @param compLabelMap - the output parameter that the new entries are added to
   * @param dictionaryKey
   * @param dictionaryLabel
   */
  private static void addToCompLabelMap(Map<String, List<Map<String, String>>> compLabelMap, String dictionaryKey, String dictionaryLabel) throws ServiceException {
    String[] parts;
    if(log.isDebugEnabled()) {
      log.info("Enter addToCompLabelMap: "+ dictionaryKey+"="+ dictionaryLabel);
    }
    // Split drops trailing empty strings, so the label needs seven non-empty '|' parts at the end.
    // For example "f|T|L|S|V|N|" yields six parts, and reading the description throws
    // ArrayIndexOutOfBoundsException. Parts after the seventh are ignored.
    parts = dictionaryLabel.split("\\|");
    String field         = parts[0]; // may have leading spaces
    String typeCode      = parts[1];
    String typeLabel     = parts[2]; // may have leading spaces
    String subTypeCode   = parts[3];
    String value         = parts[4];
    String name          = parts[5];
    String desc          = parts[6]; // may have leading spaces

    Map<String,String> comp = new HashMap();
    comp.put("id", dictionaryKey.trim());
    comp.put("typeCode",   typeCode.toUpperCase().trim());
    comp.put("typeLabel",  getCompactCompLabel(typeLabel).trim());
    comp.put("subTypeCode",subTypeCode.trim());
    comp.put("value",      value.trim());
    comp.put("name",       name.replaceAll("\\s+",""));
    comp.put("desc",       getCompactCompLabel(desc.trim()));  // use compact version on labels
    comp.put("associates", dictionaryKey);
    comp.put("fields",     field.trim());   // will contain fields that map to the component
    // specialized labeling for subtypes
    String subTypeLabelResourceKey = typeCode.equals("ACTIVITY")?"rules.components."+subTypeCode.substring(1)+".txt":"";
    // The key is built only when typeCode is exactly "ACTIVITY" (case-sensitive, untrimmed), and
    // it drops the subtype's first character. For example subtype "X12" gives
    // "rules.components.12.txt".
    comp.put("subTypeLabelResourceKey", subTypeLabelResourceKey);  // configurable lookup for sub type labels

    // get comps list for the current type+subtype
    String typeSubType = typeCode.trim() + subTypeCode.trim();
    // Type and subtype are concatenated without a separator. For example "ACTIVITY" and "X12"
    // group under "ACTIVITYX12".
    List<Map<String,String>> comps = compLabelMap.get(typeSubType);
    if (comps==null) {
      compLabelMap.put(typeSubType, comps=new ArrayList());
    }

    // check for existing same values on this type+subtype - combine if match, add to the list if none exist
    boolean addNewComponent = true;
    for (Iterator<Map<String,String>> it=comps.iterator(); it.hasNext();) {
      Map<String,String> dupComp = it.next();
      // match the codes
      if(log.isDebugEnabled()) {
        log.info("type="+typeCode+" subTypeCode="+subTypeCode+"value="+value+
          " dupComp.get(value)="+ dupComp.get("value"));
      }
      // Every matching entry receives the new field, since the loop does not stop at the first
      // match. The rest of the new component's attributes are discarded. Field order after the
      // join is unspecified because a HashSet is used.
      if (value.equals(dupComp.get("value") )) {
        // found a duplicate so add the new field to the existing component and do not add
        Set<String> fieldSet = new HashSet(Arrays.asList(dupComp.get("fields").split(" ")));  // Set avoids duplicate fields
        fieldSet.add(field);
        dupComp.put("fields",StringUtils.join(fieldSet," "));

        addNewComponent = false;

        if(log.isDebugEnabled()) {
          log.info("Match fields="+ dupComp.get("fields")+" associates="+ dupComp.get("associates"));
        }
      }
    }
    // add new entry
    if ( addNewComponent ) {
      comps.add(comp);
    }
  }

  /**
   * Create a compact component description, removing redundant context words and compressing
   * white space.
   */
  private static String getCompactCompLabel(String compDesc) {
    // chop off any extra value description
    compDesc = compDesc.replaceAll("(?i)Activity Details -","");
    compDesc = compDesc.replaceAll("(?i)Non-monetary","");
    // strip suffixes
    compDesc = compDesc.replaceAll("(?i)Segment","");
    // "Components" must be removed before "Component", otherwise it would leave a stray "s".
    // Removals ignore case and match inside longer text. For example "Activity Details - Card
    // Component" ends as "Card".
    compDesc = compDesc.replaceAll("(?i)Components","");
    compDesc = compDesc.replaceAll("(?i)Component","");
    // replace longer name
    compDesc = compDesc.replaceAll("(?i)Authentication Method","Authentication");
    // replace any whitespace with single spaces
    compDesc = compDesc.replaceAll("\\s+"," ");
    // catch padding
    compDesc = compDesc.trim();

    return compDesc;
  }
  
  /**
   * tenantMultiOrgNodes must be non-null, because its size is read.
   */
  private static Map getLookupListMap(Set<Integer> ruletypeCodes, List<MultiOrgNode> tenantMultiOrgNodes, BusinessUnitItem businessUnit) throws ServiceException {
    List lookupLists = rulesService.getLookupLists(null, null, LookupList.LookupListQueryType.ACTIVE, false, (businessUnit==null?null:businessUnit.getBuId()), null);
    Collection oseListDefinitions = new ArrayList();

    // list definitions are only built for a single org node
    if(tenantMultiOrgNodes.size()==1){
      for (Iterator it = lookupLists.iterator(); it.hasNext();) {
        LookupList lookupList= (LookupList)it.next();
        HashMap lookupListMap = new HashMap();
        lookupListMap.put("NAME",StringUtils.chomp(lookupList.getName()));
        lookupListMap.put("INDS",StringUtils.chomp(lookupList.getInds()));
        lookupListMap.put("COLS",StringUtils.chomp(lookupList.getTypedColumns()));
        lookupListMap.put("LABEL",StringUtils.chomp(lookupList.getDesc()));
        // count of number of rules using this list
        lookupListMap.put("RULECOUNT",lookupList.getRuleCount());
        oseListDefinitions.add(lookupListMap);
      }
    }
    // Prompts are built as non-queue prompts, so they never carry the "*" prefix.
    List oseListPrompts = getLookupListPrompts(lookupLists, false);  // isQueueRule = false
      if(log.isDebugEnabled()){
        log.info("getLookupListMap for "+ruletypeCodes+" "+oseListDefinitions+" "+
            "\n"+oseListPrompts);
      }
      // copy the same results for each rule type
    HashMap lookListMap = new HashMap();
    // Every rule type key maps to the same list instance, so changing one entry's list changes
    // them all.
    for (Integer ruleTypeKey: ruletypeCodes) {
      lookListMap.put(ruleTypeKey, oseListPrompts);
    }
    return lookListMap;
  }
  
  public static List getLookupListPrompts(List<LookupList> lookupLists, boolean isQueueRule) throws ServiceException {

    // prefix string for queue rules: *
    String pfx = (isQueueRule? "*" : "");

    List<LabelValueBean> lookList = new ArrayList();

    if(rulesService==null){
      rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
    }
    // map of field names to their business names
    Map fieldNames = rulesService.getFieldNameMap();

    for(LookupList listInfo:lookupLists) {
      List<String> typedDataCols = new ArrayList();
      List<String> typedKeyCols = new ArrayList();
      List<String> nakedKeyCols = new ArrayList();

      // use typed columns (more disambiguating info)
      for (LookupListColumn column:listInfo.getColumns()){
        // Key columns are tagged "(N)" or "(C)". For data columns the typed name is recorded
        // first, and the tag is then replaced by " (Numeric)" or " (Character)" for the listvalue
        // prompt. A column that is neither numeric nor string gets no tag.
        String dataTypeLabel="";
        if(column.isNumeric()){
          dataTypeLabel = "(N)";
        } else if(column.isString()){
          dataTypeLabel = "(C)";
        }
        if(column.isData()){
          // for data columns, columnName(N) or columnName(C)
          typedDataCols.add(column.getName()+dataTypeLabel);
          if(column.isNumeric()){
            dataTypeLabel=" (Numeric)";
          } else if(column.isString()) {
            dataTypeLabel=" (Character)";
          } else {
            dataTypeLabel="";
          }
          String dataCol="&listvalue."+column.getName();
          lookList.add(new LabelValueBean("Data variable in "+listInfo.getName()+dataTypeLabel,dataCol));
        } else {
          // fall back to the column name if no business name is found
          String fieldBusinessName = column.getName();
          // Key columns without an entry in the field name map keep their raw column name.
          Map fieldName = (Map)fieldNames.get(column.getName());
          if(fieldName!=null){
            fieldBusinessName = (String)fieldName.get("FIELD_BUSINESSNAME");
          }
          // base key part
          typedKeyCols.add(fieldBusinessName+dataTypeLabel);
          // save the "naked" version of the name too
          nakedKeyCols.add(fieldBusinessName);
        }
      }
      // set up the labels
      String hashLab = listInfo.getDesc();
      hashLab = hashLab.replaceAll("\\\\","\\\\\\\\");  // careful of evil regex
      hashLab = hashLab.replaceAll("\"","\\\\\"");
      // Keys are joined with commas, using names without type tags.
      String keysKeyed = StringUtils.join(nakedKeyCols,",");

      // without data columns only list membership can be tested
      if(typedDataCols.size()==0){
        lookList.add(new LabelValueBean(hashLab,pfx+"%ListContains("+listInfo.getName()+","+keysKeyed+")"));
      } else {
        String dataLab = " DATA="+StringUtils.join(typedDataCols,",");
        String returnLab = (typedDataCols.size()>0? " RETURN="+typedDataCols.get(0) : "");
        lookList.add(new LabelValueBean(hashLab+returnLab,pfx+"%Lookup("+listInfo.getName()+","+keysKeyed+")"));  // only returns first data col
        // add key matching functions too
        lookList.add(new LabelValueBean(hashLab+dataLab,pfx+"%ListContains("+listInfo.getName()+","+keysKeyed+")"));
        lookList.add(new LabelValueBean(hashLab+dataLab,pfx+"%ListValues("+listInfo.getName()+","+keysKeyed+")"));
      }
    }
    return lookList;
  }



}
