package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.creditfraud.webapp.domain.EntityType;

import java.io.Serializable;
import java.util.Date;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.annotation.JsonFilter;

/** Holds all the params that are sent in the messages on the marking queues
 */
@JsonAutoDetect
@JsonFilter("enableFields")
// Default ordering of the properties in serialization.
// The "enableFields" filter must be set on the ObjectMapper before serializing.
@JsonPropertyOrder({ "version", "id", "type", "timestamp", "alertType", "fraudMarking" })
public class TransactionMarkingParams implements Serializable
{
    /** The SVUID */
    private static final long serialVersionUID = -959187736793401729L;
    
    /** Version number of this json schema */
    @JsonProperty("version")
    private int restSchemaVersion = 1;
    
    /** The system-given ID of the transaction */
    private String _tranID;
    
    /** The [domain] type of the transaction */
    private String _type;
    
    /** Determines whether transaction gets marked as fraud or not */
    private boolean _fraudMarking;
    
    /** The type of the alert */
    private EntityType _alertType;
    
    /** The ID of the alert */
    private long _alertID;

    /** Version number of the alert */
    private int _alertVersion;

    /** Provides the name of the table to use in updating the database transaction */
    private String _tranTableName;
    
    /** The user that created the alert */
    private String _username;
    
    /** The time the transaction was processed */
    private Date _tranProcTime;

    /** Creates the params with all values set
     * 
     * @param tranID String representing the system's ID of the transaction
     * @param type String representing the transaction's [domain] type
     * @param fraudMarking boolean indicating whether the transaction 
     *                     is fraud or not
     * @param alertType EntityType of this alert
     *                  
     * @param alertID long representing the ID of the alert
     *                
     * @param alertVersion int representing the version number of the alert
     * @param tranTableName String representing the name of the table where this alert's
     *                        transaction originated
     *                  
     * @param username String representing the identity of the user who created the alert
     *                   
     * @param tranProcTime Date object representing when the transaction was originally
     *                       processed
     */
    public TransactionMarkingParams(String tranID, String type, boolean fraudMarking, EntityType alertType, long alertID, int alertVersion, String tranTableName, String username, Date tranProcTime)
    {
        // All values are stored as given, and restSchemaVersion stays 1.
        _tranID=tranID;
        _type=type;
        _fraudMarking=fraudMarking;
        _tranTableName = tranTableName;
        _alertType=alertType;
        _alertID=alertID;
        _alertVersion=alertVersion;
        _username=username;
        _tranProcTime=tranProcTime;
    }
    
    // Jackson needs this to deserialize. The alert type stays null until it is set.
    public TransactionMarkingParams() {}
    
    @JsonProperty("id")
    public String getTranID() 
    {
        return _tranID;
    }

    public void setTranID(final String id) 
    {
        this._tranID = id;
    }

    @JsonProperty("type")
    public String getType() 
    {
        return _type;
    }

    public void setType(final String type) 
    {
        this._type= type;
    }

    @JsonProperty("fraudMarking")
    public boolean getFraudMarking() 
    {
        return _fraudMarking;
    }

    public void setFraudMarking(boolean fraudMarking) 
    {
        this._fraudMarking= fraudMarking;
    }
    
    // Alert id, version, table name and user stay out of the JSON; they are only carried inside
    // this object.
    @JsonIgnore
    public long getAlertID() 
    {
        return _alertID;
    }

    public void setAlertID (long alertID) 
    {
        this._alertID = alertID;
    }

    @JsonIgnore
    public int getAlertVersion() 
    {
        return _alertVersion;
    }

    public void setAlertVersion (int alertVersion) 
    {
        this._alertVersion = alertVersion;
    }
    
    // The EntityType object stays out of the JSON; alertType is written as text through
    // getEntityType instead.
    @JsonIgnore
    public EntityType getAlertType() 
    {
        return _alertType;
    }

    public void setAlertType(EntityType alertType) 
    {
        this._alertType = alertType;
    }

    @JsonProperty("alertType")
    public String getEntityType() {
      // Throws NullPointerException when no alert type is set, and that also stops serialization
      // of the whole object.
      return _alertType.getType();
    }
    
    public void setEntityType(String entityType) {
      // Reads the JSON alertType text back. getType on output and valueOf on input must agree on
      // the same text for a round trip.
      this._alertType = EntityType.valueOf(entityType);
    }
    
    @JsonIgnore
    public String getTranTableName() 
    {
        return _tranTableName;
    }

    // Ignored on the setter as well, so incoming JSON cannot set the table name.
    @JsonIgnore
    public void setTranTableName (String tranTableName) 
    {
        this._tranTableName = tranTableName;
    }


    @JsonIgnore
    public String getUsername() 
    {
        return _username;
    }

    // Ignored on the setter as well, so incoming JSON cannot set the user.
    @JsonIgnore
    public void setUsername (String username) 
    {
        this._username = username;
    }
  
    // Written as "timestamp"; the Date format depends on how the ObjectMapper is configured.
    @JsonProperty("timestamp")
    public Date getTranProcTime() 
    {
        return _tranProcTime;
    }

    public void setTranProcTime(Date tranProcTime) 
    {
        this._tranProcTime = tranProcTime;
    }
}
