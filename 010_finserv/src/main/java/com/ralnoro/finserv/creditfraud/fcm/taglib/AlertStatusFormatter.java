/*
 * Writes a localized, human-readable status for an alert-like bean whose properties are read by
 * name through BeanUtils. The label is chosen by a fixed order of checks. A blank alertStatus
 * gives "no alert". CHECKOUT and CLOSED come next, then a suspending user, then a missing last
 * call result, which gives "active". Otherwise the last call result name is shown, or its ID.
 * Labels use the request's preferred locales, and user-supplied text is HTML-encoded before it is
 * written.
 */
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
 * Formats the alert status to a text string
 * 
 */
public class AlertStatusFormatter extends TagSupport {

	private static final long serialVersionUID = -5700180200455617354L;
	
	private Object object;


	public AlertStatusFormatter() {
		super();

		init();
	}


	public int doStartTag() throws JspException {

		try {
			pageContext.getOut().write(formatAlertStatus());
		} catch (IOException e) {
			e.toString();
		}

		// 0 is Tag.SKIP_BODY, so any tag body is not evaluated.
		return 0;
	}


	@Override
	public void release() {
		super.release();
		init();
	}


	public void setValue(Object obj) {
		this.object = obj;
	}


	private void init() {
		this.object = null;
	}


	/**
	 * For example, status "CLOSED" with a non-blank suspendUser still yields the closed label,
	 * because suspendUser is read only after the three status checks fall through.
	 */
	private String formatAlertStatus() throws JspTagException {
		if (this.object == null) {
			throw new NullAttributeException("formatAlertStatus", "value");
		}

		Enumeration<Locale> locales = pageContext.getRequest().getLocales();
		
		String alertStatus = getProperty(this.object, "alertStatus");
        String checkoutUser = getProperty(this.object, "checkoutUser");
		
        // The blank check must come first, because the following branches call trim() on
        // alertStatus.
        if ( StringUtils.isBlank(alertStatus) ) {
        	return ResourceBundleUtil.getString("fcm.alert.NOALERT.txt", locales);
        } else if ( "CHECKOUT".equals(alertStatus.trim()) ) {
        	return ResourceBundleUtil.getString("fcm.alert.CHECKEDOUT.txt", locales) + " (" + ESAPI.encoder().encodeForHTML(checkoutUser.trim())  + ")";
        } else if ( "CLOSED".equals(alertStatus.trim()) ) {
        	return ResourceBundleUtil.getString("fcm.alert.CLOSED.txt", locales);
        } 
        
        String suspendUser = getProperty(this.object, "suspendUser");
        
        if ( StringUtils.isNotBlank(suspendUser) ) {
        	return ResourceBundleUtil.getString("fcm.alert.SUSPENDED.txt", locales) + " (" + ESAPI.encoder().encodeForHTML(suspendUser.trim()) + ")";
        }

        String lastCallResultID = getProperty(this.object, "lastCallResultId");
        if ( StringUtils.isBlank(lastCallResultID) ) {
        	return ResourceBundleUtil.getString("fcm.alert.ACTIVE.txt", locales);
        }
       
        // The readable call result name wins; the raw ID is shown only when the name property is
        // null.
        String callResultName = getProperty(this.object, "lastCallResult");
        if (callResultName != null) {
        	return ESAPI.encoder().encodeForHTML(callResultName);
        } else {
        	return ESAPI.encoder().encodeForHTML(lastCallResultID);
        }
	}


	/**
	 * Any reflection failure, such as a missing getter, surfaces as a JspTagException that names
	 * the property.
	 */
	private String getProperty(Object o, String name) throws JspTagException {

		try {
			return BeanUtils.getProperty(o, name);
		} catch (Exception e) {
			throw new JspTagException("Object does not support required properties: " + name, e);
		}
	}

}
