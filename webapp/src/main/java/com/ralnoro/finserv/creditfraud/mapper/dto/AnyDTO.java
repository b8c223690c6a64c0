/*
 * Holds the identity and audit fields shared by the data transfer objects. Only the runtime class,
 * id, name and description decide equality and the hash, so the two timestamps never do. Subclass
 * fields join in only if a subclass overrides these methods. Changing id, name or description
 * while the object sits in a hash set leaves it filed under its old hash.
 */
package com.ralnoro.finserv.creditfraud.mapper.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of the data transfer objects: id, name, description and the times of creation and last update.
 * Two DTOs are equal when their class, id, name and description are equal.
 */
public class AnyDTO<ID> implements Serializable {

	private static final long serialVersionUID = 1L;

	private ID id;
	private String name;
	private String description;
	private Date createTimestamp;
	private Date lastUpdateTimestamp;

	public ID getId() {
		return id;
	}

	/**
	 * Jackson binds the JSON property "id" to the field through this setter when reading JSON.
	 */
	@com.fasterxml.jackson.annotation.JsonProperty("id")
	public void setId(ID id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getCreateTimestamp() {
		return createTimestamp;
	}

	public void setCreateTimestamp(Date createTimestamp) {
		this.createTimestamp = createTimestamp;
	}

	public Date getLastUpdateTimestamp() {
		return lastUpdateTimestamp;
	}

	public void setLastUpdateTimestamp(Date lastUpdateTimestamp) {
		this.lastUpdateTimestamp = lastUpdateTimestamp;
	}

	@Override
	public int hashCode() {
		// Starting from the class hash keeps equal-valued objects of different subclasses apart,
		// matching the class test in equals; each null field adds 0.
		int h = getClass().hashCode();
		h = 31 * h + (id == null ? 0 : id.hashCode());
		h = 31 * h + (name == null ? 0 : name.hashCode());
		return 31 * h + (description == null ? 0 : description.hashCode());
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Comparing exact classes rather than using instanceof means a subclass instance never
		// equals a base instance with the same values, which keeps equals symmetric.
		if (obj == null || obj.getClass() != getClass()) return false;
		AnyDTO<?> other = (AnyDTO<?>) obj;
		return (id == null ? other.id == null : id.equals(other.id))
				&& (name == null ? other.name == null : name.equals(other.name))
				&& (description == null ? other.description == null : description.equals(other.description));
	}
}
