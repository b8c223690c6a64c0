package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.taglibs.standard.tag.common.core.NullAttributeException;
import org.owasp.esapi.ESAPI;

/**
 * The AlertExpirationFormatter formats the amount of time prior to an alert being expired.
 * It displays the amount of time in terms of days when the expiry date is more than a day away.
 * Otherwise it renders a timer element carrying the minutes remaining to expiration.
 * It displays "expired" when applicable.
 * It displays nothing if either timestamp is missing or not before 31-Dec-9999, as a proxy for an alert that was
 * 		never defined with an expiration date.
 *
 * Usage:
 *		<fcm:alertExpirationFormatter value="${alert}" id="${alert.id}" />
 *
 * Returns:
 *      <alert expiration timer>
 *              OR
 *	    days to expiration (based on the request locales)
 *              OR
 *              "expired" (based on the request locales)
 *              OR
 *              an empty string
 *
 *
 * Exceptions:
 * 	   NullAttributeException - Bean passed in is null.
 */
public class AlertExpirationFormatter extends TagSupport
{
	private static final long serialVersionUID = -5850659238060191655L;

        // Timestamps not before this value mark alerts that never expire.
        public static Date END_OF_EXPIRY_TIME = DateUtil.convertToDate("31-DEC-9999 00:00:00",
                                                                       "dd-MMM-yyyy HH:mm:ss",
                                                                       DateUtil.GMT_TIMEZONE,
                                                                       Locale.US);

	/**
	 * Milliseconds per minute, so dividing a millisecond difference by it gives whole minutes.
	 */
	private static final long MINUTE = 1000L * 60;
	/**
	 * Minutes per day (1440); it divides the minute count, not milliseconds.
	 */
	private static final long DAY    = 24 * 60;
	/**
	 * Put before the encoded tag id to form the span id, e.g. id 42 gives timer_42.
	 */
	private static String idPrefix = "timer_";

	private Object object;
	private String id;

	public AlertExpirationFormatter()
	{
		init();
	}

	public int doStartTag() throws JspException
	{
		try
		{
			pageContext.getOut().write(formatAlertExpirationTimer());
		}
		catch(IOException io){io.toString();}
		return SKIP_BODY;
	}

	public void release()
	{
		super.release();
		// Clears the value and id so a reused tag instance keeps nothing from a previous use.
		init();
	}

	public void setValue(Object obj)
	{
		object = obj;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	private void init()
	{
		object = null;
		id = "";
	}

	private String formatAlertExpirationTimer() throws JspTagException
	{
		if (object == null)
		{
			throw new NullAttributeException("formatAlertExpirationTimer", "value");
		}

		//
		// Get Locale of the client
		//
		Enumeration<Locale> locales = pageContext.getRequest().getLocales();
		StringBuilder acc = new StringBuilder();

		//
		// This represents the time at which the alert expires.
		Date expirationTimestamp = getProperty(object, "expirationTimestamp", Date.class);
		Date nextServiceTimestamp = getProperty(object, "nextServiceTimestamp", Date.class);

		// Null means no countdown applies, and the tag writes an empty string.
		Long timeToExpiration = getTimeToExpiration(expirationTimestamp, nextServiceTimestamp);

                // Don't display timer for alerts which are never set to expire
		if(timeToExpiration==null)
                {
		    return acc.toString();
                }

                // Handle when alert has expired
                if(timeToExpiration<=0)
                {
		    // Zero counts as expired, so the exact moment of expiry already shows the expired
		    // text.
		    return acc.append(ResourceBundleUtil.getString("fcm.alert.expirationTime.expired.txt", locales))
                              .toString();
                }

		// Integer division truncates. 90,000,000 ms gives 1500 minutes and 1 day. 86,399,999 ms
		// gives 1439 minutes and 0 days, so the minute timer is shown.
		long minutes = timeToExpiration / MINUTE;
		long days = minutes / DAY;

                // Display expiry time based on days when greater than a day
                if(days>0)
                {
                    acc.append(days).append(" ")
                       .append(ResourceBundleUtil.getString("fcm.alert.expirationTime.inDay.txt", locales));
                }
                else
                {
                    // Create our updatable minute timer
		    acc.append("<span id='").append(idPrefix)
                       .append(ESAPI.encoder().encodeForHTMLAttribute(id))
                       .append("' count='").append(minutes).append("''></span>");
                }

		return acc.toString();
	}

	private Long getTimeToExpiration(Date expirationTimestamp, Date nextServiceTimestamp)
	{
            Long timeToExpiration = null;

            // Both timestamps must be present and before the sentinel. Only the expiration time
            // enters the difference.
            if(expirationTimestamp!=null && expirationTimestamp.before(END_OF_EXPIRY_TIME) &&
               nextServiceTimestamp!=null && nextServiceTimestamp.before(END_OF_EXPIRY_TIME))
            {
                // Milliseconds from now. The value is negative once the expiry time has passed.
                timeToExpiration = expirationTimestamp.getTime() - new Date().getTime();
            }

            return timeToExpiration;
	}

	private <T> T getProperty(Object o, String name, Class<T> returnType) throws JspTagException
	{
		try
		{
			// The cast is unchecked here. A property of another type fails with ClassCastException
			// at the call site, outside this try.
			return (T)PropertyUtils.getProperty(o, name);
		}
		catch (Exception e)
		{
			// Any lookup failure, including a missing getter, reaches the page as a tag exception
			// naming the property.
			throw new JspTagException("Object does not support required properties: " + name, e);
		}
	}
}
