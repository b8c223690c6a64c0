package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This class implements the phone tag. This tag formats a string to a phone number. The input of
 * this tag is a string and there is no body.
 *
 */
public class PhoneTagSupport extends TagSupport
{
    private static final long serialVersionUID = -8044918839233387290L;

    /**
     * One static formatter is shared by all instances; construction and release both reassign it.
     */
    protected static Formatter formatter;

    /**
     * The input string to be converted to phone number format.
     */
    protected String value;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors                                                                                  //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Constructors">
	public PhoneTagSupport()
	{
        // Ensures the formatter exists before the first doStartTag on this instance.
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
        super.release();
        init();
    }

    /**
     * Formats a string into phone number format and writes it out to the jsp page.
     * @return <code>TagSupport.SKIP_BODY</code>
     */
     @Override
    public int doStartTag() throws JspException
    {
        // Whatever formatPhone returns, including for a null value, is what gets written out.
        String formatted = formatter.formatPhone(value);
        try
        {
            // Writes directly to the current page writer; the tag has no body.
            pageContext.getOut().write(formatted);
        }
        catch (IOException ex)
        {
            // Only the IOException text is carried into the JspException.
            throw new JspException(ex.toString());
        }

        // SKIP_BODY because this tag produces all of its output itself.
        return SKIP_BODY;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Methods                                                                                   //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // </editor-fold>
}
