package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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
 * Logic behind alert expiration time formatting.
 *
 */
public class AlertExpirationFormatter extends TagSupport {

    private static final long serialVersionUID = -5850659238060191655L;

    /**
     * Sentinel for "no expiry". An expiration or next-service timestamp at or after this instant
     * suppresses the timer entirely instead of showing a huge countdown.
     */
    public static Date END_OF_EXPIRY_TIME = DateUtil.convertToDate("31-DEC-9999 00:00:00",
                                                                    "dd-MMM-yyyy HH:mm:ss",
                                                                    DateUtil.GMT_TIMEZONE,
                                                                    Locale.US);
    /**
     * One minute in milliseconds, the divisor that turns the remaining time into whole minutes.
     */
    private static final long MINUTE = 60 * 1000L; // milliseconds
    /**
     * One day expressed in minutes, not milliseconds, because it divides the minute count. For
     * example, 90,000,000 ms gives 1500 minutes and then 1 day.
     */
    private static final long DAY = 24 * 60L; // minutes

    //used by javascript timer
    private static String idPrefix = "timer_";

    private Object object;
    private String id;
    private ResourceBundleUtil resourceBundleUtil = AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    /**
     * Starts the tag in the same state release() leaves it in, so a new and a reused instance
     * behave alike.
     */
    public AlertExpirationFormatter() {
        init();
    }

    /** {@inheritDoc} */
    @Override
    public int doStartTag() throws JspException {
        try {
            pageContext.getOut().write(formatAlertExpirationTimer());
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
        // Clears value and id so a pooled tag instance does not carry them into its next use.
        init();
    }

    /**
     * @param obj Object representing alert data.
     */
    public void setValue(Object obj) {
        this.object = obj;
    }

    /** @param id ID of expiration timer. */
    public void setId(String id) {
        this.id = id;
    }

    /** Tag initialization. */
    private void init() {
        this.object = null;
        this.id = "";
    }

    /**
     * Creates an alert expiration timer html fragment.
     *
     * @return a string of html data
     */
    private String formatAlertExpirationTimer() throws JspTagException {

        // The value attribute is mandatory. A null is reported as a missing-attribute error rather
        // than rendering nothing.
        if (object == null) {
            throw new NullAttributeException("formatAlertExpirationTimer", "value");
        }

        Enumeration<Locale> locales = pageContext.getRequest().getLocales();

        Date expirationTimestamp = getProperty(object, "expirationTimestamp", Date.class);
        Date nextServiceTimestamp = getProperty(object, "nextServiceTimestamp", Date.class);

        // Null means there is no timer to show: either timestamp is missing or at the sentinel.
        // Zero or less means the expiry has already passed.
        Long timeToExpiration = getTimeToExpiration(expirationTimestamp, nextServiceTimestamp);
        if (timeToExpiration == null) {
            return "";
        }
        else if (timeToExpiration <= 0) {
            return resourceBundleUtil.getString("fcm.alert.expirationTime.expired.txt", locales);
        }
        /*
           convert milliseconds to minutes since that is the smallest
           time unit in which the timer is used.
        */
        long minutes = timeToExpiration / MINUTE;
        // Integer division truncates. For example, 2879 minutes is 1 day, so anything of a day or
        // more shows only whole days. Under a day, the raw minute count goes into the span for the
        // script timer, and that count is 0 when less than a minute remains.
        long days = minutes / DAY;
        if (days > 0) {
            return days + " " + resourceBundleUtil.getString("fcm.alert.expirationTime.inDay.txt", locales);
        }
        // encode for embedding in the 'id' attribute of the span tag
        return "<span id='" + idPrefix + ESAPI.encoder().encodeForHTMLAttribute(id) + "' count='" + minutes + "'></span>";
    }

    /**
     * Get time remaining until alert expiration time in milliseconds.
     *
     * @param expirationTimestamp Date the alert expires.
     * @param nextServiceTimestamp Date the alert is supposed to be serviced next.
     * @return expiration time in milliseconds.
     */
    private Long getTimeToExpiration(Date expirationTimestamp, Date nextServiceTimestamp) {
        // nextServiceTimestamp only gates whether a timer is shown; the remaining time is computed
        // from expirationTimestamp alone.
        if (expirationTimestamp != null && expirationTimestamp.before(END_OF_EXPIRY_TIME) &&
            nextServiceTimestamp != null && nextServiceTimestamp.before(END_OF_EXPIRY_TIME)) {

            // Measured against the current clock, so the result is negative once the expiry is in
            // the past.
            return expirationTimestamp.getTime() - new Date().getTime();
        }
        return null;
    }

    /**
     * Get required property.
     *
     * @param o object which should marshal required property
     * @param name name of required property
     * @return the property
     * @throws JspTagException when object does not support required property
     */
    private <T> T getProperty(Object o, String name, Class<T> returnType) throws JspTagException {
        T property;
        try {
            // The cast is unchecked. A property of another type is not caught here and surfaces as
            // a ClassCastException where the result is assigned.
            @SuppressWarnings("unchecked")
            T p = (T) PropertyUtils.getProperty(o, name);
            property = p;
        }
        catch (Exception e) {
            // Any lookup failure, such as a missing getter or an exception inside the getter, is
            // reported under the property name.
            throw new JspTagException("Object does not support required properties: " + name, e);
        }
        return property;
    }

}
