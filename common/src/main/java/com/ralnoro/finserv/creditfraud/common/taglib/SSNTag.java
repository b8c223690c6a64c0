package com.ralnoro.finserv.creditfraud.common.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import javax.servlet.jsp.JspException;

import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

/**
 * JSP tag that evaluates an SSN expression and writes it
 * formatted by <code>SSNTagSupport</code>.
 *
 */
public class SSNTag
        extends SSNTagSupport {

    private static final long serialVersionUID = -6463848019453319510L;
    /**
     * Raw attribute text. The evaluated string goes into the inherited value field.
     */
    private String value_;

    /**
     * Constructor that initializes the tag to its default state.
     */
    public SSNTag() {

        // Default initialization
        init();

    }

    private void init() {
        // Get a reference to the Formatter from the AppRegistry.
        AppRegistry registry = AppRegistryFactory.getAppRegistry();
        // Assigns the shared static formatter declared in SSNTagSupport.
        formatter = (Formatter) registry.getBean("formatter");
    }

    /**
     * Evaluates the tag attributes and delegates to <code>SSNTagSupport</code>,
     * which writes the formatted SSN to the JspWriter.
     *
     * @return the value returned by <code>SSNTagSupport.doStartTag</code>.
     */
    @Override
    public int doStartTag()
            throws JspException {
        // Runs before super.doStartTag(), which formats the inherited value.
        evaluateExpressions();

        return super.doStartTag();
    }

    /**
     * Resets the values to the defaults. This method is called whenever
     * the tag is reused.
     */
    @Override
    public void release() {
        // release() ends with the formatter being looked up twice: once by the superclass, then
        // here.
        super.release();

        // Reset this object's tag and page attributes to the defaults
        init();
    }

    /**
     * The SSN to format.
     * @param value String parameter holding SSN
     */
    public void setValue(String value) {
        // Evaluation is deferred to doStartTag(), when pageContext is set.
        value_ = value;
    }


    /***************************************************************************
     * Private methods
     **************************************************************************/

    /**
     * Evaluates expression passed into the <code>SSN</code> tag.  Record
     * string is evaluated by the
     * <code>ExpressionUtil.evalNotNull</code> method.
     *
     * @throws JspException if an error occurred while evaluating the EL
     *                      expression.
     */
    private void evaluateExpressions()
            throws JspException {
        // An unset attribute yields null. An expression that evaluates to null throws a
        // JspException rather than reaching formatSSN.
        value = (String) ExpressionUtil.evalNotNull(
                "out",
                "value",
                value_,
                String.class,
                this,
                pageContext);
    }
}
