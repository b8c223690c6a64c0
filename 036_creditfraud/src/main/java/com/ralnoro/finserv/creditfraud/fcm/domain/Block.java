/*
 * Holds a block's code, label and two timestamps, creation and expiration, for concrete subclasses
 * that supply the type through getType. The label is loaded lazily from the entity service bean,
 * looked up by code and type, and then cached in the field. The date and time parts of each
 * timestamp are set separately through DateUtil, while their getters return the whole timestamp.
 * toString builds a dump of fields by reflection.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;

import java.lang.reflect.Field;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

public abstract class Block {

    private String _code;
    private String _label;
    private Date   _creationDateTime;
    private Date   _expirationDateTime;

    /**
     * Looks the bean up in the application registry on every call rather than keeping a reference.
     */
    protected EntityService entityService () {
        return (EntityService) AppRegistryFactory.getAppRegistry().getBean("entityService");
    }

    public abstract String getType();

    public boolean hasCode () {
        // A null, empty or whitespace-only code counts as no code.
        return StringUtils.isNotBlank(_code);
    }

    public String getCode () {
        return _code;
    }

    public void setCode (String code) {
        _code = code;
    }

    public String getLabel () throws ServiceException {
        // Only a null label triggers the lookup, so a label set through setLabel is not replaced;
        // if the service returns null, the lookup repeats on the next call.
        if (_label == null) {
            _label = entityService().getBlockCodeLabel(_code, getType());
        }

        return _label;
    }

    public void setLabel (String label) {
        _label = label;
    }

    public Date getCreationDateTime () {
        return _creationDateTime;
    }

    public void setCreationDateTime (Date creationDateTime) {
        _creationDateTime = creationDateTime;
    }

    public Date getExpirationDateTime () {
        return _expirationDateTime;
    }

    public void setExpirationDateTime (Date expirationDateTime) {
        _expirationDateTime = expirationDateTime;
    }

    public void setCreationDate (Date creationDate) {
        // Passes the current timestamp, which may still be null, and the new value to DateUtil
        // with the GMT zone, then stores what it returns; the other three part setters follow the
        // same pattern.
        _creationDateTime = DateUtil.setDateOnTimestamp(_creationDateTime, creationDate, DateUtil.GMT_TIMEZONE);
    }

    public Date getCreationDate () {
        // Returns the full timestamp, not a date-only value; the time getters do the same.
        return getCreationDateTime();
    }

    public void setCreationTime (Date creationTime) {
        _creationDateTime = DateUtil.setTimeOnTimestamp(_creationDateTime, creationTime, DateUtil.GMT_TIMEZONE);
    }

    public Date getCreationTime () {
        return getCreationDateTime();
    }

    public void setExpirationDate (Date expirationDate) {
        _expirationDateTime = DateUtil.setDateOnTimestamp(_expirationDateTime, expirationDate, DateUtil.GMT_TIMEZONE);
    }

    public Date getExpirationDate () {
        return getExpirationDateTime();
    }

    public void setExpirationTime (Date expirationTime) {
        _expirationDateTime = DateUtil.setTimeOnTimestamp(_expirationDateTime, expirationTime, DateUtil.GMT_TIMEZONE);
    }

    public Date getExpirationTime () {
        return getExpirationDateTime();
    }

    /**
     * {@inheritDoc}
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString () {
        StringBuffer sb = new StringBuffer(3000);
        // getDeclaredFields on the runtime class lists only fields declared by that concrete
        // subclass, not Block's own private fields.
        Field[] fields = this.getClass().getDeclaredFields();

        sb.append("\nBlock -------------------------------------------------\r\n");

        for (int i = 0; i < fields.length; i++) {
            try {
                // A field that reflection cannot read is skipped after its stack trace is printed,
                // so toString does not throw for it.
                sb.append(fields[i].getName()).append(" =\t").append(fields[i].get(this)).append("\r\n");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return sb.toString();
    }
}
