package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;

import java.lang.reflect.Field;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * The base block type.
 * 
 */
public abstract class Block  {
    private String _code;
    private String _label;
    private Date _creationDateTime;
    private Date _expirationDateTime;
    
    /**
     * Gets the entity service.
     *
     * @return the entity service
     */
    protected EntityService entityService() {
        // The service is fetched from the registry on every call rather than held by the block.
        return (EntityService)(AppRegistryFactory.getAppRegistry().getBean("entityService"));
    }
    
    /**
     * Returns the block type.
     * 
     * @return the block type
     */
    public abstract String getType();

    /**
     * Checks for code.
     *
     * @return true, if has code
     */
    public boolean hasCode(){
        // A code that is null, empty or only whitespace counts as no code.
        return StringUtils.isNotBlank(_code);
    }

    /**
     * Returns the block code.
     * 
     * @return the block code
     */
    public String getCode() {
        return _code;
    }

    /**
     * Sets the block code.
     * 
     * @param code the code
     */
    public void setCode(String code) {
        this._code = code;
    }

    /**
     * Returns the short label for the block, looking it up on first use.
     * 
     * @return the label
     */
    public String getLabel() throws ServiceException{
        // The label is looked up once from the code and block type. A later setCode does not
        // refresh it unless setLabel(null) is called. A null result from the service means the
        // lookup runs again on the next call.
        if (_label==null){
            _label=entityService().getBlockCodeLabel(_code,this.getType()); 
        }
        return _label;
    }

    /**
     * Sets the label.
     * 
     * @param label the label
     */
    public void setLabel(String label) {
        this._label = label;
    }

    /**
     * Gets the creation date time.
     *
     * @return the creation date time
     */
    public Date getCreationDateTime() {
        return _creationDateTime;
    }

    /**
     * Sets the creation date time.
     *
     * @param creationDateTime the new creation date time
     */
    public void setCreationDateTime(Date creationDateTime) {
        this._creationDateTime = creationDateTime;
    }
    
    /**
     * Gets the expiration date time.
     *
     * @return the expiration date time
     */
    public Date getExpirationDateTime() {
        return _expirationDateTime;
    }

    /**
     * Sets the expiration date time.
     *
     * @param expirationDateTime the new expiration date time
     */
    public void setExpirationDateTime(Date expirationDateTime) {
        this._expirationDateTime = expirationDateTime;
    }
    
    /**
     * Sets the creation date.
     *
     * @param creationDate the new creation date
     */
    public void setCreationDate(Date creationDate) {
        // Date and time setters all rewrite the same timestamp field through DateUtil in the GMT
        // zone, combining the argument with the value already held.
        this._creationDateTime = DateUtil.setDateOnTimestamp(_creationDateTime, creationDate, DateUtil.GMT_TIMEZONE);
    }
    
    /**
     * Gets the creation date.
     *
     * @return the creation date
     */
    public Date getCreationDate() {
        // Returns the full timestamp; the date/time split exists only on the setter side.
        return getCreationDateTime();
    }
    
    /**
     * Sets the creation time.
     *
     * @param creationTime the new creation time
     */
    public void setCreationTime(Date creationTime) {
        this._creationDateTime = DateUtil.setTimeOnTimestamp(_creationDateTime, creationTime, DateUtil.GMT_TIMEZONE);
    }
    
    /**
     * Gets the creation time.
     *
     * @return the creation time
     */
    public Date getCreationTime() {
        return getCreationDateTime();
    }
    
    /**
     * Sets the expiration date.
     *
     * @param expirationDate the new expiration date
     */
    public void setExpirationDate(Date expirationDate) {
        this._expirationDateTime = DateUtil.setDateOnTimestamp(_expirationDateTime, expirationDate, DateUtil.GMT_TIMEZONE);
    }
    
    /**
     * Gets the expiration date.
     *
     * @return the expiration date
     */
    public Date getExpirationDate() {
        return getExpirationDateTime();
    }
    
    /**
     * Sets the expiration time.
     *
     * @param expirationTime the new expiration time
     */
    public void setExpirationTime(Date expirationTime) {
        this._expirationDateTime = DateUtil.setTimeOnTimestamp(_expirationDateTime, expirationTime, DateUtil.GMT_TIMEZONE);
    }
    
    /**
     * Gets the expiration time.
     *
     * @return the expiration time
     */
    public Date getExpirationTime() {
        return getExpirationDateTime();
    }
    
    /**
     * Checks if is expired.
     *
     * @return true, if is expired
     */
    public boolean isExpired(){
        // A block with no expiration is never expired; the comparison uses the current time on
        // each call.
        return _expirationDateTime != null && _expirationDateTime.before(new java.util.Date());
    }
    
    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer(3000);
        // Only fields declared on the runtime class are listed. For a subclass instance that means
        // the subclass's fields, not those declared in Block. Private subclass fields cannot be
        // read from here and land in the IllegalAccessException branch.
        Field f[] = this.getClass().getDeclaredFields();
        sb.append("\nBlock -------------------------------------------------\r\n");
        int nFieldNotAccessible = 0;
        for (int i = 0;i<f.length;i++) {
            try {
                sb.append(f[i].getName()).append(" =\t").append(f[i].get(this)).append("\r\n");
            } 
            catch (IllegalArgumentException e) {
                // A field that throws here gets no output line, so the count below is not
                // increased either.
                e.printStackTrace();
            }
            catch (IllegalAccessException iae) {
                sb.append("<field not accessible>\r\n");
                nFieldNotAccessible++;
            }
        }
        // Also true for a class with no declared fields, since 0 equals 0.
        if (nFieldNotAccessible==f.length)
            sb.replace(0, sb.length(), "Appears to be a proxy object.. no accessible fields");
        return sb.toString();
    }
}
