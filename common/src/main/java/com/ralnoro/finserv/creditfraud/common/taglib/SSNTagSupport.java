package com.ralnoro.finserv.creditfraud.common.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 *
 * Base tag handler that writes an SSN formatted by the
 * <code>Formatter</code> obtained from the AppRegistry.
 *
 */
public class SSNTagSupport
        extends TagSupport {
    private static final long serialVersionUID = -575698867996565575L;
    /*********************************************************************
     * Protected state
     */
    protected static Formatter formatter;

    /**
     * Filled by the subclass before doStartTag(). It may be null.
     */
    protected String value;

    /**
     * Initializes this tag handler to its default state.
     */
    public SSNTagSupport() {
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
     * Writes the formatted SSN to the JspWriter.
     *
     * @throws JspException if there was a problem writing the output.
     */
    public int doStartTag()
            throws JspException {
        // Formatter.formatSSN alone decides how null or malformed input is rendered.
        String formatted = formatter.formatSSN(value);

        // Write out the output
        try {
            pageContext.getOut().write(formatted);
            // SKIP_BODY: only the formatted SSN is written, and the body is ignored.
            return SKIP_BODY;
        } catch (IOException ex) {
            // The IOException is reduced to its message, with no cause attached.
            throw new JspException(ex.toString());
        }
    }

    /*********************************************************************
     * Private methods
     */

    private void init() {
        AppRegistry registry = AppRegistryFactory.getAppRegistry();
        // Static field: every instance shares whatever the registry returns at this call.
        formatter = (Formatter) registry.getBean("formatter");
    }
}
