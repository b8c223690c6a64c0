/*
 * Holds one transaction entity's alert link (alert ID, queue ID and entity value) and is
 * serialized by Jackson under the "enableFields" filter. Its JSON fields are version, alertId,
 * queueId, entityValue and alertType, in that order. tranID and entityType are kept out of the
 * JSON, and alertType is derived from the entity type instead.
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
 * Encapsulates entity-specific alert status for transaction entities.
 *
 */
@JsonAutoDetect
@JsonFilter("enableFields")
@JsonPropertyOrder({"version", "alertId", "queueId", "entityValue", "alertType" })
public class TransactionEntityStatus implements Serializable {

    private static final long serialVersionUID = -5628675778090830627L;

    // Always 1, written as "version" so clients can tell the REST schema version.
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
        // Gives null when no entity type is set, so alertType then carries no value.
        return (entityType != null ? entityType.getType() : null);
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

    /**
     * @return true if there is an alert associated with this entity
     */
    @JsonIgnore
    public boolean isAlerted() {
        // A queue ID alone does not count; only a non-null alert ID marks the entity as alerted.
        return alertID != null;
    }

    /** @return true if the entity is defined based on the transaction data */
    @JsonIgnore
    public boolean isEntityDefined() {
        // An entity counts as defined once any value is set, including an empty string.
        return entityValue != null;
    }
    
}
