package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable holder for an account type and its grid configuration, with plain getters and
 * setters and no validation.
 */
public class AccountType implements Serializable {
	private static final long serialVersionUID = 8276097253600117497L;

	/**
	 * Until set, ids default to -99 and versions to -1; strings start empty rather than null,
	 * though the setters accept null.
	 */
	private long _id = -99L;
	private String _name = "";
	private String _description = "";
	private String _accountTypeValue = "";
	private boolean _selected = false;
	private int _order = 0;
	private int _version = -1;
	private String _lastUpdateUser = "";

	private long _gridTemplateId = -99L;
	private int _gridConfigVersion = -1;
	private String _gridConfigLastUpdateUser = "";

	/**
	 * Transient, so this list is not serialized and is null after deserialization, as it is on a
	 * new instance.
	 */
	private transient List<TransactionActivityType> _transactionActivityTypes;

	/**
	 * @return the id
	 */
	public long getId() {
		return _id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(long id) {
		_id = id;
	}

	/**
	 * @return the version
	 */
	public int getVersion() {
		return _version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(int version) {
		_version = version;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return _name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		_name = name;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return _description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		_description = description;
	}

	/**
	 * @return the accountTypeValue
	 */
	public String getAccountTypeValue() {
		return _accountTypeValue;
	}

	/**
	 * @param accountTypeValue the accountTypeValue to set
	 */
	public void setAccountTypeValue(String accountTypeValue) {
		_accountTypeValue = accountTypeValue;
	}

	/**
	 * @return the selected
	 */
	public boolean isSelected() {
		return _selected;
	}

	/**
	 * @param selected the selected to set
	 */
	public void setSelected(boolean selected) {
		_selected = selected;
	}

	/**
	 * @return the order
	 */
	public int getOrder() {
		return _order;
	}

	/**
	 * @param order the order to set
	 */
	public void setOrder(int order) {
		_order = order;
	}

	/**
	 * @return the lastUpdateUser
	 */
	public String getLastUpdateUser() {
		return _lastUpdateUser;
	}

	/**
	 * @param lastUpdateUser the lastUpdateUser to set
	 */
	public void setLastUpdateUser(String lastUpdateUser) {
		_lastUpdateUser = lastUpdateUser;
	}

	/**
	 * @return the gridTemplateId
	 */
	public long getGridTemplateId() {
		return _gridTemplateId;
	}

	/**
	 * @param gridTemplateId the gridTemplateId to set
	 */
	public void setGridTemplateId(long gridTemplateId) {
		_gridTemplateId = gridTemplateId;
	}

	/**
	 * @return the gridConfigVersion
	 */
	public int getGridConfigVersion() {
		return _gridConfigVersion;
	}

	/**
	 * @param gridConfigVersion the gridConfigVersion to set
	 */
	public void setGridConfigVersion(int gridConfigVersion) {
		_gridConfigVersion = gridConfigVersion;
	}

	/**
	 * @return the gridConfigLastUpdateUser
	 */
	public String getGridConfigLastUpdateUser() {
		return _gridConfigLastUpdateUser;
	}

	/**
	 * @param gridConfigLastUpdateUser the gridConfigLastUpdateUser to set
	 */
	public void setGridConfigLastUpdateUser(String gridConfigLastUpdateUser) {
		_gridConfigLastUpdateUser = gridConfigLastUpdateUser;
	}

	public List<TransactionActivityType> getTransactionActivityTypes() {
		return _transactionActivityTypes;
	}

	/**
	 * Keeps the caller's list reference as given, so later changes to that list show through this
	 * getter.
	 */
	public void setTransactionActivityTypes(
			List<TransactionActivityType> transactionActivityTypes) {
		_transactionActivityTypes = transactionActivityTypes;
	}
}
