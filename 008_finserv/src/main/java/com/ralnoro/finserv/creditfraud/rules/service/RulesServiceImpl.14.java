/*
 * Builds and runs rule tests, and gathers lookup-list metadata for rule engines. testRule wires a
 * RuleTestBuilder with this service's collaborators and has it generate code. It then
 * syntax-checks every deployable rule and sends the generated code to a RuleTestRaptorImpl only
 * when the builder reports no errors. The getUsableTenantNode(s) overloads all end in the
 * Set<String> form, which asks the multi-org service for tenant root nodes. For lookup lists,
 * getListsInUse scans rule code for list names, and getLookupLists queries the DAO and can merge
 * in content-file timestamps. getLookupListDefinitions and getLookupListDefinitionDataLines turn
 * those results into maps and then text lines. _dao, _authorizationManager and _multiOrgService
 * are not declared here, so they come from RulesBaseServiceImpl.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.fcm.service.QueueService;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupList;
import com.ralnoro.finserv.creditfraud.rules.domain.LookupListImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RulesServiceImpl extends RulesBaseServiceImpl implements
		com.ralnoro.finserv.creditfraud.rules.service.RulesService {

	/**
	 * Injected through the setter and only handed on to each RuleTestBuilder; it stays null if the
	 * setter is never called.
	 */
	private DataMaskingService _dataMaskingService;

	public void setDataMaskingService (DataMaskingService dataMaskingService) {
		_dataMaskingService = dataMaskingService;
	}

	/**
	 * Named after the runtime class, so subclasses log under their own name; debug-guarded
	 * messages in this class are still written at info level.
	 */
	private final Log log = LogFactory.getLog (this.getClass ().getName ());

	/**
	 * Matches a lowercase letter or underscore, then up to 31 word characters, then ".sas7bdat",
	 * so base names are 1 to 32 characters; "cards_1.sas7bdat" matches, but "Cards.sas7bdat" and
	 * "cards.txt" do not because the match is case sensitive.
	 */
	public static final Pattern SAS_LOOKUP_LIST_INPUT_NAME_PATTERN = Pattern.compile ("^[a-z_]\\w{0,31}\\.sas7bdat$");


	public RuleTestBuilder testRule (RuleItemImpl ruleToTest, Date startDate, Date endDate,
		String accountPrefix, String whereClause, final String obsCount, boolean debug, boolean codeGenOnly,
		String samplePercent, String sampleKey, Long businessUnitId) throws ServiceException {

		if (log.isDebugEnabled()) {log.info ("Entering testRule:  startDate=" + startDate +
			" endDate=" +  endDate + " accountPrefix=" + accountPrefix + " whereClause=" + whereClause + " obsCount=" +
			obsCount + " debug=" + debug + " codeGenOnly=" + codeGenOnly + " samplePercent=" + samplePercent +
			" sampleKey=" + sampleKey + " rule=" + ruleToTest);}
		// The queue service is fetched by bean name from the registry on each call rather than
		// injected.
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry ();
		QueueService queueService = (QueueService) appRegistry.getBean ("queueService");

		// The builder takes a list of rules, so the single rule under test is wrapped in a
		// one-element list.
		List ruleToTestInList = Arrays.asList (new RuleItemImpl[] {ruleToTest});

		RuleTestBuilder testBuilder = new RuleTestBuilder ();
		testBuilder.setRulesService (this);
		testBuilder.setAuthorizationManager (_authorizationManager);
		testBuilder.setQueueService (queueService);
		testBuilder.setMultiOrgService (_multiOrgService);
		testBuilder.setDataMaskingService (_dataMaskingService);
		testBuilder.setRuleRepositorySevice (getRuleRepositoryService ());
		// The tenant root is resolved from the rule's own multi-org node key, and the first usable
		// node is taken, so at least one tenant root must exist for that key.
		testBuilder.setTenantRootMultiOrgNode (getUsableTenantNode (ruleToTest.getMultiOrgNode ().getKey ()));
		testBuilder.setDAO (_dao);

		try {
			String sample;
			// Sampling applies only when both the percent and the key are non-blank; for example
			// "10" and "acct" give "10%acct#1/1", and anything else gives an empty sample spec.
			if (StringUtil.isEmptyIgnoreSpace (sampleKey) ||
				StringUtil.isEmptyIgnoreSpace (samplePercent)) {
				sample = "";

			} else {
				sample = samplePercent + "%" + sampleKey + "#1/1";
			}

			// Results are piped to a summary only for an all-digit count above 1000: "5000" gives
			// true, while "1000" or "MAX" give false without parsing. A digit string too long for
			// a long throws NumberFormatException, which the catch below wraps in a
			// ServiceException.
			boolean pipeResultsToSummary = obsCount.matches ("\\d+") && Long.parseLong (obsCount) > 1000;

			boolean cacheUserVars = true;
			boolean sortInSas = true;
			// Code generation runs in debug mode when either debug or codeGenOnly is set.
			testBuilder.build ("ruleTest", ruleToTestInList, 0, false, true, false, true, pipeResultsToSummary, sample, cacheUserVars,
				sortInSas, false, ruleToTest.getAlertTypeCode (), startDate, endDate, accountPrefix, whereClause,
			 	obsCount, getUser (), (debug || codeGenOnly), businessUnitId);

		} catch (ServiceException se) {
			// ServiceExceptions are rethrown as they are so they are not wrapped twice; every
			// other Throwable is wrapped once below.
			throw se;
		} catch (Throwable th) {
			th.printStackTrace ();
			throw new ServiceException (th);
		}

		// A code-generation-only request returns right after build, so no syntax checking or
		// execution happens.
		if (codeGenOnly) {
			return testBuilder;
		}

		// Every rule the builder will deploy is re-checked, not only the rule under test, so
		// errors in co-requisite rules are reported with that rule's id, version and decorated
		// log.
		List rules = testBuilder.getDeployableRulesInExecutionOrder ();
		Iterator it = rules.iterator ();
		while (it.hasNext ()) {
         RuleItem rule = (RuleItem) it.next ();
         RuleSyntaxChecker checker = new RuleSyntaxChecker
         	(rule, "1".equals (getProperty ("rule_code_80_columns_ind")));
         checker.setCheckoutUser (getUser ());
         checker.check ();
      	int errorCount = checker.getErrorCount ();
         if (errorCount != 0) {
      		// Errors are added to the builder's alternate count and log with HTML markup, so the
      		// caller sees them next to the generated output.
      		testBuilder.incrementAlternateErrorCount (errorCount);
         	testBuilder.addToAlternateLog
         		("<B><font color=red>ERROR: Errors in co-requisite rule #" +
         		rule.getBaseRuleId () + "." + rule.getVersion () + " \"" + rule.getName () +
         		"\" appear below.</font></B>");
         	testBuilder.addToAlternateLog
         		("<B><font color=red>ERROR: Correct and re-save rule #" +
         		rule.getBaseRuleId () + "." + rule.getVersion () + " and try this run again.</font></B>");
         	testBuilder.addToAlternateLog
         		(checker.getDecoratedLog ());
         	testBuilder.addToAlternateLog ("\r\n\r\n");

         } else if (log.isDebugEnabled ()) {
         	log.info ("Rule " + rule.getBaseRuleId () + "." + rule.getVersion () + " passed syntax check");
         }
      }


      // Code is submitted for execution only if the builder's error count is zero; the statements
      // sent are the generated code followed by the executor code.
      if (testBuilder.getErrorCount ().intValue () == 0) {
			RuleTestRaptorImpl sasServer = new RuleTestRaptorImpl (getUser ());

			// The SAS server expects its debug flag as the string "1" or "0".
			sasServer.setDebugFlag (debug ? "1" : "0");
			sasServer.runStatements (testBuilder.getGeneratedCode () + testBuilder.getExecutorCode ());
			testBuilder.setSasServer (sasServer);

      } else if (log.isDebugEnabled ()) {
      	log.info ("Syntax errors in co-reg rules");
      }

		return testBuilder;
	}

	/**
	 * Uses the root node key of the working business unit and returns the first usable tenant
	 * node, so the result list must not be empty.
	 */
	public MultiOrgNode getUsableTenantNode () throws ServiceException {
		if (log.isDebugEnabled ()) {
			log.info ("workingBU=" + _authorizationManager.getWorkingBusinessUnitItem () + " morg=" +
				_authorizationManager.getWorkingBusinessUnitItem ().getRootMultiOrgNodeKey ());
		}
		return (getUsableTenantNodes
			(_authorizationManager.getWorkingBusinessUnitItem ().getRootMultiOrgNodeKey ())).get (0);
   }

	/**
	 * Returns the first element of the list built for this single key.
	 */
	public MultiOrgNode getUsableTenantNode (String multiOrgNodeKey) throws ServiceException {
		return (getUsableTenantNodes (multiOrgNodeKey)).get (0);
   }

	/**
	 * Returns the first element of the list built for these keys.
	 */
	public MultiOrgNode getUsableTenantNode (Set<String> multiOrgNodeKeys) throws ServiceException {
		return (getUsableTenantNodes (multiOrgNodeKeys)).get (0);
   }

	/**
	 * With no argument, resolves tenant nodes from the working business unit's root key.
	 */
	public List<MultiOrgNode> getUsableTenantNodes () throws ServiceException {
		String multiOrgNodeKey = _authorizationManager.getWorkingBusinessUnitItem ().getRootMultiOrgNodeKey ();
		return getUsableTenantNodes (multiOrgNodeKey);
	}

	/**
	 * Wraps the single key in a set so it goes through the same lookup as the multi-key form.
	 */
	public List<MultiOrgNode> getUsableTenantNodes (String multiOrgNodeKey) throws ServiceException {
		Set<String> multiOrgNodeKeys = new HashSet<String> ();
		multiOrgNodeKeys.add (multiOrgNodeKey);
		return getUsableTenantNodes (multiOrgNodeKeys);
   }

	/**
	 * Wraps the node in a list and defers to the list form, which trims its key.
	 */
	public List<MultiOrgNode> getUsableTenantNodes (MultiOrgNode multiOrgNode) throws ServiceException {
		List<MultiOrgNode> multiOrgNodes = new ArrayList<MultiOrgNode> ();
		multiOrgNodes.add (multiOrgNode);
		return getUsableTenantNodes (multiOrgNodes);
	}


	/**
	 * A null list yields an empty key set; keys are trimmed, so " A1 " and "A1" collapse into one
	 * entry.
	 */
	public List<MultiOrgNode> getUsableTenantNodes (List<MultiOrgNode> selectedNodes) throws ServiceException {
		Set<String> selectedNodeKeys = new HashSet<String> ();
		if (selectedNodes != null ) {
			Iterator itNodes = selectedNodes.iterator ();
			while (itNodes.hasNext ()) {
				MultiOrgNode selectedNode = (MultiOrgNode) itNodes.next ();
				selectedNodeKeys.add (selectedNode.getKey ().trim ());
			}
		}

		return getUsableTenantNodes (selectedNodeKeys);
	}

	/**
	 * All overloads end here; the key set is copied into a list in the set's iteration order
	 * before the multi-org service resolves tenant roots.
	 */
	public List<MultiOrgNode> getUsableTenantNodes (Set<String> selectedNodeKeys)
			throws ServiceException {

		List<MultiOrgNode> usableTenantNodes =	_multiOrgService.getTenantRootMultiOrgNodes
			(new ArrayList<String> (selectedNodeKeys));

		if (log.isDebugEnabled ()) {
			log.info ("Usable tenant node keys from " + selectedNodeKeys + " for user " + _authorizationManager.getUsername () +
			": " + StringUtils.join (usableTenantNodes, " "));
		}


		return usableTenantNodes;
    }

	/**
	 * Produces one NAME, COLS and INDS group per lookup-list definition, each value wrapped at 71
	 * characters. The NAME is prefixed with the system-of-record id, and lists with a RULECOUNT of
	 * zero are skipped unless ignoreRuleCount is set.
	 */
	public String getLookupListDefinitionDataLines (String engine, boolean ignoreTestingRules, boolean ignoreRuleCount,
			BusinessUnitItem businessUnit, Map deployableRules)
			throws ServiceException {

		if (log.isDebugEnabled ()) {
			log.info ("Enter getLookupListDefintionDataLines: engine=" + engine + " ignoreTestingRules=" +
				ignoreTestingRules + " ignoreRuleCount=" + ignoreRuleCount + " businessUnit=" +
				businessUnit + " deployableRules:\n" + (deployableRules == null ? "null" : StringUtils.join (deployableRules, "\r\n")));
		}

		List definitions = getLookupListDefinitions (engine, ignoreTestingRules, businessUnit, deployableRules);


		if (log.isDebugEnabled ()) {
			log.info ("Lookup list definitions for engine=" + engine + "\n" +
				StringUtils.toString (definitions, "\n"));
		}

		String morg = getSystemOfRecordID ();

		SasBuffer sb = new SasBuffer ();

		sb.appendLineEnd (" ");
		Iterator iter = definitions.iterator ();
		while (iter.hasNext ()) {
			Map definition = (Map) iter.next ();

			// RULECOUNT is cast to Integer, so each definition map must carry that key as set in
			// getLookupListDefinitions.
			if (ignoreRuleCount || ((Integer)definition.get ("RULECOUNT")).intValue () > 0) {
				sb.append (StringUtils.getContinuedString ("NAME=" + morg + "_" +
					definition.get ("NAME"), 71));
				sb.append (StringUtils.getContinuedString ("COLS=" + definition.get ("COLS"), 71));
				String inds = (String) definition.get ("INDS");
				// Only names matching the pattern are rewritten; for engine "rt", id "ABC" and
				// "cards.sas7bdat" the result is "LRABC.cards". Other INDS values are emitted as
				// stored, and the engine must be at least one character long.
				if (SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher (inds).matches ()) {
					// prefix w/ engine (for library) and restrict to a 32 byte name w/out the .sas7bdat
					inds = "L" + engine.substring(0, 1).toUpperCase() + morg + "." +
						removeSasExtension (inds);
				}
				sb.append (StringUtils.getContinuedString ("INDS=" + inds, 71));
			}
		}


		return sb.toString ();
	}

	/**
	 * Strips the nine characters of ".sas7bdat" only when the name ends with them in lowercase;
	 * any other name is returned unchanged.
	 */
	private String removeSasExtension (String inds) {
		if (inds.endsWith (".sas7bdat")) {
			inds = inds.substring (0, inds.length () - 9);
		}
		return inds;
	}

	/**
	 * Appends ".sas7bdat" only when the name has no dot at all, so "cards" becomes
	 * "cards.sas7bdat" while "a.b" is left alone.
	 */
	private String addSasExtension (String inds) {
		if (inds.indexOf (".") < 0) {
			inds = inds + ".sas7bdat";
		}
		return inds;
	}

	/**
	 * Calls getLookupLists with onlyLists set and no refresh timestamps, and turns each list into
	 * a map keyed NAME, INDS, COLS, LABEL and RULECOUNT for the data-line writer above.
	 */
	public List getLookupListDefinitions (String engine, boolean ignoreTestingRules, BusinessUnitItem businessUnit,
			Map deployableRules)
			throws ServiceException {
		List lookupLists = getLookupLists (engine, null, null, true, ignoreTestingRules, businessUnit,
			deployableRules);

		List lookupListMaps = new ArrayList ();
		Iterator it = lookupLists.iterator ();
		while (it.hasNext ()) {
			LookupList lookupList = (LookupList) it.next ();

			Map lookupListMap = new HashMap ();

			lookupListMap.put ("NAME", StringUtils.chomp (lookupList.getName ()));
			lookupListMap.put ("INDS", StringUtils.chomp (lookupList.getInds ()));
			lookupListMap.put ("COLS", StringUtils.chomp (lookupList.getTypedColumns ()));
			lookupListMap.put ("LABEL", StringUtils.chomp (lookupList.getDesc ()));
			lookupListMap.put ("RULECOUNT", lookupList.getRuleCount ());

			lookupListMaps.add (lookupListMap);
		}

		if (log.isDebugEnabled ()) {
			log.info ("Exiting getLookupListDefinitions: " + lookupListMaps);
		}

		return lookupListMaps;
	}


	public List getLookupLists (String engine, String name, String inds, boolean onlyLists,
			boolean ignoreTestingRules, BusinessUnitItem businessUnitItem, Map deployableRules)
			throws ServiceException {
		// Same as the full form but without refresh timestamps.
		return getLookupLists (engine, name, inds, onlyLists, ignoreTestingRules, businessUnitItem,
			deployableRules, false);
	}
	public List getLookupLists (String engine, String name, String inds, boolean onlyLists,
			boolean ignoreTestingRules, BusinessUnitItem businessUnitItem, Map deployableRules,
			boolean includeRefreshDateTime)
			throws ServiceException {

		if (log.isDebugEnabled ()) {log.info ("Entering getLookupLists: engine=" + engine + " name=" + name + " inds=" +
			inds + " onlyListDefinitions=" + onlyLists + " ignoreTestingRules=" + ignoreTestingRules + " businessUniItem=" +
			(businessUnitItem == null ? "null" : businessUnitItem) + " includeRefreshDateTime=" + includeRefreshDateTime +
			" deployableRules:\n" + (deployableRules == null ? "null" : StringUtils.join (deployableRules, "\r\n")));
      }

		// A null result means no deployable rules were given and nothing is filtered; a non-null
		// empty result means the given rules use no lists at all.
		List<String> listsInUse = getListsInUse (engine, deployableRules);

		List<LookupList> definitions;

		//if there are deployable rules, but no lists in use, return empty list.
		if (listsInUse != null && listsInUse.size () == 0) {
			definitions = new ArrayList<LookupList> ();

		} else {
			Map params = new HashMap ();
			if (listsInUse != null) {
				params.put ("listsInUse", listsInUse);
			}
	    	// A null engine or "ALL" leaves the engine unfiltered; filter values are uppercased
	    	// before they reach the query.
	    	if (engine != null && !engine.equals ("ALL")) {
	    		params.put ("engine", engine.toUpperCase ());
	    	}
	    	if (name != null) {
	    		params.put ("name", name.toUpperCase ());
	    	}
	        if (businessUnitItem != null) {
		        params.put ("businessUnitId", businessUnitItem.getBuId ());
		    }
			if (inds != null) {
				// A pattern-matching name is sent in both forms, so "cards.sas7bdat" yields
				// "CARDS.SAS7BDAT" and "CARDS" and the query can match either stored form.
				if (SAS_LOOKUP_LIST_INPUT_NAME_PATTERN.matcher (inds).matches ()) {
					params.put ("indsWithExtension", addSasExtension (inds).toUpperCase ());
					params.put ("indsWithoutExtension", removeSasExtension (inds).toUpperCase ());
				} else {
					params.put ("inds", inds.toUpperCase ());
				}
			}
			if (ignoreTestingRules) {
				params.put ("ignoreTestingRules", "1");
			}

	        definitions = _dao.retrieveList ("getLookupListDefinitions", params);

	        // In list-only mode, timestamps are looked up per definition and a null timestamp
	        // leaves the definition unchanged.
	        if (onlyLists && includeRefreshDateTime) {
				if (log.isDebugEnabled ()) {
					log.info ("Fetching refreshDateTime engine=" + engine + " name=" + name + " inds=" + inds);
				}

				Iterator it = definitions.iterator ();
				while (it.hasNext ()) {
					LookupList listInfo = (LookupList) it.next();
					String fileName = listInfo.getInds ();
					Long t = getLookupListContentsLastModifiedTimestamp (fileName, engine);
          		if (t != null) {
          			listInfo.setRefreshDateUtcMillis (t);
          		}
                }

		  	} else if (!onlyLists) {
				if (log.isDebugEnabled ()) {
					log.info ("Fetching content file info: engine=" + engine + " name=" + name + " inds=" + inds);
				}

				//get content file list and their last update dates
                Collection<String> filesList = getLookupListContentsFileList (engine);
				SortedMap<String, Long> fileToRefreshDateMap = new TreeMap<String, Long> ();
				Iterator it = filesList.iterator ();
			    while (it.hasNext ()) {
                    String fileName = (String) it.next ();
                    fileToRefreshDateMap.put (fileName,
                    	getLookupListContentsLastModifiedTimestamp (fileName, engine));
			    }

	        	// without a business unit or list filter, the definitions above are already all registered lists
                List<LookupList> registered;
				// When no filter narrowed the first query, its result already covers every
				// registered list, which saves a second query.
				if (businessUnitItem == null && listsInUse == null) {
					registered = definitions;

	                } else {
					// Dropping the business-unit and list filters lets files that belong to lists
					// outside this user's view count as registered, so they are not shown as
					// unregistered entries.
					params.remove ("businessUnitId"); //get all, regardless of business unit
					params.remove ("listsInUse"); //get all, regardless of list in use
					registered = (List<LookupList>) _dao.retrieveList ("getLookupListDefinitions", params);
					}

				//join content files with registered lists so that we show content list,
				//and those entered but without content.
				Set registeredFiles = new HashSet ();
				it = registered.iterator();
				while (it.hasNext ()) {
					LookupList listInfo = (LookupList) it.next ();

					// File names are matched against INDS exactly and case-sensitively, so a file
					// only counts as registered when its name equals a list's INDS value.
					Long refreshDateUtcMillis = (Long) fileToRefreshDateMap.get (listInfo.getInds ());
					if (refreshDateUtcMillis != null) {
						listInfo.setRefreshDateUtcMillis (refreshDateUtcMillis);
						registeredFiles.add (listInfo.getInds ());
					}
				}
				// When the second query ran, its objects differ from those in definitions, so
				// timestamps must be copied onto the returned definitions as well.
				for (LookupList listInfo : definitions) {
					Long refreshDateUtcMillis = (Long) fileToRefreshDateMap.get (listInfo.getInds ());
					if (refreshDateUtcMillis != null) {
						listInfo.setRefreshDateUtcMillis (refreshDateUtcMillis);
					}
				}

				//content files that have no registered definition
                int mockSurrogateKey = 0;
			    Iterator itNames = fileToRefreshDateMap.keySet ().iterator ();
			    while (itNames.hasNext ()) {
                    String fileName = (String) itNames.next ();
                    if (!registeredFiles.contains (fileName)) {  //ie. the unregistered ones...
      					Long refreshDateUtcMillis = (Long) fileToRefreshDateMap.get (fileName);
						LookupList listInfo = new LookupListImpl ();
                	    listInfo.setInds (fileName);
        				listInfo.setRefreshDateUtcMillis (refreshDateUtcMillis);

        				//need to set a dummy surrogate key for each element of the list
						listInfo.setId (new Integer (--mockSurrogateKey));
						listInfo.setLstupdtNbr (new Integer (0));

						definitions.add (listInfo);
       	            }
		        }
		    }
		}

		if (log.isDebugEnabled ()) {
			log.info ("Exiting getLookupLists: " + definitions);
		}

		return definitions;
	}

	/**
	 * Returns null when deployableRules is null; otherwise it returns the distinct lowercased list
	 * names referenced by %listcontains, %listvalues or %lookup calls, which may be an empty list.
	 */
	private List<String> getListsInUse (String engine, Map deployableRules) throws ServiceException {
		List<String> listsInUse = null;

		int ruleCount = 0;
		if (deployableRules != null) {
			//regular expressions to search for lookup lists in rule code
			String regExpr =
				"%listcontains" + "\\s*\\(\\s*([0-9a-z_]+)\\s*," + "|" +
				"%listvalues"   + "\\s*\\(\\s*([0-9a-z_]+)\\s*," + "|" +
				"%lookup"       + "\\s*\\(\\s*([0-9a-z_]+)\\s*,";
			// Case-insensitive, so "%LOOKUP( Cards_Hot ," is matched too; its captured "Cards_Hot"
			// is stored as "cards_hot".
			Pattern pattern = Pattern.compile (regExpr, Pattern.CASE_INSENSITIVE);
			Set<String> listSet = new HashSet<String> ();
			for (Iterator it =  deployableRules.keySet ().iterator ();
					it.hasNext ();) {
				// The map is expected to hold Integer rule type ids mapped to lists of rules, and
				// the counter covers rules of every type.
				Integer ruleTypeId = (Integer) it.next ();
				for (Iterator it2 = ((List<RuleItem>) deployableRules.get (ruleTypeId)).iterator ();
						it2.hasNext ();) {
					RuleItem rule = (RuleItem) it2.next ();
					ruleCount++;
					Matcher matcher = pattern.matcher ((rule.getCode ()==null) ? "" : rule.getCode ());
					while (matcher.find ()) {
						// Group 0 is the whole match, which starts with "%" and is skipped; only
						// the group of the alternative that matched carries a list name.
						for (int ii = 0; ii <= matcher.groupCount (); ii++) {
							String group = matcher.group (ii);
							if (!StringUtil.isEmptyIgnoreSpace (group) &&
									!group.startsWith ("%")) { // if not empty or macro ref...
								listSet.add (group.toLowerCase ());
							}
						}
					}
				}
			}
			listsInUse = new ArrayList<String> (listSet);
		}

		if (log.isDebugEnabled ()) {
			log.info ("Engine=" + engine + " ruleCount=" + ruleCount + " listsInUse=" + StringUtils.toString (listsInUse));
		}

		return listsInUse;
	}

	/**
	 * Resolves a single file name through the multi-file form and throws OptimisticLockException
	 * if nothing comes back.
	 */
	public LookupList getLookupListContentsFileInfo (String engine, String fileName)
			throws ServiceException, OptimisticLockException {
		List listsInfo = getLookupListContentsFilesInfo (engine, Arrays.asList (new String[] {fileName}));
		if (listsInfo == null || listsInfo.size () == 0) {
			throw new OptimisticLockException ();
		} else {
			return (LookupList) listsInfo.get (0);
		}
	}

	public List getLookupListContentsFilesInfo (String engine, Collection fileNames)
			throws ServiceException {
		if (log.isDebugEnabled ()) {
			log.info ("Entering getLookupListContentsFilesInfo: engine=" + engine +
			" fileName=" + StringUtils.toString (fileNames));
		}

		//get definitions into map
		Map lookupListMap = new HashMap (); // key: file name; value LookupList
		// All definitions for the engine are loaded with no business-unit or rule filter and
		// indexed by exact INDS value.
		Iterator it = getLookupLists (engine, null, null, true, false, null, null).iterator ();
		while (it.hasNext ()) {
			LookupList listInfo = (LookupList) it.next ();
			lookupListMap.put (listInfo.getInds (), listInfo);
		}

		//if definition doesn't exist, manufacture one; otherwise use definition

		List filesInfo = new ArrayList ();
		Iterator it2 = fileNames.iterator ();
		while (it2.hasNext ()) {
			String fileName = (String) it2.next ();
			// Trailing whitespace is stripped before the lookup, so "cards.sas7bdat  " matches a
			// list stored as "cards.sas7bdat".
			fileName = fileName.replaceAll ("\\s*$", "");
			LookupList listInfo = (LookupList) lookupListMap.get (fileName);
			if (listInfo == null) {
				// A file with no definition gets a new entry carrying only the file name and the
				// engine's SAS, web and loader locations.
				listInfo = new LookupListImpl ();
            listInfo.setInds (fileName);
	        listInfo.setSasLocation (getLookupListLocationSas (engine));
	        listInfo.setWebLocation (getLookupListLocationWeb (engine));
            listInfo.setLoaderLocation (getLookupListLocationLoader (engine));
         }
			// Every returned entry, registered or not, gets its timestamp and engine refreshed, a
			// rule count of zero and id -1, so getLookupList treats them as file-based entries.
			listInfo.setRefreshDateUtcMillis (getLookupListContentsLastModifiedTimestamp (fileName, engine));
			listInfo.setEngine (engine);
			listInfo.setRuleCount (new Integer (0));
			listInfo.setId (new Integer (-1));

			filesInfo.add (listInfo);
      }

		return filesInfo;
	}


	/**
	 * A negative id means a file-based entry looked up by INDS; otherwise the stored definition is
	 * fetched by id within the working business unit.
	 */
	public LookupList getLookupList (String engine, String lookupListIdStr, String lstupdatNbrStr, String lookupListInds)
			throws ServiceException, OptimisticLockException {
		if (log.isDebugEnabled ()) {log.info ("Entering getLookupList: engine=" + engine + " lookupListId=" + lookupListIdStr +
			" lstupdtNbr=" + lstupdatNbrStr + " lookupListInds=" + lookupListInds);}

		Integer lookupListId;

		try {
			// A non-numeric id is logged and rethrown as a ServiceException carrying a resource
			// message with the bad id.
			lookupListId = new Integer (lookupListIdStr);
		} catch (Throwable th) {
			String msg = "Invalid lookup list ID: " + lookupListIdStr;
			log.error (msg + " " + StringUtils.getPartialStackTrace (th, 999));
			throw new ServiceException (new ResourceEntry ("rules.ruleAction.ruleService.invalidLookupListId.fmt.txt",
				new String[] {lookupListIdStr}), th);
		}

		LookupList listInfo;

		if (lookupListId.intValue () < 0) {
			// get lookup info using inds
			listInfo = getLookupListContentsFileInfo (engine, lookupListInds);

		} else {
			//get lookup info using id and sequence
			Map params = new HashMap ();
	    	params.put ("listId", lookupListId);
	    	// The update number is added only when given, and a non-numeric value throws
	    	// NumberFormatException from here.
	    	if (!StringUtil.isEmptyIgnoreSpace (lstupdatNbrStr)) {
	    		params.put ("lstupdtNbr", new Integer (lstupdatNbrStr));
	    	}
		    	params.put ("businessUnitId", _authorizationManager.getWorkingBusinessUnitItem ().getBuId ());

			List definitions = _dao.retrieveList ("getLookupListDefinitions", params);

			// Anything other than exactly one row, such as a list that no longer has the given
			// update number, is reported as an optimistic lock failure.
			if (definitions == null || definitions.size () != 1) {
				throw new OptimisticLockException ();

			} else {
				listInfo = (LookupList) definitions.get (0);
				// The timestamp and the SAS, web and loader locations are resolved from the stored
				// definition's own engine, not the engine argument.
				listInfo.setRefreshDateUtcMillis (getLookupListContentsLastModifiedTimestamp
						(listInfo.getInds (), listInfo.getEngine ()));
				listInfo.setSasLocation (getLookupListLocationSas (listInfo.getEngine ()));
				listInfo.setWebLocation (getLookupListLocationWeb (listInfo.getEngine ()));
				listInfo.setLoaderLocation (getLookupListLocationLoader (listInfo.getEngine ()));
			}
		}

		if (log.isDebugEnabled ()) {log.info ("Exiting getLookupList: " + listInfo);}

		return listInfo;
	}


}
