/*
 * Gathers the outcome of importing rules and variables: counts announced before the import, one
 * result object per rule and per variable, a rejected version string, and notes on renamed
 * multi-org nodes. Callers set the counts, then create and add a result for each item, and finally
 * call createMessages with a locale so every stored result builds its text. Jackson writes the
 * object as JSON in a fixed key order and omits the counts and migration notes. Debug logging runs
 * only when debug was enabled when the instance was built.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

/**
 * Instances of this class represent the results of importing a set of rules and variables.
 */
@JsonAutoDetect
@JsonPropertyOrder(value={"version", "unsupportedVersion", "ruleImportedResults", "variableImportedResults"})

public class RuleImportStatus {
    
    private final Log log = LogFactory.getLog(this.getClass().getName());
    // The debug flag is read once at construction, so a later change of log level does not reach
    // an existing instance.
    private final boolean _isDebug = log.isDebugEnabled();
    
    ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
    // The schema version is written under the JSON key "version", first in the declared property
    // order.
    @JsonProperty("version")
    private int restSchemaVersion = 1;
    @JsonIgnore
    public int nRules;
    @JsonIgnore
    public int nVariables;
    private int currentRule;
    private String unsupportedVersion;
    // Migration notes stay in memory for the caller and are never written into the JSON.
    @JsonIgnore
    private List<ResourceEntry> migratedMultiOrgNodes = new ArrayList<ResourceEntry>();
    
    private List<RuleImportResult> ruleImportedResults = new ArrayList<RuleImportResult>();
    private List<VariableImportResult> variableImportedResults = new ArrayList<VariableImportResult>();
    
    public List<RuleImportResult> getRuleImportedResults() {
        return this.ruleImportedResults;
    }
    
    public List<VariableImportResult> getVariableImportedResults() {
        return this.variableImportedResults;
    }
    
    public String getUnsupportedVersion() {
        return this.unsupportedVersion;
    }
    
    public void setUnsupportedVersion(String version) {
        this.unsupportedVersion = version;
    }
    
    public List<ResourceEntry> getMigratedMultiOrgNodes() {
        return this.migratedMultiOrgNodes;
    }
    
    public void setMigratedMultiOrgNodes(List<ResourceEntry> migratedMultiOrgNodes) {
        this.migratedMultiOrgNodes = migratedMultiOrgNodes;
    }
    
    // The count is used only as the denominator of the per-rule debug progress line and is not
    // serialized.
    public void setNumberRulesImporting(int nRules) {
        this.nRules = nRules;
        if (this._isDebug)
            log.debug("Importing " + nRules + " rules:");
    }
    
    public void setNumberVariablesImporting(int nVariables) {
        this.nVariables = nVariables;
        if (this._isDebug)
            log.debug("Importing " + nVariables + " variables:");
    }
    
    public void errorUnsupportedVersion(String version) {
        this.unsupportedVersion = version;
        if (this._isDebug) {
            // The version is stored even when debug is off; the formatted message, which takes
            // "3.0" and the rejected version as arguments, is built only for the debug log.
            ResourceEntry r = new ResourceEntry("rules.import.invalid.rule.version.fmt.txt", new String[] {"3.0", unsupportedVersion});
            log.debug(this.resourceBundleUtil.getString(r));
        }
    }
    
    public void noteMigratedMultiOrg(String originalNode, String newNode, String name) {
        // The entry keeps the message key and its three arguments rather than text, so it can be
        // rendered later; it is recorded whether or not debug is on.
        ResourceEntry r = new ResourceEntry("rules.import.converted.multiorg.name.fmt.txt", new String[] {originalNode, newNode, name});
        this.migratedMultiOrgNodes.add(r);
        if (this._isDebug)
            log.debug(this.resourceBundleUtil.getString(r));
    }
    
    public void addVariableImportResult(VariableImportResult variableImportResult) {
        this.variableImportedResults.add(variableImportResult);
        variableImportResult.added(); // the variable was added to the ruleSet
    }
    
    public void addRuleImportResult(RuleImportResult ruleImportResult) {
        this.ruleImportedResults.add(ruleImportResult);
    }
    
    // This reaches only results already added to the lists, so it belongs after the last add call.
    public void createMessages(Locale locale) {
        for (RuleImportResult ruleImportResult : getRuleImportedResults()) {
            ruleImportResult.createMessages(locale);
        }
        for (VariableImportResult variableImportResult : getVariableImportedResults()) {
            variableImportResult.createMessages(locale);
        }
    }
    
    public VariableImportResult createVariableImportResult(String businessName, String dataType, int dataTypeLength) {
        // The number is one past the count of added variables, e.g. 2 added gives 3; creating
        // twice without adding yields the same number.
        int nth = this.getVariableImportedResults().size() + 1;
        return new VariableImportResult(this, nth, businessName, dataType, dataTypeLength);
    }
    
    public RuleImportResult createRuleImportResult(String ruleName) {
        // For example, with 4 rules added and nRules 10, this logs "[5/10]"; like variables, the
        // index depends on earlier results having been added.
        this.currentRule = this.getRuleImportedResults().size() + 1;
        if (this._isDebug)
            log.debug("Importing rule [" + this.currentRule + "/" + this.nRules + "]: " + ruleName);
        return new RuleImportResult(ruleName);
    }
    
    @Override
    public RuleImportStatus clone() {
        // The copy shares the original's lists rather than copying them, so adding a result to
        // either object shows in both.
        RuleImportStatus ris = new RuleImportStatus();
        
        ris.migratedMultiOrgNodes = this.migratedMultiOrgNodes;
        ris.nRules = this.nRules;
        ris.nVariables = this.nVariables;
        
        ris.restSchemaVersion = this.restSchemaVersion;
        ris.currentRule = this.currentRule;
        ris.unsupportedVersion = this.unsupportedVersion;

        ris.ruleImportedResults = this.ruleImportedResults;
        ris.variableImportedResults = this.variableImportedResults;
        
        return ris;
    }
}
