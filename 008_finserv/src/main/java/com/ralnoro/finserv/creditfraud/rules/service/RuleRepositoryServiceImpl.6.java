/*
 * Imports credit-fraud rules from an exported XML rule document and saves each one as a new rule
 * version in the repository. RuleBuilder.importRules checks the document's format version, then
 * calls importRule for every Rule element. importRule creates or reuses a base rule and fills the
 * rule's fields, then hands off to a v2-migration or v3 path. The v3 path resolves the multi-org
 * node and the components, and prefixes the code with the import warnings. After all rules exist,
 * importRules rewrites hasRuleFired references from exported base rule ids to the newly assigned
 * ids, compiles each rule, derives its variable data and saves it. The builder's maps carry this
 * state between the per-rule pass and the fix-up pass, so that order of calls must be kept.
 */
package com.ralnoro.finserv.creditfraud.rules.service;
import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.OptimisticLockException;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.rules.domain.BaseRule;
import com.ralnoro.finserv.creditfraud.rules.domain.BaseRuleImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.Component;
import com.ralnoro.finserv.creditfraud.rules.domain.NoteHelper;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemImpl;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleType;
import com.ralnoro.finserv.creditfraud.rules.domain.SystemNoteCodes;
import com.ralnoro.finserv.creditfraud.webapp.domain.MultiOrgNode;
import com.ralnoro.finserv.creditfraud.webapp.security.BusinessUnitItem;
import com.ralnoro.finserv.creditfraud.webapp.service.MultiOrgService;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Business service implementation for the rule repository.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService, SystemNoteCodes
	{
	/**
	 * Logging
	 */
	private final Log log = LogFactory.getLog(this.getClass().getName());
	/**
	 * Read once when the service is constructed; the debug-guarded info and warn calls below
	 * follow the level set at that time.
	 */
	private final boolean _isDebug = this.log.isDebugEnabled();
	/** helper for adding notes to rules */
	private NoteHelper noteHelper;

	/**
	 * Imports rules from an exported rule document.
	 */
	class RuleBuilder
		{
		/**
		 * Maps exported rule id->RuleItemImpl
		 */
		Map ruleMap = new HashMap();
		/**
		 * Maps exported rule id->List of dependent rule ids
		 */
		Map ruleDependencyMap = new HashMap();
		/**
		 * Maps exported base rule id->BaseRule
		 */
		Map baseRuleMap = new HashMap();
		/**
		 * Maps multiOrg key name->MultiOrgNode
		 */
		Map multiOrgMap = new HashMap();
		/**
		 * Maps String->RuleType
		 */
		Map ruleTypeMap = new HashMap();
		/**
		 * Looked up in the application registry when the builder is created; supplies rule types,
		 * queues, nodes and version indicators.
		 */
		private RulesService rulesService = (RulesService) AppRegistryFactory.getAppRegistry().getBean("rulesService");

		/**
		 * @param ruleDoc
		 * @param workingBusinessUnitItem
		 * @return the list of ruleItems successfully imported
		 */
		Collection importRules(Document ruleDoc, BusinessUnitItem workingBusinessUnitItem)
			throws ServiceException, OptimisticLockException
			{
			// Bundle for all import messages; its keys are added to global warnings and to
			// per-rule import messages.
			MessageResources msgsImport = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
			// TreeSet keeps document-level warnings sorted and free of duplicates before they are
			// copied into every imported rule.
			Set<String> globalWarnings = new TreeSet<String>();
			// The maps are reset on each call, so one builder can import several documents without
			// reusing ids from an earlier one.
			this.ruleMap = new HashMap();
			this.ruleDependencyMap = new HashMap();
			this.baseRuleMap = new HashMap();
			this.multiOrgMap = new HashMap();
			this.ruleTypeMap = new HashMap();

			// Indexes every known rule type by name so importRule can turn the exported "type"
			// attribute into a RuleType.
			Collection ruleTypes = this.rulesService.getRuleTypes();
			for (Iterator typeIter = ruleTypes.iterator(); typeIter.hasNext();)
				{
				RuleType ruleType = (RuleType) typeIter.next();
				this.ruleTypeMap.put(ruleType.getName(), ruleType);
				}

			Element ruleListElem = ruleDoc.getRootElement();
			List ruleElemList = ruleListElem.elements("Rule");

			// Returned as a string; the migration path is open only when it equals "1".
			String migrationRuleImportInd = this.rulesService.getMigrationRuleImportInd();
			String ruleExportVersionImported = ruleListElem.attributeValue("ruleExportVersion");
			if ((ruleExportVersionImported == null) || (ruleExportVersionImported.equals("")))
				{
				// A document without a ruleExportVersion attribute is treated as the 2.x format,
				// marked "0".
				ruleExportVersionImported = "0";
				}

			// Make sure the rules are being imported with the correct version.
			// The version must match the current version 3.0 unless
			// migrationRuleImportInd = 1 and the imported rules are 2.x rules
			if (!(ruleExportVersionImported.equals("3.0"))
					&& !(ruleExportVersionImported.equals("0") && migrationRuleImportInd.equals("1")))
				{
				// With a rejected version no Rule element is read, so ruleMap stays empty, the
				// loops below do nothing and an empty collection is returned.
				String msg = msgsImport.getMessage("rules.import.invalid.rule.version.txt") + 
					" The rule format version for this software release is " + "3.0" + 
					", but the imported file has rule format version " + ruleExportVersionImported;
				globalWarnings.add(msg);
				RuleRepositoryServiceImpl.this.log.warn(msg);
				}
			else
				{

				// Every rule is created first, so baseRuleMap is complete before references are
				// rewritten; a rule may then refer to one that appears later in the file.
				Iterator ruleElemIter = ruleElemList.iterator();
				while (ruleElemIter.hasNext())
					{
					Element ruleElem = (Element) ruleElemIter.next();
					importRule(ruleElem, ruleExportVersionImported, workingBusinessUnitItem);
					}
				}

			// We need to fix the references to any rule that is mentioned
			// in a "hasFired" call, since the imported base rules get
			// new ids.
			Pattern pattern = Pattern.compile("hasRuleFired\\s*\\(\\s*[#]?[a|v|q]?[0]*([0-9]+)\\s*\\)?", Pattern.CASE_INSENSITIVE);

			// Second pass over every imported rule: rewrites hasRuleFired calls and rebuilds the
			// dependency list from them.
			for (Iterator exportedRuleIdIter = this.ruleMap.keySet().iterator(); exportedRuleIdIter.hasNext();)
				{
				String exportedRuleId = (String) exportedRuleIdIter.next();
				RuleItemImpl rule = (RuleItemImpl) this.ruleMap.get(exportedRuleId);

				String code = rule.getCode();

				// Rules with blank code keep their code and dependencies unchanged.
				if (!StringUtil.isEmptyIgnoreSpace(code))
					{
					// find all the hasFired clauses
					Matcher m = pattern.matcher(code);
					// Each match is stored as full text, captured id and start offset, so the code
					// can be edited afterwards without disturbing the matcher.
					List hasFiredList = new ArrayList();
					while (m.find())
						{
						String group = m.group();
						// Group 1 holds the digits after an optional '#', one of the letters a, v
						// or q, and any leading zeros; "hasRuleFired(#0012)" gives "12".
						String group1 = m.group(1);
						hasFiredList.add(new String[] { group, group1, String.valueOf(m.start()) });
						}

					// A set, so a rule that tests the same prerequisite twice records it once.
					Set dependencies = new HashSet();
					// grows or shrinks as earlier references are rewritten with ids of another length
					int shift = 0;
					// get the dependencies, and replace the old iDs in the
					// code with the new iDs
					for (Iterator hasFiredIter = hasFiredList.iterator(); hasFiredIter.hasNext();)
						{
						String[] hasFiredMatch = (String[]) (String[]) hasFiredIter.next();
						String hasFiredStr = hasFiredMatch[0];
						String hasFiredBaseRuleId = hasFiredMatch[1];

						// The captured id is looked up among the exported base rule ids seen in
						// this document; ids not found are left as written and add no dependency.
						BaseRuleImpl baseRule = (BaseRuleImpl) this.baseRuleMap.get(hasFiredBaseRuleId);
						if (baseRule != null)
							{
							// With "12" mapped to new id 345, "hasRuleFired(#0012)" becomes
							// "hasRuleFired(#00345)".
							String modifiedHasFiredStr = hasFiredStr.replaceFirst(hasFiredMatch[1], 
								baseRule.getId().toString());
							// Each match is rewritten at its own position in the code, so text
							// produced by an earlier rewrite is never matched again.
							int at = Integer.parseInt(hasFiredMatch[2]) + shift;
							// A match recorded at offset 40 is written at 41 when an earlier
							// rewrite changed "12" to "345" and added one character.
							code = code.substring(0, at) + modifiedHasFiredStr + code.substring(at + hasFiredStr.length());
							shift += modifiedHasFiredStr.length() - hasFiredStr.length();
							// Dependencies are kept as "#" plus the new base rule id.
							dependencies.add("#" + baseRule.getId());
							if (RuleRepositoryServiceImpl.this._isDebug)
								{
								RuleRepositoryServiceImpl.this.log.info("Old baseRuleId=" + exportedRuleId + " has preReq=" + hasFiredBaseRuleId
										+ ", new baseRuleId=" + rule.getBaseRuleId() + " has preReq=" + baseRule.getId());
								}
							}
						}
					// Code and dependencies are replaced only after all matches in this rule are
					// handled.
					rule.setCode(code);
					rule.setRuleDependenciesFromIds(new ArrayList(dependencies));
					}
				}

			// Third pass: compile, derive the code-dependent properties and save each rule.
			List importedRules = new ArrayList();
			for (Iterator ruleIter = this.ruleMap.keySet().iterator(); ruleIter.hasNext();)
				{
				RuleItemImpl rule = (RuleItemImpl) this.ruleMap.get(ruleIter.next());
				// Document-level warnings are copied into every rule, so every rule reports them.
				rule.getImportMessages().addAll(globalWarnings);

				// compile the rule
				try
					{
					RuleSyntaxChecker checker = new RuleSyntaxChecker(rule, false);
					// The checker runs as the user who has the rule checked out.
					checker.setCheckoutUser(rule.getCheckoutUser());
					checker.check();
					int errCnt = checker.getErrorCount();
					int wngCnt = checker.getWarningCount();
					// The message depends on the counts: 2 errors and 0 warnings use the errors
					// format, 0 and 3 the warnings format, 2 and 3 the combined one.
					if (errCnt > 0 || wngCnt > 0)
						{
						String msg;
						if (errCnt > 0 && wngCnt == 0)
							msg = msgsImport.getMessage("rules.import.compile.errors.fmt.txt", Integer.valueOf(errCnt));
						else if (errCnt == 0 && wngCnt > 0)
							msg = msgsImport.getMessage("rules.import.compile.warnings.fmt.txt", Integer.valueOf(wngCnt));
						else
							msg = msgsImport.getMessage("rules.import.compile.errors.warnings.fmt.txt", Integer.valueOf(errCnt), Integer.valueOf(wngCnt));

						// Only the count goes into the import messages; the individual error texts
						// are logged only when debug is on.
						rule.addImportMessage(msg);
						if (RuleRepositoryServiceImpl.this._isDebug)
							{
							RuleRepositoryServiceImpl.this.log.info(msg);
							String[] errMsgs = checker.getErrorMessages();
							for (int ii = 0; ii < errMsgs.length; ii++)
								{
								RuleRepositoryServiceImpl.this.log.info("Syntax error importing rule " + rule.getBaseRuleId() + "."
										+ rule.getVersion() + ": " + errMsgs[ii]);
								}
							}

						}
					// do things that compiling doesn't do
					// such as setting these props as a function of the code
					String usedVariableIds = StringUtils.join(checker.getUsedVariableIds(), " ");
					// The used and changed variable ids are each joined with single spaces before
					// being stored on the rule.
					String changedVariableIds = StringUtils.join(checker.getChangedVariableIds(), " ");
					rule.setUsedAndChangedVariables(usedVariableIds, changedVariableIds);
					// Whether the rule exits the remaining rules comes from the compiled code, not
					// from the exported XML.
					rule.setActionExitRules(checker.hasExitRemainingRules() ? Boolean.TRUE : Boolean.FALSE);
					rule.setTemplateTexts(checker.getTemplateTexts());
					rule.setChecker(checker);
					// Saved even when the checker found errors; the counts stay visible in the
					// import messages.
					RuleRepositoryServiceImpl.this.saveItem(rule);

					}
				catch (OptimisticLockException e)
					{
					// ignored
					}

				Set<String> importMessages = rule.getImportMessages();
				// A rule with no warnings or compile messages gets the success text, so every
				// returned rule has at least one message.
				if (importMessages.size() == 0)
					{
					importMessages.add(msgsImport.getMessage("rules.import.successful.txt"));
					}
				importedRules.add(rule);
				}

			// Holds every rule created from the document, in ruleMap key order, whatever the
			// compile result.
			return importedRules;
			}

		/**
		 * @param ruleElem
		 * @param ruleExportVersionImported
		 * @param workingBusinessUnitItem
		 */
		private void importRule(Element ruleElem, String ruleExportVersionImported, BusinessUnitItem workingBusinessUnitItem)
			throws ServiceException, OptimisticLockException
			{
			MessageResources msgs = MessageResources.getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");
			List<String> warnings = new ArrayList<String>();
			Integer impWarnCount = 0;
			// Version of the exported base rule; it is passed on to the v2 and v3 processing.
			String exportedBaseRuleVersion = ruleElem.attributeValue("version");

			String exportedRuleId = ruleElem.attributeValue("ruleId");
			String exportedBaseRuleId = ruleElem.attributeValue("baseRuleId");
			String ruleTypeName = ruleElem.attributeValue("type");
			// Rule elements that share an exported baseRuleId are attached to a single new base
			// rule, created the first time that id appears.
			BaseRule baseRule = (BaseRule) this.baseRuleMap.get(exportedBaseRuleId);
			if (baseRule == null)
				{
				baseRule = RuleRepositoryServiceImpl.this.addBaseRule();

				this.baseRuleMap.put(exportedBaseRuleId, baseRule);
				}
			Element ruleNameElem = ruleElem.element("name");
			String ruleName = ruleNameElem.getText();
			// On a tenant install every non-Authorization type is imported as "Authorization" with
			// a warning; "Queue" becomes "Authorization".
			if (RuleRepositoryServiceImpl.this._multiOrgService.getIsTenantInstall() && !ruleTypeName.startsWith("Authorization"))
				{
				String msg = msgs.getMessage("rules.import.invalid.rule.type.fmt.txt", ruleTypeName);
				warnings.add(msg);
				if (RuleRepositoryServiceImpl.this._isDebug)
					{
					RuleRepositoryServiceImpl.this.log.warn(msg + " for rule " + ruleName);
					}
				impWarnCount++;
				ruleTypeName = "Authorization";
				}

			RuleType ruleType = (RuleType) this.ruleTypeMap.get(ruleTypeName);

			String importInd = "1";
			Integer transactionTypeId = 1;
			// Each rule is created with import indicator "1" and transaction type 1 in the working
			// business unit.
			RuleItemImpl rule = (RuleItemImpl) RuleRepositoryServiceImpl.this.addRule(baseRule, ruleType, importInd, 
				workingBusinessUnitItem, transactionTypeId);

			// Keyed by exported rule id; importRules uses this map in all of its later passes.
			this.ruleMap.put(exportedRuleId, rule);

			// Set the rule name
            rule.setName(ruleName);

			// Set the rule description
			Element ruleDescElem = ruleElem.element("desc");
			String ruleDesc = ruleDescElem.getText();
			rule.setDescription(ruleDesc);

			// set the alert reason text

			if (ruleTypeName.startsWith("Queue") || ruleTypeName.startsWith("Authorization"))
				{
				// Queue and Authorization rules must carry an alertReason element, since its text
				// is read directly.
				Element ruleAlertReasonElem = ruleElem.element("alertReason");
				String alertReason = ruleAlertReasonElem.getText();
				rule.setAlertReason(alertReason);
				// set the queue id
				String queueName = ruleElem.attributeValue("queue");
				// The queue name is trimmed before lookup; an unknown name leaves the queue unset
				// and adds a warning.
				if (!(StringUtil.isEmpty(queueName)))
					{
					Map queue = this.rulesService.getQueueByName(queueName.trim());
					if (queue == null)
						{
						String msg = msgs.getMessage("rules.import.unrecog.queue.fmt.txt", queueName);
						warnings.add(msg);
						if (RuleRepositoryServiceImpl.this._isDebug)
							{
							RuleRepositoryServiceImpl.this.log.warn(msg + " for rule " + ruleName);
							}
						impWarnCount++;
						}
					else
						{
						rule.setQueueId(new Integer(queue.get("QUEUE_ID").toString()));
						}
					}
				else if (ruleTypeName.startsWith("Queue") && StringUtil.isEmpty(queueName))
					{
					String msg = msgs.getMessage("rules.import.no.identified.queue.txt");
					warnings.add(msg);
					if (RuleRepositoryServiceImpl.this._isDebug)
						{
						RuleRepositoryServiceImpl.this.log.warn(msg + " for rule " + ruleName);
						}
					impWarnCount++;
					}
				}

			// keep track of dependencies
			List dependencyElemList = ruleElem.elements("dependency");
			List dependencyList = new ArrayList();
			for (Iterator depIter = dependencyElemList.iterator(); depIter.hasNext();)
				{
				Element dependencyElem = (Element) depIter.next();
				String dependentRuleId = dependencyElem.attributeValue("ruleId");
				dependencyList.add(dependentRuleId);
				}
			// Exported dependency ids are recorded only for rules that list at least one.
			if (dependencyList.size() > 0)
				{
				this.ruleDependencyMap.put(exportedRuleId, dependencyList);
				}

			// Set the execution type of the rule (Main or Pre rule)
			String ruleExecutionType = ruleElem.attributeValue("executionOrderType");
			if (StringUtil.isEmptyIgnoreSpace(ruleExecutionType))
				{
				// A missing or blank executionOrderType means a main rule (0), noted with a
				// warning.
				rule.setExecutionOrderType(new Integer(0));

				String msg = msgs.getMessage("rules.import.assumed.main.order.txt");
				warnings.add(msg);
				if (RuleRepositoryServiceImpl.this._isDebug)
					{
					RuleRepositoryServiceImpl.this.log.warn(msg + " for rule " + ruleName);
					}
				impWarnCount++;
				}
			else
				{
				rule.setExecutionOrderType(new Integer(ruleExecutionType));
				}

			// Set the execution order priority of the rule
			if (rule.getExecutionOrderType().intValue() != 0)
				{
				// If the rule is a Pre rule, then the priority attribute should
				// be set in the rule XML
				String ruleExecutionOrderPriority = ruleElem.attributeValue("executionOrderPriority");
				// Any non-zero type requires a numeric executionOrderPriority attribute, since it
				// is parsed as an integer.
				rule.setExecutionOrderPriority(new Integer(ruleExecutionOrderPriority));
				}
			// set the rule as a guided rule or code based rule
			String guidedRuleType = ruleElem.attributeValue("guidedRuleType");
			if (!StringUtil.isEmptyIgnoreSpace(guidedRuleType))
				{
				// Only the value "1" marks a guided rule; its Base64 expressions text is decoded
				// and stored as raw bytes when it is not blank.
				if ("1".equals(guidedRuleType))
					{
					rule.setGuidedRule(true);
					Element guidedRuleExpressionElem = ruleElem.element("expressions");
					if (guidedRuleExpressionElem != null)
						{
						String guidedRuleExpession = guidedRuleExpressionElem.getText();
						if (!StringUtil.isEmptyIgnoreSpace(guidedRuleExpession))
							{
							rule.setExpressionBytes(Base64.decodeBase64(guidedRuleExpession));
							}
						}
					}
				}

			// "0" can get here only through the migration indicator checked in importRules.
			if (ruleExportVersionImported.equals("0"))
				{
				// 2.x rules go through the migration path, and a migration note is added after it.
				processV2XRuleExportVersion(ruleElem, msgs, warnings, rule, ruleName, impWarnCount, exportedBaseRuleId, 
					exportedBaseRuleVersion, ruleTypeName);

				String msg = msgs.getMessage("rules.import.assumed.migrate.old.rules.txt");
				warnings.add(msg);
				if (RuleRepositoryServiceImpl.this._isDebug)
					{
					RuleRepositoryServiceImpl.this.log.warn(msg + " for rule " + ruleName);
					}
				}
			else
				{
				processV3RuleExportVersion(ruleElem, msgs, warnings, impWarnCount, rule, ruleName, ruleTypeName, ruleExportVersionImported,
						exportedBaseRuleId, exportedBaseRuleVersion);
				}

			// Warnings from the common steps and from the version-specific path are copied into
			// the rule's import messages.
			rule.getImportMessages().addAll(warnings);
			}

		/**
		 * @param ruleElem
		 * @param msgs
		 * @param warnings
		 * @param impWarnCount
		 * @param rule
		 * @param ruleName
		 * @param ruleTypeName
		 * @param importedExportVersion
		 * @param exportedBaseRuleId
		 * @param exportedBaseRuleVersion
		 * @throws ServiceException
		 * @throws OptimisticLockException
		 */
		private void processV3RuleExportVersion(Element ruleElem, MessageResources msgs, List<String> warnings, Integer impWarnCount, RuleItemImpl rule, 
				String ruleName, String ruleTypeName, String importedExportVersion, String exportedBaseRuleId, String exportedBaseRuleVersion)
			throws ServiceException, OptimisticLockException
			{
			// set the alert type
			if (ruleTypeName.startsWith("Queue") || ruleTypeName.startsWith("Authorization"))
				{
				Element ruleAlertTypeElem = ruleElem.element("alertType");
				String alertType;
				if (ruleAlertTypeElem == null)
					{
					// A missing alertType element stores a single space as the alert type code and
					// adds a warning.
					alertType = " ";
					String msg = msgs.getMessage("rules.import.missing.alert.type.txt");
					warnings.add(msg);
					if (RuleRepositoryServiceImpl.this._isDebug)
						{
						RuleRepositoryServiceImpl.this.log.warn(msg + " for rule " + ruleName);
						}
					}
				else
					{
					alertType = ruleAlertTypeElem.getText();
					}
				rule.setAlertTypeCode(alertType);
				}

			// set multiOrg
			String multiOrgKeyName = ruleElem.attributeValue("multiOrgName");
			if (multiOrgKeyName == null)
				{
				multiOrgKeyName = "";
				}
			// An empty node name is shown as "none" in the warning text.
			String multiOrgDisplayInfo = multiOrgKeyName.equals("") ? "none" : multiOrgKeyName;

			// Only nodes that passed the check are cached, so names that failed are looked up and
			// checked again for each rule.
			MultiOrgNode node = (MultiOrgNode) this.multiOrgMap.get(multiOrgKeyName);
			Set<String> legalMultiOrgNodeKeys = null;
			List<MultiOrgNode> legalMultiOrgNodes = null;
			if (node == null)
				{
				node = this.rulesService.getNode(multiOrgKeyName);
				if (legalMultiOrgNodeKeys == null)
					{
					legalMultiOrgNodeKeys = new HashSet<String>();
					// The nodes the working business unit user may use; their trimmed keys decide
					// whether the named node is accepted.
					legalMultiOrgNodes = RuleRepositoryServiceImpl.this._multiOrgService.getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);
					for (MultiOrgNode n : legalMultiOrgNodes)
						{
						legalMultiOrgNodeKeys.add(n.getKey().trim());
						}
					}
				if ((node == null) || !legalMultiOrgNodeKeys.contains(node.getKey().trim()))
					{
					// fall back to the first node the user may work with
					node = legalMultiOrgNodes.get(0);
					String msg = msgs.getMessage("rules.import.bad.multiorg.fmt.txt", node.getName().trim(), multiOrgDisplayInfo.trim());
					warnings.add(msg);
					if (RuleRepositoryServiceImpl.this._isDebug)
						{
						RuleRepositoryServiceImpl.this.log.warn(msg + " for rule " + ruleName);
						}
					}
				else
					{
					// a "good" node - put in cache
					this.multiOrgMap.put(multiOrgKeyName, node);
					}
				}
			rule.setMultiOrgNodeId(node.getId());

			// Need to process the component fields

			List<Element> componentElemList = ruleElem.elements("component");
			List<Component> componentList = new ArrayList<Component>();
			Iterator<Element> componentElemIter = componentElemList.iterator();
			while (componentElemIter.hasNext())
				{
				Element componentElem = componentElemIter.next();

				// Each component is resolved from its field and value attributes; pairs that
				// cannot be resolved are skipped with a warning.
				Component comp = RuleRepositoryServiceImpl.this.getComponent(componentElem.attributeValue("componentField"), componentElem.attributeValue("componentValue"));
				if (comp == null)
					{
					String msg = msgs.getMessage("rules.import.bad.component.fmt.txt", componentElem.attributeValue("componentField"), 
							componentElem.attributeValue("componentValue"));
					warnings.add(msg);
					if (RuleRepositoryServiceImpl.this._isDebug)
						{
						RuleRepositoryServiceImpl.this.log.warn(msg + " for rule " + ruleName);
						}
					}
				else
					{
					componentList.add(comp);
					}
				}

			if (componentList.size() == 0)
				{
				// A rule with no usable components gets smh_tran_type TRX by default.
				Component comp = RuleRepositoryServiceImpl.this.getComponent("smh_tran_type", "TRX");
				componentList.add(comp);

				String msg = msgs.getMessage("rules.import.assumed.component.fmt.txt", "smh_tran_type", "TRX");
				warnings.add(msg);
				if (RuleRepositoryServiceImpl.this._isDebug)
					{
					RuleRepositoryServiceImpl.this.log.warn(msg + " for rule " + ruleName);
					}
				}

			// add the components required by the imported ones
			List componentsAdded = RuleRepositoryServiceImpl.this.getRequisiteComponents(componentList);
			componentList.addAll(componentsAdded);

			// When importing rules from other releases add the missing fields.
			if (!(this.rulesService.getMessageApiVersion().equals(importedExportVersion)))
				{
				List missingComponents = getMissingComponents(componentList);
				componentList.addAll(missingComponents);
				}

			// Removes components added more than once by the steps above; the order that follows
			// is the HashSet's, not the document's.
			componentList = removeDuplicateComponents(componentList);
			addTransactionDefinition(rule, componentList, exportedBaseRuleId, exportedBaseRuleVersion, warnings, msgs);

			// code
			Element ruleCodeElem = ruleElem.element("code");
			// The code element is required, since its text is read directly.
			String ruleCode = ruleCodeElem.getText();

			// Any deleted or renamed fields in the exported rule
			// contribute the code that is saved as the new rule.
			// But this situation can only occur if the import
			// system is different from that of the export system.
			if (!(this.rulesService.getMessageApiVersion().equals(importedExportVersion)))
				ruleCode = updateDeletedRenamedFields(ruleElem, warnings, impWarnCount, msgs, ruleName);

			// Warnings gathered so far are written at the head of the code, so they are also
			// scanned by the hasRuleFired rewrite and the compile step in importRules.
			rule.setCode(getFormattedWarnings(warnings, ruleName) + ruleCode);

			String importNote = "Imported";
			// Each imported rule gets an "Imported" note from the current user.
			RuleRepositoryServiceImpl.this.noteHelper.addNote(rule, null, 1, RuleRepositoryServiceImpl.this.getUser(), importNote);
			}

		/**
		 * @param componentList
		 * @return a new list containing only unique Components
		 */
		private List<Component> removeDuplicateComponents(List<Component> componentList)
			{
			// Duplicates are judged by Component's equals and hashCode; a new list is returned and
			// the argument is not changed.
			Set<Component> compSet = new HashSet<Component>();
			compSet.addAll(componentList);
			return new ArrayList<Component>(compSet);
			}

		}
	}
