/*
 * Decides whether fulfillment is sent for an Action. Actions whose service method is EML, LTR or
 * SMS are always sent. Other actions are sent only when fulfillment.enabled holds (true by
 * default) and both the alert type and the org node id pass comma-separated white lists. The two
 * white lists are loaded once at class load, so later changes to those properties are not seen,
 * while fulfillment.enabled is read on every call.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.fcm.domain.Action;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Simple utility to check organization and white list configuration for whether fulfillment should be sent.
 *
 */
public class FulfillmentUtil
{
	private static final Log  log = LogFactory.getLog(FulfillmentUtil.class);

	/**
	 * Read once at class load.
	 */
	private static final boolean DEBUG = log.isDebugEnabled();

	private static final String FF_ENABLED       = "fulfillment.enabled";
	private static final String FF_ALERT_TYPES  = "fulfillment.white.list.alert.types";
	private static final String FF_MULTI_ORGS    = "fulfillment.white.list.multiOrgIds";
	
	private static WhiteList _alertTypes = new WhiteList( "AlertTypes" );
	private static WhiteList _multiOrgs  = new WhiteList( "MultiOrgIds" );
	
	static
	{
		_alertTypes.setValues( getConfigurationService().getSystemPropertyValue( FF_ALERT_TYPES ) );
		_multiOrgs.setValues( getConfigurationService().getSystemPropertyValue( FF_MULTI_ORGS ) );
	}
	
	private static ConfigurationService getConfigurationService()
	{
		return (ConfigurationService)AppRegistryFactory.getAppRegistry().getBean( "configurationService" );
	}
	
	private static boolean isAutoAction( Action action )
	{
		String serviceMethod = action.getServiceMethod();
		// Exact, case-sensitive match.
		return serviceMethod.equals( "EML" )   ||
			   serviceMethod.equals( "LTR" ) ||
			   serviceMethod.equals( "SMS" );
	}

	public static boolean isSendFulfillment( Action action )
	{
		boolean enabled = false;

		if( isAutoAction( action ) )  // automatic fulfillment actions are always sent
		{
			enabled = true;
		}
		else if( getConfigurationService().getSystemPropertyValueAsBoolean( FF_ENABLED, Boolean.TRUE ) )
		{
			// Both values are compared as their toString text, against white list entries that
			// were trimmed when loaded.
			String alertType = action.getAlertType().toString();
			String orgId = action.getOrgNodeId().toString();
			
			enabled = _alertTypes.isValid( alertType ) && _multiOrgs.isValid( orgId );	
		}
		
		if( DEBUG )
		{
			log.debug( "Sending fulfillment for alert (" + action.getAlertID() + "):  " + enabled );
		}
		
		return enabled;
	}
	
	
	private static class WhiteList
	{
		static final String DLM = ",";
		static final String ALL = "ALL";
		
		
		String _name;
		Set<String> _whiteList = Collections.emptySet();
		boolean _permitAll = false;

		
		public WhiteList( String name )
		{
			_name = name;
		}

		public void setValues( String commaDelimitedValues )
		{
			// String.split drops trailing empty tokens, so "ALL," gives the single token "ALL" and
			// allows every value.
			String[] values = commaDelimitedValues.split( DLM );
	   
			loadWhiteList( values );
		}
		
		/**
		 * Replaces the set on each load. Blank tokens are skipped, so an empty property gives an
		 * empty set that lets no value through.
		 */
		private synchronized void loadWhiteList( String[] values )
		{
			//newly allocated HashSet for fast look up
			_whiteList = new HashSet<String>( values.length );
			
			for( String value : values )
			{
				if( StringUtils.isNotBlank( value ) )
				{
					value = value.trim();

					// "ALL" is case-sensitive and allows every value only when it is the sole
					// token. In "ALL,5" it is dropped, and only "5" is allowed.
					if( ALL.equals( value ) )
					{
						if( values.length == 1 )
						{
							_permitAll = true;
						}
					}
					else
					{
						_whiteList.add( value );
					}
				}
			}
			
			if( DEBUG )
			{
				if( _permitAll )
				{
					log.debug( _name + " allowing all values" );
				}
				else
				{
					log.debug( _name + " white list values:  " + _whiteList );
				}
			}
		}
		
		public boolean isValid( String value )
		{
			return _permitAll || _whiteList.contains( value );
		}
	}
	
	/**
	 * Simple utility -- do not instantiate
	 */
	private FulfillmentUtil()
	{
		
	}
}
