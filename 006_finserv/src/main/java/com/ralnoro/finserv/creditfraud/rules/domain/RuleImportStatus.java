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
 * Status of importing rule files.
 */
@JsonAutoDetect
@JsonPropertyOrder({ "version", "unsupportedVersion", "ruleImportedResults", "variableImportedResults" })
public class RuleImportStatus {
	private final Log log = LogFactory.getLog(getClass().getName());
	// Sampled once per instance, so a log level changed during an import does not affect this
	// status object.
	private final boolean _isDebug = log.isDebugEnabled();
	// Looked up when the object is constructed, so the application registry must already be
	// available before a RuleImportStatus is created.
	ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();
	/**
	 * REST/JSON Schema Version.  
	 * This identifies the version of RuleImportStatus.
	 */
	@JsonProperty("version")
	private int restSchemaVersion = 1;

	/**
	 * Set if we have an import error that indicates we don't have a valid file (i.e. incompatible with this application)
	 */
	private String unsupportedVersion;
	/**
	 * List of nodeids that were migrated from a default attribute to a tenanted attribute for a multiorg goupid
	 */
	@JsonIgnore
	private List<ResourceEntry> migratedMultiOrgNodes = new ArrayList<ResourceEntry>();
	/**
	 * List of rule import results used to capture whether the rules were added or removed.
	 */
	private List<RuleImportResult> ruleImportedResults = new ArrayList<RuleImportResult>();
	/**
	 * List of variable import results used to capture whether the rule variables were added or removed.
	 */
	private List<VariableImportResult> variableImportedResults = new ArrayList<VariableImportResult>();
	/**
	 * The total number of rules in the importing file.
	 */
	@JsonIgnore
	public int nRules;
	/**
	 * The total number of variables in the importing file.
	 */
	@JsonIgnore
	public int nVariables;
	/**
	 * The current rule row being imported.
	 */
	private int currentRule;

	// Returns the live list, not a copy; changes made by callers show up in the serialized status.
	public List<RuleImportResult> getRuleImportedResults() {
		return ruleImportedResults;
	}

	public List<VariableImportResult> getVariableImportedResults() {
		return variableImportedResults;
	}

	public String getUnsupportedVersion() {
		return unsupportedVersion;
	}

	public List<ResourceEntry> getMigratedMultiOrgNodes() {
		return migratedMultiOrgNodes;
	}

	// nRules is only used in the progress log of createRuleImportResult; if this is never called,
	// that log shows a total of 0.
	public void setNumberRulesImporting(int nRules) {
		this.nRules = nRules;
		if(_isDebug){
			log.debug("Importing " + nRules + " rules:");
		}
	}

	public void setNumberVariablesImporting(int nVariables) {
		this.nVariables = nVariables;
		if(_isDebug){
			log.debug("Importing " + nVariables + " variables:");
		}
	}

	// The version is recorded whether or not debug is on; only the log message is conditional.
	public void errorUnsupportedVersion(String version) {
		unsupportedVersion = version;
		if(_isDebug){
			// "3.0" is the expected version shown in the message.
			ResourceEntry r = new ResourceEntry("rules.import.invalid.rule.version.fmt.txt", new String[]{"3.0", unsupportedVersion});
			log.debug(resourceBundleUtil.getString(r));
		}
	}

	public void noteMigratedMultiOrg(String originalNode, String newNode, String name) {
		// Stored as an unresolved resource entry so it can be localized later; the list is
		// excluded from JSON.
		ResourceEntry r = new ResourceEntry("rules.import.converted.multiorg.name.fmt.txt", new String[]{originalNode, newNode, name});
		migratedMultiOrgNodes.add(r);
		if(_isDebug){
			log.debug(resourceBundleUtil.getString(r));
		}
	}

	// Registering a variable result also marks it added; rule results get no such call.
	public void addVariableImportResult(VariableImportResult variableImportResult) {
		variableImportedResults.add(variableImportResult);
		variableImportResult.added();
	}

	public void addRuleImportResult(RuleImportResult ruleImportResult) {
		ruleImportedResults.add(ruleImportResult);
	}

	// Messages are built only for results registered so far, so call this after the import has
	// finished adding results.
	public void createMessages(Locale locale) {
		for (RuleImportResult ruleImportResult : getRuleImportedResults()) {
			ruleImportResult.createMessages(locale);
		}
		for (VariableImportResult variableImportResult : getVariableImportedResults()) {
			variableImportResult.createMessages(locale);
		}
	}

	public VariableImportResult createVariableImportResult(
			String businessName, String dataType, int dataTypeLength) {
		// 1-based position the result will take once added, e.g. two results already added gives
		// nth 3. Two results created before either is added get the same nth.
		int nth = getVariableImportedResults().size() + 1;
		return new VariableImportResult(this, nth, businessName, dataType,
				dataTypeLength);
	}

	public RuleImportResult createRuleImportResult(String ruleName) {
		// Progress counter only; with 4 results recorded and nRules 12 the log reads "[5/12]". The
		// result is not added to the list here.
		currentRule = getRuleImportedResults().size() + 1;
		if(_isDebug){
			log.debug("Importing rule [" + currentRule + "/" + nRules + "]: " + ruleName);
		}
		return new RuleImportResult(ruleName);
	}
}
