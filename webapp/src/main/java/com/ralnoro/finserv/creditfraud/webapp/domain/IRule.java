package com.ralnoro.finserv.creditfraud.webapp.domain;

import java.util.Date;

/**
 * Base interface for all rules
 */
public interface IRule {

	/**
	 * @return the id
	 */
	public Integer getId();

	/**
	 * @return the name
	 */
	public String getName();

	/**
	 * @return the workflowState
	 */
	public String getWorkflowState();

	/**
	 * @param workflowState
	 *            the workflowState to set
	 */
	public void setWorkflowState(String workflowState);

	/**
	 * @return the version
	 */
	public Integer getVersion();

	/**
	 * @param version
	 *            the version to set
	 */
	public void setVersion(Integer version);

	/**
	 * @return the createTimestamp
	 */
	public Date getCreateTimestamp();
	
	/**
	* Gets the create timestamp format of UTC in milliseconds
	* 
	* @return The create timestamp format of UTC in milliseconds as long.
	*/
	public long getCreateTimestampUtcMillis();


	/**
	 * @param createTimestamp
	 *            the createTimestamp to set
	 */
	public void setCreateTimestamp(Date createTimestamp);

	/**
	 * @return the createUser
	 */
	public String getCreateUser();

	/**
	 * @param createUser
	 *            the createUser to set
	 */
	public void setCreateUser(String createUser);

	/**
	 * @return the description
	 */
	public String getDescription();

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description);

	/**
	 * States are carried as string codes, not ordinals, and getValue returns the code: ACTIVE is
	 * "0" and NOT_PRESENT is "-2". Each code is fixed in its constant, so reordering or adding
	 * constants leaves existing codes unchanged.
	 */
	public enum OperationalState {
		NOT_PRESENT("-2"), UNKNOWN("-1"), ACTIVE("0"), EXECUTION_DISABLED("1"), DECISION_DISABLED("2");

		/**
		 * Set once per constant in the constructor and never changed, since there is no setter.
		 */
		private String value;

		private OperationalState(String value) {
			this.value = value;

		}

		public String getValue() {
			return value;
		}

	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Integer id);

	/**
	 * @return the lastUpdateTimestamp
	 */
	public Date getLastUpdateTimestamp();
	
	/**
	* Gets the last update timestamp format of UTC in milliseconds
	* 
	* @return The last update timestamp format of UTC in milliseconds as long.
	*/
	public long getLastUpdateTimestampUtcMillis();


	/**
	 * @param lastUpdateTimestamp
	 *            the lastUpdateTimestamp to set
	 */
	public void setLastUpdateTimestamp(Date lastUpdateTimestamp);

	/**
	 * @return the lastUpdateUser
	 */
	public String getLastUpdateUser();

	/**
	 * @param lastUpdateUser
	 *            the lastUpdateUser to set
	 */
	public void setLastUpdateUser(String lastUpdateUser);

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name);

	/**
	 * @return the short description
	 */
	public String getShortDescription();

	/**
	 * @return the lockVersion
	 */
	public Short getLockVersion();

	/**
	 * @param lockVersion
	 *            the lockVersion to set
	 */
	public void setLockVersion(Short lockVersion);

	public String getKeywords();

	public void setKeywords(String keywords);

	/**
	 * The configured and the current operational state are separate string properties, each set
	 * and read on its own.
	 */
	public void setConfiguredOperationalState(String configuredOperationalState);

	public String getConfiguredOperationalState();

	/**
	 * Sets the current operational state of the object. 
	 * 
	 * @param operationalState The operational state.
	 */
	public void setOperationalState(String operationalState);

	/**
	 * Gets the current operational state of the object. 
	 * 
	 * @return operationalState The operational state.
	 */
	public String getOperationalState(); 

	/**
	 * Sets the time limit for which the object may be operational.   
	 * 
	 * @param dayLimit The time limit.
	 */
	public void setOperationalTimeLimit(Integer dayLimit);

	/**
	 * Gets the time limit for which the object may be operational. 
	 * 
	 * @return operationalTimeLimit The time limit.
	 */
	public Integer getOperationalTimeLimit();


}
