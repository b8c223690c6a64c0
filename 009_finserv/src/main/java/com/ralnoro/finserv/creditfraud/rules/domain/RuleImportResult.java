/*
 * An importer records what it changed or found for one imported rule in the public fields, then
 * asks for localized messages. Each set flag maps to a fixed resource key, and the syntax counts
 * add a compile summary. getItemImportMessage turns those entries into numbered ItemImportMessage
 * rows that carry the rule's type and name. getImportMessagesForRuleCode returns the same entries
 * without the compile summary. Results sort by rule name.
 */
package com.ralnoro.finserv.creditfraud.rules.domain;

import com.ralnoro.finserv.common.util.ResourceEntry;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This is a simple class that holds all of the information about what happened when a rule is imported, and provides
 * methods that translate this information into external user readable values.
 */
public class RuleImportResult implements Comparable<RuleImportResult> {

	public int baseRuleId;

	public String ruleName;

	public String ruleType = "";

	public boolean deleteObsoleteDeclareFormat = false;
	public String variableName;

	public boolean createdTransactionType = false;
	public String transactionTypeName;

	public boolean changedMultiOrgAssignment = false;
	public String multiOrgName;
	public String originalMultiOrgName;

	public boolean ignoredQueueAssignment = false;
	public String originalQueuename;

	public int nSyntaxWarnings =0;
	public int nSyntaxErrors = 0;

	public boolean changedRuleType = false;

	public boolean changedExecutionOrder = false;

	public boolean changedAlertType = false;

	/**
	 * A HashSet, so entries that ResourceEntry considers equal are kept once, and the order in
	 * which they are appended to the message list is not fixed.
	 */
	public Set<ResourceEntry> additionalMessages;

	public RuleImportResult(String ruleName) {
		this.ruleName = ruleName;
        additionalMessages = new HashSet<ResourceEntry>();
	}
	/**
	 * Entries come out in a fixed order: the flag messages from top to bottom, then the compile
	 * summary, then any additional messages. Passing true leaves out the compile summary.
	 */
	private List<ResourceEntry> getImportMessages(boolean forRuleCode) {
		List<ResourceEntry> resourceEntries = new ArrayList<ResourceEntry>();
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
		if (ignoredQueueAssignment) {
			resourceEntries.add(new ResourceEntry("rules.import.unrecog.queue.fmt.txt",new String[] {originalQueuename}));
		}
		if (changedMultiOrgAssignment) {
			resourceEntries.add(new ResourceEntry("rules.import.bad.multiorg.fmt.txt",new String[]{multiOrgName,originalMultiOrgName}));
		}
		if (createdTransactionType) {
			resourceEntries.add(new ResourceEntry("rules.import.assumed.transaction.fmt.txt",new String[]{transactionTypeName}));
		}
		if (deleteObsoleteDeclareFormat) {
			resourceEntries.add(new ResourceEntry("rules.import.delete.declareformat.fmt.txt",new String[]{variableName}));
		}

		if (!forRuleCode) {
			if (nSyntaxErrors > 0 || nSyntaxWarnings >0) {

				// Picks one summary key from the counts. For example, 2 errors and 0 warnings give
				// the errors key with "2", and 0 errors with 3 warnings give the warnings key with
				// "3". 2 errors and 3 warnings give the combined key with both numbers, and 0 and
				// 0 add nothing.
				if (nSyntaxErrors > 0 && nSyntaxWarnings == 0) {
					resourceEntry = new ResourceEntry("rules.import.compile.errors.fmt.txt",new String[]{Integer.toString(nSyntaxErrors)});
				} else if (nSyntaxErrors == 0 && nSyntaxWarnings > 0) {
					resourceEntry = new ResourceEntry("rules.import.compile.warnings.fmt.txt",new String[]{Integer.toString(nSyntaxWarnings)});
				} else {
					resourceEntry = new ResourceEntry("rules.import.compile.errors.warnings.fmt.txt",new String[]{Integer.toString(nSyntaxErrors),Integer.toString(nSyntaxWarnings)});
				}
			}
		}

		if (resourceEntry != null) {
			resourceEntries.add(resourceEntry);
		}
        resourceEntries.addAll(additionalMessages);
		return resourceEntries;
	}

    public void addImportMessage(ResourceEntry resource) {
        additionalMessages.add(resource);
    }
	/**
	 * Orders by rule name using String's case-sensitive natural order, which RuleImportStatus
	 * relies on when it sorts rule results.
	 */
	public int compareTo(RuleImportResult o) {

		return this.ruleName.compareTo(o.ruleName);
	}

	/**
	 * Translates the key rules.importType.<ruleType>.txt. With a map, each type is translated once
	 * and then reused. The map is keyed by rule type only, so one map must only ever hold
	 * descriptions for a single locale.
	 */
	private String getRuleTypeDesc(String ruleType, Map<String,String> ruleTypes, Locale locale) {
		if (ruleTypes == null) {
			return new ResourceEntry("rules.importType."+ruleType+".txt").getValue(locale);
		} else {
			if (ruleTypes.get(ruleType) == null) {
				ruleTypes.put(ruleType, new ResourceEntry("rules.importType."+ruleType+".txt").getValue(locale));
			}
			return ruleTypes.get(ruleType);

		}
	}
	/**
	 * This method generates an import message for each message recorded for the rule, or a single success message if there are none.
	 * @param locale
	 * @param ruleTypes  An optional cache of translated rule type descriptions; may be null.
	 * @return A list of import messages for the object.
	 */
	public List<ItemImportMessage> getItemImportMessage(Locale locale, Map<String,String> ruleTypes) {
		int ii = 1;
		List<ItemImportMessage> importMessages = new ArrayList<ItemImportMessage>();
		List<ResourceEntry> resourceEntries = getImportMessages(false);
		int messageCount = resourceEntries.size();

		// A rule with no recorded messages still yields one row, numbered 1 of 1, that reports a
		// successful import.
		if (messageCount == 0) {
			ItemImportMessage m = new ItemImportMessage();
			m.messageNumber = 1;
			m.messageCount = 1;
			m.type = getRuleTypeDesc(ruleType, ruleTypes,locale);
			m.name = new ResourceEntry("rules.importType.Name.fmt.txt",new String[]{String.valueOf(baseRuleId),ruleName}).getValue(locale);
			m.message = new ResourceEntry("rules.import.successful.txt").getValue(locale);
			importMessages.add(m);
			return importMessages;
		}
		// Each row repeats the type and name and is numbered 1..n with count n, so
		// ItemImportMessage.toString can show, for example, [2/3] on the second of three rows.
		for (ResourceEntry r : resourceEntries) {
			ItemImportMessage m = new ItemImportMessage();
			m.messageNumber = ii++;
			m.messageCount = messageCount;
			m.type = getRuleTypeDesc(ruleType, ruleTypes,locale);
			m.name = new ResourceEntry("rules.importType.Name.fmt.txt",new String[]{String.valueOf(baseRuleId),ruleName}).getValue(locale);
			m.message = r.getValue(locale);
			importMessages.add(m);
		}
		return importMessages;
	}


    /**
     * Same entries as the user-facing list but without the compile summary, since the syntax
     * counts are skipped when forRuleCode is true.
     */
    public Collection<ResourceEntry> getImportMessagesForRuleCode() {
		return getImportMessages(true);
    }


}
