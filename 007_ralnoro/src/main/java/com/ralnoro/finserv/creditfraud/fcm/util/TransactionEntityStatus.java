/*
 * Carries a transaction's entity and alert outcome and serializes through Jackson 1 to JSON
 * holding only version, alertId, queueId and entityValue, in that order. tranID, entityType and
 * the two status tests have @JsonIgnore getters, so they stay out of the JSON. Serializing needs a
 * filter registered under the id "includeFields".
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;
import org.codehaus.jackson.map.annotate.JsonFilter;

@JsonAutoDetect
@JsonFilter("includeFields")
@JsonPropertyOrder({"version", "alertId", "queueId", "entityValue"})
public class TransactionEntityStatus implements Serializable
{
	private static final long serialVersionUID = -5628675778090830627L;

	 // Written as "version"; it starts at 1 and has no setter.
	 @JsonProperty("version")
	 private int restSchemaVersion = 1;
	
	// Boxed so that an unset ID stays null rather than zero.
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
	
	// The alerted and entity-defined tests depend only on whether alertID and entityValue are
	// non-null.
	@JsonIgnore
	public boolean isAlerted()
    {
    	return this.alertID != null;
    }
	
	@JsonIgnore
	public boolean isEntityDefined()
    {
    	return this.entityValue != null;
    }
}
