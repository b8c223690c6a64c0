/*
 * Castor field handler that ignores the parent object and always reports the site ID read from
 * configuration. Writes are discarded, so unmarshalling never changes the value. The ID is read
 * once, when the class loads.
 */
package com.ralnoro.finserv.creditfraud.fcm.xml.castor.handler;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.service.ConfigurationService;

import org.exolab.castor.mapping.FieldHandler;
import org.exolab.castor.mapping.ValidityException;

/**
 * Supplies the configured system site ID as the field value on get;
 * values set on the field are ignored.
 *
 */
public class SiteIDHandler implements FieldHandler {

    /**
     * Kept only when the configuration service has no "jms.request.systemSiteID" value.
     */
    private static String _siteID = "UNDEFINED";

    static {
        // Runs at class load, so the application registry must already hold
        // "configurationService".
        ConfigurationService cs = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
        _siteID = cs.getSystemPropertyValue("jms.request.systemSiteID", _siteID); 
    }

    /**
     * No validation is performed; any object passes.
     */
    public void checkValidity(Object object) throws ValidityException,
            IllegalStateException {

    }

    public Object getValue(Object object) throws IllegalStateException {

        return _siteID;
    }

    /**
     * Returning null means Castor gets no new instance from this handler.
     */
    public Object newInstance(Object parent) throws IllegalStateException {

        return null;
    }

    public void resetValue(Object object) throws IllegalStateException,
            IllegalArgumentException {


    }

    public void setValue(Object object, Object value)
            throws IllegalStateException, IllegalArgumentException {


    }

}
