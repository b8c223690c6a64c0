/*
 * SSN tag: setValue keeps the raw attribute in value_, and doStartTag evaluates it into the
 * inherited value field before SSNTagSupport.doStartTag formats it and writes the result.
 */
package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import javax.servlet.jsp.JspException;

import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

public class SSNTag extends SSNTagSupport
{

    private static final long serialVersionUID = -6463848019453319510L;
    /**
     * Unevaluated attribute text. The evaluated string goes into the inherited value field.
     */
    private String            value_;

    public SSNTag()
    {
        super();
        // Repeats the lookup already done by the superclass constructor's own private init,
        // assigning the shared static formatter again.
        init();
    }

    private void init()
    {
        AppRegistry registry = AppRegistryFactory.getAppRegistry();
        formatter = (Formatter)registry.getBean("formatter");
    }

    @Override
    public int doStartTag() throws JspException
    {
        evaluateExpressions();
        // The superclass reads value, so evaluateExpressions has to come first.
        return super.doStartTag();
    }

    @Override
    public void release()
    {
        super.release();
        init();
    }

    public void setValue(String value)
    {
        this.value_ = value;
    }

    private void evaluateExpressions() throws JspException
    {

        // The evaluated result replaces value on every start tag, so a reused instance does not
        // keep an earlier page's value.
        value = (String)ExpressionUtil.evalNotNull("out", "value", value_, String.class, this, pageContext);

    }
}
