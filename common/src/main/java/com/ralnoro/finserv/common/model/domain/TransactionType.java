/*
 * Holds one transaction type record: its table name, acronym, business unit name and IDs, active
 * status, stock flag, actions and linked component types. The component list and business unit ID
 * set are created lazily by the add methods. Their getters return empty collections instead of
 * null. For JSON, the schema version, ID and display name are written first, and the table name,
 * acronym, business unit IDs and stock flag are marked as ignored. Equality and hashing are
 * delegated to MessageType.
 */
package com.ralnoro.finserv.common.model.domain;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.ralnoro.finserv.common.util.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@JsonAutoDetect
@JsonPropertyOrder({
    "version",
    "id",
    "displayName"
})
public class TransactionType extends MessageType {

    // Written to JSON as version, first in the property order; it starts at 1 and nothing in this
    // class changes it.
    @JsonProperty("version")
    private int restSchemaVersion = 1;

	private static final long serialVersionUID = 1394639048355343416L;
    @JsonIgnore
    private String dbTableName;
    @JsonIgnore
    private String acronym;
    private List<ComponentType> componentTypes;
    private String businessUnit;
    @JsonIgnore
    private Set<Long> businessUnitIds;
    private ActiveStatus activeStatus;
    @JsonIgnore
    private boolean stock;
    private List<TransactionAction> transactionActions;
	
	
    public TransactionType() {
        super();
    }

    public TransactionType(Long id, String name) {
        super(id, name, null);
    }
    
    /**
     * @return the dbTableName
     */
    @JsonIgnore
    public String getDbTableName() {
        return dbTableName;
    }

    /**
     * @param dbTableName the dbTableName to set
     */
    public void setDbTableName(String dbTableName) {
        this.dbTableName = dbTableName;
    }

    /**
     * @return the acronym
     */
    public String getAcronym() {
        return acronym;
    }

    /**
     * @param acronym the acronym to set
     */
    public void setAcronym(String acronym) {
        this.acronym = acronym;
    }
    
    /**
     * 
     * @param acronym
     * @return True if the Acronym property is not null and equal to the parameter passed
     * else False
     */
    public boolean isAcronymMatch(String acronym) {
    	
    	boolean ret = false;
    	
    	// Both sides must be non-null and the comparison ignores case, so PAY matches pay; a null
    	// argument or an unset acronym gives false.
    	if (acronym != null && this.acronym != null && this.acronym.equalsIgnoreCase(acronym)) {
    		
    		ret = true;
    	}
    	
    	return ret;
    }
    
    // Links both directions: the component is added to this list and this type is registered on
    // the component. The list is created even when type is null, so getComponentTypes then returns
    // this mutable list. Duplicates are not checked.
    public void addComponentType(ComponentType type) {
        if (componentTypes == null) {
            componentTypes = new ArrayList<>();
        }
        if (type != null) {
            componentTypes.add(type);
            type.addTransactionType(this);
        }
    }

    public void addBusinessUnitId(Long id) {
        if (businessUnitIds == null) {
            businessUnitIds = new HashSet<>();
        }
        if (id != null) {
            businessUnitIds.add(id);
        }
    }

    @JsonIgnore
    public Set<Long> getBusinessUnitIds() {
        // When no ID was ever added, a new empty set is returned that is not stored, so adding to
        // it changes nothing on this object; use addBusinessUnitId instead.
        Set<Long> ret = businessUnitIds;
        if (ret == null) {
            ret = new HashSet<>(0);
        }
        return ret;
    }

    @JsonIgnore
    public String getDbTableVXX() {
        return getDbTableName() + "_VXX";
    }

    @Override
    public String getDisplayName() {
        // Appends the acronym in parentheses only when it is non-empty: name Payment with acronym
        // PAY gives Payment (PAY), and with no acronym just Payment.
        return getName() + (StringUtil.isEmpty(acronym) ? "" : " (" + acronym + ")");
    }
    
    @Override
    public String getName() {
    	return super.getName();
    }

    // The field is a primitive, so isStock never returns null, and setStock must not get null
    // because unboxing it throws NullPointerException.
    public Boolean isStock() {
        return stock;
    }

    public void setStock(Boolean stock) {
        this.stock = stock;
    }

    // Delegates to MessageType, so no field declared in this class is read here directly.
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

	public ActiveStatus getActiveStatus() {
		return activeStatus;
	}

	public void setActiveStatus(ActiveStatus activeStatus) {
		this.activeStatus = activeStatus;
	}


	public String getBusinessUnit() {
		return businessUnit;
	}


	public void setBusinessUnit(String businessUnit) {
		this.businessUnit = businessUnit;
	}


	public List<TransactionAction> getTransactionActions() {
		return transactionActions;
	}


	public void setTransactionActions(List<TransactionAction> transactionActions) {
		this.transactionActions = transactionActions;
	}


	public List<ComponentType> getComponentTypes() {
		// With no component ever added, this returns the shared immutable empty list, so
		// components must be added through addComponentType, not through the returned list.
		if (componentTypes != null) {
			return componentTypes;
		}
		return Collections.emptyList();
	}


	public void setComponentTypes(List<ComponentType> componentTypes) {
		this.componentTypes = componentTypes;
	}
}
