package com.ralnoro.finserv.creditfraud.common.taglib;

import javax.servlet.jsp.JspException;

import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

/**
 * JSP tag that evaluates the name and code attributes for formatting
 * by <code>FormatTagSupport</code>.
 *
 */
public class FormatTag
        extends FormatTagSupport {
    private static final long serialVersionUID = 2334641456680986411L;

    /**
     * Raw attribute text, possibly an EL expression such as "${reg.model}". The evaluated results
     * go into the inherited name and code fields.
     */
    private String name_;
    private String code_;

    /**
     * Constructor that initializes the tag to its default state.
     */
    public FormatTag() {
        // Default initialization
        init();
    }

    /**
     * Evaluates the tag attributes and delegates to <code>FormatTagSupport</code>.
     *
     * @return the value returned by <code>FormatTagSupport.doStartTag</code>.
     */
    @Override
    public int doStartTag()
            throws JspException {
        // Must run before super.doStartTag(), so that the inherited name and code fields hold
        // evaluated values rather than those left from an earlier use of this handler.
        evaluateExpressions();

        return super.doStartTag();
    }

    /**
     * Resets the values to the defaults. This method is called whenever
     * the tag is reused.
     */
    @Override
    public void release() {
        // The superclass resets first, then this class. Both re-run their own init().
        super.release();

        // Reset this object's tag and page attributes to the defaults
        init();
    }

    /**
     * The name used by the <code>Formatter</code> class to
     * translate the code into a String value.
     * @param name name or EL expression for the name
     */
    public void setName(String name) {
        // Stored unevaluated. Evaluation waits until doStartTag(), when pageContext is available.
        name_ = name;
    }

    /**
     * The code for the String to format.  This value may be a
     * String or an EL expression, such as "${reg.model}".
     * @param code String representing the code value to format
     */
    public void setCode(String code) {
        code_ = code;
    }


    /***************************************************************************
     * Private methods
     **************************************************************************/

    private void init() {
        // Nothing to initialize.
    }

    /**
     * Evaluates all expressions passed into the tag.
     * All <code>String</code> expressions are evaluated by the
     * <code>ExpressionUtil.evalNotNull</code> method.
     *
     * @throws JspException if an error occurred while evaluating the EL expression.
     */
    private void evaluateExpressions()
            throws JspException {

        // name is required
        name = (String) ExpressionUtil.evalNotNull(
                "out",
                "name",
                name_,
                String.class,
                this,
                pageContext);

        // code is required
        code = (String) ExpressionUtil.evalNotNull(
                "out",
                "value",
                code_,
                String.class,
                this,
                pageContext);
    }
}
