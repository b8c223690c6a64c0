package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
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
 * The SasEditorService class provides implementation that supplies functions for
 * calculating the selector maps used by the SAS rule editor pages.
 */
public class SasEditorServiceImpl {



    // the services
    //
    static private RulesService rulesService;
    /**
     * These services are looked up lazily on first use, under the class lock held by the
     * synchronized methods.
     */
    static private RuleRepositoryService ruleReposService;
    static private MultiOrgService multiOrgService;
    
    /**
	 *          tranLabelMap : Map of business transaction labels keyed by id<br/>
	 *          compLabelMap : Map of (List of Map of component properties) keyed by (type code + sub type code)<br/>
	 *           segLabelMap : Map of segment labels keyed by id<br/>
	 *         fieldLabelMap : Map of field labels keyed by id<br/>
	 *          tranCompsMap : Map of Sets of component ids keyed by transaction id<br/>
	 *           compSegsMap : Map of Sets of segment ids keyed by id<br/>
	 *          segFieldsMap : Map of Sets of field ids keyed by id<br/>
	 *      tranAcronymIdMap : left empty<br/>
	 *       fieldCompsMap : Map of Lists of quoted component labels keyed by field<br/>
	 *      ruleTypeLabelMap : Map of rule type labels keyed by id<br/>
	 *       ruleTypeCodeMap : Map of rule type codes keyed by id where codes are different for auth, variable or queue types<br/>
	 *             actionMap : Map of Lists of labels and corresponding code snippets, keyed by rule type id<br/>
	 *    multiOrgTranTypeMap : Map of Maps keyed by multiorg key, each element of which is a Set of product names keyed by transaction id<br/>
	 *        multiOrgNodeMap : Map of MultiOrgNodes keyed by multiorg id<br/>
     */
    static private Map staticSelectorMaps = new HashMap();

    
    /**
     * The log category is this literal string, not this class's name, so logging configuration
     * must use that string.
     */
    private final static Log log = LogFactory.getLog("com.ralnoro.finserv.creditfraud.rules.business.bean.SasEditorServiceImpl");

    
    /**
     * Clear all selector maps so that they will be loaded fresh when next accessed.
     */
    public synchronized static void UNUSED_clearSelectorMaps () {

        if (rulesService == null) {
            rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");
        }

        if (ruleReposService == null) {
            ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
        }

        log.info("Clearing all selector maps");
        // reset static maps
        staticSelectorMaps = new HashMap();
    }
    
    /**
     * Get all static selector maps which are independent of the tenant,
     * i.e., all rule types and transactions fields and business
     * transaction components.
     * 
     * @param businessUnitId the handle of the current non-admin business unit
     *      (i.e., the logged in user)
     *      
     * @return a combination of data from the database and static data from
     *          this class to be used by JSP pages
     */
    public synchronized static Map getStaticSelectorMaps (Long businessUnitId) throws ServiceException {

        if ( multiOrgService == null ) {
            multiOrgService = (MultiOrgService) AppRegistryFactory.getAppRegistry().getBean( "multiorgService" );
        }
        
        if ( rulesService == null ) {
            rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean( "rulesService" );
        }

        if ( ruleReposService == null ) {
            ruleReposService = (RuleRepositoryService) AppRegistryFactory.getAppRegistry().getBean("ruleRepositoryService");
        }

        // Results are built into a new map and published only at the end, so an exception partway
        // through leaves the previously published staticSelectorMaps in place.
        final Map newStaticSelectorMaps = new HashMap();
        
        // generate rule type labels and type codes from database
        Map ruletypeLabelMap = new HashMap();
        Map ruletypeCodeMap = new HashMap();
        // Every element must be a RuleTypeImpl, or toArray throws ArrayStoreException. A null name
        // throws at the escaping below.
        RuleTypeImpl [] ruleTypes = (RuleTypeImpl [])rulesService.getRuleTypes().toArray(new RuleTypeImpl[0]);
        for (int i = 0; i < ruleTypes.length; i++) {
        	
            Integer         ruletypeKey = ruleTypes[i].getId();

            // cleaning text protects against potential JavaScript attacks
            String       ruletypeLabel  = ruleTypes[i].getName();
            // Backslashes are doubled before quotes are escaped, so the backslash added before a
            // quote is not doubled again; for example C:\x"y becomes C:\\x\"y, which fits inside a
            // double-quoted JavaScript string.
            ruletypeLabel  = ruletypeLabel.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
            // Line breaks and tabs become spaces so the label stays on one line inside the string
            // literal.
            ruletypeLabel  = ruletypeLabel.replaceAll("[\\n\\t\\r]", " ");
            ruletypeLabelMap.put(ruletypeKey, ruletypeLabel);

        	boolean  typeAuth     =  ruleTypes[i].isAuthType();
        	boolean  typeVariable =  ruleTypes[i].isVariableType();
        	boolean  typeQueue    =  ruleTypes[i].isQueueType();

        	// The checks run in this order, so a type flagged both variable and auth gets "U". A
        	// type with no flag aborts the whole build with a ServiceException.
        	if (typeVariable) {
                ruletypeCodeMap.put(ruletypeKey, new String("U"));
        	} else if (typeAuth) {
                ruletypeCodeMap.put(ruletypeKey, new String("A"));
        	} else if (typeQueue) {
                ruletypeCodeMap.put(ruletypeKey, new String("Q"));
        	} else {
        		String msg = "Unexpected values for type indicators: auth=" + ruleTypes[i].isAuthType()
        				        + " var=" + ruleTypes[i].isVariableType() + " queue=" + ruleTypes[i].isQueueType();
        		log.error(msg);
        		
        		throw new ServiceException(msg);
        	}
        }        

        // Transaction action labels based on rule type (auth, variable or queue)
        // retrieve alert type codes ordered so the highlight type comes first
        List<String> nonHighlightCodes = rulesService.getAlertTypeCodesWithHighlightableFirst();
        // remove the first element which is the highlight alert type
        final String highlightableAlertTypeCode = nonHighlightCodes.remove(0);

        // nonHighlightCodes now holds only the codes that followed the highlight code. An empty
        // list from the service would already have made remove(0) throw.
        HashMap actionMap = new HashMap();
        for (final Iterator typesIter = ruletypeCodeMap.keySet().iterator(); typesIter.hasNext();) {
            final Integer           ruleTypeKey = (Integer) typesIter.next();
            final RuleActionImpl [] actions = (RuleActionImpl[]) rulesService.getActions(ruleTypeKey).toArray(new RuleActionImpl[0]);
            ArrayList   actionList = new ArrayList<>();
        	
            for (int i = 0; i < actions.length; i++){
                String      actionLabel = actions[i].getName();
                actionLabel  = actionLabel.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
                actionLabel  = actionLabel.replaceAll("[\\n\\t\\r]", " ");
                // The code is escaped like the label before the macro name is taken from it, so
                // the name sees the escaped text.
                String  actionCode = actions[i].getCode();
                actionCode  = actionCode.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\"");
                actionCode  = actionCode.replaceAll("[\\n\\t\\r]", " ");
                // The macro name is the escaped code up to the first '(', space or ';',
                // upper-cased, so "%alert(x)" gives "%ALERT". A code starting with one of these
                // delimiters gives an empty name.
                final String    macroName = actionCode.split("[\\( ;]")[0].toUpperCase();
                final Boolean   isHighlightable = actions[i].isHighlightable();
                // determine if the macro/action definition is highlighting, alerting, queuing or bad for specified rule type and tenant status
                final RulesService.MacroBehavior behavior = rulesService.getMacroBehavior(macroName, ruleTypeKey, isHighlightable);

                if (log.isDebugEnabled()) {
                    log.info("Behavior "+behavior+" "+ruleTypeKey+" "+macroName+" "+isHighlightable);
                }
                
                // generate the appropriate label,value pairs with certain qualifications
                switch (behavior) {
                case GOOD_NON_QUEUING_MACRO:
                    // generate a pair without an alert type prefix
                	actionList.add(new LabelValueBean(actionLabel, "" + actionCode));
                	break;
                // These behaviors add no pair, so the action is not offered for this rule type.
                case DEPRECATED_AUTH_MACRO_IN_TENANT_ENV:
                case BAD_TENANT_ONLY_MACRO_IN_NON_TENANT_ENV:
                case BAD_QUEUE_RESPONSE_MACRO_IN_NON_QUEUING_RULE_TYPE:
                	break;
                case GOOD_HIGHLIGHTING_MACRO:
                    // generate a pair prefixed with the highlighting alert type code
                    actionList.add(new LabelValueBean(actionLabel, highlightableAlertTypeCode + actionCode));
                    break;
                case GOOD_ALERTING_MACRO:
                    // generate pairs for all non-highlighting alert types
                    for(String alertTypeCode : nonHighlightCodes) {
                        // One pair per non-highlight alert type, all with the same label. With no
                        // such codes, the action adds nothing.
                        actionList.add(new LabelValueBean(actionLabel, alertTypeCode + actionCode));
                    }
                	break;
                case BAD_HIGHLIGHTING_MACRO_WITHOUT_XAMS:
                	break;
                default:
                	log.error("Unrecognized macro behavior: "+behavior+" "+ruleTypeKey+macroName+isHighlightable);
                	break;
                }
            }
            if (log.isDebugEnabled()) {
                log.info("Actions for Rule Type "+ruleTypeKey+":\n"+StringUtils.toString(actionList, "\n"));
            }
            // Every rule type gets an entry, possibly an empty list.
            actionMap.put(ruleTypeKey, actionList);
        }
        
        // multi-org nodes keyed by id
        List multiOrgNodes = ruleReposService.getMultiOrgNodes();
        // LinkedHashMap keeps the order from getMultiOrgNodes. A repeated id keeps its first
        // position with the later node.
        Map multiOrgNodeMap = new LinkedHashMap();
        for (Iterator it = multiOrgNodes.iterator(); it.hasNext();) {
            final MultiOrgNode morgNode = (MultiOrgNode) it.next();
            multiOrgNodeMap.put(morgNode.getId(), morgNode);
        }

        // Business transaction and multi-orgs cross reference
        Map multiOrgTranTypeMap = new HashMap();
        List multiOrgTranTypes = rulesService.getMultiOrgTranTypes();
        for (Iterator it = multiOrgTranTypes.iterator(); it.hasNext();) {
            Map row = (Map) it.next();
            // The row id is converted to an Integer through its text. Non-numeric text throws
            // NumberFormatException, and an id with no node in multiOrgNodeMap throws
            // NullPointerException on the next line.
            Integer multiOrgId = new Integer(row.get("MULTI_ORG_ID").toString());
            MultiOrgNode morgNode = (MultiOrgNode) multiOrgNodeMap.get(multiOrgId);
            // Keys are trimmed, so node keys that differ only in surrounding spaces share one
            // entry.
            String morgKey = morgNode.getKey().trim();
            Map tranIds = (Map) multiOrgTranTypeMap.get(morgKey);
            if (tranIds == null) {
                multiOrgTranTypeMap.put(morgKey, tranIds=new HashMap());
            }
            // The transaction id is used as returned in the row, so its keys have the row's value
            // type.
            Object tranId = (Object) row.get("TRANSACTION_ID");
            Set products = (Set) tranIds.get(tranId);
            if (products == null) {
                products = new HashSet();
            }
            products.add(row.get("PRODUCT_NAME"));
            // Needed for a newly created set. A product name repeated for the same transaction is
            // kept once.
            tranIds.put(tranId, products);
        }
        
        // tranLabelMap, compLabelMap, segLabelMap, fieldLabelMap,
        // tranCompsMap, compSegsMap, segFieldsMap, fieldCompsMap
        final Map dictionarySelectorMaps = getDictionarySelectorMaps(businessUnitId, null);
        
        
        // copy of static subset
		newStaticSelectorMaps.put("ruleTypeLabelMap", ruletypeLabelMap);
		newStaticSelectorMaps.put("ruleTypeCodeMap", ruletypeCodeMap);
		newStaticSelectorMaps.put("actionMap", actionMap);
		newStaticSelectorMaps.put("multiOrgTranTypeMap", multiOrgTranTypeMap);
		newStaticSelectorMaps.put("multiOrgNodeMap", multiOrgNodeMap);
		// Added after the explicit puts. With null tenant nodes this brings all nine dictionary
		// maps, whose names differ from the five above.
		newStaticSelectorMaps.putAll(dictionarySelectorMaps); // add all down related maps
        
        // update the entire map
        staticSelectorMaps = newStaticSelectorMaps;
        
        if (log.isDebugEnabled()) {
            log.info("staticSelectorMaps:\n"+StringUtils.toString(staticSelectorMaps, "\n"));
        }

        // This returns the same instance now held in staticSelectorMaps. getSelectorMaps copies
        // its entries into its own map.
        return staticSelectorMaps;
    }
    
    /**
     * Generate the volatile selectorMaps needed by the JSP page, together with
     * freshly generated static maps.
     * 
     * @param businessUnit a business unit item to obtain business unit handle
     *                  or null if rules from the corporate manager were selected
     * 
     * @param tenantMultiOrgNodes the selected tenant MultiOrgs
     */
    public synchronized static Map getSelectorMaps (BusinessUnitItem businessUnit,
                                                              List<MultiOrgNode>   tenantMultiOrgNodes)
                                                        throws ServiceException {

 		// tenantMultiOrgNodes must not be null here. getLookupListMap calls size() on it, and a
 		// null list would also make the dictionary call return the unrestricted maps.
 		Map volatileSelectorMaps = new HashMap();

        Long businessUnitId = null;
        if (businessUnit != null) {
        	businessUnitId = businessUnit.getBuId();
        }
        
        // copy of static subset
        volatileSelectorMaps.putAll(getStaticSelectorMaps(businessUnitId));
            	
        // consumer segment IDs
        Map consumerSegmentIds = rulesService.getConsumerSegmentIds(tenantMultiOrgNodes);
        volatileSelectorMaps.put(CONSUMER_SEGMENT_IDS_NAME, consumerSegmentIds);

        // segLabelMap, fieldLabelMap, segFieldsMap
        // limited to entities for this tenant
        final Map dictionarySelectorMaps = getDictionarySelectorMaps(businessUnitId, tenantMultiOrgNodes);
        // Must come after the static copy: it replaces segLabelMap, fieldLabelMap and segFieldsMap
        // with the versions limited to tenantMultiOrgNodes and leaves the other static maps as
        // they are.
        volatileSelectorMaps.putAll(dictionarySelectorMaps); // add all down related maps
            	
        
        
        // lookupListMap
        final Map lookupListMap = getLookupListMap(((Map) volatileSelectorMaps.get(ACTION_MAP_NAME)).keySet(),
                tenantMultiOrgNodes, businessUnit);
        volatileSelectorMaps.put(LOOKUP_LIST_MAP_NAME, lookupListMap);

        if (log.isDebugEnabled()) {
            log.info("List of lookup list dictionary selection maps:"+lookupListMap);
        }

        if (log.isDebugEnabled()) {
            log.info("volatileSelectorMaps:\n"+StringUtils.toString(volatileSelectorMaps, "\n"));
        }
        
        return volatileSelectorMaps;
    }

    /**
     * Create maps to support dictionary dropdowns.
     * 
     * @param businessUnitId the handle of the current non-admin business unit
     *      (i.e., the logged in user)
     * @param tenantMultiOrgNodes the selected tenant MultiOrgs, or null for the static maps
     * @return the dictionary-dependent selector maps keyed by map name
     * @throws ServiceException when a dictionary type is unrecognized
     */
    private static Map getDictionarySelectorMaps(final Long                businessUnitId,
                                                 final List<MultiOrgNode>  tenantMultiOrgNodes) throws ServiceException {
        final Map dictionarySelectorMaps = new HashMap();

        final Collection<Map> dictionaryNodes = rulesService.getDictionary(businessUnitId, tenantMultiOrgNodes);
        // Every dictionary element must be a HashMap, otherwise toArray throws
        // ArrayStoreException.
        final Map [] dictionary = dictionaryNodes.toArray(new HashMap[0]);

		// tranLabelMap : Map of business transaction labels keyed by id
		Map<String, String> tranLabelMapStatic = new LinkedHashMap<String, String>();
        
        // compLabelMap : Map of (List of Map of component properties) keyed by (type code + sub type code)
        Map<String, List<Map<String, String>>> compLabelMapStatic = new HashMap<String, List<Map<String,String>>>();

        // segLabelMap : Map of segment labels keyed by id
        Map segLabelMapVolatile = new HashMap();
        
        // fieldLabelMap : Map of field labels keyed by id
        Map fieldLabelMapVolatile = new HashMap();
        
        // tranCompsMap : Map of Sets of component ids keyed by transaction id
        Map<String, Set<String>> tranCompsMapStatic = new LinkedHashMap();
        
        // compSegsMap : Map of Sets of segment ids keyed by id
        Map   compSegsMapStatic = new HashMap();
        
        // segFieldsMap : Map of Sets of field ids keyed by id
        Map   segFieldsMapVolatile = new HashMap();
        
        // tranAcronymIdMap : left empty
        Map   tranAcronymIdMap = new HashMap();
        
        // fieldCompsMap : Map of Lists of quoted component labels keyed by field
        Map   fieldCompsMapStatic = new HashMap();

        for (int i = 0; i < dictionary.length; i++) {
            // dictionaryKey, dictionaryFkey and dictionaryType must be non-null, and
            // dictionaryType must be non-empty for the charAt below.
            final String key     = dictionary[i].get("dictionaryKey").toString();
            final String fkey    = dictionary[i].get("dictionaryFkey").toString();
            final String type    = dictionary[i].get("dictionaryType").toString();
            
            String label   = (String) dictionary[i].get("dictionaryLabel");
            final String orderer = (String) dictionary[i].get("dictionaryOtherOrderer");

            // a missing label becomes empty
            if (label!=null) {
                // the label is trimmed before it is stored; callers escape it for JavaScript
                // (the ...Escaped maps, getJavascriptSafeString below)
                label = label.replaceAll(TRIMMABLE_WHITESPACE, "")
                        .replaceAll("[\\n\\t\\r]", " ");
            } else {
                label  = "";
            }
            
            // Only the first character of dictionaryType selects the entity kind, '0' through '7'.
            // Any other character aborts the whole build, unlike an unknown macro behavior, which
            // is only logged.
            switch (type.charAt(0)) {
            case TRAN_NAME_TYPE_STATIC:
                // LinkedHashMap keeps transactions in dictionary order. A repeated key replaces
                // the label but keeps its first position.
                tranLabelMapStatic.put(key, label);
                break;
            case COMP_NAME_TYPE_STATIC:
                addToCompLabelMap(compLabelMapStatic, key, label);
                break;
            case SEG_NAME_TYPE_VOLATILE:
                segLabelMapVolatile.put(key, label);
                break;
            case FIELD_NAME_TYPE_VOLATILE:
                fieldLabelMapVolatile.put(key, label);
                break;
            case TRAN_COMP_MAP_TYPE_STATIC:
                Set comps = tranCompsMapStatic.get(key);
                if (comps == null) {
                    // LinkedHashSet keeps the components of each transaction in dictionary order
                    // and drops a repeated component id.
                    tranCompsMapStatic.put(key, comps = new LinkedHashSet());
                }
                comps.add(fkey);
                break;
            case COMP_SEG_MAP_TYPE_STATIC:
            {
            	Set   segmentSet = (Set) compSegsMapStatic.get(key);
                if (segmentSet == null) {
                    segmentSet = new HashSet();
                }
                segmentSet.add(fkey);
                compSegsMapStatic.put(key, segmentSet);
                break;
            }
            case SEG_FIELD_MAP_TYPE_VOLATILE:
            	// Only segments that already got a label from an earlier segment-name row in this
            	// dictionary pass get fields, so segment-name rows must come before their
            	// segment-field rows; other rows are dropped silently.
            	if (segLabelMapVolatile.get(key) == null) {
            		break;
            	}
            	final Set   fieldSet = (Set) segFieldsMapVolatile.get(key);
		        if (fieldSet == null) {
		            final Set newFieldSet = new HashSet();
		            newFieldSet.add(fkey);
		            segFieldsMapVolatile.put(key, newFieldSet);
		        } else {
		            fieldSet.add(fkey);
		        }
		        break;
            case FIELD_COMP_MAP_TYPE_STATIC:
			{
			    // Grouped by the orderer value, not by the dictionary key. A null orderer collects
			    // its labels under the null key.
			    List fieldCompsStatic = (List)fieldCompsMapStatic.get(orderer);
				if (fieldCompsStatic == null) {
                    fieldCompsMapStatic.put(orderer, fieldCompsStatic = new ArrayList());
				}
				// Each entry is wrapped in double quotes, and colons in the JavaScript-safe label
				// become semicolons.
				fieldCompsStatic.add('"' + StringUtils.getJavascriptSafeString(label).replaceAll(":", ";") + '"');
			    break;
		        }
            default:
                final String msg = "Unrecognized dictionaryType: " + type;
                log.error(msg);

                throw new ServiceException(msg);
            }
        }

		// the static maps are only included when not limited to tenant multi-orgs
		if (tenantMultiOrgNodes == null) {
            dictionarySelectorMaps.put(TRAN_LABEL_MAP_NAME, tranLabelMapStatic);
            dictionarySelectorMaps.put(COMP_LABEL_MAP_NAME, compLabelMapStatic);
            dictionarySelectorMaps.put(TRAN_COMPS_MAP_NAME, tranCompsMapStatic);
            dictionarySelectorMaps.put(COMP_SEGS_MAP_NAME, compSegsMapStatic);
            dictionarySelectorMaps.put(TRAN_ACRONYM_ID_MAP_NAME, tranAcronymIdMap);
            dictionarySelectorMaps.put(FIELD_COMPS_MAP_NAME, fieldCompsMapStatic);
	    }
		// The three segment and field maps are included in both the static and the tenant-limited
		// results.
		dictionarySelectorMaps.put(SEG_LABEL_MAP_NAME, segLabelMapVolatile);
		dictionarySelectorMaps.put(FIELD_LABEL_MAP_NAME, fieldLabelMapVolatile);
		dictionarySelectorMaps.put(SEG_FIELDS_MAP_NAME, segFieldsMapVolatile);

		if (log.isDebugEnabled()) {
            log.info("List of dictionary selection maps:" + dictionarySelectorMaps);
        }

        // return only the dictionary-dependent maps
        return dictionarySelectorMaps;
    }

    private static void addToCompLabelMap(Map<String, List<Map<String, String>>> compLabelMap, String dictionaryKey,
            final String dictionaryLabel) throws ServiceException {
        Map<String, String> comp;

        if (log.isDebugEnabled()) {
            log.info("Enter addToCompLabelMap: " + dictionaryKey + "=" + dictionaryLabel);
        }

        // label format: field|typeCode|typeLabel|subTypeCode|value|name|desc
        String[] parts = dictionaryLabel.split("\\|");

        // The label needs at least seven '|'-separated parts, or an ArrayIndexOutOfBoundsException
        // is thrown. String.split drops trailing empty strings, so a label ending in "||" fails
        // too. Parts after the seventh are ignored.
        String field = parts[0];
        String typeCode = parts[1];
        String typeLabel = parts[2];
        String subTypeCode = parts[3];
        String value = parts[4];
        String name = parts[5];
        String desc = parts[6];

        comp = new HashMap();
        comp.put("id", dictionaryKey.trim());
        comp.put("typeCode", typeCode.toUpperCase().trim());
        comp.put("typeLabel", getCompactCompLabel(typeLabel).trim());
        comp.put("subTypeCode", subTypeCode.trim());
        comp.put("value", value.trim());
        // All whitespace is removed, so "Card Present" becomes "CardPresent".
        comp.put("name", name.replaceAll("\\s+", "")); // all whitespace removed
        comp.put("desc", getCompactCompLabel(desc.trim()));
        comp.put("associates", dictionaryKey);
        comp.put("fields", field.trim());

        // resource key of the sub type label, only for ACTIVITY components
        String subTypeLabelResourceKey = (typeCode.equals("ACTIVITY")) ? ("rules.components." + subTypeCode.substring(1) + ".txt"):("");
        // For ACTIVITY, the first character of subTypeCode is dropped, for example "XPOS" gives
        // "rules.components.POS.txt". An empty subTypeCode would throw
        // StringIndexOutOfBoundsException here.
        comp.put("subTypeLabelResourceKey", subTypeLabelResourceKey);

        // The group key concatenates type and subtype codes, for example "ACTIVITY" + "X1" gives
        // "ACTIVITYX1". It keeps the original case, while the stored typeCode is upper-cased.
        final String typeSubType = typeCode.trim()+subTypeCode.trim();
        List<Map<String, String>> comps = compLabelMap.get(typeSubType);
        if (comps == null) {
            compLabelMap.put(typeSubType, comps = new ArrayList<Map<String, String>>());
        }

        // a component with the same value only gains the field
        boolean addNewComponent = true;
        for(Iterator<Map<String, String>> it = comps.iterator(); it.hasNext();) {
            final Map<String, String> dupComp = it.next();
            if (log.isDebugEnabled()) {
                log.info(new StringBuilder().append("type=").append(typeCode)
                        .append(" subTypeCode=").append(subTypeCode).append("value=").append(value)
                        .append(" dupComp.get(value)=").append((String)dupComp.get("value")).toString());
            }
            // Within one type+subtype group, a component with an equal value is merged rather than
            // added: its space-separated "fields" gains this field, in HashSet order. All other
            // properties of the new component are discarded.
            if(value.equals((String)dupComp.get("value"))) {
            	final Set<String> fieldSet =
            			new HashSet<String>(Arrays.asList(((String)dupComp.get("fields")).split(" ")));
                fieldSet.add(field);
                dupComp.put("fields", StringUtils.join(fieldSet, " "));
                addNewComponent = false;

                if (log.isDebugEnabled()) {
                    log.info(new StringBuilder().append("Match fields=").append((String)dupComp.get("fields"))
                            .append(" associates=").append((String)dupComp.get("associates")).toString());
                }
            }
        }

        if(addNewComponent) {
            comps.add(comp);
        }
    }

    /**
     * The removals run in this order: "Components" goes before "Component", which would otherwise
     * leave a stray "s". For example, "Activity Details - Card Segment" becomes "Card".
     */
    private static String getCompactCompLabel(String compDesc) {
        compDesc = compDesc.replaceAll("(?i)Activity Details -", "");
        compDesc = compDesc.replaceAll("(?i)Non-monetary", "");
        compDesc = compDesc.replaceAll("(?i)Segment", "");
        compDesc = compDesc.replaceAll("(?i)Components", "");
        compDesc = compDesc.replaceAll("(?i)Component", "");
        compDesc = compDesc.replaceAll("(?i)Authentication Method", "Authentication");
        compDesc = compDesc.replaceAll("\\s+", " ");
        compDesc = compDesc.trim();

        return compDesc;
    }

    private static Map getLookupListMap(final Set<Integer>      ruletypeCodes,
    		                            final List<MultiOrgNode> tenantMultiOrgNodes,
    		                            final BusinessUnitItem   businessUnit) throws ServiceException {
        // Lookup list definitions are read only when exactly one tenant node is selected.
        // Otherwise every rule type gets an empty prompt list.
        final Collection oseListDefinitions = (tenantMultiOrgNodes.size()==1) ?
                rulesService.getLookupListDefinitions("ose", false, businessUnit, null) :
                    new ArrayList();
        // Called with isQueueRule false, so no value here carries the "*" prefix.
        final List oseListPrompts = getLookupListPrompts(oseListDefinitions, false);

        if (log.isDebugEnabled()) {
            log.info(new StringBuilder().append("getLookupListMap for ").append(ruletypeCodes)
                    .append(" ").append(oseListDefinitions).append(" ")
            .append("\n").append(oseListPrompts).toString());
        }

        final HashMap lookListMap = new HashMap();
        for (final Integer ruleTypeKey : ruletypeCodes) {
        	// Keys are the rule type ids from actionMap, and all of them share the same prompt
        	// list instance.
        	lookListMap.put(ruleTypeKey, oseListPrompts);
        }

        return lookListMap;
    }

    /**
     * Each COLS entry is a space-separated column name with markers: '@' marks a data column, '#'
     * numeric and '$' character, '#' taking precedence. For example, NAME L1, LABEL Limits and
     * COLS "acct$ amt@#" give "Data variable in L1 (Numeric)" = "&listvalue.amt", then "Limits
     * RETURN=&listvalue.amt(N)" = "%Lookup(L1,acct)", plus two "Limits DATA=&listvalue.amt(N)"
     * entries for %ListContains and %ListValues.
     */
    private static List getLookupListPrompts(final        Collection   listDefinitions,
                                             final        boolean         isQueueRule) {
        final String pfx = (isQueueRule ? "*" : "");
        final List lookList = new ArrayList();
        for (final Iterator iterator = listDefinitions.iterator(); iterator.hasNext();) {
            final Map lookupListMap = (Map) iterator.next();
            final String listName = (String) lookupListMap.get("NAME");
            final String columns = (String) lookupListMap.get("COLS");
            final String[] colAry = columns.split(" ");
            final List<String> nakedKeyCols = new ArrayList();
            final List<String> typedKeyCols = new ArrayList();
            final List<String> typedDataCols = new ArrayList();
            for (int ii = 0; ii < colAry.length; ii++) {
            	// Types of columns, whether they are for keys
            	// or data, are parsed here
                final String typedCol = colAry[ii];
                final String nakedCol = typedCol.replaceAll("[@\\$#]", "");
                final String dataTypeLabel =
                		typedCol.contains("#") ?  " (Numeric)": 
                		    typedCol.contains("$") ? " (Character)" : "";
                if (typedCol.contains("@")) {
                	// The data column name is cut to its first 28 characters before the
                	// "&listvalue." prefix is added.
                	final int len = Math.min(nakedCol.length(), 28);
                	final String dataCol = "&listvalue."+nakedCol.substring(0,len);
                	if (typedCol.contains("#")) {
                		typedDataCols.add(dataCol+"(N)");
                	} else if (typedCol.contains("$")) {
                		typedDataCols.add(dataCol+"(C)");
                	} else {
                		typedDataCols.add(dataCol);
                	}
                	lookList.add(new LabelValueBean("Data variable in "+listName+dataTypeLabel, dataCol));
                } else {
                	nakedKeyCols.add(nakedCol);
                	if (typedCol.contains("#")) {
                		typedKeyCols.add(nakedCol+"(N)");
                	} else if (typedCol.contains("$")) {
                		typedKeyCols.add(nakedCol+"(C)");
                	} else {
                		typedKeyCols.add(nakedCol);
                	}
                }
            }
            // qualified data columns, numeric and character types are labelled here
    		final String dataLab   = " DATA="+StringUtils.join(typedDataCols, ",");
    		final String returnLab = (typedDataCols.size()>0 ?
                    " RETURN="+typedDataCols.get(0) : "");
    		final String keysKeyed  = StringUtils.join(nakedKeyCols, ",");
    		// LABEL must be present. It is escaped for a double-quoted string with backslashes
    		// first, but line breaks are kept.
    		final String hashLab = ((String)lookupListMap.get("LABEL")).replaceAll("\\\\","\\\\\\\\").replaceAll("\"","\\\\\"");
            // A list with only key columns offers just %ListContains. RETURN names only the first
            // data column.
            if (typedDataCols.size()==0) {
                lookList.add(new LabelValueBean(hashLab,
                        pfx + "%ListContains(" + listName + "," + keysKeyed + ")"));
            } else {
                lookList.add(new LabelValueBean(hashLab + returnLab,
                        pfx +"%Lookup("+listName+","+keysKeyed+")"));
                lookList.add(new LabelValueBean(hashLab + dataLab,
                        pfx + "%ListContains(" + listName + "," + keysKeyed + ")"));
                lookList.add(new LabelValueBean(hashLab + dataLab,
                        pfx + "%ListValues(" + listName + "," + keysKeyed + ")"));
            }
        }

        return lookList;
    }

    
    
    // names of the selector maps
    public static final String TRAN_LABEL_MAP_NAME           = "tranLabelMap";
    public static final String COMP_LABEL_MAP_NAME           = "compLabelMap";
    public static final String SEG_LABEL_MAP_NAME            = "segLabelMap";
    public static final String FIELD_LABEL_MAP_NAME          = "fieldLabelMap";
    public static final String TRAN_COMPS_MAP_NAME           = "tranCompsMap";
    public static final String COMP_SEGS_MAP_NAME            = "compSegsMap";
    public static final String SEG_FIELDS_MAP_NAME           = "segFieldsMap";
    public static final String TRAN_ACRONYM_ID_MAP_NAME      = "tranAcronymIdMap";
    public static final String FIELD_COMPS_MAP_NAME          = "fieldCompsMap";
    public static final String RULE_TYPE_LABEL_MAP_NAME      = "ruleTypeLabelMap";
    public static final String RULE_TYPE_CODE_MAP_NAME       = "ruleTypeCodeMap";
    public static final String ACTION_MAP_NAME               = "actionMap";
    public static final String MULTI_ORG_TRAN_TYPE_MAP_NAME  = "multiOrgTranTypeMap";
    public static final String MULTI_ORG_NODE_MAP_NAME       = "multiOrgNodeMap";
    public static final String LOOKUP_LIST_MAP_NAME          = "lookupListMap";
    public static final String CONSUMER_SEGMENT_IDS_NAME     = "consumerSegmentIds";
    public static final String FIELD_LABEL_MAP_ESCAPED_NAME  = "fieldLabelMapEscaped";
    public static final String SEG_LABEL_MAP_ESCAPED_NAME    = "segLabelMapEscaped";
    
    // entity type codes for the dictionary map
    public static final char TRAN_NAME_TYPE_STATIC            = '0';
    public static final char COMP_NAME_TYPE_STATIC            = '1';
    public static final char SEG_NAME_TYPE_VOLATILE           = '2';
    public static final char FIELD_NAME_TYPE_VOLATILE         = '3';
    public static final char TRAN_COMP_MAP_TYPE_STATIC        = '4';
    public static final char COMP_SEG_MAP_TYPE_STATIC         = '5';
    public static final char SEG_FIELD_MAP_TYPE_VOLATILE      = '6';
    public static final char FIELD_COMP_MAP_TYPE_STATIC       = '7';
    
    // matches leading and trailing whitespace
    private static final String TRIMMABLE_WHITESPACE = "^\\s*|\\s*$";

    private static final MessageResources msgs =
        MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

}
