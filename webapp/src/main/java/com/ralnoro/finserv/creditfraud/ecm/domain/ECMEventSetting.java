package com.ralnoro.finserv.creditfraud.ecm.domain;

/**
 * ECM Alert Action Event Setting object abstraction
 * 
 * 
 */
public class ECMEventSetting
{
    /**
     * Primitive fields default to 0 or false until set.
     */
    private int _id;
    private String _name;
    private String _type;
    private String _lastUpdateUser;
    /**
     * Starts at -1 until set from a stored setting.
     */
    private int _version = -1;
    /**
     * All three send flags default to false, so nothing is enabled until it is set explicitly.
     */
    private boolean _sendECMEnabled = false;
    private boolean _sendActionEnabled = false;
    private boolean _sendTranEnabled = false;

    /**
     * @return the id
     */
    public int getId()
    {
        return _id;
    }

    /**
     * @param id the id to set
     */
    public void setId(int id)
    {
        this._id = id;
    }

    /**
     * @return the name
     */
    public String getName()
    {
        return _name;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this._name = name;
    }

    /**
     * @return the type
     */
    public String getType()
    {
        return _type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type)
    {
        this._type = type;
    }

    /**
     * @return the lastUpdateUser
     */
    public String getLastUpdateUser()
    {
        return _lastUpdateUser;
    }

    /**
     * @param lastUpdateUser the lastUpdateUser to set
     */
    public void setLastUpdateUser(String lastUpdateUser)
    {
        this._lastUpdateUser = lastUpdateUser;
    }

    /**
     * @return the version
     */
    public int getVersion()
    {
        return _version;
    }

    /**
     * @param version the version to set
     */
    public void setVersion(int version)
    {
        this._version = version;
    }

    /**
     * @return the sendECMEnabled
     */
    public boolean isSendECMEnabled()
    {
        return _sendECMEnabled;
    }

    /**
     * @param sendEnabled the sendECMEnabled to set
     */
    public void setSendECMEnabled(boolean sendEnabled)
    {
        _sendECMEnabled = sendEnabled;
    }

    /**
     * @return the sendActionEnabled
     */
    public boolean isSendActionEnabled()
    {
        return _sendActionEnabled;
    }

    /**
     * @param sendActionEnabled the sendActionEnabled to set
     */
    public void setSendActionEnabled(boolean sendActionEnabled)
    {
        this._sendActionEnabled = sendActionEnabled;
    }

    /**
     * @return the sendTranEnabled
     */
    public boolean isSendTranEnabled()
    {
        return _sendTranEnabled;
    }

    /**
     * @param sendTranEnabled the sendTranEnabled to set
     */
    public void setSendTranEnabled(boolean sendTranEnabled)
    {
        this._sendTranEnabled = sendTranEnabled;
    }
}
