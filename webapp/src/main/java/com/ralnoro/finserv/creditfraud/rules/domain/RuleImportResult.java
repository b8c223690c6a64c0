/*
 * Records what a rule import changed or found for one rule and turns it into localized messages.
 * Import code calls the change methods, such as changeQueueAssignment, createTransactionType,
 * reviewMigratedField and setSyntaxResults. Each records flags and values and, if debug logging
 * was on when the object was built, logs the localized text at once. getImportMessages(boolean)
 * turns the recorded state into resource entries in a fixed order. The Locale overload localizes
 * them into a set, and createMessages stores that set in messages, which is null until then.
 * Results sort by rule name.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.common.util.ResourceEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

@JsonAutoDetect
@JsonPropertyOrder({ "version", "baseRuleId'", "revision", "name", "type", "messages" })
public class RuleImportResult implements Comparable<RuleImportResult> {

	// The debug level is sampled once, when the object is built; turning debug on later doesn't
	// make this result log.
	private final Log log = LogFactory.getLog(getClass().getName());
    private final boolean _isDebug = log.isDebugEnabled();

    // Taken from the application registry at construction, so the registry must be ready before
    // any result is created.
    protected ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    @JsonProperty("version")
    private int restSchemaVersion = 1;

    public int baseRuleId;

    public int revision = 0;

    public String name;

    public String type = "";

    // Null until createMessages runs.
    private Set<String> messages;

    // delete UDV declareFormat statement
	@JsonIgnore
    private boolean deleteObsoleteDeclareFormat = false;

	@JsonIgnore
    private String variableName;

    // created missing transaction type
	@JsonIgnore
    private boolean createdTransactionType = false;

	@JsonIgnore
    private String transactionTypeName;

    // changed multiorg assignment
	@JsonIgnore
    private boolean changedMultiOrgAssignment = false;

	@JsonIgnore
    private String multiOrgName;

	@JsonIgnore
    private String originalMultiOrgName;

    // changed queue assignment
	@JsonIgnore
    private boolean changedQueueAssignment = false;

	@JsonIgnore
    private String queueName;

	@JsonIgnore
    private String originalQueuename;

    // syntax warnings, errors
	@JsonIgnore
    private int nSyntaxWarnings = 0;

	@JsonIgnore
    private int nSyntaxErrors = 0;

    // changed rule type
	@JsonIgnore
    private boolean changedRuleType = false;

    // changed execution order
	@JsonIgnore
    private boolean changedExecutionOrder = false;

    // changed alert type
	@JsonIgnore
    private boolean changedAlertType = false;

    @JsonIgnore
    private boolean failedToCreateTransactionType;

    @JsonIgnore
    private String transactionTypeField;
	@JsonIgnore
    private String transactionTypeValue;
	
	@JsonIgnore
	private boolean changedTransactionType;
	@JsonIgnore
	private String unrecognizedTransactionTypeField;
	@JsonIgnore
	private String unrecognizedTransactionTypeValue;

	// Each reviewMigratedField call appends a {field, comment} pair; duplicates stay as separate
	// entries.
	@JsonIgnore
    private List<String[]> migratedFields = new ArrayList<>();

    public RuleImportResult(String ruleName) {

        name = ruleName;
    }

    @Override
    public int compareTo(RuleImportResult o) {

        // Uses the case-sensitive natural String order, so "Zeta" sorts before "alpha"; a null
        // name on either side throws NullPointerException.
        return name.compareTo(o.name);
    }

    public String getName() {

        return name;
    }

    public String getTypeName() {

        return type;
    }

    public int getBaseRuleId() {

        return baseRuleId;
    }
    
    public int getVersion() {
    	return 0;
    }

    public Set<String> getMessages() {

        return messages;
    }

    // get rule type description, given the type
    private String getRuleTypeDesc(String ruleType, Map<String, String> ruleTypes, Locale locale) {

        // Looks up the key rules.importType.<type>.txt. With a map, each type is looked up once
        // and stored in the caller's map, but a null lookup result is not kept and is looked up
        // again on the next call.
        if (ruleTypes == null) {
            // Simple implementation
            return resourceBundleUtil.getString("rules.importType." + ruleType + ".txt", null, locale);
        } else {
            if (ruleTypes.get(ruleType) == null) {
                // Use a cache to prevent repeated lookups for the same key
                ruleTypes.put(ruleType,
                                     resourceBundleUtil.getString("rules.importType." + ruleType + ".txt", null, locale));
            }
            return ruleTypes.get(ruleType);
        }
    }

    // get the text describing all of the changes and actions taken during the import process
    private List<ResourceEntry> getImportMessages(boolean forRuleCode) {
    	
    	// Entries follow a fixed order: execution order, alert type, rule type, queue, multi-org,
    	// created and changed transaction type, unrecognized component, declareFormat deletion,
    	// migrated fields, then compile counts. getImportMessagesForRuleCode returns them in this
    	// order.
    	List<ResourceEntry> resourceEntries = new ArrayList<>();

    	ResourceEntry resourceEntry = null;
         
    	if (changedExecutionOrder) {
        	resourceEntries.add(new ResourceEntry("rules.import.assumed.main.order.txt"));
        }
         
    	if (changedAlertType) {
     	   resourceEntries.add(new ResourceEntry("rules.import.missing.alert.type.txt"));
    	}
         
        if (changedRuleType) {
    		resourceEntries.add(new ResourceEntry("rules.import.invalid.rule.type.fmt.txt"));
        }

        if (changedQueueAssignment) {
            // Arguments go as {new name, original name}, the same order the debug text in
            // changeQueueAssignment uses; the multi-org entry below does likewise.
            resourceEntries.add(new ResourceEntry("rules.import.bad.queue.fmt.txt", new String[] { queueName, originalQueuename }));
        }
        
        if (changedMultiOrgAssignment) {
            resourceEntries.add(new ResourceEntry("rules.import.bad.multiorg.fmt.txt", new String[] { multiOrgName, originalMultiOrgName }));
        }

        if (createdTransactionType) {
            resourceEntries.add(new ResourceEntry("rules.import.assumed.transaction.fmt.txt",
                                                  new String[] { transactionTypeName }));
        }

        if (changedTransactionType) {
            resourceEntries.add(new ResourceEntry("rules.import.assumed.component.fmt.txt",
                                                  new String[] { transactionTypeField, transactionTypeValue }));
        }

        // Reported when either part is non-null, so a call with one null part still yields a
        // message with a null argument.
        if (unrecognizedTransactionTypeField != null || unrecognizedTransactionTypeValue != null) {
            resourceEntries.add(new ResourceEntry("rules.import.bad.component.fmt.txt",
                                                  new String[] { unrecognizedTransactionTypeField, unrecognizedTransactionTypeValue }));
        }
        
        if (deleteObsoleteDeclareFormat) {
            resourceEntries.add(new ResourceEntry("rules.import.delete.declareformat.fmt.txt",
                                       new String[] { variableName }));
        }

        if (!migratedFields.isEmpty()) {
            for (String[] migratedField: migratedFields) {
                // Both parts are trimmed here, not when stored, so a null field or comment throws
                // NullPointerException at this point.
                resourceEntries.add(new ResourceEntry("rules.import.field.requires.processing.fmt.txt",
                                                      new String[] { migratedField[0].trim(), migratedField[1].trim() }));
            }
        }

        if (!forRuleCode) {
            // don't add normal compiler errors and warnings when getting for rule code
            resourceEntry = getErrorWarningMessage();
            if (resourceEntry != null) {
                resourceEntries.add(resourceEntry);
            }
        }

        return resourceEntries;
    }

    private ResourceEntry getErrorWarningMessage() {
        
        ResourceEntry resourceEntry = null;
        
        // With 2 errors and 0 warnings, the errors text gets "2"; with 0 and 3, the warnings text
        // gets "3"; with 2 and 3, the combined text gets "2" and "3"; with 0 and 0, the result is
        // null.
        if (nSyntaxErrors > 0 || nSyntaxWarnings > 0) {
            if (nSyntaxErrors > 0 && nSyntaxWarnings == 0) {
                resourceEntry = new ResourceEntry("rules.import.compile.errors.fmt.txt", new String[] {
                                           Integer.toString(nSyntaxErrors) });
            } else if (nSyntaxErrors == 0 && nSyntaxWarnings > 0) {
                resourceEntry = new ResourceEntry("rules.import.compile.warnings.fmt.txt",
                                                  new String[] { Integer.toString(nSyntaxWarnings) });
            } else {
                resourceEntry = new ResourceEntry("rules.import.compile.errors.warnings.fmt.txt",
                                    new String[] { Integer.toString(nSyntaxErrors), Integer.toString(nSyntaxWarnings) });
            }
        }
        
        return resourceEntry;
    }

    public Set<String> getImportMessages(Locale locale) {

        // A HashSet, so entries that localize to the same text collapse into one, and the order
        // from getImportMessages(false) is lost.
        Set<String> importMessages = new HashSet<>();
        
        List<ResourceEntry> resourceEntries = getImportMessages(false);
        
        for (ResourceEntry r : resourceEntries) {
            String m = resourceBundleUtil.getString(r, locale);
            importMessages.add(m);
        }

        // if nothing happened, say the import was successful
        if (resourceEntries.isEmpty()) {
            // Reached only when nothing was recorded, compile counts included.
            importMessages.add(resourceBundleUtil.getString("rules.import.successful.txt", locale));
        }

        return importMessages;
    }
    
    public Collection<ResourceEntry> getImportMessagesForRuleCode() {
        
        // Gives the same entries without compile counts, unlocalized and in order.
        return getImportMessages(true);
        
    }

    public void setSyntaxResults(Integer errorCount,  Integer warningCount) {

        // save counts
        nSyntaxWarnings = warningCount;
        nSyntaxErrors = errorCount;

        if (_isDebug) {
            ResourceEntry r = getErrorWarningMessage();
            if (r != null) {
                logDebugMessage(resourceBundleUtil.getString(r));
            }
        }
    }

    // change the multi organization assignment
    public void changeMultiOrgAssignment(String originalMoName, String multiOrgName) {
    	
        // A later call replaces the names from an earlier one, so only the last multi-org change
        // is reported; the other single-value change methods behave the same.
        changedMultiOrgAssignment = true;
        originalMultiOrgName = originalMoName;
        this.multiOrgName = multiOrgName;
        
        if (_isDebug) {
            logDebugMessage(resourceBundleUtil.
                          getString(new ResourceEntry("rules.import.bad.multiorg.fmt.txt",
                                                      new String[]{multiOrgName, originalMultiOrgName})));
        }
    }

    // change the rule type
    public void changeRuleType() {

        changedRuleType = true;

        if (_isDebug) {
            logDebugMessage(resourceBundleUtil.getString(new ResourceEntry("rules.import.invalid.rule.type.fmt.txt")));
        }
    }

    // change the queue assignment
    public void changeQueueAssignment(String originalQueueName, String queueName) {

        changedQueueAssignment = true;
        // A repeated queue change keeps only the last pair of names.
        originalQueuename = originalQueueName;
        this.queueName = queueName;

        if (_isDebug) {
            logDebugMessage(resourceBundleUtil.getString(new ResourceEntry("rules.import.bad.queue.fmt.txt",
                                                                new String[] {queueName, originalQueueName})));
        }
    }
    
    // changed the execution order
    public void changeExecutionOrder() {

        changedExecutionOrder = true;

        if (_isDebug) {
            logDebugMessage(resourceBundleUtil.getString(new ResourceEntry("rules.import.assumed.main.order.txt")));
        }
    }


    // change the alert type
    public void changeAlertType() {

        changedAlertType = true;

        if (_isDebug) {
            logDebugMessage(resourceBundleUtil.getString(new ResourceEntry("rules.import.missing.alert.type.txt")));
        }
    }

    // create the missing transaction type
    public void createTransactionType(String desc) {
    	
        createdTransactionType = true;
        transactionTypeName = desc;
        
        if (_isDebug) {
            logDebugMessage(resourceBundleUtil.
                         getString(new ResourceEntry("rules.import.assumed.transaction.fmt.txt",
                                                     new String[]{transactionTypeName})));
        }
    }
    
    public void UnrecognizedTransactionComponent(String field, String value) {
    	
    	unrecognizedTransactionTypeField = field;
    	unrecognizedTransactionTypeValue = value;

     	if (_isDebug) {
            logDebugMessage(resourceBundleUtil.
                              getString(new ResourceEntry("rules.import.bad.component.fmt.txt",
                                                          new String[] {field,
                                                          value})));
        }
    }
    
    public void changeTransactionType(String field, String value) {
    	
    	changedTransactionType = true;
    	transactionTypeField = field;
    	transactionTypeValue = value;
    	
     	if (_isDebug) {
            logDebugMessage(resourceBundleUtil.
                              getString(new ResourceEntry("rules.import.assumed.component.fmt.txt",
                                                          new String[] {field,
                                                          value})));
        }
    }
    
    // review a migrated field
    public void reviewMigratedField(String fieldOfInterest, String newComment) {

        String [] migatedFieldInfo = new String[] {fieldOfInterest, newComment};
        migratedFields.add(migatedFieldInfo);

        if (_isDebug) {
            logDebugMessage(resourceBundleUtil.getString(new ResourceEntry("rules.import.field.requires.processing.fmt.txt",
                                                                   new String[] {fieldOfInterest.trim(), newComment.trim() })));
        }
    }

    // delete UDV declareFormat statements
    public void deleteObsoleteDeclareFormat(String variableNames) {

        deleteObsoleteDeclareFormat = true;
        // Takes the variable names as one string and replaces any set by an earlier call.
        variableName = variableNames;

        if (_isDebug) {
            logDebugMessage(resourceBundleUtil.getString(new ResourceEntry("rules.import.delete.declareformat.fmt.txt",
                                                                           new String[]{variableName})));
        }
    }


    // create a list of messages to describe the import process
    public void createMessages(Locale locale) {

        // Stores a snapshot, so it must run before getMessages returns anything, and again after
        // any later change.
        messages = getImportMessages(locale);
    }
    
    public void logDebugMessage(String debugMessage) {
    	
    	// Each line reads as name, type and " Rule", then the text, for example "R1,T
    	// Rule,<text>".
    	log.debug(name + "," + type + " Rule," + debugMessage);
    	
    }

}
