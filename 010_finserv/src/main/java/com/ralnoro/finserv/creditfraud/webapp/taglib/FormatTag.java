/*
 * Backs a JSP format tag whose name and code attributes arrive as raw attribute text. The
 * container calls setName and setCode first, then doStartTag. doStartTag evaluates both through
 * the JSTL expression evaluator into the inherited name and code fields, then hands control to
 * FormatTagSupport.doStartTag. The superclass constructor fills the formatter static field, shared
 * by all format tags, from the application registry, and release repeats that lookup through the
 * superclass.
 */
package com.ralnoro.finserv.creditfraud.webapp.taglib;

import javax.servlet.jsp.JspException;

import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

public class FormatTag extends FormatTagSupport
{
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constants                                                                                     //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Constants">
    private static final long serialVersionUID = 2334641456680986411L;
    // </editor-fold>
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Constants                                                                                 //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Attributes                                                                                    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Attributes">
    private String name_;

    /**
     * Holds the unevaluated text of the code attribute. Only evaluateExpressions reads it, and the
     * evaluated result goes to the inherited code field, not back here.
     */
    private String code_;
    // </editor-fold>
    //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Attributes                                                                                //
    ///////////////////////////////////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // Constructors                                                                                  //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="Constructors">
	public FormatTag()
	{
		super();
        // The superclass constructor has already loaded the shared formatter by now. This init is
        // this class's own private method, not an override, so both run on construction.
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
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // javax.servlet.jsp.tagext.TagSupport methods                                                   //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="javax.servlet.jsp.tagext.TagSupport methods">
    @Override
	public int doStartTag() throws JspException
	{
        // Evaluation must come before the superclass call, so that the inherited name and code
        // fields hold this request's resolved values and not those from an earlier use of a pooled
        // instance.
        evaluateExpressions();
		// FormatTagSupport.doStartTag returns SKIP_BODY, so any body given to the tag is never
		// evaluated.
		return super.doStartTag();
	}
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // javax.servlet.jsp.tagext.TagSupport methods                                                   //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // </editor-fold>

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // com.ralnoro.finserv.creditfraud.webapp.taglib.FormatTagSupport methods                            //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // <editor-fold desc="com.ralnoro.finserv.creditfraud.webapp.taglib.FormatTagSupport methods">
    @Override
    public void release()
    {
        // Calls up first so that TagSupport clears its parent and id state and FormatTagSupport
        // fetches the formatter again before this class's own init runs.
        super.release();
        init();
    }

    /**
     * Receives the attribute text as written in the page, which may be an EL expression; nothing
     * is evaluated until doStartTag.
     */
    public void setName(String name)
    {
        name_ = name;
    }

    public void setCode(String code)
    {
        code_ = code;
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End com.ralnoro.finserv.creditfraud.webapp.taglib.FormatTagSupport methods                        //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // </editor-fold>

    private void init()
    {
    }

    private void evaluateExpressions() throws JspException
    {
        // evalNotNull returns null when the attribute was never set, and throws a JspException
        // when a set expression evaluates to null. The first two strings only label the tag and
        // attribute in that error.
        name = (String) ExpressionUtil.evalNotNull("out", "name", name_, String.class, this, pageContext);
        // The evaluated code attribute lands in the inherited code field, next to name, where the
        // superclass can read both once doStartTag continues.
        code = (String) ExpressionUtil.evalNotNull("out", "value", code_, String.class, this, pageContext);
    }
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // End Methods                                                                                   //
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // </editor-fold>
}
