package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * This class implements the SSN tag. This tag formats a string to a social security number. The
 * input of this tag is a string and there is no body.
 *
 */
public class SSNTagSupport extends TagSupport
{
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants                                                                                     //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Constants">
    private static final long serialVersionUID = -575698867996565575L;

    // </editor-fold>
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Constants                                                                                 //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    protected static Formatter formatter;

    /**
     * The input string to be converted to social security number format.
     */
    protected String value;

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors                                                                                  //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Constructors">
    public SSNTagSupport()
    {
        // Looking up the formatter here means doStartTag never sees an unset field on this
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
        // The field is static, so this assignment also replaces the formatter used by other live
        // instances.
        formatter = (Formatter) registry.getBean("formatter");
    }

    /**
     * Reset internal state so as to allow tag instances to be reused in a sensible fashion in tag pools.
     */
    @Override
    public void release()
    {
        super.release();
        // Release restores the formatter but does not clear value, so a pooled instance keeps its
        // last value until the next evaluation.
        init();
    }

    /**
     * Formats a string into social security number format and writes it out to the jsp page.
     *
     * @return <code>TagSupport.SKIP_BODY</code>
     */
    @Override
    public int doStartTag() throws JspException
    {
        // The formatted result is whatever formatSSN returns for the current value, including when
        // value is null.
        String formatted = formatter.formatSSN(value);

        try
        {
            // Output goes straight to the page writer; nothing is buffered, because the tag has no
            // body.
            pageContext.getOut().write(formatted);
        }
        catch (IOException ex)
        {
            // Converts the IOException into a JspException carrying only its text, because
            // doStartTag may only throw JspException.
            throw new JspException(ex.toString());
        }

        // SKIP_BODY since the tag has no body to process.
        return SKIP_BODY;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Methods                                                                                   //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // </editor-fold>
}
