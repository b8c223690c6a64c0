/*
 * Imports rule definitions exported from an earlier release. The inner builder reads a rule's XML
 * element and resolves its multi-org node through a migration table and node lookups. It then
 * collects and completes the rule's transaction components and binds the rule to a matching or
 * newly created transaction definition. Finally it rewrites the rule code through the field
 * mapping table, replaces obsolete macros, prefixes the collected warnings as %RUL_WARN calls and
 * writes a system note. Warnings build up in a list that the caller supplies and that every step
 * appends to.
 */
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
 * The inner RuleBuilder uses this service's fields and the members it inherits, such as _dao,
 * _multiOrgService and _authorizationManager, without qualification.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements
		RuleRepositoryService, SystemNoteCodes {

	private final Log log = LogFactory.getLog(getClass().getName());
	/**
	 * Read once when the service is built. Import warnings go to the log at warn level only while
	 * debug logging was enabled at that moment.
	 */
	private final boolean _isDebug = log.isDebugEnabled();

	/**
	 * Writes the system note that records each imported rule.
	 */
	private NoteHelper noteHelper;

	/**
	 * Builds one imported rule at a time. State kept in an instance, such as the multi-org cache,
	 * carries over between rules built by the same builder.
	 */
	class RuleBuilder {

		/**
		 * Caches multi-org nodes by the name used to resolve them. A name that fell back to a
		 * default node maps to that default, so the same warning is not produced twice for one
		 * builder.
		 */
		Map multiOrgMap = new HashMap();

		/**
		 * Looked up by bean name from the application registry each time a RuleBuilder is created.
		 */
		private RulesService rulesService = (RulesService)
			AppRegistryFactory.getAppRegistry().getBean("rulesService");

		/**
		 * Relies on Component's equals and hashCode to drop repeats. The HashSet also discards the
		 * original order of the list.
		 */
		private List<Component> removeDuplicateComponents(List<Component> componentList) {
            Set<Component> compSet = new HashSet<Component>();
            compSet.addAll(componentList);
            return new ArrayList<Component>(compSet);		    
		}
		
		/**
		 * Gives the rule a transaction definition for the same business unit and component set,
		 * reusing one that exists or creating one otherwise. It throws ServiceException when
		 * creation reports a duplicate and no matching definition can then be found.
		 */
		private void addTransactionDefinition(RuleItemImpl rule, List<Component> componentList, 
				                              String exportedBaseRuleId, String exportedBaseRuleVersion, 
				                              List<String> warnings, MessageResources msgs)
		    throws ServiceException, OptimisticLockException {
			
			// Built with id 0 only as a probe for checkForDuplicates; it is never stored.
			TransactionDefinition newTranDef = new TransactionDefinition(Long.valueOf(0L));
            newTranDef.setBusinessUnitId(rule.getBusinessUnitId());
            newTranDef.setComponents(componentList);
            TransactionDefinition existingTranDef = checkForDuplicates(newTranDef);
            if (existingTranDef != null) {
				rule.setTransactionType(existingTranDef);
			} else {
			    // create a new transaction definition for this rule
				newTranDef = createTransactionType("IMPORT-" + exportedBaseRuleId +  "." + exportedBaseRuleVersion);
				newTranDef.setComponents(componentList);		
				newTranDef.setLstupdtUser(_authorizationManager.getUsername());
				String message = createTransactionType(newTranDef);
				// A reply of "duplicate" in any letter case means another definition with these
				// components already exists.
				if ("duplicate".equalsIgnoreCase(message) == false) {
					rule.setTransactionType(newTranDef);
		            String msg = msgs.getMessage("rules.import.assumed.transaction.fmt.txt", newTranDef.getDesc());
		            warnings.add(msg);
					if (_isDebug)
						log.warn(msg + " for rule " + rule.getName());					
				} else {
					// Drops the type created just above and searches again for the definition that
					// caused the duplicate.
					deleteTransactionType(newTranDef);
					newTranDef = new TransactionDefinition(Long.valueOf("0"));
					newTranDef.setBusinessUnitId(rule.getBusinessUnitId());
					newTranDef.setComponents(componentList);
					existingTranDef = checkForDuplicates(newTranDef);
					//If no Transaction Def with correct components exists
					if (existingTranDef == null) {
						log.error("Unable to find Transaction Definition successfully");
						throw new ServiceException(
								"Unable to find Transaction Definition successfully");
					} else {
						rule.setTransactionType(existingTranDef);
					}
				}			
			}			
		}
		
		/**
		 * Identifies any required components from the current set that have not been included
		 * in the specified components list based on the type of transaction acronyms present.
		 */
		private List<Component> getMissingComponents(List<Component> comps) {
			
			// Maps each component field name to the ids of the components that use it. Only the
			// key set is read later.
			Map<String, List<String>> fieldNameMap = new HashMap<String, List<String>>();
			String acctType = null;
			int acctTypeCount = 0;
			String activityType = null;
			int activityTypeCount = 0;

			for (Component component : comps) {
				String compFieldName = component.getComponentFieldName();
				List<String> fieldIds = fieldNameMap.get(compFieldName);
				if (fieldIds == null) {
					fieldIds = new ArrayList<String>();
					fieldNameMap.put(compFieldName, fieldIds);
				}
				fieldIds.add(Long.toString(component.getId()));
				
				// determine if acct and activity types are present
				if (compFieldName.equals("smh_acct_type")) {
					acctTypeCount++;
					acctType = component.getComponentValue();
				} else if (compFieldName.equals("smh_activity_type")) {
					activityTypeCount++;
					activityType = component.getComponentValue();
				}
			}
			// only perform the requisite missing component check if only an acct 
			// and activity type combination exists in the current set
			StringBuilder reqCompIds = new StringBuilder();
			if (acctTypeCount == 1 && activityTypeCount == 1) {
				String tranAcronym = acctType + activityType;
				// iterate over all entries except for acct & activity which 
				// are guaranteed to be present & unique in this context
				for (String fieldName : fieldNameMap.keySet()) {
					if (fieldName.equals("smh_acct_type") == false &&
						fieldName.equals("smh_activity_type") == false) {
						reqCompIds.append(getRequisiteComponentsForAcronym(tranAcronym, fieldName));
						reqCompIds.append(" ");
					}
				}
				// The id strings from each field are space-separated and split back into a set, so
				// repeated ids count once.
				Set<String> reqCompsSet = new HashSet<String>(Arrays.asList(reqCompIds.toString().trim().split(" ")));
				for (Component comp : comps) {
					reqCompsSet.remove(Long.toString(comp.getId()));				
				}
				return getComponents(reqCompsSet.toArray(new String[0]));
			} else {
				return Collections.EMPTY_LIST;
			}
		}		
		
		/**
		 * Converts one exported rule element in place on rule. The steps are: resolve the
		 * multi-org node, gather components, attach a transaction definition, rewrite the code,
		 * set it with the warnings in front, and add the import note. New messages go into
		 * warnings, which is also what the code prefix is built from.
		 */
		private void processV2XRuleExportVersion(Element ruleElem, MessageResources msgs, List<String> warnings,
				  RuleItemImpl rule, String ruleName, Integer impWarnCount, String exportedBaseRuleId, String exportedBaseRuleVersion,
				  String ruleTypeName)
			throws ServiceException, OptimisticLockException {
			String multiOrgNode = ruleElem.attributeValue("multiOrgKey");
			if (multiOrgNode == null) multiOrgNode = "";
			String oldMultiOrgNode = "";
			String newMultiOrgNode = "";
			String multiOrgName = "";
            String multiOrgKeyName = "";
            // Migration rows map old multi-org keys to new nodes. The first row whose trimmed old
            // key equals the exported key supplies the name and ends the loop.
            List<Map<String, Object>> multiOrgResults = _dao.retrieveList("getMigrationMultiOrg", new HashMap());
            for (Map<String, Object> rowMulti: multiOrgResults) {
      		   oldMultiOrgNode = (String)rowMulti.get("OLD_MULTI_ORG_NODE");
      		   newMultiOrgNode = (String)rowMulti.get("NEW_MULTI_ORG_NODE");
      		   multiOrgName = (String)rowMulti.get("NEW_MULTI_ORG_NAME");
      		   if (multiOrgNode.trim().equals(oldMultiOrgNode.trim())) {
      			   multiOrgKeyName = multiOrgName;
  				   String msg = msgs.getMessage(
                     "rules.import.converted.multiorg.name.fmt.txt",  
                     oldMultiOrgNode, newMultiOrgNode, multiOrgName.trim());
                   warnings.add(msg);
                   if (_isDebug)  
                	   log.warn(msg + " for rule " + ruleName);
                   impWarnCount++;
            	   break;   		   
      		   }
            }

        	// No migration row matched, so the exported key is resolved directly. An empty key
        	// also adds a warning that names the first node the working user can access.
        	if (multiOrgKeyName.equals("")) {
        		if (StringUtil.isEmpty(multiOrgNode)) {
      			   Set<String> legalMultiOrgNodeKeys = new HashSet<String>();
      			   List<MultiOrgNode> legalMultiOrgNodes = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
                   for (MultiOrgNode n : legalMultiOrgNodes) {
                       legalMultiOrgNodeKeys.add(n.getKey().trim());
                   }
      			   String msgM = msgs.getMessage(
                    "rules.import.bad.multiorg.fmt.txt",  
                    legalMultiOrgNodes.get(0).toString().trim(), "none");
                   warnings.add(msgM);
                   if (_isDebug)
                	   log.warn(msgM + " for rule " + ruleName);
                   impWarnCount++;
        		}
                // Resolves by key; a node that is found supplies the name used for the lookups
                // below.
                MultiOrgNode node = rulesService.getNodeByKey(multiOrgNode);
                if (node != null) {
                    multiOrgKeyName = node.getName();
                }
            }

        	// Resolution order is cache, then lookup by name, then the first node the working
        	// business unit user may access, with a warning saying which node was assumed.
        	MultiOrgNode node = (MultiOrgNode) multiOrgMap.get(multiOrgKeyName);
            
            if (node == null) { 
                node = rulesService.getNode(multiOrgKeyName);
                if (node == null) { 
         		   List<MultiOrgNode> multiOrgAccessList = _multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
         		   node = multiOrgAccessList.get(0);
         		   
         		   String multiOrgInfoName = "";
         		   if (multiOrgKeyName.equals("")) {
         			  multiOrgInfoName = multiOrgNode;
         		   } else {
           			  multiOrgInfoName = multiOrgKeyName;
         		   }
         		   String msg = msgs.getMessage("rules.import.bad.multiorg.fmt.txt", 
         				   node.getName().trim(), multiOrgInfoName.trim());
         		   warnings.add(msg);
         		   if (_isDebug)
         			   log.warn(msg + " for rule " + ruleName);
         		   impWarnCount++;         		   
                 }
                 // The result is cached under the requested name even when it is the fallback
                 // node.
                 multiOrgMap.put(multiOrgKeyName, node);
            }
            
            rule.setMultiOrgNodeId(node.getId());
            
            // Each component element is matched by field and value. An unmatched pair is skipped
            // with a warning rather than failing the import.
            List<Element> componentElemList = ruleElem.elements("component");
            List<Component> componentList = new ArrayList<Component>();
            for (Iterator<Element> it = componentElemList.iterator(); it.hasNext();) {
                Element componentElem = (Element) it.next();
                
        		Component c = getComponent(componentElem.attributeValue("componentField"), 
        				                       componentElem.attributeValue("componentValue"));
        		if (c == null) {
        			String msg = msgs.getMessage("rules.import.bad.component.fmt.txt", 
                				   componentElem.attributeValue("componentField"), 
                				   componentElem.attributeValue("componentValue"));
                		warnings.add(msg);
                		if (_isDebug)
                			log.warn(msg + " for rule " + ruleName);
                		impWarnCount++;          			
        		} else {
        		   componentList.add(c);
        		}
            }
            // Runs only when no exported component could be matched, whether none were present or
            // all failed to match.
            if (componentList.size() == 0) {
            	/**
            	 * The rule was exported without components. Its old transaction type
            	 * acronym is looked up in the migration table, and the components listed
            	 * there are attached to the rule. For queue rules the alert type is
            	 * taken from the same table.
            	 */
            	String RULE_TRANTYPE_ACRONYM_ATTR = "tranType";
 				// Needs the tranType attribute and at least one character, because substring(0,1)
 				// is taken directly.
 				String tranTypeAcronym = ruleElem.attributeValue(RULE_TRANTYPE_ACRONYM_ATTR);
            	// A leading C or c becomes R and a leading E or e becomes D, so "CAB" turns into
            	// "RAB" and "EAB" into "DAB" before the migration table lookup.
            	if (tranTypeAcronym.substring(0,1).toUpperCase().equals("C"))
 				   tranTypeAcronym = tranTypeAcronym.substring(0,0) + 'R' + tranTypeAcronym.substring(1);
            	if (tranTypeAcronym.substring(0,1).toUpperCase().equals("E"))
 				   tranTypeAcronym = tranTypeAcronym.substring(0,0) + 'D' + tranTypeAcronym.substring(1);	
            	List<Map<String, Object>> tranResults = _dao.retrieveList("getMigrationTranID", new HashMap());
 				     for (Map<String, Object> rowTran: tranResults) {
           		   // Only the first migration row whose old acronym matches exactly is used; the
           		   // break below ends the loop.
           		   if (rowTran.get("OLD_TRANSACTION_ACRONYM").equals(tranTypeAcronym)) {
           		      // Queue rules take their alert type from the row, or "C" with a warning when
           		      // the row has none.
           		      if (ruleTypeName.startsWith("Queue")) {
           			     String alertType = (String)rowTran.get("OLD_ALERT_TYPE");
           			     if (alertType == null) {
           				    alertType = "C";                 		   
           				     String msg = msgs.getMessage("rules.import.missing.alert.type.txt");
                             warnings.add(msg);
           			         if (_isDebug)
                                  log.warn(msg + " for rule " + ruleName);
                             impWarnCount++;     
           		         }  
           			     rule.setAlertTypeCode(alertType);           	     		  
           		      } 
           		      String tranValueVarCust = (String)rowTran.get("NEW_SMH_CUST_TYPE");
           		      if (!StringUtil.isEmpty(tranValueVarCust)) {
           			     // A customer type value may contain both letters. For example "BI" adds
           			     // both the business and the individual component.
           			     if (tranValueVarCust.contains("B")) { //Business		
           	        	    Component comp = getComponent("smh_cust_type", "B");
           	        	    componentList.add(comp);
           			     }
           			     if (tranValueVarCust.contains("I")) { //Individual/Consumer
           	        		Component comp = getComponent("smh_cust_type", "I");
           	        		componentList.add(comp);	  
           			     }          			   	     	   
           		      } 
           		   
           		      // The two arrays are parallel: index i pairs a component field with the
           		      // migration column that holds its value. Empty columns add nothing.
           		      String [] tranField = {"smh_tran_type", "smh_acct_type", "smh_authenticate_mtd", 
           				                     "smh_channel_type", "smh_activity_type", "smh_activity_detail1", "smh_activity_detail2"};
           		      String [] tranValue = {"NEW_SMH_TRAN_TYPE", "NEW_SMH_ACCT_TYPE", "NEW_SMH_AUTHENTICATE_MTD", 
           		    		                 "NEW_SMH_CHANNEL_TYPE", "NEW_SMH_ACTIVITY_TYPE", "NEW_SMH_ACTIVITY_DETAIL1", "NEW_SMH_ACTIVITY_DETAIL2"};
           		      for (int i=0; i<tranField.length; i++) {
           			     String tranValueVar = (String)rowTran.get(tranValue[i]);
           			     if (!StringUtil.isEmpty(tranValueVar)) {
           			        Component comp = getComponent(tranField[i], tranValueVar);
                            componentList.add(comp);           			
           			     }
           		      }           		      
           		      break;
           		   }
 				     }
            }	
            // getComponent may return null for a value it does not know, so nulls are removed
            // before the size check.
            componentList.removeAll(Collections.singleton(null));
            // With nothing usable left, the rule gets the TRX transaction type and a warning.
            if (componentList.size() == 0) { //Fall back to the default TRX transaction type
            	Component comp = getComponent("smh_tran_type", "TRX");
            	componentList.add(comp);
            	String msg = msgs.getMessage("rules.import.assumed.component.fmt.txt", 
            			                     "smh_tran_type", "TRX");
           		warnings.add(msg);
           		if (_isDebug)
           			log.warn(msg + " for rule " + ruleName);
           		impWarnCount++; 
            } 
            // Requisite components are added first and duplicates removed afterwards, so a
            // component that is both exported and required appears once.
            componentList.addAll(getMissingComponents(componentList));
            componentList = removeDuplicateComponents(componentList);
            addTransactionDefinition(rule, componentList, exportedBaseRuleId, 
            		                 exportedBaseRuleVersion, warnings, msgs);

            // Clean up the rule text.
            Element ruleCodeElem = ruleElem.element("code");
            // Needs a code child element; its text is the rule code that gets rewritten below.
            String ruleCode = ruleCodeElem.getText();
            String newModifiedCode = ruleCode;
        	String fieldOfInterest = "";

        	// replace double quotes with single quotes
        	if (newModifiedCode.contains("\"")) {
        		newModifiedCode = newModifiedCode.replaceAll("\"","'");    		
        	}

        	/**
        	 * Rename fields in the rule text according to the field mapping table,
        	 * and warn about fields that need special processing.
        	 */
        	newModifiedCode = updateDeletedRenamedFields(ruleElem, warnings, impWarnCount, 
        			                                     msgs, ruleName);
        	newModifiedCode = newModifiedCode.replaceAll("\"","'");
        	
        	/**
        	 * The obsolete %declareformat macro calls are replaced by a comment,
        	 * and the declared variables are reported in a warning.
        	 */
        	if (newModifiedCode.toLowerCase().contains("%declareformat")) {
        		// Flag 2 is Pattern.CASE_INSENSITIVE. The pattern matches calls such as
        		// "%DeclareFormat( amt , fmt.x );", with a name, a comma, a dotted name, the
        		// closing parenthesis and a semicolon.
        		Pattern pD = Pattern.compile("%declareformat[\\s]*[(][\\s]*[a-zA-Z_0-9]*[\\s]*[\\,][\\s]*[a-zA-Z_0-9]*[.][a-zA-Z_0-9]*[\\s]*[)][\\s]*[\\;]",2);
        		Matcher mD = pD.matcher(newModifiedCode);
        		Integer countD = 0;
        		StringBuffer sb = new StringBuffer(0);
        		String varList = " ";

        		// Collect the variable name of each macro call
        		while (mD.find()) {
        			countD++;
        		    // Taken from a lowercased copy, so the reported variable names are lowercase;
        		    // "%DeclareFormat(AmtVar, f.g);" reports "amtvar".
        		    String formatVar = newModifiedCode.toLowerCase().substring(mD.start(), mD.end());
        		    varList = formatVar.substring(formatVar.indexOf("(")+1,formatVar.indexOf(",")).trim();
        		    // Names are joined by a comma and a line break, giving the list that the
        		    // warning message shows.
        		    sb = (sb.length() == 0) ? sb.append(varList) : sb.append(", \n " + varList) ;
        		    
        		}
        		if (countD > 0) {
        			// Each matched call is replaced by a comment, so the surrounding code keeps
        			// its statement layout.
        			newModifiedCode = mD.replaceAll(" /*Import deleted obsolete DeclareFormat macro*/ ");
        			String msg3 = msgs.getMessage("rules.import.delete.declareformat.fmt.txt", sb);
        			warnings.add(msg3);
        			if (_isDebug)
        				log.warn(msg3 + " (Rule=" +  ruleName.trim() + ")");
        			impWarnCount++;    				
        		}			
        	}
        	
        	/**
        	 * Add a '#' to the parameter of each %HasRuleFired macro that does not
        	 * have one yet.
        	 */
        	if (newModifiedCode.toLowerCase().contains("%hasrulefired")) {     		
        		// Matches "%HasRuleFired(" and any spaces when the next non-space character is not
        		// '#', then appends '#'. For example "%HasRuleFired( R1)" becomes "%HasRuleFired(
        		// #R1)", while "%hasrulefired(#R1)" is left as it is.
        		newModifiedCode = newModifiedCode.replaceAll("(?i)%hasrulefired\\s*\\((?!\\s*#)\\s*", "$0#");
        	}
        	
            // The warnings, formatted as %RUL_WARN calls, are placed in front of the rewritten
            // code, so they stay visible in the imported rule.
            rule.setCode(getFormattedWarnings(warnings, ruleName) + newModifiedCode);
            
        	/**
        	 * Write a system note about the import, with the number of warnings.
        	 */
        	String impNoteMain = "Imported rule " + exportedBaseRuleId + "." + exportedBaseRuleVersion +   
        	                     " from Release 2 ";
        	// With id 12, version 3 and a count of 2, the note reads "Imported rule 12.3 from
        	// Release 2 with warnings ( WARNINGS = 2 )"; with a count of 0 the warning part is
        	// left off.
        	String impNoteWarning = (impWarnCount.equals(0)) ? 
        			                "" 
        			              : "with warnings ( WARNINGS = " + impWarnCount + " )";
        	String impNoteText = impNoteMain + impNoteWarning;
        			
        	noteHelper.addNote(
        	  rule, null, 1,  
              getUser(),
              impNoteText);         

		}
		
		/**
		 * Returns the rule code with every mapped old field name replaced by its new name. It adds
		 * a warning for each field that is present and flagged for special processing. Rename
		 * messages are only logged, not added to warnings.
		 */
		private String updateDeletedRenamedFields(Element ruleElem, List<String> warnings, 
				                                  Integer impWarnCount, MessageResources msgs,
				                                  String ruleName) {
            Element ruleCodeElem = ruleElem.element("code");
            String ruleCode = ruleCodeElem.getText();
            String newModifiedCode = ruleCode;
        	String fieldOfInterest = "";

        	// Each row holds an old field name, an optional new name, a special processing flag
        	// and a comment. Rows are applied in order, so a later row sees the code as earlier
        	// rows left it.
        	List<Map<String, Object>> codeResults = _dao.retrieveList("getMigrationFieldNames", new HashMap());
  		    for (Map<String, Object> rowCode : codeResults) {
   		       String oldFieldName = ((String) rowCode.get("OLD_FIELDNAME")).toLowerCase();
   		       String newFieldName = (String) rowCode.get("NEW_FIELDNAME");	
   		       String newAttentionRequired = (String) rowCode.get("SPECIAL_PROCESSING_IND");	
   		       String newComment = (String) rowCode.get("FIELD_MAPPING_COMMENTS");
   		       
            	// This plain substring test is a quick filter. The replacement itself uses
            	// whole-word, case-insensitive matching, so for example "amt" does not change
            	// "amount".
            	if (newModifiedCode.toLowerCase().contains(oldFieldName.trim())) {   
            		if (newFieldName != null) { 
            			Pattern p = Pattern.compile("\\b" + oldFieldName.trim() + "\\b",Pattern.CASE_INSENSITIVE);
               		    Matcher m = p.matcher(newModifiedCode);
               		    Integer countFM = 0;
                        // The count only decides whether a rename happened. replaceAll resets the
                        // matcher before replacing.
                        while (m.find()) {
                           countFM++;
                        }
           		        if (countFM > 0) {
               		    	newModifiedCode = m.replaceAll(newFieldName.trim());
			  			    String msg = msgs.getMessage("rules.import.converted.field.name.fmt.txt", 
			  					   oldFieldName.trim(), newFieldName.trim());
			  			    if (_isDebug)
			  				    log.warn(msg + " for rule " + ruleName);          			
           		        }
            		}
            		// Needs a non-null flag and, when the flag is "1", a non-null comment. The
            		// warning names the new field when one exists and the old name otherwise.
            		if (newAttentionRequired.equals("1")) {
            			fieldOfInterest = (newFieldName == null) ? oldFieldName : newFieldName;             			
            		    String msg2 = msgs.getMessage("rules.import.field.requires.processing.fmt.txt",
            			                              fieldOfInterest.trim(), newComment.trim());
            		    warnings.add(msg2);
            		    if (_isDebug)
            			    log.warn(msg2 + " (Rule=" +  ruleName.trim() + ")");          		
           			    impWarnCount++; 
            		}
            	}
  		    } 
  		    
            return newModifiedCode;
		}	
		
		/**
		 * Formats the warning message list such that it can easily be included
		 * in the rule code.
		 */
		private String getFormattedWarnings(List<String> unformattedWarnings,
				String ruleName) {
			
			String formattedWarnings = "";
			
			if (unformattedWarnings.size() == 0) {
				formattedWarnings = "";
			} else {
				List<String> warnings = new ArrayList<String>();
				for (Iterator<String> it = unformattedWarnings.iterator(); it.hasNext();) {
					String warning = it.next();
					// Single quotes inside a warning are doubled so the quoted literal stays
					// intact; for example "it's" becomes %RUL_WARN('it''s');.
					warnings.add("%RUL_WARN('" + warning.replaceAll("'", "''") + "');");	
				}
			    formattedWarnings = display(warnings) + "\n";
			}
			return formattedWarnings;
		}
	}	
	
	
}
