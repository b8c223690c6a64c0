/*
 * Holds the settings of one transaction activity type: identity and version, an acronym that
 * setAcronym splits into account-type and activity-type codes, grid template and grid
 * configuration fields, selected and unselected field definitions, segment descriptions, and flags
 * for field propagation. The five lists marked transient are skipped by Java serialization, so
 * they come back null after deserialization, while the other fields keep their values. toString
 * dumps declared fields by reflection. isAllTabFieldSupported answers from the all-tab field-name
 * list and returns false while that list is unset.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.List;

/**
 * The TransactionType entity.
 * <p/>
 */
public class TransactionActivityType implements Serializable
{
    private static final long serialVersionUID = 4611865274212789381L;

    /**
     * Until the setters run, the ids here default to -99 and the versions to -1. Most strings
     * default to empty rather than null, so their getters give "" on a new object.
     */
    private long _id = -99;
    private String _name = "";
    private String _acronym = "";
    /**
     * These two have no setters and no initial value; only setAcronym fills them, and they stay
     * null until it receives a four-character acronym.
     */
    private String _accountType;
    private String _activityType;
    private String _description = "";
    private String _tranTableName = "";
    private boolean _selected = false;
    private int _order = 0;
    private int _version = -1;
    private String _lastUpdateUser = "";
    private long _gridTemplateId = -99;
    private long _accountTypeId = -99;

    private int _gridConfigVersion = -1;
    private String _gridConfigLastUpdateUser = "";

    /**
     * Being transient, these lists are not written by Java serialization and are null on a
     * deserialized copy as well as on a new one, so readers must handle null.
     */
    private transient List<FieldDefinition> _selectedFieldDefinitions;
    private transient List<FieldDefinition> _unSelectedFieldDefinitions;
    private transient List<String> _supportedFieldNamesFromAllTab;
    private transient List<SegmentDescription> _segmentDescriptions;
    private transient List<SegmentDescription> _flexSegmentDescriptions;

    /**
     * Holds "TXN_ACTIVITY" until setFieldPropagationPolicy replaces it; the three boolean flags on
     * the next line start as false.
     */
    private String _fieldPropagationPolicy = "TXN_ACTIVITY";
    private boolean _propagateFieldEdits, _propagateFieldSelections, _propagateFieldDeselections;
    /**
     * Unlike the field-definition lists this one is not transient, so it takes part in
     * serialization; it is null until set.
     */
    private List<EntityType> _supportedAlertTypes;

    public long getId()
    {
        return _id;
    }

    public void setId(long id)
    {
        _id = id;
    }

    public String getName()
    {
        return _name;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public String getAcronym()
    {
        return _acronym;
    }

    /**
     * Stores any acronym, null included, but only an acronym of exactly four characters updates
     * the derived codes. For example "ABCD" gives account type "AB" and activity type "CD". Any
     * other length keeps whatever account and activity types were set before.
     */
    public void setAcronym(String acronym)
    {
        _acronym = acronym;

        if(acronym!=null && acronym.length()==4) {
            // first two characters are the account type, last two the activity type
            _accountType = acronym.substring(0,2);
            _activityType = acronym.substring(2,4);
        }
    }

    public String getDescription()
    {
        return _description;
    }

    public void setDescription(String description)
    {
        _description = description;
    }

    public String getTranTableName()
    {
        return _tranTableName;
    }

    public void setTranTableName(String tranTableName)
    {
        _tranTableName = tranTableName;
    }

    public boolean isSelected()
    {
        return _selected;
    }

    public void setSelected(boolean selected)
    {
        _selected = selected;
    }

    public int getOrder()
    {
        return _order;
    }

    public void setOrder(int order)
    {
        _order = order;
    }

    public int getVersion()
    {
        return _version;
    }

    public void setVersion(int version)
    {
        _version = version;
    }

    public String getLastUpdateUser()
    {
        return _lastUpdateUser;
    }

    public void setLastUpdateUser(String lastUpdateUser)
    {
        _lastUpdateUser = lastUpdateUser;
    }

    public long getGridTemplateId()
    {
        return _gridTemplateId;
    }

    public void setGridTemplateId(long gridTemplateId)
    {
        _gridTemplateId = gridTemplateId;
    }

    public long getAccountTypeId()
    {
        return _accountTypeId;
    }

    public void setAccountTypeId(long accountTypeId)
    {
        _accountTypeId = accountTypeId;
    }

    public int getGridConfigVersion()
    {
        return _gridConfigVersion;
    }

    public void setGridConfigVersion(int gridConfigVersion)
    {
        _gridConfigVersion = gridConfigVersion;
    }

    public String getGridConfigLastUpdateUser()
    {
        return _gridConfigLastUpdateUser;
    }

    public void setGridConfigLastUpdateUser(String gridConfigLastUpdateUser)
    {
        _gridConfigLastUpdateUser = gridConfigLastUpdateUser;
    }

	public List<FieldDefinition> getSelectedFieldDefinitions()
	{
		return _selectedFieldDefinitions;
	}

	public void setSelectedFieldDefinitions(
			List<FieldDefinition> selectedFieldDefinitions)
	{
		_selectedFieldDefinitions = selectedFieldDefinitions;
	}

	public List<FieldDefinition> getUnSelectedFieldDefinitions()
	{
		return _unSelectedFieldDefinitions;
	}

	public void setUnSelectedFieldDefinitions(
			List<FieldDefinition> unSelectedFieldDefinitions)
	{
		_unSelectedFieldDefinitions = unSelectedFieldDefinitions;
	}

    /**
     * Exact, case-sensitive comparison with "ALL"; a null acronym gives false because the literal
     * is the receiver.
     */
    public boolean isAllTransactionActivityType()
    {
        return "ALL".equals(_acronym);
    }

    /**
     * True for any acronym that begins with "NA", such as "NA" itself or a four-character code
     * starting with it; the null check keeps startsWith from throwing.
     */
    public boolean isNoAccountTransactions()
    {
        return _acronym != null && _acronym.startsWith("NA");
    }

    /**
     * Lists getClass().getDeclaredFields(), so on a subclass it sees only the subclass's own
     * fields, not these. Field.get on a private field of another class throws
     * IllegalAccessException, which is why such fields can end up marked as not accessible.
     */
    @Override
    public String toString() {
    	// 3000 is only the starting capacity; the buffer grows if the dump is longer.
    	StringBuffer sb = new StringBuffer(3000);
    	Field[] fields = this.getClass().getDeclaredFields();
    	String newLine = "\r\n";

		//dump object properties
    	sb.append("\n"+"Transaction Type-------------------------------------------------"+newLine);
    	// Counts failed reads so the loop can detect an object whose fields were all unreadable.
    	int nFieldNotAccessible = 0;
    	for(int i=0; i<fields.length; i++) {
    		try {
				// Field.get boxes primitive values and a null value prints as "null"; on this
				// class the list also includes serialVersionUID, since static fields are declared
				// fields too.
				sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append(newLine);
			} catch (IllegalArgumentException e) {
				// NOTE: this code should be unreachable since this is a field of this
			} catch (IllegalAccessException e) {
				// The field name is not written here, so each failure shows only as a placeholder
				// line.
				sb.append("<field not accessible>").append(newLine);
				nFieldNotAccessible++;
			}
		}
    	// When every read failed the whole dump is replaced with one message. With zero declared
    	// fields the counter also equals the length, so that case gets the same message.
    	if (nFieldNotAccessible == fields.length) {
    		// this appears to be a proxy object so we must rebuild a string of it
    	    sb.replace(0,sb.length(), "Appears to be a proxy object.. no accessible fields");
    	}
    	return sb.toString();
    }

	/**
	 * Derived only by setAcronym; see there for when this is null.
	 */
	public String getAccountType()
	{
		return _accountType;
	}

	public String getActivityType()
	{
		return _activityType;
	}

    public void setFieldPropagationPolicy(String fieldPropourpose) {
        this._fieldPropagationPolicy = fieldPropourpose;
    }

    public String getFieldPropagationPolicy() {
        return _fieldPropagationPolicy;
    }

    public List<SegmentDescription> getSegmentDescriptions() {
        return _segmentDescriptions;
    }

    public void setSegmentDescriptions(List<SegmentDescription> segmentDescriptions) {
        this._segmentDescriptions = segmentDescriptions;
    }

    public List<SegmentDescription> getFlexSegmentDescriptions() {
        return _flexSegmentDescriptions;
    }

    public void setFlexSegmentDescriptions(List<SegmentDescription> segmentDescriptions) {
        this._flexSegmentDescriptions = segmentDescriptions;
    }

    /**
     * Value holder for one segment's description. Its fields are package-private, so classes in
     * this package can reach them directly as well as through the accessors.
     */
    public static final class SegmentDescription {
        long _id;
        String _acronym;
        String _description;
        String _idVersion;
        Character _prefix;
        Long _tenantOrgNodeId;
        String _tenantOrgNodeLabel;

        public long getId() {
            return _id;
        }

        public void setId(long id) {
            this._id = id;
        }

        public String getDescription() {
            return _description;
        }

        public void setDescription(String description) {
            this._description = description;
        }

        public String getAcronym() {
            return _acronym;
        }

        public void setAcronym(String acronym) {
            this._acronym = acronym;
        }

        public String getIdVersion() {
            return _idVersion;
        }

        public void setIdVersion(String _idVersion) {
            this._idVersion = _idVersion;
        }

        /**
         * Wraps the upper-cased prefix in underscores, e.g. a prefix of 'x' gives "_X_". Returns
         * null when no prefix is set, so callers must not assume a string.
         */
        public String getPrefixAlt() {
            return _prefix==null ? null : "_"+Character.toUpperCase(_prefix)+"_";
        }

        public Character getPrefix() {
            return _prefix;
        }

        public void setPrefix(Character _prefix) {
            this._prefix = _prefix;
        }

        public Long getTenantOrgNodeId() {
            return _tenantOrgNodeId;
        }

        public void setTenantOrgNodeId(Long _tenantOrgNodeId) {
            this._tenantOrgNodeId = _tenantOrgNodeId;
        }

        public String getTenantOrgNodeLabel() {
            return _tenantOrgNodeLabel;
        }

        public void setTenantOrgNodeLabel(String _tenantOrgNodeLabel) {
            this._tenantOrgNodeLabel = _tenantOrgNodeLabel;
        }

    }

	public boolean isPropagateFieldEdits()
	{
		return _propagateFieldEdits;
	}

	public void setPropagateFieldEdits(boolean propagateFieldEdits)
	{
		_propagateFieldEdits = propagateFieldEdits;
	}

	public boolean isPropagateFieldSelections()
	{
		return _propagateFieldSelections;
	}

	public void setPropagateFieldSelections(boolean propagateFieldSelections)
	{
		_propagateFieldSelections = propagateFieldSelections;
	}

	public boolean isPropagateFieldDeselections()
	{
		return _propagateFieldDeselections;
	}

	public void setPropagateFieldDeselections(boolean propagateFieldDeselections)
	{
		_propagateFieldDeselections = propagateFieldDeselections;
	}

	public void setSupportedFieldNamesFromAllTab(List<String> supportedFieldNames)
	{
		_supportedFieldNamesFromAllTab = supportedFieldNames;
	}

	public List<String> getSupportedFieldNamesFromAllTab()
	{
		return _supportedFieldNamesFromAllTab;
	}

	/**
	 * Returns false both when the list is unset and when the name is absent. contains uses equals,
	 * so matching is case-sensitive and a null name matches only a null entry.
	 */
	public boolean isAllTabFieldSupported(String fieldName)
	{
		if (getSupportedFieldNamesFromAllTab()!=null) {
			return getSupportedFieldNamesFromAllTab().contains(fieldName);
		}
		return false;
	}

	public List<EntityType> getSupportedAlertTypes() {
		return _supportedAlertTypes;
	}

	public void setSupportedAlertTypes(List<EntityType> supportedAlertTypes)
	{
		_supportedAlertTypes = supportedAlertTypes;
	}

}
