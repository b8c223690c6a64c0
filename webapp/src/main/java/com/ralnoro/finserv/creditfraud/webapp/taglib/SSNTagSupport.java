/*
 * Base SSN tag that writes formatter.formatSSN(value) to the page output and skips the body. The
 * static formatter is looked up from the registry's "formatter" bean in the constructor and again
 * in release.
 */
package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import java.io.IOException;

public class SSNTagSupport extends TagSupport
{

    private static final long serialVersionUID = -575698867996565575L;

    /**
     * One reference shared across all SSN tag instances, reassigned each time an instance is
     * constructed or released.
     */
    protected static Formatter formatter;
    protected String           value;

    public SSNTagSupport()
    {
        super();
        init();
    }

    private void init()
    {
        AppRegistry registry = AppRegistryFactory.getAppRegistry();
        formatter = (Formatter)registry.getBean("formatter");
    }

    @Override
    public void release()
    {
        super.release();
        init();
    }

    public int doStartTag() throws JspException
    {
        // value must already be set, which SSNTag does in its doStartTag before delegating here.
        String formatted = formatter.formatSSN(value);
        try
        {
            pageContext.getOut().write(formatted);
        }
        catch (IOException ex)
        {
            // Only the IOException's toString text is kept; the original exception is not attached
            // as the cause.
            throw new JspException(ex.toString());
        }
        return SKIP_BODY;
    }

}
