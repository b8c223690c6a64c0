package com.ralnoro.finserv.creditfraud.fcm.domain;

import java.io.Serializable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class CaseMgtEvent.
 * 
 */
public class CaseMgtEvent implements Serializable {
    /**
     * Deserialization accepts a stream only when this value matches, so changing it breaks reading
     * previously serialized events.
     */
    private static final long serialVersionUID = 1L;
    private final static Log log = LogFactory.getLog(CaseMgtEvent.class);

    /**
     * -1 marks an event with no lookup id assigned yet.
     */
    private int _id = -1;
    private String _callResult;
    private String _eventName;
    private String _eventType;
    /**
     * All send flags start false; each one must be switched on explicitly.
     */
    private boolean _sendEcm = false;
    private boolean _sendAction = false;
    private boolean _sendTran = false;
    private String _lastUpdateUser;
    /**
     * -1 marks an event whose version has not been set.
     */
    private int _version = -1;

    /**
     * Lookup id for the event.
     *
     * @return the id
     */
    public int getId() {
        return _id;
    }

    /**
     * Sets the lookup id for the event.
     *
     * @param id the new id
     */
    public void setId(int id) {
        this._id = id;
    }

    /**
     * Gets the call result.
     *
     * @return the call result
     */
    public String getCallResult() {
        return _callResult;
    }

    /**
     * Sets the call result.
     *
     * @param callResult the new call result
     */
    public void setCallResult(String callResult) {
        this._callResult = callResult;
    }

    /**
     * Gets the name of the case event entered by the system. 
     * 
     * @return the event name
     */
    public String getEventName() {
        return _eventName;
    }

    /**
     * Defines the event name of this event given a value
     * from a common set.
     * 
     * @param eventName the event name
     */
    public void setEventName(String eventName) {
        this._eventName = eventName;
    }

    /**
     * Gets the type of case event entered by the system.
     * 
     * @return the event type
     */
    public String getEventType() {
        return _eventType;
    }

    /**
     * Defines the event type of this event given a value
     * from a set to specify the type of the event.
     * 
     * @param eventType the event type
     */
    public void setEventType(String eventType) {
        this._eventType = eventType;
    }

    /**
     * Gets the last update user.
     *
     * @return the last update user
     */
    public String getLastUpdateUser() {
        return _lastUpdateUser;
    }

    /**
     * Sets the last update user.
     *
     * @param lastUpdateUser the new last update user
     */
    public void setLastUpdateUser(String lastUpdateUser){
        this._lastUpdateUser = lastUpdateUser;
    }

    /**
     * Gets the version.
     *
     * @return the version
     */
    public int getVersion() {
        return _version;
    }

    /**
     * Sets the version.
     *
     * @param version the new version
     */
    public void setVersion(int version ){
        this._version = version ;
    }


    /**
     * Checks if is send ecm.
     *
     * @return the send ecm
     */
    public boolean isSendEcm() {
        return _sendEcm;
    }

    /**
     * Sets the send ecm.
     *
     * @param sendEcm the new send ecm
     */
    public void setSendEcm(boolean sendEcm) {
        this._sendEcm = sendEcm;
    }

    /**
     * Checks if is send action.
     *
     * @return the send action
     */
    public boolean isSendAction() {
        return _sendAction;
    }

    /**
     * Sets the send action.
     *
     * @param sendAction the new send action
     */
    public void setSendAction(boolean sendAction) {
        this._sendAction = sendAction;
    }
    /**
     * Checks if is send tran.
     *
     * @return the send tran
     */
    public boolean isSendTran(){
        return _sendTran;
    }

    /**
     * Sets the send tran.
     *
     * @param sendTran the new send tran
     */
    public void setSendTran(boolean sendTran){
        this._sendTran = sendTran;
    }
}
