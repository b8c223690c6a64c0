/*
 * JSP tag that writes an info icon for a grid field definition, or nothing. Output appears only
 * when a definition with a tenant org node ID is set: with no begin and no end build ID it shows a
 * "not deployed" icon, and with both IDs it shows an icon whose tooltip gives the field's create
 * and last-update times. Those times use the page's "dateFormat" attribute as the pattern and the
 * tag's time zone, which defaults to GMT. Tooltip text is localized from the request locales and
 * encoded for use as an HTML attribute.
 */
package com.ralnoro.finserv.creditfraud.fcm.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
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
 * Indicates support for a grid field.
 *
 */
public class GridFieldSupport extends TagSupport {

    private static final long serialVersionUID = 690770651734042662L;

    private FieldDefinition object;
    /**
     * Not cleared by init, so after release a reused instance keeps the last zone set.
     */
    private TimeZone timeZone;

    private ResourceBundleUtil resourceBundleUtil =
        AppRegistryFactory.getAppRegistry().getResourceBundleUtil();

    public GridFieldSupport() {
        init();
    }

    /** {@inheritDoc} */
    @Override
    public int doStartTag() throws JspException {
        try {
            pageContext.getOut().write(formatSupplementalInfo());
        }
        catch (IOException e) {}
        return SKIP_BODY;
    }

    /** {@inheritDoc} */
    @Override
    public void release() {
        super.release();
        init();
    }

    /** @param obj Object representing field details */
    public void setValue(FieldDefinition obj) {
        object = obj;
    }

    /** @param timeZone Time Zone to display the dates in. */
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    /** Tag initialization. */
    private void init() {
        // Only the field definition is reset here; the time zone stays as it was.
        object = null;
    }

    /**
     * Get the time zone.
     *
     * @return the time zone set on this tag, or GMT if none has been set.
     */
    private TimeZone getTimeZone() {

        // A null zone falls back to GMT, so times render in GMT unless a zone is set.
        return timeZone != null ? timeZone : DateUtil.GMT_TIMEZONE;
    }

    /**
     * Creates the supplemental info HTML fragment.
     *
     * @return string of HTML data to access supplemental information
     */
    private String formatSupplementalInfo() {
        String tag = "";
        // Definitions with no tenant org node ID get no icon at all.
        if (object != null && object.getTenantOrgNodeId() != null) {
            Enumeration<Locale> locales = pageContext.getRequest().getLocales();
            if (object.getBeginBuildId() == null && object.getEndBuildId() == null) {
                String title =
                    resourceBundleUtil.getString("fcm.preferences.gridTemplate.fieldInfo.notDeployed.txt", locales);
                tag =
                        "<img src='admin/images/infoCyan.gif' title='" +
                        ESAPI.encoder().encodeForHTMLAttribute(title) + "' width='13' height='13'/>";
            }
            else if (object.getBeginBuildId() != null && object.getEndBuildId() != null) {

                // Format Timestamp to match the date format property
                String pattern = (String) pageContext.findAttribute("dateFormat");
                // The pattern comes from the first page, request, session or application attribute
                // named "dateFormat".
                SimpleDateFormat formatter = new SimpleDateFormat();

                formatter.applyPattern(pattern);
                formatter.setTimeZone(getTimeZone()); // Set time zone

                // The range shown comes from the create and last-update timestamps, not from the
                // build IDs.
                String fromDate = formatter.format(object.getCreateTimestamp());
                String toDate = formatter.format(object.getLastUpdateTimestamp());
                // The two formatted dates fill the message's two placeholders in order: from, then
                // to.
                String title =
                    resourceBundleUtil
                        .getString("fcm.preferences.gridTemplate.fieldInfo.lifeSpan.txt.fmt", new String[] {fromDate,
                                                                                                            toDate},
                                   locales);
                tag =
                        "<img src='admin/images/infoOrange.gif' title='" + ESAPI.encoder().encodeForHTMLAttribute(title) +
                            "'/>";
            }

        }
        // Stays empty when exactly one of the two build IDs is set, for example a begin build with
        // no end build.
        return tag;
    }
}
