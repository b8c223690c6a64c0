package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.domain.TransactionDefinition;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.dom4j.Element;

/**
 * An implementation of the <code>RuleRepositoryService</code> interface.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService, SystemNoteCodes {

	/** The class logger. */
	private final Log log = LogFactory.getLog(this.getClass().getName());

	/** The class logger debug. */
	private final boolean _isDebug = log.isDebugEnabled();

	/** The helper object for system notes */
	private NoteHelper noteHelper;
	
	class RuleBuilder {

		/**
		 * Caches nodes by name for the life of this builder, so rules for the same node cost one
		 * lookup. A fallback node is also cached under the unresolved name, so its warning is
		 * raised only once per name.
		 */
		Map multiOrgMap = new HashMap();

		private RulesService rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");

		@SuppressWarnings("unchecked")
		private void addTransactionDefinition(RuleItemImpl rule, List<Component> componentList,
				String exportedBaseRuleId, String exportedBaseRuleVersion, List<String> warnings,
				MessageResources msgs) throws ServiceException, OptimisticLockException {

			// add transaction definition (NOTE: tran def may already exist)
			TransactionDefinition newTranDef = new TransactionDefinition(Long.valueOf(0));
			newTranDef.setBusinessUnitId(rule.getBusinessUnitId());
			newTranDef.setComponents(componentList);
			// The duplicate check is given the business unit and components, so an existing
			// definition with the same set is reused instead of a new one being created.
			TransactionDefinition existingTranDef = checkForDuplicates(newTranDef);

			if (existingTranDef != null) {
				rule.setTransactionType(existingTranDef);
			} else {//create new transaction definition since none exists
				// Assign default transaction type name
				newTranDef = createTransactionType("IMPORT-"+exportedBaseRuleId+"."+exportedBaseRuleVersion);
				newTranDef.setComponents(componentList);				
				newTranDef.setLstupdtUser(_authorizationManager.getUsername());	
				String message = createTransactionType(newTranDef);
				// A returned "duplicate", in any case, means the new definition was not kept. Only
				// then is it deleted and an existing one looked up again.
				if(!"duplicate".equalsIgnoreCase(message))
				{
					rule.setTransactionType(newTranDef);					
					// The user is warned that an assumed transaction type, named after the
					// exported rule id and version, was created.
					String msg = msgs.getMessage("rules.import.assumed.transaction.fmt.txt", newTranDef.getDesc());
					warnings.add(msg);
					if (_isDebug) {
						log.warn(msg + " for rule " + rule.getName());
					}
				}
				else
				{
					// a duplicate was reported: delete the new definition and use the existing one
					deleteTransactionType(newTranDef);
					TransactionDefinition lookupTranDef = new TransactionDefinition(Long.valueOf("0"));
					lookupTranDef.setBusinessUnitId(rule.getBusinessUnitId());
					lookupTranDef.setComponents(componentList);
					existingTranDef = checkForDuplicates(lookupTranDef);
					if(existingTranDef != null)
					{					
						rule.setTransactionType(existingTranDef);
					}
					else
					{
						log.error("Unable to find Transaction Definition successfully");
						// The import fails here rather than saving a rule without a transaction
						// type.
						throw new ServiceException("Unable to find Transaction Definition successfully");
					}
				}
			}		
		}

		/**
		 * Exception Rules (Combined Pre/Post) require additional components.  These
		 * additional components are defined by the missing requisiteComponents on the
		 * Transaction Code Entity.  This method uses 
		 * getRequisiteComponentsForAcronym to find the additional requisite
		 * components.
		 * 
		 * @param comps list of Component entities
		 * @return List of components
		 */
		private List<Component> getMissingComponents(List<Component> comps ) {

			Map<String, List<String>> fieldNameMap = new HashMap<String, List<String>>();
			String acctType = null;
			int acctTypeCount = 0;
			String activityType = null;
			int activityTypeCount = 0;

			// create a map with component field name as the key and a list of
			// component ids as the values.  Also determine whether acctType and
			// activityType are present.  Note that they should be present, but
			// one could filter them out by mistake in the EM.  In addition, one 
			// could mistakenly have multiple acctTypes and activityTypes.
			for (Component component : comps) {
				String compFieldName = component.getComponentFieldName();
				List<String> fieldIds = fieldNameMap.get(compFieldName);
				if (fieldIds == null) {
					fieldIds = new ArrayList<String>();
					fieldNameMap.put(compFieldName, fieldIds);
				}
				// Ids are kept as strings so they compare directly with the space-split requisite
				// ids below.
				fieldIds.add(Long.toString(component.getId()));

				if (compFieldName.equals("smh_acct_type")) {
					acctTypeCount++;
					acctType = component.getComponentValue();
				} else if (compFieldName.equals("smh_activity_type")) {
					activityTypeCount++;
					activityType = component.getComponentValue();
				}
			}

			StringBuilder reqCompIds = new StringBuilder();

			// proceed only if there is only one acctType and one activityType.
			// otherwise, can't pick other *requisite* components accurately.
			// Note: multiple other components (e.g., authentication method) are
			// allowed...but these do not have any *required* components.
			if ((acctTypeCount == 1) && (activityTypeCount == 1)) {

				// get any requisiteComponents for this acronym
				String tranAcronym = acctType + activityType;

				// Requisites are gathered for every other field present, each lookup keyed by the
				// account type and activity type values joined together. For example, "AB" and
				// "CD" give "ABCD".
				for (String fieldName : fieldNameMap.keySet()) {
					// skip acctType and activityType fields since they are
					// already assumed to be present
					if (fieldName.equals("smh_acct_type") || fieldName.equals("smh_activity_type")) {
						continue;
					}

					reqCompIds.append(getRequisiteComponentsForAcronym(tranAcronym, fieldName));
					// The space separates the results of each lookup, so that the split below
					// yields single ids.
					reqCompIds.append(" ");				
				}

				// Convert reqCompIds String to Set and eliminate duplicates				
				Set<String> reqCompsSet = new HashSet<String>(Arrays.asList(reqCompIds.toString().trim().split(" ")));
				for(Component comp:comps)
				{					
					// Requisites the rule already has are removed by id, so only the missing ones
					// are fetched.
					reqCompsSet.remove(Long.toString(comp.getId()));
				}

				return getComponents(reqCompsSet.toArray(new String[0]));
			} else {
				// This shared empty list is immutable. The caller only copies from it with addAll.
				return Collections.EMPTY_LIST;
			}
		}

		/**
		 * This method supports import of a v2.x export of a rule for which the export version is v2.x.
		 * @param ruleElem
		 * @param msgs
		 * @param warnings
		 * @param rule
		 * @param ruleName
		 * @param impWarnCount
		 * @param exportedBaseRuleId String
		 * @param exportedBaseRuleVersion String
		 * @param ruleTypeName String
		 * @throws ServiceException
		 * @throws OptimisticLockException
		 */
		private void processV2XRuleExportVersion(Element ruleElem, MessageResources msgs, List<String> warnings,
				RuleItemImpl rule, String ruleName, Integer impWarnCount, String exportedBaseRuleId,
				String exportedBaseRuleVersion, String ruleTypeName) throws ServiceException, OptimisticLockException {
			// lookup multi organizational node
			
			String multiOrgNode = ruleElem.attributeValue("multiOrgKey", "");
	
			// map the old multi organizational node to its new name
			String oldMultiOrgNode = "";
			String newMultiOrgNode ="";
			String multiOrgName = "";
			String multiOrgKeyName = "";
			List<Map<String, Object>> multiOrgResults = _dao.retrieveList("getMigrationMultiOrg", new HashMap<String, Object>());
			for (Map<String, Object> rowMulti : multiOrgResults) {
    			oldMultiOrgNode= (String)rowMulti.get("OLD_MULTI_ORG_NODE");
    			newMultiOrgNode = (String)rowMulti.get("NEW_MULTI_ORG_NODE");
    			multiOrgName = (String)rowMulti.get("NEW_MULTI_ORG_NAME");
    			// Both sides are trimmed before comparing. The first matching migration row wins,
    			// because the loop breaks on a match.
    			if(!multiOrgNode.trim().equals(oldMultiOrgNode.trim())){
    				continue;
    			} else{
					multiOrgKeyName = multiOrgName;
					
					String msg = msgs.getMessage("rules.import.converted.multiorg.name.fmt.txt", oldMultiOrgNode, newMultiOrgNode, multiOrgName.trim());
					warnings.add(msg);
					if (_isDebug) {
						log.warn(msg + " for rule " + ruleName);
					}				// increment import warning count
					impWarnCount++;
					break;
    			}
    		}
			
			// Reached only when no migration row matched the exported node key.
			if (multiOrgKeyName.equals("")){
				
				// Handle numeric/alphanumeric/blank Multi Orgs passed and do the required mapping.
				if (StringUtil.isEmpty(multiOrgNode)) {
					// If nothing passed, warn that the first legal node is assumed
	   				Set<String> legalMultiOrgNodeKeys = new HashSet<String>();
					List<MultiOrgNode> legalMultiOrgNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
					for (MultiOrgNode n : legalMultiOrgNodes) {
						legalMultiOrgNodeKeys.add(n.getKey().trim());
					}
					
	   				// Requires at least one node under the working BU user filter; with none,
	   				// get(0) throws.
	   				String msgM = msgs.getMessage("rules.import.bad.multiorg.fmt.txt", legalMultiOrgNodes.get(0).toString().trim(), "none");
	   				warnings.add(msgM);
					if (_isDebug) {
						log.warn(msgM + " for rule " + ruleName);
					}
					// increment import warning count
					impWarnCount++;
				}
				MultiOrgNode node = rulesService.getNodeByKey(multiOrgNode);
				if (node != null){
					multiOrgKeyName = node.getName();
				}
	   		}
			
			// On a cache hit the not-found handling below is skipped, so no repeat warning is
			// added for this rule.
			MultiOrgNode node  =(MultiOrgNode) multiOrgMap.get(multiOrgKeyName);
			if (node == null) {
				
				//Do DB lookup only when required (to avoid extra DB calls when rules are for same Multi Org Node)
				node = rulesService.getNode(multiOrgKeyName);
				// An unknown name falls back to the first node the user can access, and the import
				// continues with a warning.
				if (node == null) {
	   				// If nothing found set it to the first node of the list
					List<MultiOrgNode> multiOrgAccessList = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
	   				node = multiOrgAccessList.get(0);					
					// log warning
					// Handle case when multiOrgKeyName is blank
					String multiOrgInfoName = "";
					if (multiOrgKeyName.equals("")){
						multiOrgInfoName = multiOrgNode;
					}
					else {
						multiOrgInfoName = multiOrgKeyName;
					}
					String msg = msgs.getMessage("rules.import.bad.multiorg.fmt.txt", node.getName().trim(), multiOrgInfoName.trim());
					warnings.add(msg);
					if (_isDebug) {
						log.warn(msg + " for rule " + ruleName);
					}
					// increment import warning count
					impWarnCount++;
				}
				//MultiOrgNode will not be null here
				//Add the node in the map against the node name
				multiOrgMap.put(multiOrgKeyName, node);
			}
			// set multi organizational node on rule
			rule.setMultiOrgNodeId(node.getId());

			// set any components and build any components that are missing
			List<Element> componentElemList  = ruleElem.elements("component");
			List<Component> componentList = new ArrayList<Component>();
			for (Iterator<Element> it = componentElemList.iterator(); it.hasNext(); ) {
				Element componentElem = it.next();
	
				// An unknown field and value pair is dropped with a warning rather than failing
				// the import.
				Component comp = getComponent(componentElem.attributeValue("componentField"), componentElem.attributeValue("componentValue"));
				if (comp == null) {
					String msg = msgs.getMessage("rules.import.bad.component.fmt.txt", componentElem.attributeValue("componentField"),
	    				componentElem.attributeValue("componentValue"));
					warnings.add(msg);
					if (_isDebug) {
						log.warn(msg + " for rule " + ruleName);
					}
					// increment import warning count
					impWarnCount++;
				} else {
					componentList.add(comp);
				}
			}			
			// Check to see if the components were available in the source rule
			if (componentList.size()==0) {
				// If the rule has no components, query the migration table to retrieve them
				String RULE_TRANTYPE_ACRONYM_ATTR  = "tranType";
				String tranTypeAcronym = ruleElem.attributeValue(RULE_TRANTYPE_ACRONYM_ATTR);
				
				// replace a leading C with R
				if (tranTypeAcronym.substring(0, 1).toUpperCase().equals("C")) {
					tranTypeAcronym = tranTypeAcronym.substring(0, 0) + 'R' + tranTypeAcronym.substring(1);
               	}
				// replace a leading E with D
				if (tranTypeAcronym.substring(0, 1).toUpperCase().equals("E")) {
					tranTypeAcronym = tranTypeAcronym.substring(0, 0) + 'D' + tranTypeAcronym.substring(1);
               	}
				
				// query the migration table, trying to find a matching component transaction field
				List<Map<String, Object>> tranResults = _dao.retrieveList("getMigrationTranID", new HashMap<String, Object>());
				// Only the first row whose old acronym matches is used, because the loop breaks
				// after it.
				for (Map<String, Object> rowTran : tranResults) {
	    			if (rowTran.get("OLD_TRANSACTION_ACRONYM").equals(tranTypeAcronym)) {
	    				// determine the alert type code for queue rules
	    				if (ruleTypeName.startsWith("Queue")) {
	    					String alertType = (String) rowTran.get("OLD_ALERT_TYPE");
	    					// for missing alert types, set to C
		    				if (alertType == null) {
		    					alertType = "C";
		    					String msg = msgs.getMessage("rules.import.missing.alert.type.txt");
		    					warnings.add(msg);					
								if (_isDebug) {
									log.warn(msg + " for rule " + ruleName);
								}
								// increment import warning count
								impWarnCount++;
		    				}
		    				rule.setAlertTypeCode(alertType);
	    				}
	    				
	    				// for migrated rule, add component of smh_cust_type 'B' or 'I', if applicable

	    				String tranValueVarCust = (String) rowTran.get("NEW_SMH_CUST_TYPE");
	    				if (!StringUtil.isEmpty(tranValueVarCust)) {
	    					if(tranValueVarCust.contains("B")) {
	    						Component comp = getComponent("smh_cust_type", "B");
	    						componentList.add(comp);
	    					}
	    					if(tranValueVarCust.contains("I")){
	    						Component comp = getComponent("smh_cust_type", "I");
	    						componentList.add(comp);
	    					}
	    				}
	    				
		    			// tranField and tranValue are parallel arrays. Index i pairs a component
		    			// field with its migration column, so both must keep the same length and
		    			// order.
		    			String[] tranField = { "smh_tran_type", "smh_acct_type", "smh_authenticate_mtd",
		    				"smh_channel_type", "smh_activity_type", "smh_activity_detail1", "smh_activity_detail2"};
		    			String[] tranValue = {
		    				"NEW_SMH_TRAN_TYPE", "NEW_SMH_ACCT_TYPE", "NEW_SMH_AUTHENTICATE_MTD",
    						"NEW_SMH_CHANNEL_TYPE", "NEW_SMH_ACTIVITY_TYPE", "NEW_SMH_ACTIVITY_DETAIL1", "NEW_SMH_ACTIVITY_DETAIL2"};		    			
	    				for (int i = 0; i < tranField.length; i++) {
	    				    String tranValueVar = (String) rowTran.get(tranValue[i]);
	    				    if (!StringUtil.isEmpty(tranValueVar)) {
	    				        Component comp = getComponent(tranField[i], tranValueVar);
	    				        componentList.add(comp);
	    				    }
	    				}
	    				break; 
	    			}
	    		}
			}
			
			// If no components are found in the rule and none were found in the
			// migration table either, assume smh_tran_type as a dummy component
			if (componentList.size()==0) {
				// This makes sure the rule never reaches the transaction lookup with an empty
				// component list.
				Component comp = getComponent("smh_tran_type", "TRX");
				componentList.add(comp);
				
				String msg = msgs.getMessage("rules.import.assumed.component.fmt.txt", "smh_tran_type", "TRX");
				warnings.add(msg);
				if (_isDebug) {
					log.warn(msg + " for rule " + ruleName);
				}
				// increment import warning count
				impWarnCount++;
			}

			// if necessary, add requisite component (for Exception Rules)
			componentList.addAll(getMissingComponents(componentList));

			// remove duplicates from combined exception rules
			componentList = removeDuplicateComponents(componentList);			

			// The component list must be final before this call, with requisites added and
			// duplicates removed, because the transaction definition is looked up by its
			// components.
			addTransactionDefinition(rule, componentList, exportedBaseRuleId, exportedBaseRuleVersion, warnings, msgs);
				
			// rule code
			Element ruleCodeElem = ruleElem.element("code");
			String ruleCode = ruleCodeElem.getText();
					
			String newModifiedCode = ruleCode;
			String fieldOfInterest = "";
			
			// Generate warnings for deleted/renamed fields
			
			newModifiedCode = updateDeletedRenamedFields(ruleElem, warnings, impWarnCount, msgs, ruleName);

			// Convert double quotes into single quotes in rule code
			if(newModifiedCode.contains("\""))
	        {
				newModifiedCode = newModifiedCode.replaceAll("\"", "\'");
	        }

			// Remove obsolete %DeclareFormat macros		
			if(newModifiedCode.toLowerCase().contains("%declareformat")) {
				// Matches one complete macro call such as %DeclareFormat(amt, lib.fmt); with any
				// spacing and in any case. Only calls whose second argument has the dotted
				// two-part form are removed.
				Pattern pD = Pattern.compile("%declareformat[\\s]*[(][\\s]*[a-zA-Z_0-9]*[\\s]*[\\,][\\s]*[a-zA-Z_0-9]*[.][a-zA-Z_0-9]*[\\s]*[)][\\s]*\\;", Pattern.CASE_INSENSITIVE);
				Matcher mD = pD.matcher(newModifiedCode);
				Integer countD= 0;
				StringBuffer sb = new StringBuffer(0);
				
				String varList = " ";
				while(mD.find()) {
					countD++;
					
					String formatVar = newModifiedCode.toLowerCase().substring(mD.start(),mD.end());
					// The variable is the text between "(" and the first ",". For example,
					// "%declareformat( amt , f.x );" gives "amt". It comes from the lowercased
					// copy.
					varList = formatVar.substring(formatVar.indexOf("(") + 1, formatVar.indexOf(",")).trim();
					if (sb.length() == 0) {
						sb.append(varList);
					}
					else {
						sb.append(", \n " + varList);
					}
				}
				if(countD >0){
					// Every matched call is replaced by a marker comment, so the code keeps a
					// trace of each removal.
					newModifiedCode = mD.replaceAll(" /*Import deleted obsolete DeclareFormat macro*/ ");
					String msg3 = msgs.getMessage("rules.import.delete.declareformat.fmt.txt", sb);
					warnings.add(msg3);					
					if (_isDebug) {
						log.warn(msg3 + " (Rule="+ruleName.trim()+")");
					}
					impWarnCount++;
				}
			}
			
			// Prefix the firing rule parameter of %HasRuleFired with #
			 
			if(newModifiedCode.toLowerCase().contains("%hasrulefired")) {
				// The whole match, including trailing spaces, is put back with # after it, so
				// "%HasRuleFired( r1)" becomes "%HasRuleFired( #r1)". The lookahead skips calls
				// that already have the #, so running this again changes nothing.
				newModifiedCode = newModifiedCode.replaceAll("(?i)%hasrulefired\\s*\\((?!\\s*#)\\s*", "$0#");
			}
			
			// add the rule code with identified warnings to the rule object
			rule.setCode(getFormattedWarnings(warnings, ruleName) + newModifiedCode);
			
			// save note indicating import
			String impNoteMain = "Imported rule " + exportedBaseRuleId + "." + exportedBaseRuleVersion + " from Release 2 ";
			// If no warnings, do not display the word WARNINGS
			String impNoteWarning = (impWarnCount.equals(Integer.valueOf(0))) ? "" : "with warnings ( WARNINGS = " + impWarnCount + " )";
			String impNoteText = impNoteMain + impNoteWarning;
			// The note always records the source id and version. The warning count is added only
			// when it is non-zero.
			noteHelper.addNote(rule, null, 1, getUser(), impNoteText);
		}
		
		/**
		 * Modified to replace old field names with the new names and update a 
		 * list of PPXROM fields requiring special processing
		 * @param ruleElem
		 * @param warnings
		 * @param impWarnCount 
		 * @param msgs
		 * @param ruleName
		 * @return String containing the updated code
		 */
		 private String updateDeletedRenamedFields(Element ruleElem, List<String> warnings, Integer impWarnCount, MessageResources msgs, String ruleName){
			 
                String newModifiedCode, ruleCode, fieldOfInterest;
    			
    			Element ruleCodeElem = ruleElem.element("code");
    			ruleCode = ruleCodeElem.getText();
    			
    			newModifiedCode = ruleCode;
    			fieldOfInterest = "";
    		
			   
			List<Map<String, Object>> codeResults = _dao.retrieveList("getMigrationFieldNames", new HashMap<String, Object>());
			for (Map<String, Object> rowCode : codeResults) {
		    	String oldFieldName = ((String)rowCode.get("OLD_FIELDNAME")).toLowerCase();
		        String newFieldName = (String)rowCode.get("NEW_FIELDNAME");
		        String newAttentionRequired = (String)rowCode.get("SPECIAL_PROCESSING_IND");
		        String newComment = (String)rowCode.get("FIELD_MAPPING_COMMENTS");
					
					// This cheap check on lowercased code runs before any regex is compiled. Both
					// sides are lowercase because the old name was lowercased when it was read.
					if(newModifiedCode.toLowerCase().contains(oldFieldName.trim()))
					{	
						if (newFieldName != null){
							// Word boundaries support field names that are subsets of other field names
							Pattern p = Pattern.compile("\\b" + oldFieldName.trim() +"\\b",Pattern.CASE_INSENSITIVE);
						    Matcher m = p.matcher(newModifiedCode);
						    Integer countFM = 0;
						    while(m.find()){
							    countFM++;
						    }
						    if(countFM > 0){
						    	// replaceAll resets the matcher, so counting with find() first
						    	// leaves the replacement unaffected.
						    	newModifiedCode = m.replaceAll(newFieldName.trim());
						    	String msg = msgs.getMessage("rules.import.converted.field.name.fmt.txt", oldFieldName.trim(), newFieldName.trim());
						    	if (_isDebug) {
						    		log.warn(msg + " for rule " + ruleName);
						    	}
						    }
					    }
		    
						// The special-processing warning is added only when the old name occurs in
						// the code, and even when no new name exists. For rows that reach this
						// point, the indicator column must be non-null.
						if (newAttentionRequired.equals("1")) {
							// The warning names the new field when there is one, and otherwise the
							// old one.
							fieldOfInterest = (newFieldName == null)? oldFieldName: newFieldName;
							String msg2= msgs.getMessage("rules.import.field.requires.processing.fmt.txt", fieldOfInterest.trim() , newComment.trim());
							warnings.add(msg2);						
							if (_isDebug) {
								log.warn(msg2 + " (Rule="+ruleName.trim()+")");
							}
							// increment import warning count
							impWarnCount++;
						}
					}
				 }
				return newModifiedCode;			 
		 }
		
		/**
		 * This method streamlines importing of rule warnings
		 * @param unformattedWarnings
		 * @param ruleName
		 * @return String containing the formatted warnings
		 */
		private String getFormattedWarnings(List<String> unformattedWarnings, String ruleName) {
			
			String formattedWarnings;
			
			// With no warnings the prefix is empty, so the rule code is stored with nothing added
			// in front.
			if (unformattedWarnings.size() == 0) {
				formattedWarnings = "";
			}
			else {
				List<String> warnings = new ArrayList<String>();			
				for (Iterator<String> it = unformattedWarnings.iterator(); it.hasNext(); ) {
					String warning = it.next();				
			        // escape apostrophes
					warnings.add("%RUL_WARN('" + warning.replaceAll("'","''") + "');");
				}
			formattedWarnings = display(warnings) + "\n";
			    } 	
			
			return(formattedWarnings);
		}
	}	
}
