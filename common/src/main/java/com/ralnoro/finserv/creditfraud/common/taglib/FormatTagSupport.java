package com.ralnoro.finserv.creditfraud.common.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Base tag handler holding the name and code to be formatted and a
 * reference to the <code>Formatter</code> obtained from the AppRegistry.
 *
 */

public class FormatTagSupport
        extends TagSupport {
    private static final long serialVersionUID = 1981846382117253896L;

    /*********************************************************************
     * Protected state
     */
    protected static Formatter formatter;

    /**
     * Filled in by subclasses before doStartTag(). This class never reads them itself.
     */
    protected String name;
    protected String code;

    /**
     * Initializes this tag handler to its default state.
     */
    public FormatTagSupport() {
        super();
        // Each construction and each release() looks up the "formatter" bean again.
        init();
    }

    /*********************************************************************
     * Public methods
     */

    /**
     *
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
     * Skips the tag body; nothing is written.
     *
     * @return SKIP_BODY
     * @throws JspException never thrown here.
     */
    public int doStartTag()
            throws JspException {

        // The tag body is never evaluated.
        return SKIP_BODY;
    }

    /*********************************************************************
     * Private methods
     */

    private void init() {

        // Get a reference to the Formatter from the AppRegistry.
        AppRegistry registry = AppRegistryFactory.getAppRegistry();
        // The field is static, so every instance shares it. Each init() replaces it with whatever
        // the registry returns at that moment.
        formatter = (Formatter) registry.getBean("formatter");
    }


}
