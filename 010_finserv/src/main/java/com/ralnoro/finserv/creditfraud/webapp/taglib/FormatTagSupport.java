package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This class defines base operations for format tags.
 */
public class FormatTagSupport extends TagSupport
{
    private static final long serialVersionUID = 1981846382117253896L;

    /**
     * Static, so every instance and subclass shares one formatter, and each construction or
     * release reassigns it from the "formatter" registry bean.
     */
    protected static Formatter formatter;

    /**
     * The name of a formatting pattern.
     */
    protected String name;

    /**
     * The value of the formatting pattern.
     */
    protected String code;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors                                                                                  //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Constructors">
	public FormatTagSupport()
	{
        // The lookup runs at construction, so the formatter is set before any doStartTag on this
        // instance.
        init();
	}
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Constructors                                                                              //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Methods                                                                                       //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Methods">
    private void init()
    {
        AppRegistry registry = AppRegistryFactory.getAppRegistry();
        formatter = (Formatter) registry.getBean("formatter");
    }

    /**
     * Reset internal state so as to allow tag instances to be reused in a sensible fashion in tag pools.
     */
    @Override
    public void release()
    {
        // Re-running init after the base reset looks up the registry bean again; the name and code
        // fields are not cleared here.
        super.release();
        init();
    }

    /**
     * This method is a stub method that should be overridden. This method is called from doStartTag() after
     * variables have been evaluated and sufficient checks have been performed.
     *
     * @return SKIP_BODY
     */
    @Override
    public int doStartTag() throws JspException
    {
        // Writes nothing and skips the body; subclasses evaluate their attributes before calling
        // this.
        return SKIP_BODY;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Methods                                                                                   //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // </editor-fold>
}
