package com.ralnoro.finserv.creditfraud.fcm.xml.castor.handler;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.util.StringUtil;
import com.ralnoro.finserv.creditfraud.webapp.service.ConfigurationService;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.exolab.castor.mapping.GeneralizedFieldHandler;

/**
 * A castor handler for converting double values
 * 
 */
public class DoubleHandler extends GeneralizedFieldHandler
{
	/** Dedicated Logger object for this class */
	protected final Log log = LogFactory.getLog(DoubleHandler.class);

	/**
	 * The default allows up to ten fraction digits and no grouping, so 1234.5 formats as "1234.5".
	 * It is replaced at class load.
	 */
	private static String _numericPattern = "#.##########";

	/**
	 * Formats the Double value using the configured numeric pattern
	 * 
	 * @param value
	 *            the value to format, may be null
	 */
	@Override
	public Object convertUponGet(Object value)
	{
		if (value == null)
		{
			return null;
		}

		// Locale-neutral symbols keep the decimal separator a period regardless of the default
		// locale. The value must be a Double or the cast fails.
		DecimalFormat formatter = new DecimalFormat(_numericPattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
		Double num = (Double) value;
		return formatter.format(num);
	}

	/**
	 * Parses the value into a Double; null, empty or invalid values give null
	 * 
	 * @param value
	 *            the field value
	 */
	@Override
	public Object convertUponSet(Object value)
	{
		if ((value == null) || (StringUtil.isEmptyIgnoreSpace(value.toString())))
		{
			return null;
		}
		try
		{
			return Double.valueOf(value.toString());
		}
		catch (NumberFormatException nfe)
		{
			if (log.isErrorEnabled())
			{
				log.error("Invalid double value:  " + value, nfe);
			}

			return null;
		}

	}

	/**
	 * Returns the field class type
	 * 
	 * @return the class type of the field
	 */
	@Override
	public Class<Double> getFieldType()
	{
		return Double.class;
	}

	/**
	 * Runs once per class load. If the registry or bean is unavailable, the class fails to
	 * initialize.
	 */
	static
	{
		ConfigurationService cs = (ConfigurationService) AppRegistryFactory.getAppRegistry().getBean("configurationService");
		_numericPattern = cs.getSystemPropertyValue("webapp.numeric.pattern", _numericPattern);
	}
}
