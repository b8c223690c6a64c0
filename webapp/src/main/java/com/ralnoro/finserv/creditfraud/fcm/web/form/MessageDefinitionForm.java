/*
 * Holds the fields of one message definition between the screen and the action that saves it, with
 * no validation or derived values. Scalar fields are plain get/set pairs. The queue and strategy
 * selections are written through setAssignedQueues and setAssignedStrategies but read back through
 * getQueues and getStrategies, so each list is a write-only and a read-only bean property under
 * different names.
 */
package com.ralnoro.finserv.creditfraud.fcm.web.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.struts.action.ActionForm;

/**
 * Captures a message template (call script, memo, SMS, letter or e-mail) from its definition screen.
 */
public class MessageDefinitionForm extends ActionForm {

	private static final long serialVersionUID = 1L;

	private long _id;
	private String _name;
	private String _text;
	private String _typeCode;
	private String _locale;
	private String _hostKey;
	private long _version;
	/**
	 * A Long rather than a long, so it reads null until set, while id and version read 0.
	 */
	private Long _businessUnit;
	private List<Long> _queues = new ArrayList<Long>();
	private List<Long> _strategies = new ArrayList<Long>();

	public long getId() {
		return _id;
	}

	public void setId(long value) {
		_id = value;
	}

	public String getName() {
		return _name;
	}

	public void setName(String value) {
		_name = value;
	}

	public String getText() {
		return _text;
	}

	public void setText(String value) {
		_text = value;
	}

	public String getTypeCode() {
		return _typeCode;
	}

	public void setTypeCode(String value) {
		_typeCode = value;
	}

	public String getLocale() {
		return _locale;
	}

	public void setLocale(String value) {
		_locale = value;
	}

	public String getHostKey() {
		return _hostKey;
	}

	public void setHostKey(String value) {
		_hostKey = value;
	}

	public long getVersion() {
		return _version;
	}

	public void setVersion(long value) {
		_version = value;
	}

	public Long getBusinessUnit() {
		return _businessUnit;
	}

	public void setBusinessUnit(Long value) {
		_businessUnit = value;
	}

	public List<Long> getQueues() {
		return _queues;
	}

	/** Takes the ids selected on the screen. */
	public void setAssignedQueues(Long[] ids) {
		// A null array becomes an empty list, so getQueues never returns null. Otherwise the ids
		// are copied into a new list, so later writes to the array do not reach it.
		_queues = ids == null ? new ArrayList<Long>() : new ArrayList<Long>(Arrays.asList(ids));
	}

	public List<Long> getStrategies() {
		return _strategies;
	}

	/** Takes the ids selected on the screen. */
	public void setAssignedStrategies(Long[] ids) {
		_strategies = ids == null ? new ArrayList<Long>() : new ArrayList<Long>(Arrays.asList(ids));
	}

}
