/*
 * At class load, reads every DataMasking row from the dataMaskingService bean into a map keyed by
 * masking type. Each entry holds the option code, a compiled regex and a replacement.
 * getMaskedString and getMaskedDate look up an entry by mask type and apply it according to its
 * code. An unknown mask type leaves values unmasked. If the service throws, class initialisation
 * fails with an IllegalStateException and the class cannot be used.
 */
package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

public class MaskingUtil
{
	private MaskingUtil()
	{
		
	}
	
	private static class MaskOption
	{
		String code;
		Pattern pattern;
		String replacement;
		
		private MaskOption( String code, Pattern pattern, String replacement )
		{
			this.code = code;
			this.pattern = pattern;
			this.replacement = replacement;
		}
	}
	
	/**
	 * Filled only by the static block. A later row with the same masking type replaces an earlier
	 * one.
	 */
	private static Map<String,MaskOption> _maskOptions = new HashMap<String,MaskOption>();
	
	static
	{
		DataMaskingService dataMaskingService = (DataMaskingService)AppRegistryFactory.getAppRegistry().getBean( "dataMaskingService" );
		
		try
		{
			List<DataMasking> dataMaskingList = dataMaskingService.getDataMaskingList();
			
			for( DataMasking dataMask : dataMaskingList )
			{
				String maskType = dataMask.getMaskingType();
				String maskCode = dataMask.getMaskingOption();
				String replacement = null;
				Pattern pattern = null;
				// Entries with code "NONE" keep a null pattern and replacement. Every other code
				// needs a regex that compiles, or class loading fails.
				if( !"NONE".equals( maskCode ) ) // no need to compile pattern if not needed
				{
					String regex = dataMask.getMaskingOptionRegex();
					replacement = dataMask.getMaskingOptionRepl();
					pattern = Pattern.compile( regex );
				}
				_maskOptions.put( maskType, new MaskOption( maskCode, pattern, replacement ) );
			}
		}
		catch( ServiceException e )
		{
			//cannot obtain required data-masking -- something very wrong
			e.printStackTrace();
			throw new IllegalStateException( e );
		}
	}
	
	/**
	 * Masks the format pattern, not the formatted text. Any year masking replaces the year letters
	 * in the pattern before formatting, so the output shows the replacement text instead of the
	 * year. A blank pattern falls back to the configured default, and formatting is always in GMT.
	 */
	public static String getMaskedDate( Date date, String pattern, String maskType )
	{
		String maskedPattern = null;
		if( date == null )
		{
			return null;
		}
		else if( StringUtils.isBlank( pattern ) )
		{
			 maskedPattern = getDefaultDatePattern();
		}
		else
		{
			maskedPattern = pattern;
		}

		MaskOption maskOption = _maskOptions.get( maskType );
		
		if( maskOption != null ) //need to apply masking check
		{
			//date masking only filters the year when applied
			if( "MaskDateYear".equals( maskOption.code ) ) //need to apply masking check
			{
				maskedPattern = maskString( maskedPattern, maskOption.pattern, maskOption.replacement );
			}
		}
		
		SimpleDateFormat formatter = new SimpleDateFormat( maskedPattern );
		formatter.setTimeZone( DateUtil.GMT_TIMEZONE );
		
		return formatter.format( date );
	}
	
	public static String getMaskedString( String value, String maskType )
	{
		if( value == null )
		{
			return null;
		}
		
		MaskOption maskOption = _maskOptions.get( maskType );

		String masked = value;
		if( maskOption != null ) //need to apply masking
		{
			// "MaskAll" replaces the whole value with the stored replacement and does not use the
			// regex. Any other code except "NONE" and "MaskDateYear" applies the regex.
			if( "MaskAll".equals( maskOption.code ) )
			{
				masked = maskOption.replacement;
			}
			else if( !"NONE".equals( maskOption.code ) && !"MaskDateYear".equals( maskOption.code ) ) //perform masking
			{
				masked = maskString( masked, maskOption.pattern, maskOption.replacement );
			}
			//else "NONE" or "MaskDateYear" -- no masking required:  "MaskDateYear" is applied to fields of type date
		}
		return masked;
	}
	
	private static String maskString( String value, Pattern regex, String replacement )
	{
		if( value == null )
		{
			return null;
		}
		
		// Only the first match is replaced, and the replacement follows Matcher rules, so "$1"
		// refers to a group. The value is trimmed first, so " 1234 " is matched as "1234".
		// Unmasked values are returned untrimmed.
		return regex.matcher( StringUtils.trim( value ) ).replaceFirst( replacement );
	}
	
	private static String getDefaultDatePattern()
	{
		// Looked up on every call rather than cached. It uses "yyyy/MM/dd" when webapp.date.format
		// is not set.
		return ((ConfigurationService)AppRegistryFactory.getAppRegistry().getBean( "configurationService" ) ).getSystemPropertyValue( "webapp.date.format", 
				                                                       "yyyy/MM/dd" );
	}

}
