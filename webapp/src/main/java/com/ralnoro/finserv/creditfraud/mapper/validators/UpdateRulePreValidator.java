/*
 * Blocks an update when a rule list entry would change read-only attributes of the stored rule:
 * workflow state, business unit name, id, base rule id, version and operational state. Each
 * attribute is checked only when the entry supplies it, and the first mismatch throws a
 * ValidatorException whose resource entry names that attribute.
 */
package com.ralnoro.finserv.creditfraud.mapper.validators;

import com.ralnoro.finserv.common.ags.util.StringUtils;
import com.ralnoro.finserv.common.util.ResourceEntry;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItem;
import com.ralnoro.finserv.creditfraud.rules.domain.RuleItemListEntry;

/**
 * Pre-Validator to validate if rule item can be updated by the given rule item list entry.
 * Controls if the attributes of list entry marked as read-only are not being modified.
 *
 * 
 */
public class UpdateRulePreValidator implements PreValidator<RuleItemListEntry, RuleItem> {

	@Override
	public boolean validate( RuleItemListEntry source, RuleItem destination ) throws ValidatorException {
		// The stored rule's workflow state must be non-null whenever the entry supplies one, since
		// compareTo is called on it.
		if ( !StringUtils.isEmpty( source.getWorkflowState() )
				&& destination.getWorkflowState().compareTo( source.getWorkflowState() ) != 0 ) {
			throw new ValidatorException( new ResourceEntry( "rules.attributeReadOnly.fmt.txt", new String [] { "state" } ) );
		}
		if ( !StringUtils.isEmpty( source.getBusinessUnitName() )
				&& destination.getBusinessUnitItem().getBuName().compareTo( source.getBusinessUnitName() ) != 0 ) {
			throw new ValidatorException( new ResourceEntry( "rules.attributeReadOnly.fmt.txt", new String [] { "businessUnitId" } ) );
		}
		// Comparing intValue() checks the numbers, not the Integer objects, so an entry id of 500
		// matches a stored id of 500 even when they are separate instances.
		if ( source.getId() != null && destination.getId().intValue() != source.getId().intValue() ) {
			throw new ValidatorException( new ResourceEntry( "rules.attributeReadOnly.fmt.txt", new String [] { "id" } ) );
		}
		if ( source.getBaseRuleId() != null && destination.getBaseRuleId().intValue() != source.getBaseRuleId().intValue() ) {
			throw new ValidatorException( new ResourceEntry( "rules.attributeReadOnly.fmt.txt", new String [] { "baseRuleId" } ) );
		}
		if ( source.getVersion() != null && destination.getVersion().intValue() != source.getVersion().intValue() ) {
			// The version field is reported to the caller under the name "revision".
			throw new ValidatorException( new ResourceEntry( "rules.attributeReadOnly.fmt.txt", new String [] { "revision" } ) );
		}
		// Unlike the other checks, compareTo runs on the entry's value, with the stored state as
		// its argument.
		if ( source.getOperationalState() != null
				&& source.getOperationalState().compareTo( destination.getOperationalState() ) != 0 ) {
			throw new ValidatorException( new ResourceEntry( "rules.attributeReadOnly.fmt.txt", new String [] { "operationalState" } ) );
		}

		// Reached only when every supplied attribute matches, so this validator returns true or
		// throws and never returns false.
		return true;
	}

}
