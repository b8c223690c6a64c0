package com.ralnoro.finserv.creditfraud.rules.web.form;

import org.apache.struts.action.ActionForm;

public class MultiOrgModelForm extends ActionForm {

	private String challengerModelId;
	private String championModelId;
	private String challengerPercentage;
	private String transactionUseIndicator;
	private String multiorgNodeId;
	private String lockVersion;
	
	public String getLockVersion() {
		return lockVersion;
	}
	public void setLockVersion(String lockVersion) {
		this.lockVersion = lockVersion;
	}
	/**
	 * @return Returns the multiorgNodeId.
	 */
	public String getMultiorgNodeId() {
		return multiorgNodeId;
	}
	/**
	 * @param multiorgNodeId The multiorgNodeId to set.
	 */
	public void setMultiorgNodeId(String multiorgNodeId) {
		this.multiorgNodeId = multiorgNodeId;
	}
	/**
	 * @return Returns the challengerModelId.
	 */
	public String getChallengerModelId() {
		return challengerModelId;
	}
	/**
	 * @param challengerModelId The challengerModelId to set.
	 */
	public void setChallengerModelId(String challengerModelId) {
		this.challengerModelId = challengerModelId;
	}
	
	/**
	 * @return Returns the challengerPercentage.
	 */
	public String getChallengerPercentage() {
		return challengerPercentage;
	}
	/**
	 * @param challengerPercentage The challengerPercentage to set.
	 */
	public void setChallengerPercentage(String challengerPercentage) {
		this.challengerPercentage = challengerPercentage;
	}
	/**
	 * @return Returns the championModelId.
	 */
	public String getChampionModelId() {
		return championModelId;
	}
	/**
	 * @param championModelId The championModelId to set.
	 */
	public void setChampionModelId(String championModelId) {
		this.championModelId = championModelId;
	}
	
	/**
	 * @return Returns the transactionUseIndicator.
	 */
	public String getTransactionUseIndicator() {
		return transactionUseIndicator;
	}
	/**
	 * @param transactionUseIndicator The transactionUseIndicator to set.
	 */
	public void setTransactionUseIndicator(String transactionUseIndicator) {
		this.transactionUseIndicator = transactionUseIndicator;
	}
	
}
