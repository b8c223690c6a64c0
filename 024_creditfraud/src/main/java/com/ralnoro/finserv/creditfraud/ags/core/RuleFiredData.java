/*
 * Holds the result of one fired rule: the rule's identity and state, the queue and business unit
 * it routes to, the alert it creates or updates, and lists of rule values and related link,
 * highlight and note ids. Every field is public and mutable, and toString renders them all for
 * logging.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RuleFiredData {
	/**
	 * A primitive boolean, so it starts as false until a caller sets it.
	 */
	public boolean _createAlertInd;
	public Integer _ruleId;
	public Integer _baseRuleId;
	public Integer _ruleVersion;
	public String  _ruleState;
	public Integer  _ruleSlot;
	public String   _ruleName;
	public String   _ruleType;
	public Long     _queueId;
	public Long     _businessUnitId;
	public Integer  _queuePriority;
	public String _alertType;
	public Long _alertId;
	public Integer _alertVersion;
	public String _alertReason;
	/**
	 * The four lists start out empty, never null, so callers can append to them directly and
	 * toString can pass them on without checks.
	 */
	public List<String> _ruleValues = new ArrayList<String>();
	public List<Long> _linkIds = new ArrayList<Long>();
	public List<Long> _highlightIds = new ArrayList<Long>();
	public List<Long> _noteIds = new ArrayList<Long>();
	
	@Override
	public String toString() {

		 final String TAB = " ";
		 String retValue = "";
		 // super.toString() adds the class name and identity hash, so two objects with equal
		 // fields still print differently. Some labels differ from the field names, such as
		 // "_highlightIDs", and the link ids print last.
		 retValue = new StringBuilder().append( "RuleFiredData ( " ).append( super.toString() ).append( TAB )
			.append( "_createAlertInd=" ).append( this._createAlertInd ).append( TAB )
			.append( "_ruleId=" ).append( this._ruleId ).append( TAB )
			.append( "_baseRuleId = " ).append( this._baseRuleId ).append( TAB )
			.append( "_ruleVersion = " ).append( this._ruleVersion ).append( TAB )
			.append( "_ruleState=" ).append( this._ruleState ).append( TAB )
			.append( "_ruleSlot=" ).append( this._ruleSlot ).append( TAB )
			.append( "_ruleType = " ).append( this._ruleType).append( TAB )
			.append( "_ruleName=" ).append( this._ruleName).append( TAB )
			.append( "_queueId=" ).append( this._queueId ).append( TAB )
			.append( "_businessUnitId=" ).append( this._businessUnitId ).append( TAB )
			.append( "_queuePriority=" ).append( this._queuePriority ).append( TAB )
			.append( "_alertType = " ).append( this._alertType).append( TAB )
			.append( "_alertId=" ).append( this._alertId ).append( TAB )
			.append( "_alertVersion=" ).append( this._alertVersion ).append( TAB )
			.append( "_alertReason=" ).append( this._alertReason ).append( TAB )
			.append( "_ruleValues=" ).append( StringUtils.toString(this._ruleValues) ).append( TAB )
			.append( "_highlightIDs=" ).append( StringUtils.toString(this._highlightIds) ).append( TAB )
			.append( "_noteIDs=" ).append( StringUtils.toString(this._noteIds) ).append( TAB )
			.append( "_linkIDs=" ).append( StringUtils.toString(this._linkIds) ).append( TAB )
			.append( " )" ).toString();

		 return retValue;
	   }

}
