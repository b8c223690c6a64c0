package com.ralnoro.finserv.creditfraud.fcm.sysmgmt;

import java.io.Serializable;

/**
 * One column of a reference table: the database column name and type with its maximum length, and
 * the display metadata of the loader screen (label, input kind, visibility "1"/"0", width, order,
 * and the bean property that holds its value).
 */
public class Column implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String displayName;
	private String displayType;
	private String type;
	private String visible;
	private String beanMethod;
	private boolean required;
	private int maxlength;
	private int width;
	private int colNo;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayType() {
		return displayType;
	}

	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getVisible() {
		return visible;
	}

	public void setVisible(String visible) {
		this.visible = visible;
	}

	public String getBeanMethod() {
		return beanMethod;
	}

	public void setBeanMethod(String beanMethod) {
		this.beanMethod = beanMethod;
	}

	public boolean isRequired() {
		return required;
	}

	/** Takes "true"/"Y"/"1" as required, anything else as optional. */
	public void setRequired(String required) {
		this.required = "true".equalsIgnoreCase(required) || "Y".equalsIgnoreCase(required)
				|| "1".equals(required);
	}

	public int getMaxlength() {
		return maxlength;
	}

	public void setMaxlength(int maxlength) {
		this.maxlength = maxlength;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getColNo() {
		return colNo;
	}

	public void setColNo(int colNo) {
		this.colNo = colNo;
	}

	/** Returns a shallow copy. */
	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
