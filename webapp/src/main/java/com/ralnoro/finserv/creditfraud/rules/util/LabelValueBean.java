/*
 * A plain serializable pair of a display label and a value, with a no-arg constructor and setters
 * for bean-style population.
 */
package com.ralnoro.finserv.creditfraud.rules.util;

import java.io.Serializable;

/**
 * A label and a value, for option lists (lookup list prompts).
 */
public class LabelValueBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private String label;
	private String value;

	public LabelValueBean() {
	}

	public LabelValueBean(String label, String value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Shows both parts even when null: label "Yes" with a null value gives LabelValueBean[Yes,
	 * null].
	 */
	public String toString() {
		return "LabelValueBean[" + label + ", " + value + "]";
	}
}
