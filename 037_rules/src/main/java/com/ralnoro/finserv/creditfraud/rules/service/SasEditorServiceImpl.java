package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;
import com.ralnoro.finserv.creditfraud.common.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.common.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleActionImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleTypeImpl;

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
 * All state is static. The synchronized methods lock on the class, so builds and reads of the
 * cache do not overlap.
 */
public class SasEditorServiceImpl
{
  // business services used in the class
  private static RulesService rulesService;
  private static RuleRepositoryService ruleReposService;

  /**
   * Empty until the first successful build. It is replaced as a whole rather than changed in
   * place.
   */
  private static Map staticSelectorMaps = new HashMap();

  /** Develop a class specific logger. */
  private static final Log log = LogFactory.getLog("com.ralnoro.finserv.creditfraud.rules.business.bean.SasEditorServiceImpl");

  // -------------------------------------------------------
  // Maps that are initialized by unpacking the dictionary entries
  // returned by the rulesService business service
  // -------------------------------------------------------
  // Map: dictionaryKey (tran field name) ==> tran label (dictionary label)
  public static final String TRAN_LABEL_MAP_NAME = "tranLabelMap";
  // Map: component type code + sub type code ==> List of Maps: key-value pairs of this component's attributes (label, name, desc)
  public static final String COMP_LABEL_MAP_NAME = "compLabelMap";
  // Map: segment key ==> segment label
  public static final String SEG_LABEL_MAP_NAME = "segLabelMap";
  // Map: field key ==> field label
  public static final String FIELD_LABEL_MAP_NAME = "fieldLabelMap";
  // Map: tranKey ==> Set of component keys
  public static final String TRAN_COMPS_MAP_NAME = "tranCompsMap";
  // Map: component key ==> Set of segment keys
  public static final String COMP_SEGS_MAP_NAME = "compSegsMap";
  // Map: segment key ==> Set of field keys
  public static final String SEG_FIELDS_MAP_NAME = "segFieldsMap";
  public static final String TRAN_ACRONYM_ID_MAP_NAME = "tranAcronymIdMap";
  // Map: field name ==> quoted labels of the components having that field
  public static final String FIELD_COMPS_MAP_NAME = "fieldCompsMap";
  // -------------------------------------------------------
  // Maps of static strings for select tags in editor HTML page.
  // -------------------------------------------------------
  // Map: rule type id ==> rule type label
  public static final String RULE_TYPE_LABEL_MAP_NAME = "ruleTypeLabelMap";
  // Map: rule type id ==> alert type code ("U", "A" or "Q")
  public static final String RULE_TYPE_CODE_MAP_NAME = "ruleTypeCodeMap";
  // Map: rule type id ==> List of LabelValueBean (action label, action code)
  public static final String ACTION_MAP_NAME = "actionMap";
  // Map: multi org key ==> Map of transaction id ==> Set of product names
  public static final String MULTI_ORG_TRAN_TYPE_MAP_NAME = "multiOrgTranTypeMap";
  // Map: multi org node id ==> MultiOrgNode
  public static final String MULTI_ORG_NODE_MAP_NAME = "multiOrgNodeMap";
  // Map: rule type id ==> List of LabelValueBean (Lookup, ListContains, ListValues)
  public static final String LOOKUP_LIST_MAP_NAME = "lookupListMap";
  // -------------------------------------
  // Volatile maps obtained from the rulesService business service
  // -------------------------------------
  public static final String CONSUMER_SEGMENT_IDS_NAME = "consumerSegmentIds";

  public static final String FIELD_LABEL_MAP_ESCAPED_NAME = "fieldLabelMapEscaped";
  public static final String SEG_LABEL_MAP_ESCAPED_NAME = "segLabelMapEscaped";
  // -------------------------------------
  // Dictionary entry type codes that determine which map each entry goes to.
  // -------------------------------------
  public static final char TRAN_NAME_TYPE_STATIC = '0';
  public static final char COMP_NAME_TYPE_STATIC = '1';
  public static final char SEG_NAME_TYPE_VOLATILE = '2';
  public static final char FIELD_NAME_TYPE_VOLATILE = '3';
  public static final char TRAN_COMP_MAP_TYPE_STATIC = '4';
  public static final char COMP_SEG_MAP_TYPE_STATIC = '5';
  public static final char SEG_FIELD_MAP_TYPE_VOLATILE = '6';
  public static final char FIELD_COMP_MAP_TYPE_STATIC = '7';

  /**
   * Matches leading and trailing whitespace.
   */
  private static final String TRIMMABLE_WHITESPACE = "^\\s*|\\s*$";
  private static final MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

  /**
   * This method Clears out the Selector Maps.
   */
  public static synchronized void UNUSED_clearSelectorMaps()
  {
    // initialize business services
    if (rulesService == null)
    {
      rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
    }
    if (ruleReposService == null)
    {
      ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
    }
    log.info("Clearing all selector maps");
    // An empty map makes the next getStaticSelectorMaps call rebuild every static map.
    staticSelectorMaps = new HashMap();
  }

  /**
   * This method Obtains a set of selector maps that do not change over time.
   * The maps are built on the first call and cached.
   * @throws ServiceException
   */
  public static synchronized Map getStaticSelectorMaps() throws ServiceException
  {
    // initialize business services
    if (rulesService == null)
    {
      rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
    }
    if (ruleReposService == null)
    {
      ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
    }
    // An empty map means "not built yet". If any step below throws, the field stays empty and the
    // next call retries the whole build.
    if (staticSelectorMaps.size() == 0)
    {
      Map newStaticSelectorMaps = new HashMap();
      Map ruletypeLabelMap = new HashMap();
      Map ruletypeCodeMap = new HashMap();
      // ------
      RuleTypeImpl[] ruleTypes = (RuleTypeImpl[]) rulesService.getRuleTypes().toArray(new RuleTypeImpl[0]);
      // Each rule type needs one type flag. Variable wins over auth, and auth wins over queue. A
      // type with no flag set aborts the whole build.
      for (int i = 0; i < ruleTypes.length; i++)
      {
        // -- Map ruleType Key to its Label
        Integer ruletypeKey = ruleTypes[i].getId();
        String ruletypeLabel = ruleTypes[i].getName();
        // Backslashes are doubled before quotes are escaped, so that the backslash added in front
        // of a quote is not doubled again. For example a"b\c becomes a\"b\\c.
        ruletypeLabel = ruletypeLabel.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
        ruletypeLabel = ruletypeLabel.replaceAll("[\\n\\t\\r]", " ");// replace all newline, tab, return with space
        ruletypeLabelMap.put(ruletypeKey, ruletypeLabel);
        // -- Map ruleType Key to expected values for alert Type code
        boolean typeAuth = ruleTypes[i].isAuthType();
        boolean typeVariable = ruleTypes[i].isVariableType();
        boolean typeQueue = ruleTypes[i].isQueueType();
        if (typeVariable)
        {
          ruletypeCodeMap.put(ruletypeKey, "U");
        }
        else if (typeAuth)
        {
          ruletypeCodeMap.put(ruletypeKey, "A");
        }
        else if (typeQueue)
        {
          ruletypeCodeMap.put(ruletypeKey, "Q");
        }
        else
        {
          String msg = "Unexpected values for type indicators: auth=" + ruleTypes[i].isAuthType() + " var=" + ruleTypes[i].isVariableType() + " queue=" + ruleTypes[i].isQueueType();
          log.error(msg);
          throw new ServiceException(msg);
        }
      }
      // check for highlightable alert queues for use in building action map
      List<String> nonHighlightCodes = rulesService.getAlertTypeCodesWithHighlightableFirst();
      // Removing index 0 changes the returned list in place: afterwards it holds only the
      // non-highlightable codes. An empty list makes remove(0) throw IndexOutOfBoundsException.
      String highlightableAlertTypeCode = nonHighlightCodes.remove(0);//remove first code from nonHighlight list - now it's just the non-highlightable ones
      // ------
      // -- Map Ruletype Key to Collection value for actions. Each value has Label and Alert Type Code
      HashMap actionMap = new HashMap();
      Iterator typesIter = ruletypeCodeMap.keySet().iterator();
      while (typesIter.hasNext())
      {
        Integer ruleTypeKey = (Integer) typesIter.next();
        String ruleTypeCode = (String) ruletypeCodeMap.get(ruleTypeKey);
        // Rule type codes are single letters, so this tests a prefix: "Queue".startsWith("Q") and
        // "Authorization".startsWith("A") are true, while "U" matches neither.
        boolean canQueueResponse = "Queue".startsWith(ruleTypeCode) || "Authorization".startsWith(ruleTypeCode);
        // can only queue responses for Queue and Authorization rule types
        RuleActionImpl[] actions = (RuleActionImpl[]) rulesService.getActions(ruleTypeKey).toArray(new RuleActionImpl[0]);
        ArrayList actionList = new ArrayList();
        for (int i = 0; i < actions.length; i++)
        {          
          String actionLabel = actions[i].getName();
          actionLabel = actionLabel.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
          actionLabel = actionLabel.replaceAll("[\\n\\t\\r]", " ");// replace all newline, tab, return with space
          String actionCode = actions[i].getCode();
          actionCode = actionCode.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
          actionCode = actionCode.replaceAll("[\\n\\t\\r]", " ");// replace all newline, tab, return with space
          // don't preface the displayed action codes unless the rule type is Authorization or Queue
          if (canQueueResponse)
          {
            if (actions[i].isHighlightable() == null)// highlight code not applicable
            {
              // No alert type prefix is added when highlighting does not apply.
              actionList.add(new LabelValueBean(actionLabel, "" + actionCode));
            }
            else if (actions[i].isHighlightable().booleanValue())
            {
              actionList.add(new LabelValueBean(actionLabel, highlightableAlertTypeCode + actionCode));
            }
            else // non-highlighted
            {
              // A non-highlightable action gets one option per non-highlightable code. With codes
              // [X, Y] and action code D, the values are "XD" and "YD".
              for (String alertTypeCode : nonHighlightCodes)
              {
                actionList.add(new LabelValueBean(actionLabel, alertTypeCode + actionCode));
              }
            }
          }
          else
          {
            actionList.add(new LabelValueBean(actionLabel, actionCode));
          }
        }
        if (log.isDebugEnabled())
        {
          log.info("Actions for Rule Type " + ruleTypeKey + ":\n " + StringUtils.toString(actionList, "\n"));
        }
        actionMap.put(ruleTypeKey, actionList);
      }
      // -------
      // get and store multi org nodes
      List multiOrgNodes = ruleReposService.getMultiOrgNodes();
      // Keeps the repository's node order.
      Map multiOrgNodeMap = new LinkedHashMap();
      for (Iterator it = multiOrgNodes.iterator(); it.hasNext();)
      {
        MultiOrgNode morgNode = (MultiOrgNode) it.next();
        multiOrgNodeMap.put(morgNode.getId(), morgNode);
      }
      // ------
      // Map of multi org key to transaction id to product set
      Map multiOrgTranTypeMap = new HashMap();
      List multiOrgTranTypes = rulesService.getMultiOrgTranTypes();
      for (Iterator it = multiOrgTranTypes.iterator(); it.hasNext();)
      {
        Map row = (Map) it.next();
        Integer multiOrgId = new Integer(row.get("MULTI_ORG_ID").toString());
        // Every MULTI_ORG_ID must be among the nodes loaded above, because morgNode is
        // dereferenced at once.
        MultiOrgNode morgNode = (MultiOrgNode) multiOrgNodeMap.get(multiOrgId);
        // The key is trimmed so that padded keys fall into the same entry.
        String morgKey = morgNode.getKey().trim();
        Map tranIds = (Map) multiOrgTranTypeMap.get(morgKey);
        if (tranIds == null)
        {
          multiOrgTranTypeMap.put(morgKey, tranIds = new HashMap());
        }
        Object tranId = row.get("TRANSACTION_ID");
        // Products are collected per multi-org key and transaction, and repeated rows collapse in
        // the set.
        Set products = (Set) tranIds.get(tranId);
        if (products == null)
        {
          products = new HashSet();
        }
        products.add(row.get("PRODUCT_NAME"));
        tranIds.put(tranId, products);
      }
      // ------
      // Get Dictionary selector maps
      Map dictionarySelectorMaps = getDictionarySelectorMaps(null, null);
      // Add in simple static maps
      newStaticSelectorMaps.put(RULE_TYPE_LABEL_MAP_NAME, ruletypeLabelMap);
      newStaticSelectorMaps.put(RULE_TYPE_CODE_MAP_NAME, ruletypeCodeMap);
      newStaticSelectorMaps.put(ACTION_MAP_NAME, actionMap);
      newStaticSelectorMaps.put(MULTI_ORG_TRAN_TYPE_MAP_NAME, multiOrgTranTypeMap);
      newStaticSelectorMaps.put(MULTI_ORG_NODE_MAP_NAME, multiOrgNodeMap);
      newStaticSelectorMaps.putAll(dictionarySelectorMaps);
      // Assign the static selector map only after it is fully initialized.
      staticSelectorMaps = newStaticSelectorMaps;
      if (log.isDebugEnabled()) log.info("staticSelectorMaps:\n" + StringUtils.toString(staticSelectorMaps, "\n"));
    }
    return staticSelectorMaps;
  }

  /**
   * This method obtains a copy of the static selector maps plus the volatile
   * selector maps specific to the given business unit and tenant multi org nodes.
   *
   * @param businessUnit
   * @param tenantMultiOrgNodes
   * @throws ServiceException
   */
  public static synchronized Map getSelectorMaps(BusinessUnitItem businessUnit, List<MultiOrgNode> tenantMultiOrgNodes) throws ServiceException
  {
    // This is a fresh top-level map, so the volatile entries added below never reach the cache.
    // putAll copies only the references, so the inner maps are still the cached objects.
    Map selectorMaps = new HashMap();
    // Get static selector maps
    Map staticSelectorMaps = getStaticSelectorMaps();
    selectorMaps.putAll(staticSelectorMaps);
    // Now gather volatile content
    Map consumerSegmentIds = rulesService.getConsumerSegmentIds(tenantMultiOrgNodes);
    selectorMaps.put(CONSUMER_SEGMENT_IDS_NAME, consumerSegmentIds);
    // Get Volatile Dictionary selector maps
    Map dictionarySelectorMaps = getDictionarySelectorMaps(businessUnit.getBuId(), tenantMultiOrgNodes);
    selectorMaps.putAll(dictionarySelectorMaps);
    // The action map's key set is the full set of rule type ids.
    Map lookupListMap = getLookupListMap(((Map) selectorMaps.get(ACTION_MAP_NAME)).keySet(), tenantMultiOrgNodes, businessUnit);
    selectorMaps.put(LOOKUP_LIST_MAP_NAME, lookupListMap);
    if (log.isDebugEnabled()) log.info("List of lookup list dictionary selection maps:" + lookupListMap);
    if (log.isDebugEnabled()) log.info("volatileSelectorMaps:\n" + StringUtils.toString(selectorMaps, "\n"));
    return selectorMaps;
  }

  /**
   * This method builds the selector maps from the dictionary entries for the given business unit and tenant multi org nodes. <br>
   * Note: The transaction and component maps are only included when both the business unit id and the tenant multi org nodes are null.
   * @param businessUnitId
   * @param tenantMultiOrgNodes
   * @throws ServiceException
   */
  private static Map getDictionarySelectorMaps(Long businessUnitId, List<MultiOrgNode> tenantMultiOrgNodes) throws ServiceException
  {
    Map dictionarySelectorMaps = new HashMap();
    // Init Maps
    Collection<Map> dictionaryNodes = rulesService.getDictionary(businessUnitId, tenantMultiOrgNodes);
    // Every dictionary node must be a HashMap, or toArray throws ArrayStoreException.
    Map[] dictionary = dictionaryNodes.toArray(new HashMap[0]);
    Map<String, String> tranLabelMapStatic = new LinkedHashMap<String, String>(); // Map: dictionaryKey (tran field name) ==> tran label (dictionary label)
    Map<String, List<Map<String, String>>> compLabelMapStatic = new HashMap<String, List<Map<String, String>>>();// Map: type code + sub type code ==> List of Maps: key-value pairs of this component's
                                                                                                                // attributes (label, name, desc)
    Map segLabelMapVolatile = new HashMap();// Map: segment key ==> segment label
    Map fieldLabelMapVolatile = new HashMap();// Map: field key ==> field label
    Map<String, Set<String>> tranCompsMapStatic = new LinkedHashMap<String, Set<String>>();// Map: tranKey ==> Set of component keys
    Map compSegsMapStatic = new HashMap();// Map: component key ==> Set of segment keys
    Map segFieldsMapVolatile = new HashMap();// Map: segment key ==> Set of field keys
    Map tranAcronymIdMap = new HashMap();
    Map fieldCompsMapStatic = new HashMap();// Map: fieldname ==> comps having that field
    // Iterate through the passed in Tran component data nodes and populate the above maps
    for (int i = 0; i < dictionary.length; i++)
    {
      // dictionaryKey, dictionaryFkey and dictionaryType must be non-null, and dictionaryType must
      // be non-empty for charAt(0) below.
      String dictionaryKey = dictionary[i].get("dictionaryKey").toString();
      String dictionaryFkey = dictionary[i].get("dictionaryFkey").toString();
      String dictionaryType = dictionary[i].get("dictionaryType").toString();
      String dictionaryLabel = (String) dictionary[i].get("dictionaryLabel");
      String dictionaryOtherOrderer = (String) dictionary[i].get("dictionaryOtherOrderer");
      // A null label becomes "", so every map holds non-null labels.
      if (dictionaryLabel != null)
      {
        dictionaryLabel = dictionaryLabel.replaceAll(TRIMMABLE_WHITESPACE, "").
          replaceAll("[\\n\\t\\r]", " ");
      }
      else
        dictionaryLabel = ""; // prevent null value from corrupting the map
      // Process this entry
      switch (dictionaryType.charAt(0))
      {
      // Only the first character of the type selects the target map. Any other code fails the
      // whole build.
      case TRAN_NAME_TYPE_STATIC:
        tranLabelMapStatic.put(dictionaryKey, dictionaryLabel);
        break;
      case COMP_NAME_TYPE_STATIC:
        addToCompLabelMap(compLabelMapStatic, dictionaryKey, dictionaryLabel);
        break;
      case SEG_NAME_TYPE_VOLATILE:
        segLabelMapVolatile.put(dictionaryKey, dictionaryLabel);
        break;
      case FIELD_NAME_TYPE_VOLATILE:
        fieldLabelMapVolatile.put(dictionaryKey, dictionaryLabel);
        break;
      case TRAN_COMP_MAP_TYPE_STATIC:
        // Insertion order is kept for both transactions and their components, in dictionary order.
        Set<String> comps = tranCompsMapStatic.get(dictionaryKey);
        if (comps == null)
        {
          tranCompsMapStatic.put(dictionaryKey, comps = new LinkedHashSet<String>());
        }
        comps.add(dictionaryFkey);
        break;
      case COMP_SEG_MAP_TYPE_STATIC:
        Set segmentSet = (Set) compSegsMapStatic.get(dictionaryKey);
        if (segmentSet == null) segmentSet = new HashSet();
        segmentSet.add(dictionaryFkey);
        compSegsMapStatic.put(dictionaryKey, segmentSet);
        break;
      case SEG_FIELD_MAP_TYPE_VOLATILE:
        // Skips field entries whose segment has no label entry yet, so segment label entries (type
        // '2') must come before their segment-field entries (type '6') in the dictionary order, or
        // those fields are dropped. The continue moves on to the next dictionary entry. A null
        // label was already turned into "", so it does not count as missing.
        if (segLabelMapVolatile.get(dictionaryKey) == null) continue;// omit fields whose segments has been omitted
        Set fieldSet = (Set) segFieldsMapVolatile.get(dictionaryKey);
        if (fieldSet == null) fieldSet = new HashSet();
        fieldSet.add(dictionaryFkey);
        segFieldsMapVolatile.put(dictionaryKey, fieldSet);
        break;
      case FIELD_COMP_MAP_TYPE_STATIC:
        // This map is keyed by dictionaryOtherOrderer, not dictionaryKey. The label is made
        // JavaScript-safe, its colons become semicolons, and it is wrapped in double quotes.
        List fieldCompsStatic = (List) fieldCompsMapStatic.get(dictionaryOtherOrderer);
        if (fieldCompsStatic == null)
        {
          fieldCompsMapStatic.put(dictionaryOtherOrderer, fieldCompsStatic = new ArrayList());
        }
        fieldCompsStatic.add("\"" + StringUtils.getJavascriptSafeString(dictionaryLabel).replaceAll(":", ";") + "\"");// quoted component label
        break;
      default:
        String msg = "Unrecognized dictionaryType: " + dictionaryType;
        log.error(msg);
        throw new ServiceException(msg);
      }
    }
    // Only the call with both arguments null, from getStaticSelectorMaps, returns the transaction
    // and component maps.
    if (businessUnitId == null && tenantMultiOrgNodes == null)
    {
      // If business unit and tenant node are omitted, put the maps for
      // tran fields and components in the static section.
      dictionarySelectorMaps.put(TRAN_LABEL_MAP_NAME, tranLabelMapStatic);
      dictionarySelectorMaps.put(COMP_LABEL_MAP_NAME, compLabelMapStatic);
      dictionarySelectorMaps.put(TRAN_COMPS_MAP_NAME, tranCompsMapStatic);
      dictionarySelectorMaps.put(COMP_SEGS_MAP_NAME, compSegsMapStatic);
      dictionarySelectorMaps.put(TRAN_ACRONYM_ID_MAP_NAME, tranAcronymIdMap);
      dictionarySelectorMaps.put(FIELD_COMPS_MAP_NAME, fieldCompsMapStatic);
    }
    dictionarySelectorMaps.put(SEG_LABEL_MAP_NAME, segLabelMapVolatile);
    dictionarySelectorMaps.put(FIELD_LABEL_MAP_NAME, fieldLabelMapVolatile);
    dictionarySelectorMaps.put(SEG_FIELDS_MAP_NAME, segFieldsMapVolatile);
    if (log.isDebugEnabled()) log.info("List of dictionary selection maps:" + dictionarySelectorMaps);
    return dictionarySelectorMaps;
  }

  /**
   * This methods puts field and component details into the compLabelMap.
   *
   * @param compLabelMap
   * @param dictionaryKey
   * @param dictionaryLabel
   */
  private static void addToCompLabelMap(Map<String, List<Map<String, String>>> compLabelMap, String dictionaryKey, String dictionaryLabel) throws ServiceException
  {
    if (log.isDebugEnabled()) log.info("Enter addToCompLabelMap: " + dictionaryKey + "=" + dictionaryLabel);
    // The label must hold at least 7 pipe-separated parts. split drops trailing empty strings, so
    // "a|b|c|d|e|f|" yields only 6 parts and parts[6] throws ArrayIndexOutOfBoundsException.
    String parts[] = dictionaryLabel.split("\\|");
    String field = parts[0];
    String typeCode = parts[1];
    String typeLabel = parts[2];
    String subTypeCode = parts[3];
    String value = parts[4];
    String name = parts[5];
    String desc = parts[6];
    Map<String, String> comp = new HashMap<String, String>();
    comp.put("id", dictionaryKey.trim()); // tran component.field name (dictionaryKey)
    comp.put("typeCode", typeCode.toUpperCase().trim());
    comp.put("typeLabel", getCompactCompLabel(typeLabel).trim());
    comp.put("subTypeCode", subTypeCode.trim());
    comp.put("value", value.trim());
    comp.put("name", name.replaceAll("\\s+", ""));// removing spaces
    comp.put("desc", getCompactCompLabel(desc.trim()));// transform long descriptions into more compact forms
    comp.put("associates", dictionaryKey);
    comp.put("fields", field.trim());
    // Compares the untrimmed, case-sensitive type code. For ACTIVITY the subtype code must be
    // non-empty, and its first character is dropped to build the message key: subtype "X12" looks
    // up "rules.components.12.txt".
    String subTypeLabel = (typeCode.equals("ACTIVITY")) ? msgs.getMessage("rules.components." + subTypeCode.substring(1) + ".txt") : "";
    comp.put("subTypeLabel", subTypeLabel.trim());
    // --
    String typeSubType = typeCode.trim() + subTypeCode.trim();
    List<Map<String, String>> comps = compLabelMap.get(typeSubType);
    if (comps == null)
    {
      compLabelMap.put(typeSubType, comps = new ArrayList<Map<String, String>>());
    }
    boolean addNewComponent = true;
    // Add the field to an existing component with the same value instead of adding a duplicate component
    for (Iterator<Map<String, String>> it = comps.iterator(); it.hasNext();)
    {
      Map<String, String> dupComp = it.next();
      if (log.isDebugEnabled()) log.info("type=" + typeCode + " subTypeCode=" + subTypeCode + "value=" + value + " dupComp.get(value)=" + dupComp.get("value"));
      // Merge simple fields for the same component value
      if (value.equals(dupComp.get("value")))
      {
        Set<String> fieldSet = new HashSet<String>(Arrays.asList(dupComp.get("fields").split(" ")));
        fieldSet.add(field);
        dupComp.put("fields", StringUtils.join(fieldSet, " "));
        addNewComponent = false;
        if (log.isDebugEnabled()) log.info("Match fields=" + dupComp.get("fields") + " associates=" + dupComp.get("associates"));
      }
    }
    // A new component is added only if no existing one had the same value.
    if (addNewComponent) comps.add(comp);
  }

  /**
   * This method modifies the detailed description of a component, producing an abbreviated description suitable for use in the component tree
   * @param compDesc
   */
  private static String getCompactCompLabel(String compDesc)
  {
    // The order matters: "Components" is removed before "Component", or the plural would leave a
    // stray "s". For example "Activity Details - Card Component" becomes "Card".
    compDesc = compDesc.replaceAll("(?i)Activity Details -", "");
    compDesc = compDesc.replaceAll("(?i)Non-monetary", "");
    compDesc = compDesc.replaceAll("(?i)Segment", "");
    compDesc = compDesc.replaceAll("(?i)Components", "");
    compDesc = compDesc.replaceAll("(?i)Component", "");
    compDesc = compDesc.replaceAll("(?i)Authentication Method", "Authentication");
    // Collapses the gaps left by the removals above.
    compDesc = compDesc.replaceAll("\\s+", " ");// remove excess spaces
    compDesc = compDesc.trim();
    return compDesc;
  }

  // Lookup list prompts are only loaded when exactly one tenant multi org node is given.
  @SuppressWarnings("rawtypes")
  private static Map getLookupListMap(Set<Integer> ruletypeCodes, List<MultiOrgNode> tenantMultiOrgNodes, BusinessUnitItem businessUnit) throws ServiceException
  {
    Collection ageListDefinitions;
    Collection oseListDefinitions;
    // Lookup lists are loaded only for exactly one tenant node. Zero or several nodes give empty
    // prompt lists, and a null list throws NullPointerException.
    if (tenantMultiOrgNodes.size() == 1)
    {
      ageListDefinitions = rulesService.getLookupListDefinitions("age", false, businessUnit, null);
      oseListDefinitions = rulesService.getLookupListDefinitions("ose", false, businessUnit, null);
    }
    else
    {
      ageListDefinitions = new ArrayList();
      oseListDefinitions = new ArrayList();
    }
    List ageListPrompts = getLookupListPrompts(ageListDefinitions, true);
    List oseListPrompts = getLookupListPrompts(oseListDefinitions, false);
    if (log.isDebugEnabled()) log.info("getLookupListMap for " + ruletypeCodes + " " + oseListDefinitions + " " + ageListDefinitions + "\n" + oseListPrompts + " " + ageListPrompts);
    // -- Map Rule Type to corresponding Lookup List prompts
    HashMap lookListMap = new HashMap();
    for (Integer ruleTypeKey : ruletypeCodes)
    {
      // The Integer is unboxed, so this compares values. Only rule type 203 gets the age list
      // prompts, which carry the "*" prefix.
      if (ruleTypeKey == 203)
      {
        lookListMap.put(ruleTypeKey, ageListPrompts);
      }
      else// default to ose list
      {
        lookListMap.put(ruleTypeKey, oseListPrompts);
      }
    }
    return lookListMap;
  }

  @SuppressWarnings(
  { "unchecked", "boxing" })
  private static List getLookupListPrompts(Collection listDefinitions, boolean isQueueRule)
  {    
    // "*" marks the prompt values built from the age lists.
    String pfx = isQueueRule ? "*" : "";
    List lookList = new ArrayList();
    for (Map lookupListMap : (Collection<Map>) listDefinitions)
    {
      String listName = (String) lookupListMap.get("NAME");
      String columns = (String) lookupListMap.get("COLS");
      // COLS is space-separated. In each column "@" marks a data column, "#" numeric and "$"
      // character. For example "ACCT$ @AMT#" gives key ACCT(C) and data &listvalue.AMT(N).
      String colAry[] = columns.split(" ");
      List<String> nakedKeyCols = new ArrayList<String>();
      List<String> typedKeyCols = new ArrayList<String>();
      List<String> typedDataCols = new ArrayList<String>();
      for (int ii = 0; ii < colAry.length; ii++)
      {
        String typedCol = colAry[ii];
        String nakedCol = typedCol.replaceAll("[@\\$#]", "");
        String dataTypeLabel = (typedCol.contains("#")) ? " (Numeric)" : (typedCol.contains("$")) ? " (Character)" : "";
        if (typedCol.contains("@"))
        {
          // A data column name is cut to its first 28 characters.
          int len = Math.min(nakedCol.length(), 28);// limit col name to 28 chars
          String dataCol = "&listvalue." + nakedCol.substring(0, len);
          if (typedCol.contains("#"))
          {
            typedDataCols.add(dataCol + "(N)");
          }
          else if (typedCol.contains("$"))
          {
            typedDataCols.add(dataCol + "(C)");
          }
          else
          {
            typedDataCols.add(dataCol);
          }
          // A "data variable" option is added for each data column, before the list's own options.
          lookList.add(new LabelValueBean("Data variable in " + listName + dataTypeLabel, dataCol));
        }
        else
        {
          nakedKeyCols.add(nakedCol);
          if (typedCol.contains("#"))
          {
            typedKeyCols.add(nakedCol + "(N)");
          }
          else if (typedCol.contains("$"))
          {
            typedKeyCols.add(nakedCol + "(C)");
          }
          else
          {
            typedKeyCols.add(nakedCol);
          }
        }
      }
      String dataLab = " DATA=" + StringUtils.join(typedDataCols, ",");
      // Only the first data column is shown as the return value.
      String returnLab = (typedDataCols.size() > 0) ? " RETURN=" + typedDataCols.get(0) : "";// everything uses the first column
      String keysKeyed = StringUtils.join(nakedKeyCols, ",");
      // LABEL must be non-null. Backslashes and quotes are escaped for use inside a JavaScript
      // string.
      String hashLab = ((String) lookupListMap.get("LABEL")).replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");// protect javascript metacharacters
      // A list without data columns offers only %ListContains. Otherwise it offers %Lookup,
      // %ListContains and %ListValues, in that order.
      if (typedDataCols.size() == 0)// keyed list - only one option (%ListContains)
      {
        lookList.add(new LabelValueBean(hashLab, pfx + "%ListContains(" + listName + "," + keysKeyed + ")"));
      }
      else
      {
        lookList.add(new LabelValueBean(hashLab + returnLab, pfx + "%Lookup(" + listName + "," + keysKeyed + ")"));
        lookList.add(new LabelValueBean(hashLab + dataLab, pfx + "%ListContains(" + listName + "," + keysKeyed + ")"));
        lookList.add(new LabelValueBean(hashLab + dataLab, pfx + "%ListValues(" + listName + "," + keysKeyed + ")"));
      }
    }
    return lookList;
  }
}
