/*
 * Evaluates the value attribute of the SSN tag and leaves formatting and output to SSNTagSupport.
 * Attribute text from setValue is kept unevaluated until doStartTag, which resolves it through the
 * JSTL expression evaluator into the inherited value field. The superclass then formats it with
 * the shared formatter's formatSSN, writes it to the page output and skips the body. The formatter
 * is a static field of SSNTagSupport that both classes fill from the application registry's
 * formatter bean, in their constructors and in release.
 */
package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import javax.servlet.jsp.JspException;

import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

/**
 * This class implements the SSN tag. The tag formats a string to a social security number. The
 * input of this tag is a string.
 *
 */
public class SSNTag extends SSNTagSupport
{
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants                                                                                     //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Constants">
    private static final long serialVersionUID = -6463848019453319510L;
    // </editor-fold>
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Constants                                                                                 //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Attributes                                                                                    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Attributes">
    private String value_;
    // </editor-fold>
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Attributes                                                                                //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors                                                                                  //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Constructors">
    public SSNTag()
    {
        super();
        // The superclass constructor has just stored the same registry bean. This private init is
        // separate from the superclass one, so the lookup happens twice per instance.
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
        // Assigns the static field inherited from SSNTagSupport, so the bean fetched by the most
        // recent SSN tag construction or release serves every SSN tag.
        formatter = (Formatter) registry.getBean("formatter");
    }

    /**
     * Evaluates the tag attributes and then writes the formatted value.
     *
     * @return SKIP_BODY.
     */
    @Override
    public int doStartTag() throws JspException
    {
        // The superclass reads value without evaluating it, so this must come first. A set
        // expression that evaluates to null raises a JspException before anything is printed.
        evaluateExpressions();
        return super.doStartTag();
    }

    @Override
    public void release()
    {
        // The superclass clears TagSupport state and fetches the formatter again before this class
        // repeats the lookup. value_ keeps its last text until setValue is called again.
        super.release();
        init();
    }

    public void setValue(String value)
    {
        // Stores the attribute text exactly as written in the page, possibly an EL expression,
        // without evaluating it.
        value_ = value;
    }

    private void evaluateExpressions() throws JspException
    {
        // An unset attribute leaves value_ null, for which evalNotNull returns null without
        // evaluating, so formatSSN is then called with null.
        value = (String) ExpressionUtil.evalNotNull("out", "value", value_, String.class, this, pageContext);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Methods                                                                                   //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // </editor-fold>
}
