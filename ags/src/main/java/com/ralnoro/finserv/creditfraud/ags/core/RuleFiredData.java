/*
 * Holds the data for one fired rule in public, mutable fields: rule identity, version, state and
 * slot, queue, business unit and priority, alert identity and reason, and lists of rule values,
 * highlights and notes. The toString method prints every field on one line.
 */
package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.creditfraud.ags.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds information about a fired rule
 */

public class RuleFiredData
{
	public boolean _createAlertInd;
	/**
	 * The boxed Integer and Long fields start as null until set, and string concatenation in
	 * toString prints them as "null".
	 */
	public Integer _ruleId;
	public Integer _baseRuleId;
	public Integer _ruleVersion;
	public String _ruleState;
	public Integer _ruleSlot;
	public String _ruleName;
	public String _ruleType;
 	public Long   _queueId;
	public Long   _businessUnitId;
	public Integer _queuePriority;
	public String _alertType;
	public Long _alertId;
	public Integer _alertVersion;
	public String _alertReason;
	/**
	 * These lists start empty, not null, so callers can add to them directly.
	 */
	public List<String> _ruleValues = new ArrayList<String>();
	public List<HighlightDetails> _highlights = new ArrayList<HighlightDetails>();
	public List<NoteDetails> _notes = new ArrayList<NoteDetails>();
	public boolean _isHighlightRuleNotesOnly;
	public boolean _queued;
	
	public String toString() {
        // Fields are joined with single spaces. The highlights and notes are labelled
        // _highlightIDs and _noteIDs rather than by their field names.
        String TAB = " ";
        
        String retValue = "";
        
        retValue = "RuleFiredData ( "
            + super.toString() + TAB
            + "_createAlertInd=" + _createAlertInd + TAB
            + "_ruleId=" + _ruleId + TAB
            + "_baseRuleId = " + _baseRuleId + TAB
            + "_ruleVersion = " + _ruleVersion + TAB
            + "_ruleState=" + _ruleState + TAB
            + "_ruleSlot=" + _ruleSlot + TAB
            + "_ruleType = " + _ruleType + TAB
            + "_ruleName=" + _ruleName + TAB
            + "_queueId=" + _queueId + TAB
            + "_businessUnitId=" + _businessUnitId + TAB
            + "_queuePriority=" + _queuePriority + TAB
            + "_alertType = " + _alertType + TAB
            + "_alertId=" + _alertId + TAB
            + "_alertVersion=" + _alertVersion + TAB
            + "_alertReason=" + _alertReason + TAB
            + "_ruleValues=" + StringUtils.toString(_ruleValues) + TAB
            + "_highlightIDs=" + StringUtils.toString(_highlights) + TAB
            + "_noteIDs=" + StringUtils.toString(_notes) + TAB
            + "_isHighlightRuleNotesOnly=" + _isHighlightRuleNotesOnly + TAB
            + "_queued=" + _queued + TAB
            + " )";
    
        return retValue;
    }
}
