package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * TransactionActivityType
 * 
 */
public class TransactionActivityType implements Serializable {

    private static final long serialVersionUID = 4611865274212789381L;

    private long _id = -99L;

    private String _name = "";

    private String _acronym = "";
    
    private String _accountType;
    
    private String _activityType;

    private String _description = "";

    private String _tranTableName = "";

    private boolean _selected = false;

    private int _order = 0;

    private int _version = -1;

    private String _lastUpdateUser = "";

    private long _gridTemplateId = -99L;

    private long _accountTypeId = -99L;

    private int _gridConfigVersion = -1;

    private String _gridConfigLastUpdateUser = "";

    // List of selected field definitions
    private transient List<FieldDefinition> _selectedFieldDefinitions;

    // List of un selected field definitions
    private transient List<FieldDefinition> _unSelectedFieldDefinitions;

    private transient List<String> _supportedFieldNamesFromAllTab;
    
    private transient List<SegmentDescription> _segmentDescriptions;

    /**
     * The three flags below are stored separately from this policy string. Setting the policy does
     * not change them, so callers must keep the two consistent.
     */
    private String _fieldPropagationPolicy = "TXN_ACTIVITY";
    // Implementation specific flags used to represent how the _fieldPropagationPolicy
    // property should be interpreted.
    private boolean _propagateFieldEdits;
    private boolean _propagateFieldSelections;
    private boolean _propagateFieldDeselections;

	/**
	 * This list is not transient, so the list and every EntityType in it must be serializable for
	 * this object to serialize.
	 */
	private List<EntityType> _supportedAlertTypes;
    
    /**
     * Get Transaction Activity Type ID
     * 
     * @return Transaction Activity Type ID
     */
    public long getId() {
        return _id;
    }

    /**
     * Set Transaction Activity Type ID
     * 
     * @param id Transaction Activity Type ID
     */
    public void setId(long id) {
        _id = id;
    }

    /**
     * Get Transaction Activity Type Name
     * 
     * @return Transaction Activity Type Name
     */
    public String getName() {
        return _name;
    }

    /**
     * Set Transaction Activity Type Name
     * 
     * @param name Transaction Activity Type Name
     */
    public void setName(String name) {
        _name = name;
    }

    /**
     * Get Transaction Activity Type Acronym
     * 
     * @return Transaction Activity Type Acronym
     */
    public String getAcronym() {
        return _acronym;
    }

    /**
     * Set Transaction Activity Type Acronym
     * 
     * @param acronym Transaction Activity Type Acronym
     */
    public void setAcronym(String acronym) {
        _acronym = acronym;
        // Only an acronym of exactly four characters is split, for example "ABCD" becomes account
        // type "AB" and activity type "CD". Any other value, including null, leaves the previous
        // account type and activity type unchanged. Those two fields have no setters of their own.
        if(acronym != null && acronym.length() == 4) {
        	_accountType = acronym.substring(0,2);
        	_activityType = acronym.substring(2,4);
        }
    }

    /**
     * Gets the Transaction Activity Type Description
     * 
     * @return Transaction Activity Type Description
     */
    public String getDescription() {
        return _description;
    }

    /**
     * Sets the Transaction Activity Type Description
     * 
     * @param description Transaction Activity Type Description
     */
    public void setDescription(String description) {
        _description = description;
    }

    /**
     * Gets the transaction table name
     * 
     * @return Transaction table name
     */
    public String getTranTableName() {
        return _tranTableName;
    }

    /**
     * Sets the transaction table name
     * 
     * @param tranTableName Transaction table name
     */
    public void setTranTableName(String tranTableName) {
        _tranTableName = tranTableName;
    }

    /**
     * Gets this transaction activity type's selection state
     * 
     * @return Transaction Activity Type's selection state
     */
    public boolean isSelected() {
        return _selected;
    }

    /**
     * Sets this transaction activity type's selection state
     * 
     */
    public void setSelected(boolean selected) {
        _selected = selected;
    }

    /**
     * Gets the order of transaction activity type.
     * 
     * @return Transaction Activity Type's order of selection
     */
    public int getOrder() {
        return _order;
    }

    /**
     * Sets the order of transaction activity type.
     * 
     */
    public void setOrder(int order) {
        _order = order;
    }

    public int getVersion() {
        return _version;
    }

    public void setVersion(int version) {
        _version = version;
    }

    public String getLastUpdateUser() {
        return _lastUpdateUser;
    }

    public void setLastUpdateUser(String lastUpdateUser) {
        _lastUpdateUser = lastUpdateUser;
    }

    public long getGridTemplateId() {
        return _gridTemplateId;
    }

    public void setGridTemplateId(long gridTemplateId) {
        _gridTemplateId = gridTemplateId;
    }

    public long getAccountTypeId() {
        return _accountTypeId;
    }

    public void setAccountTypeId(long accountTypeId) {
        _accountTypeId = accountTypeId;
    }

    public int getGridConfigVersion() {
        return _gridConfigVersion;
    }

    public void setGridConfigVersion(int gridConfigVersion) {
        _gridConfigVersion = gridConfigVersion;
    }

    public String getGridConfigLastUpdateUser() {
        return _gridConfigLastUpdateUser;
    }

    public void setGridConfigLastUpdateUser(String gridConfigLastUpdateUser) {
        _gridConfigLastUpdateUser = gridConfigLastUpdateUser;
    }

    /**
     * Gets the list of selected field definitions
     * 
     * @return List of selected field definitions
     */
    public List<FieldDefinition> getSelectedFieldDefinitions() {
        return _selectedFieldDefinitions;
    }

    /**
     * Sets the list of selected field definitions
     * 
     * @param selectedFieldDefinitions List of selected field definitions
     */
    public void setSelectedFieldDefinitions(List<FieldDefinition> selectedFieldDefinitions) {
        _selectedFieldDefinitions = selectedFieldDefinitions;
    }

    /**
     * Gets the list of un selected field definitions
     * 
     * @return List of unselected field definitions
     */
    public List<FieldDefinition> getUnSelectedFieldDefinitions() {
        return _unSelectedFieldDefinitions;
    }

    /**
     * Sets the list of un selected field definitions
     * 
     * @param unSelectedFieldDefinitions List of un selected field definitions
     */
    public void setUnSelectedFieldDefinitions(List<FieldDefinition> unSelectedFieldDefinitions) {
        _unSelectedFieldDefinitions = unSelectedFieldDefinitions;
    }

    public boolean isAllTransactionActivityType() {
        // The literal comes first, so a null acronym returns false instead of throwing.
        return "ALL".equals(_acronym);
    }

    public boolean isNoAccountTransactions() {
        // This requires a non-null acronym. The default is an empty string, which returns false,
        // but setAcronym(null) makes this call throw.
        return _acronym.startsWith("NA");
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(3000);
        // This uses getDeclaredFields of the runtime class, so the static serialVersionUID and
        // every instance field of that class are listed. When the object is a subclass, its
        // private fields cannot be read from here, and each one adds an access-failure line.
        Field[] fields = this.getClass().getDeclaredFields();
        sb.append("\nTransaction Type-------------------------------------------------\r\n");
        int nFieldNotAccessible = 0;
        for (int i = 0; i < fields.length; i++) {
            try {
                sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
            } catch (IllegalArgumentException e) { /* do nothing */
            } catch (IllegalAccessException e) {
                sb.append("<field not accessible>\r\n");
                nFieldNotAccessible += 1;
            }
        }
        // When no field could be read, the partial output is discarded and replaced by a single
        // proxy message. A field that rejects its argument is skipped without any line being
        // written.
        if (nFieldNotAccessible == fields.length) {
            // appears to be a proxy object - e.g. cglib proxy, etc
            sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
        }
        return sb.toString();
    }

	public String getAccountType() {
		return _accountType;
	}

	public String getActivityType() {
		return _activityType;
	}

    public void setFieldPropagationPolicy(String fieldPropagationPolicy) {
		_fieldPropagationPolicy = fieldPropagationPolicy;
	}
    
    public String getFieldPropagationPolicy() {
		return _fieldPropagationPolicy;
	}

    public List<SegmentDescription> getSegmentDescriptions() {
        return _segmentDescriptions;
    }

    public void setSegmentDescriptions(List<SegmentDescription> segmentDescriptions) {
        _segmentDescriptions = segmentDescriptions;
    }

    /**
     * The fields are package-private, so classes in this package can also set them directly.
     */
    public final static class SegmentDescription {
        long _id;
        String _acronym;
        String _description;
        public long getId() {
            return _id;
        }
        public void setId(long id) {
            _id = id;
        }
        public String getDescription() {
            return _description;
        }
        public void setDescription(String description) {
            _description = description;
        }
        public String getAcronym() {
            return _acronym;
        }
        public void setAcronym(String acronym) {
            _acronym = acronym;
        }
    }

	public boolean isPropagateFieldEdits() {
		return _propagateFieldEdits;
	}

	public void setPropagateFieldEdits(boolean propagateFieldEdits) {
		_propagateFieldEdits = propagateFieldEdits;
	}

	public boolean isPropagateFieldSelections() {
		return _propagateFieldSelections;
	}

	public void setPropagateFieldSelections(boolean propagateFieldSelections) {
		_propagateFieldSelections = propagateFieldSelections;
	}

	public boolean isPropagateFieldDeselections() {
		return _propagateFieldDeselections;
	}

	public void setPropagateFieldDeselections(boolean propagateFieldDeselections) {
		_propagateFieldDeselections = propagateFieldDeselections;
	}

	public void setSupportedFieldNamesFromAllTab(
	    List<String> supportedFieldNames) {
		_supportedFieldNamesFromAllTab = supportedFieldNames;
	}

	public List<String> getSupportedFieldNamesFromAllTab() {
		return _supportedFieldNamesFromAllTab;
	}

	public boolean isAllTabFieldSupported(String fieldName) {
		// A null list means no field is supported.
		if (getSupportedFieldNamesFromAllTab() != null) {
			return getSupportedFieldNamesFromAllTab().contains(fieldName);
		}
		return false;
	}

	public List<EntityType> getSupportedAlertTypes() {
		return _supportedAlertTypes;
	}

	public void setSupportedAlertTypes(List<EntityType> supportedAlertTypes) {
		_supportedAlertTypes = supportedAlertTypes;
	}
}
