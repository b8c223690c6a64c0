/*
 * Imports rule definitions from a dom4j XML document and turns each exported rule into a new saved
 * rule item through the inner RuleBuilder. importRules checks the document's rule format version
 * and calls importRule once per Rule element. importRule creates the rule and reads its type,
 * queue, dependencies, execution order and guided expressions, then hands the rest to a
 * version-specific method. After all rules exist, importRules rewrites hasRuleFired references
 * from exported base rule ids to the new ids, syntax-checks and saves each rule, and collects
 * per-rule import messages. The builder's maps hold state shared across these steps for one
 * document.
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
import com.ralnoro.finserv.creditfraud.rules.expression.ExpressionException;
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
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.util.MessageResources;
import org.dom4j.Document;
import org.dom4j.Element;

/**
 * This class is the service implementation for manipulating rule objects.
 */
public class RuleRepositoryServiceImpl extends RulesBaseServiceImpl implements RuleRepositoryService, SystemNoteCodes {

    private final Log log = LogFactory.getLog(getClass().getName());

    /**
     * Evaluated once when the service object is created, so a later change to the log level does
     * not switch the debug-only logging below on or off.
     */
    private final boolean _isDebug = log.isDebugEnabled();

    /**
     * Used by processV3RuleExportVersion to attach the "Imported" note to every rule it processes.
     */
    private NoteHelper noteHelper;

    /**
     * Holds the per-document lookup tables used while importing, keyed by the ids and names found
     * in the exported XML; importRules resets them at its start, so they only ever describe the
     * document currently being imported.
     */
    class RuleBuilder {

        /**
         * Exported ruleId attribute to the new RuleItemImpl created for it; both passes in
         * importRules iterate this map.
         */
        Map ruleMap = new HashMap();

        /**
         * Exported ruleId to the list of ruleId values from its dependency elements; only filled
         * for rules that list at least one.
         */
        Map ruleDependencyMap = new HashMap();

        /**
         * Exported baseRuleId to the new BaseRule, so several exported versions of one base rule
         * share a single new base rule, and hasRuleFired ids can be mapped to new ids.
         */
        Map baseRuleMap = new HashMap();

        /**
         * Multi-org name from the XML to a node already accepted as legal for the working business
         * unit, so later rules with the same name skip the lookup.
         */
        Map multiOrgMap = new HashMap();

        /**
         * Rule type name to RuleType, rebuilt from rulesService on each import.
         */
        Map ruleTypeMap = new HashMap();

        /**
         * Fetched from the application registry when the builder is constructed, not on each
         * import.
         */
        private RulesService rulesService = (RulesService) AppRegistryFactory
                .getAppRegistry().getBean("rulesService");

        /**
         * Returns the imported rules, each carrying its import messages; when the format version
         * is rejected no Rule element is read and the returned list is empty.
         */
        Collection importRules(Document ruleDoc,
                BusinessUnitItem workingBusinessUnitItem)
                throws ServiceException, OptimisticLockException {

            MessageResources msgsImport = MessageResources
                    .getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

            // A TreeSet keeps document-level warnings sorted and free of duplicates.
            Set globalWarnings = new TreeSet();

            // Clearing these maps prevents ids from an earlier document on the same builder from
            // matching ids in this one.
            ruleMap = new HashMap();
            ruleDependencyMap = new HashMap();
            baseRuleMap = new HashMap();
            multiOrgMap = new HashMap();

            Collection ruleTypes = rulesService.getRuleTypes();

            // Keyed by name; if two rule types share a name, the later one in the collection wins.
            ruleTypeMap = new HashMap();
            for (Iterator iter = ruleTypes.iterator(); iter.hasNext();) {
                RuleType ruleType = (RuleType) iter.next();
                ruleTypeMap.put(ruleType.getName(), ruleType);
            }

            Element ruleListElem = ruleDoc.getRootElement();

            List ruleElemList = ruleListElem.elements("Rule");

            String migrationRuleImportInd = rulesService
                    .getMigrationRuleImportInd();
            String ruleExportVersionImported = ruleListElem
                    .attributeValue("ruleExportVersion");

            // A missing or empty ruleExportVersion attribute is treated as version "0", the
            // pre-versioned format.
            if (ruleExportVersionImported == null
                    || ruleExportVersionImported.equals("")) {
                ruleExportVersionImported = "0";
            }

            // Accepted only when the version is "3.0", or when it is "0" and the migration
            // indicator is "1"; for example "2.5" is always rejected and "0" is rejected when the
            // indicator is anything but "1".
            if (!(ruleExportVersionImported
                    .equals("3.0") || (ruleExportVersionImported
                    .equals("0") && migrationRuleImportInd.equals("1")))) {
                // The rejection is recorded as a warning and logged, and the loop over Rule
                // elements is skipped.
                String msg = msgsImport
                        .getMessage("rules.import.invalid.rule.version.txt")
                        + " "
                        + "The rule format version for this software release is "
                        + "3.0"
                        + ", but the imported file has "
                        + "rule format version " + ruleExportVersionImported;
                globalWarnings.add(msg);
                log.warn(msg);
            } else {

                // Each Rule element is turned into a new rule here; hasRuleFired references are
                // not fixed yet because a rule may refer to a base rule that appears later in the
                // document.
                Iterator ruleElemIter = ruleElemList.iterator();
                while (ruleElemIter.hasNext()) {
                    Element ruleElem = (Element) ruleElemIter.next();
                    importRule(ruleElem, ruleExportVersionImported,
                            workingBusinessUnitItem);

                } // end loop over exported rules

            } // end if branch where imported and supported rule versions match

            // get expression items from rule code that have hasRuleFired() in expression

            Pattern pattern = Pattern.compile(
                    "hasRuleFired\\s*\\(\\s*[#]?[a|v|q]?[0]*([0-9]+)\\s*\\)?",
                    java.util.regex.Pattern.CASE_INSENSITIVE);

            // The pattern matches hasRuleFired, an optional '#', an optional single character from
            // the class [a|v|q], leading zeros and the digits captured as group 1,
            // case-insensitive; for "hasRuleFired(#0012)" group 1 is "12". This pass replaces each
            // captured exported base rule id with the id of the new base rule.
            Iterator ruleKeyIter = ruleMap.keySet().iterator();
            while (ruleKeyIter.hasNext()) {
                String exportedRuleId = (String) ruleKeyIter.next();
                RuleItemImpl rule = (RuleItemImpl) ruleMap.get(exportedRuleId);
                String code = rule.getCode();
                // Rules with empty or blank code keep their dependencies as addRule and importRule
                // left them.
                if (!StringUtil.isEmptyIgnoreSpace(code)) {
                    Matcher m = pattern.matcher(code);

                    List hasFiredList = new ArrayList();
                    // All matches are collected before any rewriting, because the rewrite changes
                    // the code string and would upset a matcher still running over it.
                    while (m.find()) {
                        String matchText = m.group();
                        String baseRuleIdGroup = m.group(1);
                        String[] matchPair = { matchText, baseRuleIdGroup };
                        hasFiredList.add(matchPair);
                    }

                    /* fix up base rule ids for hasRuleFired in exported rules */
                    Set dependencies = new HashSet();
                    int searchFrom = 0;
                    Iterator hasFiredIter = hasFiredList.iterator();
                    while (hasFiredIter.hasNext()) {
                        String[] hasFiredMatch = (String[]) hasFiredIter
                                .next();
                        String hasFiredStr = hasFiredMatch[0];
                        String hasFiredBaseRuleId = hasFiredMatch[1];

                        // Ids not found here refer to base rules that were not in the imported
                        // document; their text stays as is and adds no dependency.
                        BaseRuleImpl baseRule = (BaseRuleImpl) baseRuleMap
                                .get(hasFiredBaseRuleId);
                        if (baseRule != null) {
                            // Builds the replacement text; with match "hasRuleFired(#12)" and new
                            // base rule id 305 it becomes "hasRuleFired(#305)".
                            String modifiedHasFiredStr = hasFiredStr
                                    .replaceFirst(hasFiredMatch[1],
                                            baseRule.getId().toString());
                            // The matched text is used as a regular expression in the replaceFirst
                            // below, so its parentheses are escaped to match literally.
                            hasFiredStr = hasFiredStr
                                    .replaceAll("\\(", "\\\\(");
                            hasFiredStr = hasFiredStr
                                    .replaceAll("\\)", "\\\\)");

                            // Searching from searchFrom, and advancing it past each replacement,
                            // makes repeated identical matches replace successive occurrences
                            // instead of the first one each time.
                            int start = code.indexOf(hasFiredMatch[0], searchFrom);
                            code = code.substring(0, start)
                                    + code.substring(start).replaceFirst(
                                            hasFiredStr, modifiedHasFiredStr);
                            searchFrom = start + modifiedHasFiredStr.length();
                            // Dependencies are recorded as '#' plus the new base rule id; the set
                            // drops repeats when one rule is referenced several times.
                            dependencies.add("#" + baseRule.getId());

                            // Logged at info level but only when debug logging was enabled at
                            // construction.
                            if (_isDebug) {
                                log.info("Old baseRuleId=" + exportedRuleId
                                        + " has preReq=" + hasFiredBaseRuleId
                                        + ", new baseRuleId="
                                        + rule.getBaseRuleId()
                                        + " has preReq=" + baseRule.getId());
                            }
                        }
                    }

                    rule.setCode(code);
                    // Replaces the rule's dependencies with those found in its code.
                    rule.setRuleDependenciesFromIds(new ArrayList(dependencies));

                }
            }

            /* Now check each exported rule and import it */

            List importedRules = new ArrayList();

            // Second pass: every rule now has final code, so each is checked and saved; order
            // follows the HashMap, not the document.
            Iterator importIter = ruleMap.keySet().iterator();
            while (importIter.hasNext()) {
                RuleItemImpl rule = (RuleItemImpl) ruleMap.get(importIter
                        .next());

                Set importMessages = rule.getImportMessages();
                // Document-level warnings are copied onto each rule so callers see them per rule.
                importMessages.addAll(globalWarnings);

                // check the rule for syntax errors
                RuleSyntaxChecker checker = null;
                try {
                    // The checker reads the rule's code and yields error and warning counts plus
                    // the variables, lookup lists and template texts the code uses.
                    checker = new RuleSyntaxChecker(rule, false);
                    checker.setCheckoutUser(rule.getCheckoutUser());
                    checker.check();

                    int errCnt = checker.getErrorCount();
                    int wngCnt = checker.getWarningCount();
                    // Picks one summary message by which counts are non-zero; for example 2 errors
                    // and 0 warnings uses the errors-only format with 2, while 2 and 1 uses the
                    // combined format.
                    if (errCnt > 0 || wngCnt > 0) {
                        String msg;
                        if (errCnt > 0 && wngCnt == 0) {
                            msg = msgsImport
                                    .getMessage(
                                            "rules.import.compile.errors.fmt.txt",
                                            new Integer(errCnt));
                        } else if (errCnt == 0 && wngCnt > 0) {
                            msg = msgsImport
                                    .getMessage(
                                            "rules.import.compile.warnings.fmt.txt",
                                            new Integer(wngCnt));
                        } else {
                            msg = msgsImport
                                    .getMessage(
                                            "rules.import.compile.errors.warnings.fmt.txt",
                                            new Integer(errCnt), new Integer(
                                                    wngCnt));
                        }
                        rule.addImportMessage(msg);

                        if (_isDebug) {
                            log.info(msg);

                            String[] errMsgs = checker.getErrorMessages();
                            for (int i = 0; i < errMsgs.length; i++) {
                                log.info("Syntax error importing rule "
                                        + rule.getBaseRuleId() + '.'
                                        + rule.getVersion() + ": " + errMsgs[i]);
                            }

                        } // end if in debug mode

                    } // end if there were errors or warnings

                    /*
                     * Record the checker results on the rule and save it.
                     */
                    String usedVariableIds = StringUtils.join(
                            checker.getUsedVariableIds(), " ");
                    String changedVariableIds = StringUtils.join(
                            checker.getChangedVariableIds(), " ");
                    // Used and changed variable ids are stored as single space-separated strings.
                    rule.setUsedAndChangedVariables(usedVariableIds,
                            changedVariableIds);

                    rule.setUsedLookupLists(checker.getLookupListUsed());
                    rule.setActionExitRules((checker.hasExitRemainingRules()) ? Boolean.TRUE
                            : Boolean.FALSE);
                    rule.setTemplateTexts(checker.getTemplateTexts());
                    rule.setChecker(checker);

                    // The rule is saved even when the checker reported errors; an
                    // OptimisticLockException from this block is caught and ignored, and the rule
                    // still goes into the result list.
                    saveItem(rule);

                } catch (OptimisticLockException ole) {
                    // ignored for newly imported rules
                }

                Set importMsgs = rule.getImportMessages();
                // A success message is added only when no warning, error or document-level message
                // was recorded for the rule.
                if (importMsgs.size() == 0) {
                    importMsgs.add(msgsImport
                            .getMessage("rules.import.successful.txt"));
                }

                importedRules.add(rule);

            } // end loop over imported rules

            return importedRules;
        }

        /**
         * Creates one new rule from a Rule element and registers it in ruleMap and baseRuleMap;
         * every warning raised here or in the version-specific methods ends up in the rule's
         * import messages.
         */
        private void importRule(Element ruleElem,
                String ruleExportVersionImported,
                BusinessUnitItem workingBusinessUnitItem)
                throws ServiceException, OptimisticLockException {

            MessageResources msgs = MessageResources
                    .getMessageResources("com.ralnoro.finserv.application-resources-creditfraud");

            List<String> warnings = new ArrayList<String>();

            // Local warning counter, incremented alongside each warning added in this method.
            Integer impWarnCount = 0;

            String exportedBaseRuleId = ruleElem.attributeValue("baseRuleId");

            String exportedBaseRuleVersion = ruleElem.attributeValue("version");

            String exportedRuleId = ruleElem.attributeValue("ruleId");

            String ruleTypeName = ruleElem.attributeValue("type");

            // The first rule seen for an exported baseRuleId creates the new base rule; later
            // versions of it reuse that one.
            BaseRule baseRule = (BaseRule) baseRuleMap.get(exportedBaseRuleId);
            if (baseRule == null) {
                baseRule = addBaseRule();
                baseRuleMap.put(exportedBaseRuleId, baseRule);
            }

            Element ruleNameElem = ruleElem.element("name");
            String ruleName = ruleNameElem.getText();

            // On a tenant install only authorization rules are imported;
            // any other rule type is imported as an authorization rule.
            if (_multiOrgService.getIsTenantInstall()
                    && !ruleTypeName.startsWith("Authorization")) {
                String msg = msgs.getMessage(
                        "rules.import.invalid.rule.type.fmt.txt", ruleTypeName);
                warnings.add(msg);
                if (_isDebug) {
                    log.warn(msg + " for rule " + ruleName);
                }
                impWarnCount++;

                // The forced type also drives the later checks, so such a rule gets the
                // Authorization alert and queue handling.
                ruleTypeName = "Authorization";
            }

            // Yields null when the exported type name is not a known rule type.
            RuleType ruleType = (RuleType) ruleTypeMap.get(ruleTypeName);

            String importInd = "1";

            Integer transactionTypeId = 1;
            // Every imported rule is created with import indicator "1" and transaction type id 1.
            RuleItemImpl rule = (RuleItemImpl) addRule(ruleName, baseRule,
                    ruleType, importInd, workingBusinessUnitItem,
                    transactionTypeId);
            // A repeated exported ruleId replaces the earlier entry, so only the last rule with
            // that id is checked, saved and returned.
            ruleMap.put(exportedRuleId, rule);

            rule.setName(ruleName);

            Element ruleDescElem = ruleElem.element("desc");
            String ruleDesc = ruleDescElem.getText();
            rule.setDescription(ruleDesc);

            // Only Queue and Authorization types carry an alert reason and queue.
            if (ruleTypeName.startsWith("Queue")
                    || ruleTypeName.startsWith("Authorization")) {
                Element ruleAlertReasonElem = ruleElem.element("alertReason");
                String alertReason = ruleAlertReasonElem.getText();
                rule.setAlertReason(alertReason);

                String queueName = ruleElem.attributeValue("queue");

                if (!StringUtil.isEmpty(queueName)) {
                    // The queue is looked up by its trimmed name; no match leaves the rule without
                    // a queue id and adds a warning.
                    Map queue = rulesService.getQueueByName(queueName.trim());
                    if (queue == null) {
                        String msg = msgs.getMessage(
                                "rules.import.unrecog.queue.fmt.txt", queueName);
                        warnings.add(msg);
                        if (_isDebug) {
                            log.warn(msg + " for rule " + ruleName);
                        }
                        impWarnCount++;
                    } else {
                        // The QUEUE_ID value is converted through its string form, so any numeric
                        // type returned works.
                        rule.setQueueId(new Integer(queue.get("QUEUE_ID")
                                .toString()));
                    }
                } else {
                    // A missing queue is a warning only for Queue types; Authorization rules may
                    // have none.
                    if (ruleTypeName.startsWith("Queue")
                            && StringUtil.isEmpty(queueName)) {
                        String msg = msgs
                                .getMessage("rules.import.no.identified.queue.txt");
                        warnings.add(msg);
                        if (_isDebug) {
                            log.warn(msg + " for rule " + ruleName);
                        }
                        impWarnCount++;
                    }
                }

            } // end if rule type is Queue or Authorization

            /*
             * collect the exported rule ids listed as dependencies of this rule
             */

            List dependencyElemList = ruleElem.elements("dependency");
            List dependencyList = new ArrayList();
            Iterator depIter = dependencyElemList.iterator();
            while (depIter.hasNext()) {
                Element dependencyElem = (Element) depIter.next();
                String dependentRuleId = dependencyElem
                        .attributeValue("ruleId");
                dependencyList.add(dependentRuleId);

            }
            // Rules with no dependency elements get no entry in ruleDependencyMap.
            if (dependencyList.size() > 0) {
                ruleDependencyMap.put(exportedRuleId, dependencyList);
            }

            // save the execution order type (or default to main rule exec order
            // type of zero meaning just added to the end of the main rules
            // execution order
            String ruleExecutionType = ruleElem
                    .attributeValue("executionOrderType");
            // Blank or missing executionOrderType defaults to 0, the main execution order, with a
            // warning.
            if (StringUtil.isEmptyIgnoreSpace(ruleExecutionType)) {
                rule.setExecutionOrderType(new Integer(0));
                String msg = msgs
                        .getMessage("rules.import.assumed.main.order.txt");
                warnings.add(msg);
                if (_isDebug) {
                    log.warn(msg + " for rule " + ruleName);
                }
                impWarnCount++;
            } else {
                rule.setExecutionOrderType(new Integer(ruleExecutionType));
            }
            // A priority is read only for non-main order types; if the attribute is absent, new
            // Integer(null) throws NumberFormatException.
            if (rule.getExecutionOrderType().intValue() != 0) {
                String ruleExecutionOrderPriority = ruleElem
                        .attributeValue("executionOrderPriority");
                rule.setExecutionOrderPriority(new Integer(
                        ruleExecutionOrderPriority));
            }

            // Imported rule is a guided rule
            String guidedRuleType = ruleElem.attributeValue("guidedRuleType");
            // Only the value "1" marks a guided rule; its JSON expressions are set only when the
            // expressions element has non-blank text.
            if (!StringUtil.isEmptyIgnoreSpace(guidedRuleType)
                    && "1".equals(guidedRuleType)) {
                rule.setGuidedRule(true);
                Element guidedRuleExpressionElem = ruleElem
                        .element("expressions");
                if (guidedRuleExpressionElem != null) {
                    String guidedRuleExpession = guidedRuleExpressionElem
                            .getText();
                    if (!StringUtil.isEmptyIgnoreSpace(guidedRuleExpession)) {
                        try {
                            rule.setExpressionJson(guidedRuleExpession);
                        } catch (ExpressionException e) {
                            // Wrapping in ServiceException stops the whole document import, since
                            // importRules does not catch it.
                            throw new ServiceException(
                                    e.getLocalizedMessage(), e);
                        }
                    }
                }
            }

            // Migration of rules exported without a rule format version
            if (ruleExportVersionImported.equals("0")) {

                // Version "0" files are handled by the migration path, and the rule is always
                // flagged with the assumed-migration warning afterwards.
                processV2XRuleExportVersion(ruleElem, msgs, warnings, rule,
                        ruleName, impWarnCount, exportedBaseRuleId,
                        exportedBaseRuleVersion, ruleTypeName);

                String msg = msgs
                        .getMessage("rules.import.assumed.migrate.old.rules.txt");
                warnings.add(msg);
                if (_isDebug) {
                    log.warn(msg + " for rule " + ruleName);
                }

            } else {
                // All other accepted files, that is version "3.0", take this path.
                processV3RuleExportVersion(ruleElem, msgs, warnings,
                        impWarnCount, rule, ruleName, ruleTypeName,
                        ruleExportVersionImported, exportedBaseRuleId,
                        exportedBaseRuleVersion);
            }

            // Appends all warnings from this rule, including those from the version-specific
            // method, to its import messages.
            rule.getImportMessages().addAll(warnings);
        }

        /**
         * Handles the "3.0" format: sets alert type and multi-org node, builds the component set
         * and transaction definition, rewrites and annotates the code, and adds an import note;
         * the warnings list it receives already holds those raised by importRule.
         */
        private void processV3RuleExportVersion(Element ruleElem,
                MessageResources msgs, List<String> warnings, Integer impWarnCount,
                RuleItemImpl rule, String ruleName, String ruleTypeName,
                String importedExportVersion, String exportedBaseRuleId,
                String exportedBaseRuleVersion) throws ServiceException,
                OptimisticLockException {

            if (ruleTypeName.startsWith("Queue")
                    || ruleTypeName.startsWith("Authorization")) {
                String alertType;
                Element ruleAlertTypeElem = ruleElem.element("alertType");
                if (ruleAlertTypeElem == null) {
                    // A missing alertType element leaves a single space as the alert type code,
                    // with a warning.
                    alertType = " ";
                    String msg = msgs
                            .getMessage("rules.import.missing.alert.type.txt");
                    warnings.add(msg);
                    if (_isDebug) {
                        log.warn(msg + " for rule " + ruleName);
                    }
                } else {
                    alertType = ruleAlertTypeElem.getText();
                }
                rule.setAlertTypeCode(alertType);
            }

            String multiOrgKeyName = ruleElem.attributeValue("multiOrgName");
            // A missing multiOrgName is treated as the empty name; "none" is only used to show it
            // in the warning.
            if (multiOrgKeyName == null) {
                multiOrgKeyName = "";
            }
            String multiOrgDisplayInfo = (multiOrgKeyName.equals("")) ? "none"
                    : multiOrgKeyName;

            // Cache lookup first; only names already accepted as legal are stored here.
            MultiOrgNode node = (MultiOrgNode) multiOrgMap.get(multiOrgKeyName);

            Set legalMultiOrgNodeKeys = null;
            List legalMultiOrgNodes = null;
            // On a miss the named node is fetched and the set of node keys legal for the working
            // business unit user is built, comparing trimmed keys.
            if (node == null) {
                node = rulesService.getNode(multiOrgKeyName);
                if (legalMultiOrgNodeKeys == null) {
                    legalMultiOrgNodeKeys = new HashSet();

                    legalMultiOrgNodes = _multiOrgService
                            .getMultiOrgNodeList(MultiOrgService.MultiOrgFilter.WORKING_BU_USER_FILTER);

                    for (Iterator nIter = legalMultiOrgNodes.iterator(); nIter
                            .hasNext();) {
                        MultiOrgNode n = (MultiOrgNode) nIter.next();
                        legalMultiOrgNodeKeys.add(n.getKey().trim());
                    }

                }
                // A node is kept only when it exists and its trimmed key is among the legal keys;
                // then it is cached for later rules with the same name.
                if (node != null
                        && legalMultiOrgNodeKeys.contains(node.getKey().trim())) {
                    // multi org is presumed to be a legal one for the working
                    // user/bu.
                    multiOrgMap.put(multiOrgKeyName, node);
                } else {
                    // fall back to the first multi org node legal for the
                    // working user/bu
                    node = (MultiOrgNode) legalMultiOrgNodes.get(0);
                    // The fallback node is not cached, so each rule naming the same rejected node
                    // repeats the lookup and gets its own warning.
                    String msg = msgs.getMessage(
                            "rules.import.bad.multiorg.fmt.txt",
                            node.getName().trim(), multiOrgDisplayInfo.trim());
                    warnings.add(msg);
                    if (_isDebug) {
                        log.warn(msg + " for rule " + ruleName);
                    }
                }
            }
            // Every path above leaves node set, either to the legal named node or to the fallback.
            rule.setMultiOrgNodeId(node.getId());

            List componentElemList = ruleElem.elements("component");
            List<Component> componentList = new ArrayList<Component>();
            for (Iterator it = componentElemList.iterator(); it.hasNext();) {
                Element componentElem = (Element) it.next();
                Component comp = getComponent(
                        componentElem.attributeValue("componentField"),
                        componentElem.attributeValue("componentValue"));
                // Components that cannot be resolved are dropped with a warning naming their field
                // and value.
                if (comp == null) {
                    String msg = msgs.getMessage(
                            "rules.import.bad.component.fmt.txt",
                            componentElem.attributeValue("componentField"),
                            componentElem.attributeValue("componentValue"));
                    warnings.add(msg);
                    if (_isDebug) {
                        log.warn(msg + " for rule " + ruleName);
                    }
                } else {
                    componentList.add(comp);
                }
            }

            // With no usable components, the rule gets the smh_tran_type/TRX component and a
            // warning.
            if (componentList.size() == 0) {
                Component comp = getComponent("smh_tran_type", "TRX");
                componentList.add(comp);
                String msg = msgs.getMessage(
                        "rules.import.assumed.component.fmt.txt",
                        "smh_tran_type", "TRX");
                warnings.add(msg);
                if (_isDebug) {
                    log.warn(msg + " for rule " + ruleName);
                }
            }

            // Adds components required by those chosen, and, when the current message API version
            // differs from the file's export version, components reported missing; duplicates are
            // then removed before the transaction definition is built.
            componentList.addAll(getRequisiteComponents(componentList));
            // If the message api is different than the imported api

            if (!rulesService.getMessageApiVersion().equals(importedExportVersion)) {
                componentList.addAll(getMissingComponents(componentList));
            }
            componentList = removeDuplicateComponents(componentList);

            addTransactionDefinition(rule, componentList, exportedBaseRuleId,
                    exportedBaseRuleVersion, warnings, msgs);

            Element ruleCodeElem = ruleElem.element("code");
            String ruleCode = ruleCodeElem.getText();
            // When API versions differ, the code is rebuilt from the element by
            // updateDeletedRenamedFields, replacing the text read just above.
            if (!rulesService.getMessageApiVersion().equals(importedExportVersion)) {
                ruleCode = updateDeletedRenamedFields(ruleElem, warnings,
                        impWarnCount, msgs, ruleName);
            }
            // Prepend the import warnings to the rule code
            // so they are easily visible.
            String troubles = getFormattedWarnings(warnings, ruleName);
            // The formatted warnings become part of the saved code, so the hasRuleFired rewrite
            // and syntax check in importRules run over them too.
            ruleCode = troubles + ruleCode;
            rule.setCode(ruleCode);

            String importNote = "Imported";
            // Each rule processed here gets an "Imported" note recorded under the current user.
            noteHelper.addNote(rule, null, 1, getUser(),
                    importNote);
        }
    }

}
