package com.ralnoro.finserv.creditfraud.ags.core;

import com.ralnoro.finserv.creditfraud.metadata.AlertType;

import java.util.List;
import java.util.Map;

/**
 * This structure contains all data required to record an alert in the system.
 * It contains what was already populated at the time of creation, and also
 * additional info as an alert progresses through the process stages.
 */
public class Alert {
	public AlertType alertType;
	public String alertValue;
	public RuleFiredData rfd;
	public Map<String, Object> data;
	public boolean createAlertInd;
	public List<RuleFiredData> rfdList;

	/**
	 * Sections are appended with no separator between them; a null alertValue prints as "null",
	 * while null data or alertType print as empty.
	 */
	public String toString() {
		StringBuffer buf = new StringBuffer();
		buf.append("Alert data: " + (data != null ? data.toString() : ""));
		buf.append("Alert type: " + (alertType != null ? alertType.getType() : ""));
		buf.append("Alert value: " + alertValue);
		buf.append("Alert create indicator: " + createAlertInd);

		buf.append(rfd);
		return buf.toString();
	}

}
