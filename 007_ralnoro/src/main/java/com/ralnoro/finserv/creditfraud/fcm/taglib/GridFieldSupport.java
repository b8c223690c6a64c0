/*
 * Writes an info icon for a grid field that belongs to a tenant org node, and writes nothing for a
 * null value or a field without a tenant id. A field with neither build id gets a cyan icon with a
 * localized "not deployed" title. A field with both build ids gets an orange icon whose title
 * shows its create and last-update times, formatted with the page's "dateFormat" attribute in the
 * set time zone. The value and time zone setters must run before doStartTag for their values to be
 * used.
 */
package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;
import com.ralnoro.finserv.creditfraud.common.util.DateUtil;
import com.ralnoro.finserv.creditfraud.fcm.domain.FieldDefinition;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import org.owasp.esapi.ESAPI;

/**
 * Tag that renders the support info icon for a tenant grid field.
 *
 */
public class GridFieldSupport extends TagSupport
{
	private static final long serialVersionUID = 690770651734042662L;

	private FieldDefinition object;
	private TimeZone timeZone;

	public GridFieldSupport()
	{
		init();
	}

	public int doStartTag() throws JspException
	{
		try
		{
			pageContext.getOut().write(formatSupplementalInfo());
		}
		catch (IOException e) {}
		// Any body inside the tag is ignored; the output comes only from the field definition.
		return SKIP_BODY;
	}

	public void release()
	{
		super.release();
		init();
	}

	public void setValue(FieldDefinition obj)
	{
		object = obj;
	}

	public void setTimeZone(TimeZone timeZone)
	{
		this.timeZone = timeZone;
	}

	private void init()
	{
		object = null;
	}

	private TimeZone getTimeZone()
	{
		// When no time zone was set, GMT is used, so the formatter always gets a zone.
		return timeZone != null ? timeZone : DateUtil.GMT_TIMEZONE;
	}

	private String formatSupplementalInfo()
	{
		String tag = "";
		if (object != null && object.getTenantOrgNodeId() != null)
		{
			Enumeration<Locale> locales = pageContext.getRequest().getLocales();
			// Only the both-null and both-set build id cases produce an icon; a field with just
			// one build id renders an empty string.
			if (object.getBeginBuildId() == null && object.getEndBuildId() == null)
			{
				String title = ResourceBundleUtil.getString("fcm.preferences.gridTemplate.fieldInfo.notDeployed.txt", locales);
				tag = "<img src='admin/images/infoCyan.gif' title='" +
				ESAPI.encoder().encodeForHTMLAttribute(title) + "' width='13' height='13'/>";
			}
			else if (object.getBeginBuildId() != null && object.getEndBuildId() != null)
			{
				// Get the date format from jsp context.
				String pattern = (String)pageContext.findAttribute("dateFormat");

				SimpleDateFormat formatter = new SimpleDateFormat();
				formatter.applyPattern(pattern);
				formatter.setTimeZone(getTimeZone());
				String fromDate = formatter.format(object.getCreateTimestamp());
				String toDate = formatter.format(object.getLastUpdateTimestamp());

				// The two formatted dates fill the lifespan message's placeholders in order,
				// creation first.
				String title = ResourceBundleUtil.getString(
					"fcm.preferences.gridTemplate.fieldInfo.lifeSpan.txt.fmt",
					new String[] { fromDate, toDate },
					locales);
				tag = "<img src='admin/images/infoOrange.gif' title='" +
				ESAPI.encoder().encodeForHTMLAttribute(title) + "'/>";
			}
		}
		return tag;
	}
}
