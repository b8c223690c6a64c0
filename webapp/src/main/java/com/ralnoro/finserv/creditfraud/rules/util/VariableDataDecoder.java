/*
 * Decodes a raw byte record into an ordered map of display-ready field values, using field
 * definitions from RuleRepositoryService. The constructor looks up that service and three segment
 * lengths. getFields picks one length by the first letter of the segment's acronym, then loads and
 * caches the field list per field, segment and build. decodeVariableData reads each field from its
 * start position, masks or formats it with patterns and a locale taken from the request, and
 * stores each value next to its field id.
 */
package com.ralnoro.finserv.creditfraud.rules.util;

import com.ralnoro.finserv.common.ags.data.sasinformat.Encoding;
import com.ralnoro.finserv.common.ags.data.sasinformat.SASParsingException;
import com.ralnoro.finserv.common.ags.data.sasinformat.SupportedInformatType;
import com.ralnoro.finserv.common.ags.metadata.FieldDefinition;
import com.ralnoro.finserv.common.ags.metadata.SegmentDefinition;
import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.MaskingUtil;
import com.ralnoro.finserv.creditfraud.fcm.util.SignatureParser;
import com.ralnoro.finserv.creditfraud.rules.service.RuleRepositoryService;

import java.nio.ByteBuffer;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * This is a utility class for decoding data from the vdata (variable data)
 * field.
 * 
 */
public class VariableDataDecoder {
	/**
	 * Fetched by bean name from the application registry; supplies segment lengths, segment lookup
	 * and field definitions.
	 */
	private RuleRepositoryService _ruleReposService;
	/**
	 * Each of the three lengths keeps 125 when its constructor lookup throws ServiceException.
	 */
	private int vxx_segmentLength = 125;
	private int ixx_segmentLength = 125;
	private int oxx_segmentLength = 125;
	private HashMap<String, List<FieldDefinition>> fieldMap = new HashMap<String, List<FieldDefinition>>();
	
	/**
	 * The resource bundle util.
	 */
	protected ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

	public VariableDataDecoder() {
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		_ruleReposService = (RuleRepositoryService) appRegistry.getBean("ruleRepositoryService");
		try {
			vxx_segmentLength = _ruleReposService.getSegmentLength("1007##00");
		} catch(ServiceException e) {}
		try {
			ixx_segmentLength = _ruleReposService.getSegmentLength("1400##00");
		} catch(ServiceException e) {}
		try {
			oxx_segmentLength = _ruleReposService.getSegmentLength("1500##00");
		} catch(ServiceException e) {}
	}
	
	/**
	 * Method: decodeVariableData 
	 * @param req
	 * @param fieldId
	 * @param segmentIdVersion
	 * @param buildId
	 * @param encoding
	 * @param varData
	 * @param uvsOfInterest
	 * @throws SASParsingException
	 * @throws ServiceException
	 */
	public LinkedHashMap<String,Object> decodeVariableData(HttpServletRequest req, String fieldId, String segmentIdVersion, int buildId, Encoding encoding, byte[] varData, HashSet<String> uvsOfInterest) throws SASParsingException, ServiceException {
		// Used only for the malformed-data message, which is localized with the request's full
		// locale list rather than supportedLocale.
		Enumeration locales = req.getLocales();
		// Patterns come from servlet context attributes reached through the session; getSession()
		// creates a session when the request has none, and each missing pattern takes the default
		// below.
		String dateTimeFormat = (String)req.getSession().getServletContext().getAttribute("dateTimeFormat");
		String dateFormat = (String)req.getSession().getServletContext().getAttribute("dateFormat");
		String timeFormat = (String)req.getSession().getServletContext().getAttribute("timeFormat");
		String decimalFormat = (String)req.getSession().getServletContext().getAttribute("decimalFormat");
		String currencyFormat = (String)req.getSession().getServletContext().getAttribute("currencyFormat");
		
		if(dateTimeFormat == null) dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
		if(dateFormat == null) dateFormat = "yyyy-MM-dd";
		if(timeFormat == null) timeFormat = "HH:mm:ss";
		if(decimalFormat == null) decimalFormat = "###.##";
		if(currencyFormat == null) currencyFormat = "$###.##";
		// Date, time and date-time values are formatted in GMT, with formatters built fresh on
		// each call.
		SimpleDateFormat dtf = new SimpleDateFormat(dateTimeFormat);
		dtf.setTimeZone(DateUtil.GMT_TIMEZONE);
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		df.setTimeZone(DateUtil.GMT_TIMEZONE);
		SimpleDateFormat tf = new SimpleDateFormat(timeFormat);
		tf.setTimeZone(DateUtil.GMT_TIMEZONE);
		
		// Separators follow the supported locale picked from the request, so with a comma decimal
		// separator pattern ###.## renders 12.5 as 12,5.
		Locale supportedLocale = ResourceBundleUtil.getSupportedLocale(req.getLocales());
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(supportedLocale);
		NumberFormat decimal = new DecimalFormat(decimalFormat, dfs);
		NumberFormat currency = new DecimalFormat(currencyFormat, dfs);
		
		// Throws SASParsingException before any decoding if no fields are found.
		List<FieldDefinition> fields = getFields(fieldId, segmentIdVersion, buildId);
		ByteBuffer varBb = ByteBuffer.wrap(varData);
		LinkedHashMap<String,Object> varDecodedData = new LinkedHashMap<String,Object>();
		for (FieldDefinition field: fields) {
			Object obj = null;
			String name = field.getBusinessName();
			// With uvsOfInterest null every field is decoded; otherwise fields whose business name
			// is absent get no entry at all.
			if (uvsOfInterest != null && !uvsOfInterest.contains(name)) continue;
			try {
				int startPos = field.getStartPosition();
				// ByteBuffer.position throws when startPos is negative or past the data length;
				// the field then gets a "***"-prefixed malformed message instead of a value.
				varBb.position(startPos);
			} catch(Exception e) {
				varDecodedData.put(name, "***"+resourceBundleUtil.getString("rules.diagnostic.malformedData.txt", locales));
				varDecodedData.put("FIELD_ID"+name, field.getFieldId());
				continue;
			}
			
			try {
				obj = SupportedInformatType.parseField(varBb, field, encoding);
				
				String maskingType = field.getMaskingType();
				
				// "DateTime" contains both "Date" and "Time", so any type containing "Date" or
				// "Time" takes the date branch.
				if(!(field.getDbType().contains("DateTime") || field.getDbType().contains("Time") || field.getDbType().contains("Date"))) {
					// A non-empty masking type replaces number formatting entirely.
					if(!"".equals(maskingType) && maskingType != null)
						obj = MaskingUtil.getMaskedString(obj.toString(), maskingType);
					else {
						// A type containing both Numeric and Currency ends up decimal-formatted
						// only: the currency call then receives a String, throws
						// IllegalArgumentException, and is ignored.
						if(field.getDbType().contains("Numeric")) {
							try {
								obj = decimal.format(obj);
							}catch (Exception e) {}
						}
						if(field.getDbType().contains("Currency")) {
							try {
								obj = currency.format(obj);
							}catch (Exception e) {}
						}
					}
				} else {
					// Date-like values are re-read from the raw varData at the field's start and
					// length, replacing what parseField returned.
					obj = SignatureParser.parseType(field.getDbType().trim(),varData,field.getStartPosition(),field.getLength(),null);
				
					try {
						if(!("".equals(maskingType)) && maskingType != null && obj != null) {
							obj = MaskingUtil.getMaskedDate((Date)obj, dateTimeFormat, maskingType);
						}else if(obj != null){
							// DateTime is tested first because it also contains Date and Time.
							if(field.getDbType().contains("DateTime")) obj = dtf.format(obj); 
							else if(field.getDbType().contains("Date")) obj = df.format(obj);
							else if(field.getDbType().contains("Time")) obj = tf.format(obj);
						}
					}catch(Exception e) {
						// When masking throws, the value falls back to the plain date-time, date
						// or time pattern.
						if(obj != null) {
							if(field.getDbType().contains("DateTime")) obj = dtf.format(obj); 
							else if(field.getDbType().contains("Date")) obj = df.format(obj);
							else if(field.getDbType().contains("Time")) obj = tf.format(obj);
						}
					}
				}
			} catch (Exception e) {}

			// Exceptions in parsing or formatting are swallowed, so obj is stored as it last
			// stood, null when parseField failed; the "FIELD_ID"-prefixed key holds the field id
			// beside each value.
			varDecodedData.put(name, obj);
			varDecodedData.put("FIELD_ID"+name, field.getFieldId());
		}
		 
		return varDecodedData;
	}

	/**
	 * Method: getFields 
	 * @param fieldId
	 * @param segmentIdVersion
	 * @param buildId
	 * @throws SASParsingException
	 * @throws ServiceException
	 */
	private List<FieldDefinition> getFields(String fieldId, String segmentIdVersion, int buildId) throws SASParsingException, ServiceException {
		// Cache key joins the three arguments with colons, for example "F1:S1:3".
		String key = fieldId + ":" + segmentIdVersion + ":" + buildId;
		List<FieldDefinition> fields = fieldMap.get(key);
		if(fields == null){
			SegmentDefinition segment = _ruleReposService.getSegmentForTenant(segmentIdVersion);
		
			if(segment != null) {
				if (segment.getAcronym().startsWith("V")) {
					fields = _ruleReposService.getFieldsForSegmentDefinition(fieldId, segment, buildId, vxx_segmentLength);
				} else if (segment.getAcronym().startsWith("I")) {
					fields = _ruleReposService.getFieldsForSegmentDefinition(fieldId, segment, buildId, ixx_segmentLength);
				} else if (segment.getAcronym().startsWith("O")) {
					fields = _ruleReposService.getFieldsForSegmentDefinition(fieldId, segment, buildId, oxx_segmentLength);
				}
			}
			
			fieldMap.put(key, fields);
		}
		
		// An empty list stays cached and is rejected here on every call with the same key.
		if (fields ==null || fields.isEmpty()) {
			throw new SASParsingException("Invalid Segment ID Version: " + segmentIdVersion);
		} else {
			return fields;
		}
	}
	
}
