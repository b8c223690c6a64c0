/*
 * Castor field handler that ignores the object and returns one site ID. The ID is read when the
 * class loads from the jms.request.systemSiteID property, with UNDEFINED as the default. Setting,
 * resetting and validity checks do nothing, and newInstance returns null.
 */
package com.ralnoro.finserv.creditfraud.fcm.xml.castor.handler;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import org.exolab.castor.mapping.FieldHandler;
import org.exolab.castor.mapping.ValidityException;

/**
 * A castor handler that supplies the configured site ID.
 * 
 */
public class SiteIDHandler implements FieldHandler
{
	private static String _siteID = "UNDEFINED";

	/**
	 * Runs once per class load, so later property changes are not seen.
	 */
	static
	{
		ConfigurationService cs = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
		_siteID = cs.getSystemPropertyValue("jms.request.systemSiteID", _siteID);
	}

	@Override
	public void checkValidity(Object object) throws ValidityException, IllegalStateException
	{
		// no op -- we don't care about validity here
	}

	@Override
	public Object getValue(Object object) throws IllegalStateException
	{
		return _siteID;
	}

	@Override
	public Object newInstance(Object parent) throws IllegalStateException
	{
		return null;
	}

	@Override
	public void resetValue(Object object) throws IllegalStateException, IllegalArgumentException
	{
		// no op
	}

	/**
	 * Incoming values are discarded, so unmarshalling never changes the site ID.
	 */
	@Override
	public void setValue(Object object, Object value) throws IllegalStateException, IllegalArgumentException
	{
		// no op
	}
}
