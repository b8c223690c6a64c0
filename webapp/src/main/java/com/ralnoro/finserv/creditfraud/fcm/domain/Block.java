/*
 * Holds a block's code, a display label resolved on demand, and creation and expiration
 * timestamps, with each subclass naming the block type through getType. On first read the label is
 * fetched from the entity service by code and type, then cached. Separate date and time setters
 * each rebuild one stored timestamp through DateUtil, and the matching getters all return the full
 * timestamp.
 */
package com.ralnoro.finserv.creditfraud.fcm.domain;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.service.EntityService;

import java.lang.reflect.Field;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Represents a system or transaction block.
 */
@JsonAutoDetect
public abstract class Block {

    private String _code;
    
    private String _label;
    
    private Date _creationDateTime;

    private Date _expirationDateTime;
    
    /**
     * Helper method for getting the entity service
     */
    protected EntityService entityService()  {
        return (EntityService) AppRegistryFactory.getAppRegistry().getBean( "entityService" );
    }

    /**
     * Passed along with the code to the label lookup, so each subclass decides which set of labels
     * its codes are read from.
     */
    public abstract String getType();

    /**
     * False for null, empty or whitespace-only codes such as "  ".
     */
    public boolean hasCode() {
        return StringUtils.isNotBlank( _code );
    }
    
    public String getCode() {
        return _code;
    }
    
    public void setCode( String code ) {
        this._code = code;
    }
    
    /**
     * Excluded from JSON, so serialising a block does not trigger a service lookup. Once cached,
     * the label is not refreshed if setCode later changes the code, and setLabel can preset it so
     * the lookup is skipped.
     */
    @JsonIgnore
    public String getLabel() throws ServiceException {
        if ( _label == null ) {
            _label = entityService().getBlockCodeLabel( _code, getType() );
        }
        return _label;
    }

    public void setLabel( String label ) {
        this._label = label;
    }
    
    public Date getCreationDateTime() {
        return _creationDateTime;
    }

    public void setCreationDateTime( Date creationDateTime ) {
        this._creationDateTime = creationDateTime;
    }

    public Date getExpirationDateTime() {
        return _expirationDateTime;
    }

    public void setExpirationDateTime( Date expirationDateTime ) {
        this._expirationDateTime = expirationDateTime;
    }

    /**
     * Passes the current timestamp, the new date and the GMT zone to DateUtil and stores the
     * result; the other three part setters follow the same pattern with their own timestamp.
     */
    public void setCreationDate(Date creationDate){
        _creationDateTime = DateUtil.setDateOnTimestamp(_creationDateTime, creationDate, DateUtil.GMT_TIMEZONE);
    }    

    /**
     * Ignored for JSON, like the other part getters, because it returns the same whole timestamp
     * that getCreationDateTime already exposes.
     */
    @JsonIgnore
    public Date getCreationDate(){
        return getCreationDateTime();
    }    

    public void setCreationTime(Date creationTime){
        _creationDateTime = DateUtil.setTimeOnTimestamp(_creationDateTime, creationTime, DateUtil.GMT_TIMEZONE);
    }
    
    @JsonIgnore
    public Date getCreationTime(){
        return getCreationDateTime();
    }

    public void setExpirationDate(Date expirationDate){
        _expirationDateTime = DateUtil.setDateOnTimestamp(_expirationDateTime, expirationDate, DateUtil.GMT_TIMEZONE);
    }

    @JsonIgnore
    public Date getExpirationDate(){
        return getExpirationDateTime();
    }

    public void setExpirationTime(Date expirationTime){
        _expirationDateTime = DateUtil.setTimeOnTimestamp(_expirationDateTime, expirationTime, DateUtil.GMT_TIMEZONE);
    }    

    @JsonIgnore
    public Date getExpirationTime(){
        return getExpirationDateTime();
    }
    
    /**
     * True only when an expiration is set and lies before the current moment; a block with no
     * expiration never counts as expired.
     */
    @JsonIgnore
    public boolean isExpired(){
        return _expirationDateTime != null && _expirationDateTime.before(new Date()) == true;
    }

    /**
     * Reads each field declared on the runtime class, so fields inherited from Block are not
     * listed, and appends its name and value. Fields that refuse access are counted, and if every
     * one refused, the text is replaced by a proxy notice. A class with no declared fields also
     * gets that notice, since a count of 0 equals a length of 0.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer( 3000 );

        Field[] fields = this.getClass().getDeclaredFields();

        sb.append( "\nBlock -------------------------------------------------\r\n" );
        int nFieldNotAccessible = 0;
        for ( int i = 0; i < fields.length; i++ ) {
            try {
                sb.append( fields[i].getName() ).append( " =\t" ).append( fields[i].get( this ) ).append( "\r\n" );
            } catch ( IllegalArgumentException e ) {
                e.printStackTrace();
            } catch ( IllegalAccessException e ) {
                sb.append( "<field not accessible>\r\n" );
                nFieldNotAccessible++;
            }
        }

        if ( nFieldNotAccessible == fields.length ) {
            sb.replace( 0, sb.length(), "Appears to be a proxy object.. no accessible fields" );
        }

        return sb.toString();
    }

}
