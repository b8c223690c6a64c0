/*
 * JSP tag whose name and code attributes are stored raw by the setters and evaluated as EL
 * expressions in doStartTag, before FormatTagSupport.doStartTag runs. That superclass call writes
 * nothing and skips the body.
 */
package com.ralnoro.finserv.creditfraud.webapp.taglib;

import javax.servlet.jsp.JspException;

import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

/**
 * FormatTag is a custom tag taking name and code attributes.
 */
public class FormatTag extends FormatTagSupport {

    private static final long serialVersionUID = 2334641456680986411L;

    /**
     * Holds the raw attribute text until evaluateExpressions replaces it with the evaluated
     * string.
     */
    private String  name_;
    private String  code_;

    public FormatTag()
    {
        super();
        init();
    }

    @Override
    public int doStartTag() throws JspException {
        // Evaluation runs first so the attribute fields hold resolved strings before the
        // superclass handles the tag.
        evaluateExpressions();
        return super.doStartTag();
    }

    @Override
    public void release() {
        super.release();
        // Runs after super.release(), which has already fetched the formatter again in
        // FormatTagSupport.
        init();
    }

    public void setName(String name)
    {
        this.name_ = name;
    }

    public void setCode(String code)
    {
        this.code_ = code;
    }

    private void init() {
        
    }

    private void evaluateExpressions() throws JspException {
        name_ = (String)ExpressionUtil.evalNotNull(
                        "out", "name", name_, String.class, this, pageContext);
        
        // The code attribute is evaluated under the attribute name "value", which ExpressionUtil
        // uses when it reports an evaluation error.
        code_ = (String)ExpressionUtil.evalNotNull(
                        "out", "value", code_, String.class, this, pageContext);     
    }
}
