/*
 * Base phone tag that writes formatter.formatPhone(value) to the page output and skips the body.
 * The static formatter comes from the registry's "formatter" bean on construction and on release.
 * The value field is filled in by the subclass.
 */
package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

import java.io.IOException;

public class PhoneTagSupport extends TagSupport {

	private static final long serialVersionUID = -8044918839233387290L;
	
	/**
	 * Static, so every phone tag instance shares this reference; each constructor and release
	 * reassigns it.
	 */
	protected static Formatter formatter;
    protected String           value;
    
    public PhoneTagSupport()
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
        init();
    }  

    

    public int doStartTag() throws JspException 
    {
        // Formats whatever value holds at this point. For PhoneTag, that is the evaluated
        // attribute.
        String formatted = formatter.formatPhone(value);
        try
        {
            pageContext.getOut().write(formatted);
        }
        catch(IOException ex)
        {
            // The rethrown JspException carries only the IOException's toString text, not the
            // exception itself as a cause.
            throw new JspException(ex.toString()); 
        }
        return SKIP_BODY;
    }

}
