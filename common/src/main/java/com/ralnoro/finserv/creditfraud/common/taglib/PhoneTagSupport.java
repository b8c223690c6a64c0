package com.ralnoro.finserv.creditfraud.common.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base tag handler that writes a phone number formatted by the
 * <code>Formatter</code> obtained from the AppRegistry.
 *
 */
public class PhoneTagSupport
        extends TagSupport {
    private static final long serialVersionUID = -8044918839233387290L;

    /*********************************************************************
     * Protected state
     */
    protected static Formatter formatter;

    /**
     * Set by the subclass before doStartTag(). It can be null when the attribute was not set.
     */
    protected String value;

    /**
     * Initializes this tag handler to its default state.
     */
    public PhoneTagSupport() {
        super();
        init();
    }

    /*********************************************************************
     * Public methods
     */

    /**
     * Resets the values to the defaults. This method is called whenever
     * the tag is reused.
     */
    @Override
    public void release() {
        super.release();
        init();
    }

    /*********************************************************************
     * Tag logic
     */

    /**
     * Writes the formatted phone number to the JspWriter.
     *
     * @throws JspException if there was a problem writing the output.
     */
    public int doStartTag()
            throws JspException {
        // What a null or malformed number produces is up to Formatter.formatPhone.
        String formatted = formatter.formatPhone(value);

        // Write out the output
        try {
            pageContext.getOut().write(formatted);
            // The body is never evaluated. The formatted number is the only output.
            return SKIP_BODY;
        } catch (IOException ex) {
            // Only the text of the IOException survives. It is not chained as the cause.
            throw new JspException(ex.toString());
        }
    }

    /*********************************************************************
     * Private methods
     */

    private void init() {

        // Get a reference to the Formatter from the AppRegistry.
        AppRegistry registry = AppRegistryFactory.getAppRegistry();
        // The field is static and shared, so each init() replaces it for every instance.
        formatter = (Formatter) registry.getBean("formatter");
    }


}
