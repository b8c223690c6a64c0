/*
 * JSP tag that writes one localized status label for an alert bean passed through setValue, read
 * by property name using reflection. formatAlertStatus picks the first match in order: blank
 * status, checkout, closed, suspended, then the last call result, and returns that text for
 * doStartTag to write. Bundle text is chosen using the request's preferred locales, and user names
 * and call result names are HTML-encoded before output. Setting excludeCheckout makes the checkout
 * and suspended cases fall through to the later checks.
 */
package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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
 * Logic behind formatting the alert status in the grids.
 *
 */
public class AlertStatusFormatter extends TagSupport {

    private static final long serialVersionUID = -5700180200455617354L;

    /**
     * Any bean exposing the properties read below, such as alertStatus and checkoutUser; it must
     * be set before the tag renders.
     */
    private Object object;
    /**
     * When true, a CHECKOUT status skips the checked-out label and the suspend check, so its
     * output comes from the last call result or falls back to pending.
     */
    private boolean excludeCheckout;
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    public AlertStatusFormatter() {
        init();
    }

    /** {@inheritDoc} */
    @Override
    public int doStartTag() throws JspException {
        try {
            pageContext.getOut().write(formatAlertStatus());
        }
        catch (IOException e) {
            e.toString();
        }
        return SKIP_BODY;
    }

    /** {@inheritDoc} */
    @Override
    public void release() {
        super.release();
        // Clears the value and the exclude flag so a reused tag instance keeps neither from its
        // last use.
        init();
    }

    /** @param obj - object representing alert data. */
    public void setValue(Object obj) {
        this.object = obj;
    }

    public void setExcludeCheckout(boolean value) {
        this.excludeCheckout = value;
    }

    /** Tag initialization. */
    private void init() {
        this.object = null;
        this.excludeCheckout = false;
    }

    /**
     * Creates an alert status html fragment.
     *
     * @return a string with html data
     */
    private String formatAlertStatus() throws JspTagException {

        // A missing value attribute is reported under the attribute name "value".
        if (object == null) {
            throw new NullAttributeException("formatAlertStatus", "value");
        }

        Enumeration<Locale> locales = pageContext.getRequest().getLocales();

        String alertStatus = getProperty(object, "alertStatus");
        // Read before any branch, so the bean must expose checkoutUser even when the status is not
        // CHECKOUT, or getProperty throws.
        String checkoutUser = getProperty(object, "checkoutUser");

        // Blank covers null, empty and whitespace-only status, all shown as the no-alert text.
        if (StringUtils.isBlank(alertStatus)) {

            return resourceBundleUtil.getString("fcm.alert.NOALERT.txt", locales);
        }
        else if (!excludeCheckout && "CHECKOUT".equals(alertStatus)) {
            // Example: status CHECKOUT and checkoutUser "jdoe" give the checked-out text followed
            // by " (jdoe)".
            return resourceBundleUtil.getString("fcm.alert.CHECKEDOUT.txt", locales) + " ("
                + ESAPI.encoder().encodeForHTML(checkoutUser) + ")";
        }
        else if ("CLOSED".equals(alertStatus)) {
            return resourceBundleUtil.getString("fcm.alert.CLOSED.txt", locales);
        }
        else {
            // Read only on this path, so beans whose status is blank, CLOSED or an unexcluded
            // CHECKOUT need not expose suspendUser.
            String suspendUser = getProperty(object, "suspendUser");
            if (!excludeCheckout && StringUtils.isNotBlank(suspendUser)) {
                return resourceBundleUtil.getString("fcm.alert.SUSPENDED.txt", locales) + " ("
                    + ESAPI.encoder().encodeForHTML(suspendUser) + ")";
            }
            else {
                // A blank call result ID means no call has been logged yet, so the alert is shown
                // as pending.
                String lastCallResultID = getProperty(object, "lastCallResultId");
                if (StringUtils.isBlank(lastCallResultID)) {
                    return resourceBundleUtil.getString("fcm.alert.PENDING.txt", locales);
                }
                else {
                    String callResultName = getProperty(object, "lastCallResult");
                    // The readable call result name wins; the raw ID is used only when the name is
                    // null.
                    if (callResultName != null) {
                        return ESAPI.encoder().encodeForHTML(callResultName);
                    }
                    else {
                        return lastCallResultID;
                    }
                }
            }
        }
    }

    /**
     * Get required property.
     *
     * @param o object which should marshal required property.
     * @param name name of required property.
     * @return the property.
     * @throws JspTagException if object does not support required property.
     */
    private String getProperty(Object o, String name) throws JspTagException {
        String property;
        try {
            // BeanUtils returns the value converted to a String, and any lookup failure is wrapped
            // in a JspTagException naming the property.
            property = BeanUtils.getProperty(o, name);
        }
        catch (Exception e) {
            throw new JspTagException("Object does not support required properties: " + name, e);
        }
        return property;
    }
}
