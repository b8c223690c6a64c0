package com.ralnoro.finserv.common.model.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.BooleanUtils;

/**
 * Represents the segment type
 *
 */
public class SegmentType extends MessageType implements Cloneable{

	private static final long serialVersionUID = -7735527105021269201L;

	private String version;
	private short length;
	/**
	 * Hidden from JSON as a char; it is exposed as the boolean "ruleAccessible" through the flag
	 * getter and setter.
	 */
	@JsonIgnore
	private char ruleAccessible;
	private char prefix;

	private List<ComponentType> components;

	private Long tenantId;

	private Long createdByBusinessUnitId;

	private Integer definedVarCount;

	private Integer usedVarCount;
	
	/**
	 * This is a list of field types that uniquely identify an instance of a segment
	 */
	private List<FieldType> keyFieldTypes;

	public SegmentType() {}
	
	/**
	 * The components list is shared with obj, not copied. keyFieldTypes is left null.
	 */
	public SegmentType(SegmentType obj) {
		super(obj);
		this.tenantId = obj.tenantId;
		this.createdByBusinessUnitId = obj.createdByBusinessUnitId;
		this.definedVarCount =obj.definedVarCount;
		this.length=obj.length;
		this.prefix=obj.prefix;
		this.ruleAccessible =obj.ruleAccessible;
		this.usedVarCount=obj.usedVarCount;
		this.version=obj.version;
		this.components=obj.components;
	}
	
	@Override
    public Object clone() throws CloneNotSupportedException {
        // Object.clone is shallow, so the lists are shared with the original.
        return super.clone();
    }

	public SegmentType(Long id, String name) {
		super(id, name, null);
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public short getLength() {
		return length;
	}

	public void setLength(short length) {
		this.length = length;
	}

	@JsonIgnore
	public boolean isRuleAccessible() {
		// '1' maps to true and '0' to false. The unset default also maps to false. Any other char
		// makes BooleanUtils throw IllegalArgumentException.
		if (ruleAccessible == '\u0000') {
			return false;
		}
		return BooleanUtils.toBoolean(String.valueOf(ruleAccessible), "1", "0");
	}

	public void setRuleAccessible(char ruleAccessible) {
		this.ruleAccessible = ruleAccessible;
	}

	@JsonProperty("ruleAccessible")
	public boolean isRuleAccessibleFlag() {
		return isRuleAccessible();
		
	}
	
	public void setRuleAccessibleFlag(boolean ruleAccessibleFlag) {
		char accessible = (ruleAccessibleFlag ? '1' : '0');
		this.setRuleAccessible(accessible);
	}

	public char getPrefix() {
		return prefix;
	}

	public void setPrefix(char prefix) {
		this.prefix = prefix;
	}

	public Long getTenantId() {
		return tenantId;
	}

	public void setTenantId(Long tenantId) {
		this.tenantId = tenantId;
	}

	public Long getCreatedByBusinessUnitId() {
		return createdByBusinessUnitId;
	}

	public void setCreatedByBusinessUnitId(Long createdByBusinessUnitId) {
		this.createdByBusinessUnitId = createdByBusinessUnitId;
	}

	public Integer getDefinedVarCount() {
		return definedVarCount;
	}

	public void setDefinedVarCount(Integer definedVarCount) {
		this.definedVarCount = definedVarCount;
	}

	public Integer getUsedVarCount() {
		return usedVarCount;
	}

	public void setUsedVarCount(Integer usedVarCount) {
		this.usedVarCount = usedVarCount;
	}

	public void addFieldType(FieldType type) {
		if (type != null) {
			super.addChild(type);
        }
    }

    @JsonIgnore
    public List<FieldType> getAllFieldTypes() {
    	List<FieldType> ret = new ArrayList<FieldType>();
        for (MessageType type : super.getAllChildren()) {
			// Every child is cast to FieldType. A child of another type throws ClassCastException.
			ret.add((FieldType) type);
		}
        return ret;
	}

	public void addComponentType(ComponentType componentType) {
		// The list is created even when componentType is null.
		if (this.components == null) {
			this.components = new ArrayList<ComponentType>();
		}
		if (componentType != null) {
			this.components.add(componentType);
			// Also links the component back to this segment, so both sides stay in step.
			componentType.addSegmentType(this);
		}

	}

	@JsonIgnore
	public List<ComponentType> getComponentTypes() {
		// The empty list returned for null is not stored, so anything added to it is lost.
		List<ComponentType> components = this.components;
		if (components == null) {
			components = new ArrayList<>(0);
		}
		return components;
	}

	public List<FieldType> getKeyFieldTypes() {
		// As with components, the empty list returned here is not kept.
		if (keyFieldTypes == null) {
			return new ArrayList<>(0);
		}
		return keyFieldTypes;
	}

	public void setKeyFieldTypes(List<FieldType> keyFieldTypes) {
		this.keyFieldTypes = keyFieldTypes;
	}

	public void addKeyFieldType(FieldType fieldType) {
		if (this.keyFieldTypes == null) {
			this.keyFieldTypes = new ArrayList<FieldType>();
		}
		// null entries are accepted here, unlike in addFieldType.
		this.keyFieldTypes.add(fieldType);
	}

}
