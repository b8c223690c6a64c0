/*
 * Decodes a raw byte record into an ordered map of display values, one entry per field of a
 * segment definition fetched from the rule repository service. The constructor reads three segment
 * lengths once. getFields picks one of those lengths by the first letter of the segment acronym,
 * asks the service for the field list and caches it per field id, segment version and build.
 * decodeVariableData then places a ByteBuffer at each field's start and parses the value. It
 * formats or masks that value with patterns taken from the servlet context. The cache lives as
 * long as the instance, so reusing an instance skips repeat repository lookups.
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

public class VariableDataDecoder {

	private RuleRepositoryService _ruleReposService;

	/**
	 * The default of 125 stays in effect when the constructor's lookup throws ServiceException.
	 */
	private int vxx_segmentLength = 125;
	private int ixx_segmentLength = 125;
	private int oxx_segmentLength = 125;
	/**
	 * Keyed by fieldId:segmentIdVersion:buildId. Entries are never removed, and a null lookup
	 * result is stored too.
	 */
	private HashMap<String, List<FieldDefinition>> fieldMap = new HashMap<String, List<FieldDefinition>>();

	/**
	 * Looks up the segment lengths for the V, I and O segments, keeping the
	 * defaults where the lookup fails.
	 */
	public VariableDataDecoder() {
		
		AppRegistry appRegistry = AppRegistryFactory.getAppRegistry();
		_ruleReposService = (RuleRepositoryService)appRegistry.getBean("ruleRepositoryService");

		try {
			vxx_segmentLength = _ruleReposService.getSegmentLength("1007##00");
		} 
		catch (ServiceException e) {}

		try {
			ixx_segmentLength = _ruleReposService.getSegmentLength("1400##00");
		} 
		catch (ServiceException e) {}

		try {
			oxx_segmentLength = _ruleReposService.getSegmentLength("1500##00");
		} 
		catch (ServiceException e) {}

	}

	/**
	 * For each decoded field the map gets name → value, followed by "FIELD_ID"+name → field id, in
	 * definition order. A null uvsOfInterest decodes every field; a set limits output to those
	 * business names. Throws SASParsingException when the segment yields no fields.
	 */
	public LinkedHashMap<String, Object> decodeVariableData(HttpServletRequest req, String fieldId, String segmentIdVersion, 
			int buildId, Encoding encoding, byte[] varData, HashSet<String> uvsOfInterest)
			throws SASParsingException, ServiceException {

		// Used only for the malformed-data message. The locale lookup below asks the request for a
		// fresh enumeration, because an Enumeration can be walked only once.
		Enumeration<Locale> locales = req.getLocales();

		String dateTimeFormat = (String)req.getSession().getServletContext().getAttribute("dateTimeFormat");
		String dateFormat = (String)req.getSession().getServletContext().getAttribute("dateFormat");
		String timeFormat = (String)req.getSession().getServletContext().getAttribute("timeFormat");
		String decimalFormat = (String)req.getSession().getServletContext().getAttribute("decimalFormat");
		String currencyFormat = (String)req.getSession().getServletContext().getAttribute("currencyFormat");

		// Patterns missing from the servlet context fall back to ISO-style date and time patterns
		// and plain two-decimal number patterns.
		if (dateTimeFormat == null)
			dateTimeFormat = "yyyy-MM-dd HH:mm:ss";
		if (dateFormat == null)
			dateFormat = "yyyy-MM-dd";
		if (timeFormat == null)
			timeFormat = "HH:mm:ss";
		if (decimalFormat == null)
			decimalFormat = "###.##";
		if (currencyFormat == null)
			currencyFormat = "$###.##";

		SimpleDateFormat dtf = new SimpleDateFormat(dateTimeFormat);
		// All three date formatters use GMT, so the rendered text does not shift with the server's
		// default zone.
		dtf.setTimeZone(DateUtil.GMT_TIMEZONE);
		SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		df.setTimeZone(DateUtil.GMT_TIMEZONE);
		SimpleDateFormat tf = new SimpleDateFormat(timeFormat);
		tf.setTimeZone(DateUtil.GMT_TIMEZONE);

		Locale supportedLocale = ResourceBundleUtil.getSupportedLocale(req.getLocales());
		// Decimal and grouping separators come from the locale ResourceBundleUtil picks from the
		// request locales, while the pattern itself comes from the context.
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(supportedLocale);

		NumberFormat decimal = new DecimalFormat(decimalFormat,dfs);
		NumberFormat currency = new DecimalFormat(currencyFormat,dfs);

		List<FieldDefinition>  fields = getFields(fieldId, segmentIdVersion, buildId);

		ByteBuffer varBb = ByteBuffer.wrap(varData);

		LinkedHashMap<String,Object> varDecodedData = new LinkedHashMap<String,Object>();

		for (FieldDefinition field : fields) {

			Object obj = null;
			String name = field.getBusinessName();

			// Filter out all the fields that are of no interest
			// if uvsOfInterest is null, we will attempt to decode all fields in the segment
			if ((uvsOfInterest!=null) && (!uvsOfInterest.contains(name)))
				continue;

			try {

				int startPos = field.getStartPosition();
				// position() throws when the start is negative or past the buffer's limit, such as
				// start 200 in a 150-byte record. The field then gets the "***" malformed marker
				// instead of a value.
				varBb.position(startPos);
			} 
			catch (Exception e) {

				varDecodedData.put(name, "***" + ResourceBundleUtil.getString("rules.diagnostic.malformedData.txt", locales));													
				varDecodedData.put("FIELD_ID" + name, field.getFieldId());
				continue;
			}

			try {
				// Advances varBb past the field. For date types the result is discarded and
				// re-parsed from the raw bytes below.
				obj = SupportedInformatType.parseField(varBb, field, encoding);

				String maskingType = field.getMaskingType();

				// If the field is defined as a date/time DB type, parseType returns
				// a date object which is then formatted; if masking fails, the
				// unmasked value is formatted instead.
				if (field.getDbType().contains("DateTime") || field.getDbType().contains("Time") || field.getDbType().contains("Date")) {

					// Date types are re-read straight from varData by start position and length,
					// with the trimmed DB type choosing how the bytes are parsed.
					obj = SignatureParser.parseType(field.getDbType().trim(), varData, field.getStartPosition(), field.getLength(), null);

					try {
						if ("".equals(maskingType) || maskingType == null || obj == null) {
							if (obj != null) {
								// "DateTime" must be tested first because that name also contains
								// "Date" and "Time". Likewise "Date" is tested before "Time", so a
								// type naming both gets the date-only pattern.
								if (field.getDbType().contains("DateTime"))
									obj = dtf.format(obj);
								else if (field.getDbType().contains("Date"))
									obj = df.format(obj);
								else if (field.getDbType().contains("Time"))
									obj = tf.format(obj);
							}

						} 
						else {
							// Masked dates always use the date-time pattern, even for Date-only or
							// Time-only fields.
							obj = MaskingUtil.getMaskedDate((Date)obj, dateTimeFormat, maskingType);
						}
					} catch (Exception e) {
						if (obj != null) {
							if (field.getDbType().contains("DateTime"))
								obj = dtf.format(obj);
							else if (field.getDbType().contains("Date"))
								obj = df.format(obj);
							else if (field.getDbType().contains("Time"))
								obj = tf.format(obj);
						}
					}
				} 
				else {
					if ("".equals(maskingType) || maskingType == null) {
						if (field.getDbType().contains("Numeric")) {
							// A format failure keeps the parsed value unformatted. A type naming
							// both Numeric and Currency hands the decimal string to the currency
							// format, which rejects a String and leaves the decimal text.
							try {obj = decimal.format(obj);} catch (Exception e) {}
						} 
						if (field.getDbType().contains("Currency")) {
							try {obj = currency.format(obj);} catch (Exception e) {}
						}
					}
					else {
						// Non-date masking works on the value's string form.
						obj = MaskingUtil.getMaskedString(obj.toString(), maskingType);
					}
				}
			} catch (Exception e) {}

			// Also reached after any exception caught above, so the entry holds the value as it
			// stood at that point, possibly null or still unformatted.
			varDecodedData.put(name, obj);
			varDecodedData.put("FIELD_ID" + name, field.getFieldId());
		}

		return varDecodedData;
	}

	private List<FieldDefinition> getFields(String fieldId, String segmentIdVersion, int buildId) throws SASParsingException, ServiceException {

		// Example: field "F1", segment "SEG01" and build 7 give the key "F1:SEG01:7".
		String key = fieldId + ":" + segmentIdVersion + ":" + buildId;

		List<FieldDefinition> fields = fieldMap.get(key);

		if (fields == null) {

			SegmentDefinition segment = _ruleReposService.getSegmentForTenant(segmentIdVersion);

			if(segment != null) {
				
				if(segment.getAcronym().startsWith("V")) {
					fields = _ruleReposService.getFieldsForSegmentDefinition(fieldId, segment, buildId, vxx_segmentLength);
				}
				else	{				
					if(segment.getAcronym().startsWith("I")) {
						fields = _ruleReposService.getFieldsForSegmentDefinition(fieldId, segment, buildId, ixx_segmentLength);
					} 
					else {
						if(segment.getAcronym().startsWith("O")) {
							fields = _ruleReposService.getFieldsForSegmentDefinition(fieldId, segment, buildId, oxx_segmentLength);
						}
					}
				}
			}

			// A null result is cached as well, so an unknown segment throws on each later call
			// without querying the service again.
			fieldMap.put(key, fields);
		}

		// Checked after caching so that empty and null lists both surface as SASParsingException.
		if (fields == null || fields.isEmpty()) {
			throw new SASParsingException("Invalid Segment ID Version: " + segmentIdVersion);
		}
		
		return fields;
	}
}
