/*
 * Holds one transaction's alert state and serializes it to JSON through Jackson 1.x annotations.
 * Setters fill the fields, and the property getters emit the keys version, alertId, queueId,
 * entityValue and alertType, while the transaction id and entity type are kept out. Which keys are
 * actually written also depends on the filter registered as "includeFields".
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonFilter;

/**
 * This class provides status for Transaction entity. The entity is alerted
 * when an alert id is set.
 */
@JsonAutoDetect
@JsonFilter("includeFields")
@JsonPropertyOrder({ "version", "alertId", "queueId", "entityValue",
		"alertType" })
public class TransactionEntityStatus implements Serializable {
	private static final long serialVersionUID = -5628675778090830627L;
	@JsonProperty("version")
	private int restSchemaVersion = 1;
	private Long tranID;
	private EntityType entityType;
	private String entityValue;
	private Long alertID;
	private Long queueID;

	@JsonIgnore
	public Long getTranID() {
		return tranID;
	}

	public void setTranID(Long tranID) {
		this.tranID = tranID;
	}

	@JsonIgnore
	public EntityType getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityType entityType) {
		this.entityType = entityType;
	}

	@JsonProperty("alertType")
	public String getAlertType() {
		// Puts the entity type into the JSON as its type string; a null entity type gives null.
		return entityType != null ? entityType.getType() : null;
	}

	public String getEntityValue() {
		return entityValue;
	}

	public void setEntityValue(String entityValue) {
		this.entityValue = entityValue;
	}

	@JsonProperty("alertId")
	public Long getAlertID() {
		return alertID;
	}

	public void setAlertID(Long alertID) {
		this.alertID = alertID;
	}

	@JsonProperty("queueId")
	public Long getQueueID() {
		return queueID;
	}

	public void setQueueID(Long queueID) {
		this.queueID = queueID;
	}

	@JsonIgnore
	public boolean isAlerted() {
		// Alert state is derived rather than stored: any non-null alert id, even 0, counts as
		// alerted.
		return alertID != null;
	}
	
	@JsonIgnore
	public boolean isEntityDefined() {
		// Any non-null value counts as defined, including an empty string.
		return entityValue != null;
	}
}
