/*
 * Phone-number tag: setValue stores the raw attribute, and doStartTag evaluates it as an EL
 * expression into the inherited value field. PhoneTagSupport.doStartTag then formats that value
 * and writes it to the page.
 */
package com.ralnoro.finserv.creditfraud.webapp.taglib;

import com.ralnoro.finserv.common.appregistry.AppRegistry;
import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.creditfraud.common.util.Formatter;

import javax.servlet.jsp.JspException;

import org.apache.taglibs.standard.tag.el.core.ExpressionUtil;

public class PhoneTag extends PhoneTagSupport {

	private static final long serialVersionUID = 7162563122627861138L;
	
	/**
	 * Raw attribute text, kept apart from the inherited value field, which receives the evaluated
	 * result.
	 */
	private String value_;
	
    public PhoneTag()
    {
        super();    
        // The superclass constructor has already run its own private init. This second lookup
        // assigns the same shared static formatter field again.
        init();
    }

    private void init() {
        AppRegistry registry = AppRegistryFactory.getAppRegistry();
        formatter = (Formatter)registry.getBean("formatter");
    }
    
    @Override
    public int doStartTag() throws JspException {
        // Must run before the superclass call, since PhoneTagSupport.doStartTag reads value and
        // formats it.
        evaluateExpressions();
        return super.doStartTag();
    }
    
    @Override
    public void release() {
        super.release();
        init();
    }  

    public void setValue(String value)
    {
        value_ = value;
    }

    private void evaluateExpressions() throws JspException {
           
        value = (String)ExpressionUtil.evalNotNull(
                        "out", "value", value_, String.class, this, pageContext);
        
    }
}
