/*
 * Evaluates a phone tag's value attribute and lets PhoneTagSupport format and print it. The
 * container calls setValue with the raw attribute text and then doStartTag. doStartTag resolves
 * that text through the JSTL expression evaluator into the inherited value field. The superclass
 * then passes it to the shared formatter's formatPhone, writes the result to the page output and
 * returns SKIP_BODY. Both this class and its superclass store the registry's formatter bean in the
 * same static field, so every phone tag instance uses whichever lookup ran last.
 */
package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import javax.servlet.jsp.JspException;

import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

public class PhoneTag extends PhoneTagSupport
{
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants                                                                                     //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Constants">
    private static final long serialVersionUID = 7162563122627861138L;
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
    public PhoneTag()
    {
        super();
        // Runs after the superclass constructor has already done the same registry lookup, so the
        // static formatter is assigned twice for each new instance.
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
        // Writes the superclass's static field, not a field of this class. A different bean
        // registered under this name would change the formatting of all phone tags at once.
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
        // Must run before the superclass call, which reads value directly. An expression that
        // evaluates to null stops the tag here with a JspException, and nothing is written.
        evaluateExpressions();
        return super.doStartTag();
    }

    @Override
    public void release()
    {
        // The superclass release clears TagSupport state and repeats the formatter lookup; this
        // class's init then repeats it once more.
        super.release();
        init();
    }

    public void setValue(String value)
    {
        value_ = value;
    }

    private void evaluateExpressions() throws JspException
    {
        // If setValue was never called, value_ is null and evalNotNull returns null without
        // evaluating, so formatPhone receives null.
        value = (String) ExpressionUtil.evalNotNull("out", "value", value_, String.class, this, pageContext);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Methods                                                                                   //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // </editor-fold>
}
