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

/**
 * This Tag takes a java objects' alertStatus and checkOutUser to derive the
 * current status of the alert as a localized String. The default alert status
 * that will be represented as "Not Checked Out" when the alertStatus is
 * blank will be localized as <code>NOALERT</code>.
 * 
 */
public class AlertStatusFormatter extends TagSupport {
	private static final long serialVersionUID = -5700180200455617354L;

	private Object object;

	/**
	 * Construction and release both go through init, so a reused tag instance never carries the
	 * previous object into its next use.
	 */
	public AlertStatusFormatter() {
	    super();
	    init();
	}

	public int doStartTag() throws JspException {
		try {
			pageContext.getOut().write(formatAlertStatus());
		} catch (IOException e) {
			// A write failure is not rethrown; the tag still returns SKIP_BODY.
			e.toString();
		}
		return(SKIP_BODY);
	}

	@Override
	public void release() {
		super.release();
		init();
	}

	/**
     * sets the java object
     * @param value java object
     */
    public void setValue(Object obj) {
        this.object = obj;
    }
	
	private void init() {
		object = null;
	}
	
	/**
	 * The AlertStatus and checkedout user provides the current alertStatus, which
	 * can be changed to a String that is defined by a property file.
	 *  <br>
	 * Values are Not Checked Out, Checked Out, Closed, Suspended, Active
	 * and the result of the last call
	 *  
	 */
    private String formatAlertStatus() throws JspTagException {
        // A missing value fails the tag instead of rendering an empty status.
        if(this.object == null) {
            throw new NullAttributeException("formatAlertStatus", "value");
        }    

        // The request locales are passed in client preference order to every bundle lookup below.
        Enumeration<Locale> locales = pageContext.getRequest().getLocales();

        String alertStatus = getProperty(object, "alertStatus");
        String checkoutUser = getProperty(object, "checkoutUser");
        
        // Order decides the result: blank status, then CHECKOUT, then CLOSED. Only for any other
        // status are the suspend user and the last call result consulted. Statuses are compared
        // after trimming and case-sensitively.
        if (StringUtils.isBlank(alertStatus)) {
            return ResourceBundleUtil.getString("fcm.alert.NOALERT.txt", locales);
            
        } else if ("CHECKOUT".equals(alertStatus.trim())) {
            return ResourceBundleUtil.getString("fcm.alert.CHECKEDOUT.txt", locales) + " (" + checkoutUser.trim() + ")";

        } else if ("CLOSED".equals(alertStatus.trim())) {
            return ResourceBundleUtil.getString("fcm.alert.CLOSED.txt", locales);
            
        } else {
            String suspendUser = getProperty(object, "suspendUser");
            
            if (StringUtils.isNotBlank(suspendUser)) {
                return ResourceBundleUtil.getString("fcm.alert.SUSPENDED.txt", locales) + " (" + suspendUser.trim() + ")";
                
            } else {
                String lastCallResultID = getProperty(object, "lastCallResultId");
                
                if (StringUtils.isBlank(lastCallResultID)) {
                    return ResourceBundleUtil.getString("fcm.alert.ACTIVE.txt", locales);
                } else {
                    // The key is built from the id, so id "5" looks up
                    // "fcm.alert.callResult.5.txt". Every call result id needs its own bundle
                    // entry.
                    return ResourceBundleUtil.getString("fcm.alert.callResult." + lastCallResultID.trim() + ".txt", locales);
                }
            }
            
        }

    }
	
	/**
	 * Any failure reading the bean, such as a missing property, is rethrown as a JspTagException
	 * with the cause attached.
	 */
	private String getProperty(Object o, String name) throws JspTagException
    {
        try {
            return BeanUtils.getProperty(o, name);
        }
        catch (Exception e) {
            throw new JspTagException("Object does not support required properties", e);
        }
    }
	
	
}
