package com.ralnoro.finserv.creditfraud.ivr.domain;

/**
 * Entity to represent the attributes for entities to be added to the FCM case from IVR.
 * Entity is formatted in XML as following:
 * <pre>
 * <RiskyEntity>
 *   <id>TRAN0000000001</id>
 *   <type>TRAN</type>
 * </RiskyEntity>
 * </pre>
 * 
 */
public class IVRItemIdentity {
	
	private String _id;
	private String _type;
	private String _multiOrg;

	/**
	 * Returns the unique ID of the entity.
	 * 
	 * @return the entity ID.
	 */
	public String getId() {
		return _id;
	}
	
	/**
	 * Sets the entity ID.
	 * 
	 * @param id The entity identifier.
	 */
	public void setId(String id) {
		// Only whitespace is trimmed. The id's letter case is kept.
		this._id = id == null ? null : id.trim();
	}

	/**
	 * Returns the type of the entity.
	 * 
	 * @return the entity type.
	 */
	public String getType() {
		return _type;
	}
	
	/**
	 * Sets the entity type.
	 * 
	 * @param type The entity type.
	 */
	public void setType(String type) {
		// The type is trimmed and upper-cased, so " tran " becomes "TRAN". This keeps keys
		// consistent when IVRAction groups ids by type.
		this._type = type==null?null:type.trim().toUpperCase();
	}

	/**
	 * Returns the multiOrg value of the entity.
	 * 
	 * @return the entity multiOrg.
	 */
	public String getMultiOrg() {
		return _multiOrg;
	}
	
	/**
	 * Sets the entity multiOrg value.
	 * 
	 * @param multiOrg The entity's multiOrg value.
	 */
	public void setMultiOrg(String multiOrg) {
		this._multiOrg = multiOrg == null ? null : multiOrg.trim();
	}

	/**
	 * Returns true if the type and id element are available
	 *
	 * @return true if type and id is available
	 */
	public boolean isIdTypeFilled(){
		// Setters trim values, so a whitespace-only id or type is empty here and counts as
		// missing.
		return _id != null && !_id.isEmpty() && _type != null && !_type.isEmpty();
	}

	/**
	 * Returns true if type, id and multiOrg are available.
	 *
	 * @return true if type, id, and multiOrg are available
	 */
	public boolean isFilled(){
		return isIdTypeFilled() && _multiOrg != null && !_multiOrg.isEmpty();
	}

	// JiBX binding accessors
	public String JiBX_access_load__id_1_0() {
		// The binding code calls these methods by name. Renaming them breaks loading from XML.
		return _id;
	}

	public String JiBX_access_load__type_1_0() {
		return _type;
	}

	public String JiBX_access_load__multiOrg_1_0() {
		return _multiOrg;
	}
}
