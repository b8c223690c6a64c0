/*
 * Gathers the outcome of a whole import: a rejected version, renamed multi-org nodes, and one
 * result per variable and per rule. Each add method stores its argument. When debug logging was
 * enabled at construction, it also logs that argument's messages in the default locale right away.
 * getMessages then sorts the stored lists in place and flattens them into one list in a fixed
 * order: version error, multi-org renames, variables, rules.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.ResourceEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RuleImportStatus {

    private final Log log = LogFactory.getLog(getClass().getName());

    /**
     * Read once at construction, so a later change of log level does not change what this instance
     * logs.
     */
    private final boolean _isDebug = log.isDebugEnabled();

    /**
     * Used only in the debug progress prefix of addRuleImportMessage. If setNumberRulesImporting
     * is not called first, the total shows as 0.
     */
    private int nRules;
    /**
     * A non-null value marks the import as rejected, and getMessages puts its message ahead of all
     * others.
     */
    String unsupportedVersion;
    public List<ResourceEntry> migratedMultiOrgNodes;
    public List<RuleImportResult> ruleImportResults;
    public List<VariableImportResult> variableImportResults;

    public RuleImportStatus() {
        migratedMultiOrgNodes = new ArrayList<ResourceEntry>();
        ruleImportResults = new ArrayList<RuleImportResult>();
        variableImportResults = new ArrayList<VariableImportResult>();
    }

    public void setNumberRulesImporting(int nRules) {
        this.nRules = nRules;
        if (_isDebug) {
            log.debug("Importing " + nRules + " rules:");
        }
    }

    public void errorUnsupportedVersion(String version) {
        this.unsupportedVersion = version;
        if (_isDebug) {
            // The first argument is always the fixed text 3.0, and the second is the version that
            // was found.
            ResourceEntry r = new ResourceEntry("rules.import.invalid.rule.version.fmt.txt", new String[]{"3.0", unsupportedVersion});
            log.debug(r.getValue());
        }
    }

    public void noteMigratedMultiOrg(String originalNode, String newNode, String name) {
        ResourceEntry r = new ResourceEntry("rules.import.converted.multiorg.name.fmt.txt", new String[]{originalNode, newNode, name});
        migratedMultiOrgNodes.add(r);

        if (_isDebug) {
            log.debug(r.getValue());
        }
    }

    public void addVariableImportMessage(VariableImportResult variableImportResult) {
        variableImportResults.add(variableImportResult);
        if (_isDebug) {
            List<ItemImportMessage> messages = variableImportResult.getItemImportMessage(Locale.getDefault());
            for (ItemImportMessage message : messages) {
                log.debug(message.toString());
            }
        }
    }

    public void addRuleImportMessage(RuleImportResult ruleImportResult) {
        ruleImportResults.add(ruleImportResult);
        if (_isDebug) {
            // Passes no cache, so the rule type description is translated again for each logged
            // message.
            List<ItemImportMessage> messages = ruleImportResult.getItemImportMessage(Locale.getDefault(), null);
            for (ItemImportMessage message : messages) {
                // The prefix shows progress: the fourth rule of 10 logs as [4/10].
                log.debug("[" + ruleImportResults.size() + "/" + nRules + "] " + message.toString());
            }
        }
    }

    /**
     * This method will return all of the import messages in user visible format in the specified locale.
     *
     * @param locale
     * @return
     */
    public List<ItemImportMessage> getMessages(Locale locale) {
        List<ItemImportMessage> importMessages = new ArrayList<ItemImportMessage>();

        // Sorts the stored list itself by the first argument, the original node name. Entries made
        // by noteMigratedMultiOrg always carry three arguments, so index 0 is present for them.
        Collections.sort(migratedMultiOrgNodes, new Comparator() {
            public int compare(Object o1, Object o2) {
                ResourceEntry r1 = (ResourceEntry) o1, r2 = (ResourceEntry) o2;
                String[] args1 = r1.getArgs(), args2 = r2.getArgs();

                //Compare on the original node;
                String node1 = args1[0], node2 = args2[0];
                return node1.compareTo(node2);
            }
        });
        if (this.unsupportedVersion != null) {
            // Version and multi-org rows set only the message, leaving name and type null and both
            // counts at 0.
            ItemImportMessage m = new ItemImportMessage();
            m.message = new ResourceEntry("rules.import.invalid.rule.version.fmt.txt", new String[]{"3.0", this.unsupportedVersion}).getValue(locale);
            importMessages.add(m);
        }
        for (ResourceEntry r : migratedMultiOrgNodes) {
            ItemImportMessage m = new ItemImportMessage();
            m.message = r.getValue(locale);
            importMessages.add(m);
        }

        // Variables follow their own natural order and are listed before all rules.
        Collections.sort(variableImportResults);
        for (VariableImportResult v : variableImportResults) {
            List<ItemImportMessage> messages = v.getItemImportMessage(locale);
            importMessages.addAll(messages);
        }
        /*
         *   One map is shared across all rules so that each rule type description is translated only once.
         */
        Map<String, String> ruleTypes = new HashMap<String, String>();
        Collections.sort(ruleImportResults);
        for (RuleImportResult ruleImportResult : ruleImportResults) {
            List<ItemImportMessage> messages = ruleImportResult.getItemImportMessage(locale, ruleTypes);
            importMessages.addAll(messages);
        }
        return importMessages;

    }
}
