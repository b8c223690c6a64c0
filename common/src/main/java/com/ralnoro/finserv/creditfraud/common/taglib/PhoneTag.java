package com.ralnoro.finserv.creditfraud.common.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import javax.servlet.jsp.JspException;

import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

/**
 * JSP tag that evaluates a phone number expression and writes it
 * formatted by <code>PhoneTagSupport</code>.
 *
 */
public class PhoneTag
        extends PhoneTagSupport {

    private static final long serialVersionUID = 7162563122627861138L;
    /**
     * Raw attribute text, possibly EL. The evaluated string goes into the inherited value field.
     */
    private String value_;

    /**
     * Constructor that initializes the tag to its default state.
     */
    public PhoneTag() {

        // Default initialization
        init();

    }

    private void init() {
        // Get a reference to the Formatter from the AppRegistry.
        AppRegistry registry = AppRegistryFactory.getAppRegistry();
        // Writes the shared static formatter declared in PhoneTagSupport, using the same
        // "formatter" bean lookup as the superclass init().
        formatter = (Formatter) registry.getBean("formatter");
    }

    /**
     * Evaluates the tag attributes and delegates to <code>PhoneTagSupport</code>,
     * which writes the formatted phone number to the JspWriter.
     *
     * @return the value returned by <code>PhoneTagSupport.doStartTag</code>.
     */
    @Override
    public int doStartTag()
            throws JspException {
        // Must run first, because super.doStartTag() formats the inherited value field.
        evaluateExpressions();

        return super.doStartTag();
    }

    /**
     * Resets the values to the defaults. This method is called whenever
     * the tag is reused.
     */
    @Override
    public void release() {
        // The superclass re-fetches the formatter, then this class fetches it once more.
        super.release();

        // Reset this object's tag and page attributes to the defaults
        init();
    }

    /**
     * The phone number to format. This may be a String or an EL expression.
     * @param value String parameter holding the phone number
     */
    public void setValue(String value) {
        // Stored unevaluated until doStartTag().
        value_ = value;
    }


    /***************************************************************************
     * Private methods
     **************************************************************************/

    /**
     * Evaluates the value expression passed into the tag with the
     * <code>ExpressionUtil.evalNotNull</code> method.
     *
     * @throws JspException if an error occurred while evaluating the EL expression.
     */
    private void evaluateExpressions()
            throws JspException {
        // "out" is the tag name used in error messages. An unset attribute leaves value null. An
        // expression that evaluates to null raises a JspException instead.
        value = (String) ExpressionUtil.evalNotNull(
                "out",
                "value",
                value_,
                String.class,
                this,
                pageContext);
    }
}
