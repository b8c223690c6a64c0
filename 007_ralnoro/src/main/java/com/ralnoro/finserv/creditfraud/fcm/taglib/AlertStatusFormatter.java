package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.taglibs.standard.tag.common.core.NullAttributeException;
import org.owasp.esapi.ESAPI;

/**
 * The AlertStatusFormatter formats the alert status or alert's disposition.
 *
 * There are some optional parameters that are used to format the appropriate status:
 * 	excludeCheckout					-	When true, neither check-out nor suspension is displayed.
 * 										Check-out takes precedence over suspension if both exist.
 *
 * Usage:
 *      <fcm:alertStatusFormatter value="${todoListRecord}"
 *	                          excludeCheckout="<boolean>"
 *              			  />
 *
 * Exceptions:
 * 	NullAttributeException - Bean passed in is null.
 */
public class AlertStatusFormatter extends TagSupport
{
	private static final long serialVersionUID = -5700180200455617354L;

	private Object object;
	private boolean excludeCheckout;

	public AlertStatusFormatter()
	{
		init();
	}

	public int doStartTag() throws JspException
	{
		try
		{
			pageContext.getOut().write(formatAlertStatus());
		}
		catch(IOException io){io.toString();}
		return SKIP_BODY;
	}

	public void release()
	{
		super.release();
		// Resets excludeCheckout to false, so a reused instance shows check-out and suspension by
		// default.
		init();
	}

	public void setValue(Object obj)
	{
		object = obj;
	}

	public void setExcludeCheckout(boolean value)
	{
		excludeCheckout = value;
	}

	private void init()
	{
		object = null;
		excludeCheckout = false;
	}

	private String formatAlertStatus() throws JspTagException
	{
		if (object == null)
		{
			throw new NullAttributeException("formatAlertStatus", "value");
		}

		//
		// Get Locale of the client
		//
		Enumeration<Locale> locales = pageContext.getRequest().getLocales();

		// This represents the disposition of the alert
		String alertStatus = getProperty(object, "alertStatus");
		String checkoutUser = getProperty(object, "checkoutUser");

		// Checks run in priority order: blank status, check-out, closed, suspension, then call
		// result. The first match wins.
		if (StringUtils.isBlank(alertStatus))
		{
			return ResourceBundleUtil.getString("fcm.alert.NOALERT.txt", locales);
		}
		else if (!excludeCheckout  && "CHECKOUT".equals(alertStatus))
		{
			return ResourceBundleUtil.getString("fcm.alert.CHECKEDOUT.txt", locales) + " (" + ESAPI.encoder().encodeForHTML(checkoutUser) + ")";
		}
		else if ("CLOSED".equals(alertStatus))
		{
			return ResourceBundleUtil.getString("fcm.alert.CLOSED.txt", locales);
		}

		// Read only after the closed check, so a closed alert never shows as suspended.
		String suspendUser = getProperty(object, "suspendUser");
                //
                // Only paint status as suspension if check-out/suspension is not excluded
                //
                if (!excludeCheckout &&
                    StringUtils.isNotBlank(suspendUser))
		{
			return ResourceBundleUtil.getString("fcm.alert.SUSPENDED.txt", locales)  + " (" + ESAPI.encoder().encodeForHTML(suspendUser) + ")";
		}

		String lastCallResultID = getProperty(object, "lastCallResultId");
		// With no call result recorded, the alert shows as pending.
		if (StringUtils.isBlank(lastCallResultID))
		{
			return ResourceBundleUtil.getString("fcm.alert.PENDING.txt", locales);
		}

		String callResultName = getProperty(object, "lastCallResult");
		// The call result name is preferred. The ID is returned only when no name is available.
		if (callResultName != null)
		{
			return ESAPI.encoder().encodeForHTML(callResultName);
		}

		return lastCallResultID;
	}

	private String getProperty(Object o, String name) throws JspTagException
	{
		try
		{
			// Returns the property converted to a String, or null when the property value is null.
			return BeanUtils.getProperty(o, name);
		}
		catch (Exception e)
		{
			throw new JspTagException("Object does not support required properties: " + name, e);
		}
	}
}
