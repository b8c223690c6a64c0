package com.ralnoro.finserv.creditfraud.fcm.util;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.common.util.ListUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.DataMasking;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;
import com.ralnoro.finserv.creditfraud.fcm.service.DataMaskingService;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers that mask strings and dates, using mask options loaded once from the data masking
 * service when the class loads.
 */
public class MaskingUtil {

	/**
	 * Private Constructor.
	 */
	private MaskingUtil ()
	{		
	}
	
	private static final Logger log = LogManager.getLogger(MaskingUtil.class);
	
	/**
	 * One loaded masking rule: the option code and, unless the code is NONE, the regex and its
	 * replacement.
	 */
	private static class MaskOption {

		String code;
		Pattern pattern;
		String replacement;

		private MaskOption(String code, Pattern pattern, String replacement) {
			this.code = code;
			this.pattern = pattern;
			this.replacement = replacement;
		}

	}

	/**
	 * Keyed by masking type. A type listed twice keeps the last entry read.
	 */
	private static Map<String, MaskOption> _maskOptions = new HashMap<String, MaskOption>();

	public static DataMaskingService dataMaskingService =  (DataMaskingService) AppRegistryFactory.getAppRegistry().getBean("dataMaskingService");

	static{

		// This runs once at class load. A ServiceException makes class initialization fail, so
		// every later use of the class fails too.
		try {
			List<DataMasking> dataMaskingList = dataMaskingService.getDataMaskingList();
			for(DataMasking dataMask : dataMaskingList){
				String maskType = dataMask.getMaskingType();
				String maskCode = dataMask.getMaskingOption();
				String replacement = null;
				Pattern pattern = null;
				// NONE entries keep a null pattern and replacement. Every masking path checks the
				// code before it uses them.
				if (!"NONE".equals(maskCode)) {
					String regex = dataMask.getMaskingOptionRegex();
					replacement = dataMask.getMaskingOptionRepl();
					pattern = Pattern.compile(regex);
				}
				_maskOptions.put(maskType, new MaskOption(maskCode, pattern, replacement));
			}
		} catch (ServiceException e) {
			e.printStackTrace();
			throw new IllegalStateException(e);
		}

	}
	
	/**
	 * @param date
	 * @param pattern
	 * @param maskType
	 * @return a String representing the masked input date
	 */	
	public static String getMaskedDate(Date date, String pattern,  String maskType, boolean setGMTTimezone) {
	
		String maskedPattern = null;
		
		if (date == null)
		{
			return null;
		}		
		// A blank pattern, such as the single space passed by maskFieldMap, falls back to the
		// configured default format.
		if (StringUtils.isBlank(pattern))
			maskedPattern = getDefaultDatePattern();
		else
			maskedPattern = pattern;
		
		MaskOption maskOption = _maskOptions.get(maskType);
		if (maskOption != null ) {
			// MaskDateYear rewrites the format pattern, not the date. Any other code, or an
			// unknown mask type, formats the date unmasked.
			if ( "MaskDateYear".equals(maskOption.code) ) {
				// Update 'maskedPattern' string to desired format
	            maskedPattern = maskString(maskedPattern, maskOption.pattern, maskOption.replacement);

			}
		}
		
		// A new formatter is built on each call, because SimpleDateFormat keeps state and is not
		// thread-safe.
		SimpleDateFormat formatter = new SimpleDateFormat(maskedPattern);
		if(setGMTTimezone) {
			formatter.setTimeZone(DateUtil.GMT_TIMEZONE); 
		}
		return formatter.format(date);
	}
	
	/**
	 * @param date
	 * @param pattern
	 * @param maskType
	 * @return a String representing the masked input date
	 */	
	public static String getMaskedDate(Date date, String pattern,  String maskType) {
		// This overload always formats in GMT.
		return getMaskedDate( date, pattern, maskType, true);
	}

	/**
	 * @param value the String value to mask
	 * @param maskType the mask type for masking the data element
	 * @return a String representing the masked input value
	 */
	public static String getMaskedString(String value, String maskType) {
		if (value == null)
			return null;
		// An unknown mask type returns the value unchanged.
		MaskOption maskOption = _maskOptions.get(maskType);
		String masked = value;
		if (maskOption != null) {
			// MaskAll swaps the whole value for the replacement, whatever its content or length.
			// MaskDateYear applies only to dates, so string values pass through unchanged.
			if ( "MaskAll".equals(maskOption.code) ) {
				masked = maskOption.replacement; 
			} else if ( !( "NONE".equals(maskOption.code) ) 
					&& !( "MaskDateYear".equals(maskOption.code) )) { 
				masked = maskString(masked, maskOption.pattern, maskOption.replacement);
			}
		}
		return masked;
	}
	
	/** 
	 * Map using the getName as key.
	 */
	public static class MapKeyFieldDefinitionByName implements ListUtil.ListItemKey<String,FieldDefinition> {
		public String getKey(FieldDefinition item) {
			return item.getName();
		}
	}	
	
	/** 
	 * Map using the getBusinessName as key.
	 */
	public static class MapKeyFieldDefinitionByBusinessName implements ListUtil.ListItemKey<String,FieldDefinition> {
		public String getKey(FieldDefinition item) {
			return item.getBusinessName();
		}
	}
	
	/**
	 * This function takes a Map of <fieldname, fieldvalue> and the maps of FieldDefinitions 
	 * and checks if the FieldDefinition needs to be masked and then calls getMaskedDate or 
	 * getMaskedString to mask the value and return the map.
	 * 
	 * @param currFieldDefsByNameMap the Map to store Maskable fields using fieldname as key
	 * @param currFieldDefsByBusinessNameMap The Map to store maskable fields using businessname as key
	 * @param fieldMap the pair of <fieldname, fieldvalue>
	 * @return a Map of the original fields with maskable data masked
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> maskFieldMap( Map<String, FieldDefinition> currFieldDefsByNameMap, 
			                                        Map<String, FieldDefinition> currFieldDefsByBusinessNameMap, 
			                                        Map<String, Object> fieldMap ) {

		Object d;
		FieldDefinition currFieldDef;
		// The loop writes to a shallow copy, so the caller's map is not modified.
		Map<String, Object> fieldMapCopy=new HashMap<String, Object>(fieldMap);
		
		for ( Map.Entry<String, Object> entry :fieldMapCopy.entrySet() ){
			
			// Lookups lowercase the field name, so both definition maps must be keyed in lower
			// case. Fields found in neither map are returned as they are.
			currFieldDef = currFieldDefsByNameMap.get(entry.getKey().toLowerCase());

			// The current field is not in the Map, so check the map using the businessname as key
			if ( currFieldDef == null) {

				currFieldDef = currFieldDefsByBusinessNameMap.get(entry.getKey().toLowerCase());

				if (currFieldDef == null) {
					continue;
				}
			}
			String dbType = currFieldDef.getDataType().toLowerCase();
			String maskingType = currFieldDef.getMaskingType();

			// "date" and "time" already match "datetime". Any type name containing either word is
			// handled as a date.
			if (dbType.contains("datetime") || 
					dbType.contains("time") || 
					dbType.contains("date")) {

				// Handle DateTime
				if ( entry.getValue() != null ) {
					d = new Date();

					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					try {
						// Date values must be Strings in this format. A non-String value throws
						// ClassCastException, which is not caught here.
						d = formatter.parse((String) entry.getValue());
					} catch (ParseException e) {
						e.printStackTrace();
						log.error("Error attempting to parse and mask " + currFieldDef.getName() + "with a value of " + (String) entry.getValue());
						d = null;
					} finally {
						// This runs in finally, so a value that fails to parse still reaches
						// getMaskedDate with a null date. When a masking type is set, the field
						// becomes null. With no masking type, the original string stays.
						if (!"".equals(maskingType) && maskingType != null){
							// false keeps the output in the JVM default zone, the same zone the
							// quoted 'Z' parse used, so the clock fields come out as they went in.
							entry.setValue(getMaskedDate((Date)d, " ", maskingType, false));
						}
					}
				}

			} else {

				// Handle string data type
				if (!"".equals(maskingType) && maskingType != null && entry.getValue() != null) {
					entry.setValue(getMaskedString(entry.getValue().toString(), maskingType));
				}
			}
		}
		return fieldMapCopy;
	}
	

	/**
	 * @param value 
	 * @param regex 
	 * @param replacement 
	 * @return a String representing the masked input value
	 */
	private static String maskString(String value, Pattern regex, String replacement) {

		if (value == null) {
			return null;
		}
		// The value is trimmed before matching, so the result is trimmed even when nothing
		// matches. Only the first match is replaced.
		return regex.matcher(StringUtils.trim(value)).replaceFirst(replacement);
	}	
	
	/**
	 * @return a String representing the default date format
	 */	
	private static String getDefaultDatePattern() {
		// This is read on every call and falls back to yyyy/MM/dd when the property is unset.
		return ((ConfigurationService) AppRegistryFactory.getAppRegistry()
				.getBean("configurationService")).getSystemPropertyValue("webapp_date_format", "yyyy/MM/dd");
	}		
		
}
