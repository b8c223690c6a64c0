package com.ralnoro.finserv.creditfraud.rules;

/**
 * Signal exception to the UI to display an error message when a lookup list
 * is uppdated while the report is deployed
 * 
 *
 */
public class LookupListIndsDeployedException extends Exception {

	private static final long serialVersionUID = -149420356848080436L;
	
	/**
	 * Identifies the deployed lookup list, rule and build behind the refused update. No
	 * constructor fills these four, so each stays null until its setter is called.
	 */
	private String listName;
	private Integer baseRuleId;
	private Integer ruleVersion;
	/**
	 * Boxed, so an unset build id reads as null rather than 0.
	 */
	private Integer buildId;
	
	public LookupListIndsDeployedException() {
		// default
	}
	
	public LookupListIndsDeployedException(String message) {
		super(message);
	}
	
	public LookupListIndsDeployedException(Throwable cause) {
		super(cause);
	}

	public LookupListIndsDeployedException(String message, Throwable cause) {
		super(message);
	}

	/**
	 * @return the listName
	 */
	public String getListName() {
		return listName;
	}

	/**
	 * @param listName the listName to set
	 */
	public void setListName(String listName) {
		this.listName = listName;
	}

	/**
	 * @return the baseRuleId
	 */
	public Integer getBaseRuleId() {
		return baseRuleId;
	}

	/**
	 * @param baseRuleId the baseRuleId to set
	 */
	public void setBaseRuleId(Integer baseRuleId) {
		this.baseRuleId = baseRuleId;
	}

	/**
	 * @return the ruleVersion
	 */
	public Integer getRuleVersion() {
		return ruleVersion;
	}

	/**
	 * @param ruleVersion the ruleVersion to set
	 */
	public void setRuleVersion(Integer ruleVersion) {
		this.ruleVersion = ruleVersion;
	}
	
	/**
	 * @param buildId the buildId to set
	 */
	public void setBuildId(Integer buildId) {
		this.buildId = buildId;
	}
	
	/**
	 * @return the buildId
	 */
	public Integer getBuildId() {
		return buildId;
	}
}
