/*
 * Base tag that fetches the "formatter" bean from the application registry when constructed and
 * again after each release. Its doStartTag emits nothing.
 */
package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * FormatTagSupport is a framework class used by FormatTag class. 
 */
public class FormatTagSupport extends TagSupport 
{
    private static final long serialVersionUID = 1981846382117253896L;
	/**
	 * Because this field is static, all instances of this class and its subclasses share one
	 * reference, and every construction or release overwrites it.
	 */
	protected static Formatter formatter;
    protected String           name;
    protected String           code;

    public FormatTagSupport()
    {
        super();
        init();
    }

    private void init() {
        AppRegistry registry = AppRegistryFactory.getAppRegistry();
        formatter = (Formatter)registry.getBean("formatter");
    }

    @Override
    public void release() {
        super.release();
        // Releasing fetches the registry bean again, so a pooled instance picks up the current
        // formatter.
        init();
    }

    @Override
    public int doStartTag() throws JspException {
        // SKIP_BODY means content between the tags is never evaluated.
        return SKIP_BODY;
    }
}
