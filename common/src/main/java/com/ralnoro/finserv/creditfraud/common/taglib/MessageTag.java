package com.ralnoro.finserv.creditfraud.common.taglib;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

import org.apache.taglibs.standard.lang.support.ExpressionEvaluatorManager;
import org.apache.taglibs.standard.tag.common.core.Util;
import org.apache.taglibs.standard.tag.common.fmt.MessageSupport;
import org.owasp.esapi.ESAPI;

/**
 * Same as the <code>org.apache.taglibs.standard.tag.common.fmt.MessageSupport</code>  except this tag writes it output as a
 * string using the <code>ESAPI.encoder().encodeForHTML()</code>
 * and <code>ESAPI.encoder().encodeForJavaScript()</code> methods to protecting against XSS.</p>
 */
public class MessageTag
        extends MessageSupport {

    private static final long serialVersionUID = 1L;
    /**
     * Scoped attribute name used to capture the superclass's message when the page gives no var.
     */
    private static final String DEFAULT_VAR_NAME = "defaultVar";

    /*********************************************************************
     * Private state
     */

    /**
     * Internal name of the attribute used to export the message's
     * formatted value as a scoped variable, if the attribute "var" is
     * not specified by the user.
     */
    private String internalVar;

    /**
     * Does this instance have a var specified? Required because we do
     * not ask the super class to export the variable.
     */
    private boolean isVarSpecified;

    /**
     * internal equivalent of the super class's scope attribute. Is needed
     * so we can get the printable formatted message and apply HTML escaping
     * to it while also maintaining the scope attribute properly.
     */
    private int internalScope;

    /*********************************************************************
     * Attribute state
     */

    private String escapeForScript;

    /**
     * escapeForScript equivalent.
     */
    private boolean isEscapeForScript;

    /**
     * Initializes this tag handler to its default state.
     */
    public MessageTag() {
        super();
        init();
    }

    /*********************************************************************
     * Tag logic
     */


    /**
     * Evaluates the <code>escapeForScript</code> expression passed into the
     * <code>MessageTag</code> with <code>ExpressionEvaluatorManager.evaluate</code>
     * and stores it as a boolean.
     *
     * @throws JspException if an error occurred while evaluating the EL expression.
     */
    private void evaluateExpressions()
            throws JspException {

        // Stays null when the attribute is absent. isEscapeForScript is then left as it is.
        Object obj = null;

        // the escapeForScript attribute may be null
        if (escapeForScript != null) {
            obj = ExpressionEvaluatorManager.evaluate(
                    "escapeForScript",
                    escapeForScript,
                    Boolean.class,
                    this,
                    pageContext);

            // An expression that evaluates to null does not change the flag.
            if (obj != null) {
                isEscapeForScript = ((Boolean) obj).booleanValue();
            }
        }

    }

    /**
     * Evaluates the tag expressions and delegates to the super class.
     */
    @Override
    public int doStartTag()
            throws JspException {
        // do the evaluations
        evaluateExpressions();
        // The flag is evaluated at start, so it is ready when doEndTag() chooses the encoding.
        return super.doStartTag();
    }

    /**
     * Does the work to get the printable and encoded value, and put it into a scoped variable.
     *
     * @throws JspException if an error occurred in the super.doEndTag() call.
     */
    @Override
    public int doEndTag()
            throws JspException {

        // Giving the superclass a var makes MessageSupport store the message in a scoped attribute
        // instead of printing it. The raw text can then be read back and encoded before anything
        // reaches the page.
        super.setVar(internalVar);
        int returnedVal = super.doEndTag();

        // This must read the same scope the superclass wrote to. setScope() keeps internalScope
        // and the superclass scope in step.
        String message = (String)pageContext.getAttribute(internalVar, internalScope);

        // Exactly one encoding is applied: JavaScript when escapeForScript evaluated to true, HTML
        // otherwise.
        if (isEscapeForScript) {
            message = ESAPI.encoder().encodeForJavaScript(message);
        } else {
            message = ESAPI.encoder().encodeForHTML(message);
        }

        // With a user var, the encoded text overwrites the raw message under the same name and
        // scope, and nothing is printed.
        if (isVarSpecified) {
            pageContext.setAttribute(internalVar, message, internalScope);
        } else {
            // Without a var, the temporary "defaultVar" attribute is removed so it is not left in
            // the page scope. Only the encoded text is written.
            pageContext.removeAttribute(internalVar, internalScope);
            // output the message
            try {
                pageContext.getOut().print(message);
            } catch(IOException ioe) {
                // Only the IOException's text is kept. The original exception is not chained as
                // the cause.
                throw new JspTagException(ioe.toString());
            }
        }

        return returnedVal;
    }

    /**
     * Simply resets the values to the defaults. This method is called whenever
     * the tag is reused.
     */
    @Override
    public void release() {
        super.release();

        // Reset this object's tag and page attributes to the defaults
        init();

    }

    /*****************************************************************************
     * Inherited methods
     */

    /**
     * The name of the exported scoped variable which stores the value
     * associated with the key. Even if this is not set, we still need to
     * make it available so we have a local var and export flag.
     *
     * @param var value to be exported under this name.
     */
    @Override
    public void setVar(String var) {
        // This deliberately does not call super.setVar(). doEndTag() always passes internalVar to
        // the superclass, so it never prints the unencoded message.
        isVarSpecified = true;
        internalVar = var;
    }

    /**
     *
     * The message key.
     *
     * @param key name of the message resource as a string
     *
     * @throws javax.servlet.jsp.JspTagException if an error occurred while setting the key
     */
    public void setKey(String key)
            throws JspTagException {

        // keySpecified and keyAttrValue are inherited fields. Setting them here is how the
        // superclass finds the key.
        keySpecified = true;
        keyAttrValue = key;
    }

    /**
     * This attribute denotes the localization context to be used for
     * the resource-bundle action.
     *
     * @param bundle the LocalizationContext instance to be used.
     *
     * @throws javax.servlet.jsp.JspTagException if the bundle is not found
     */
    public void setBundle(LocalizationContext bundle)
            throws JspTagException {

        // Sets the inherited bundle fields directly, in the same way as setKey().
        bundleSpecified = true;
        bundleAttrValue = bundle;
    }

    /**
     * Defines the scope of the var attribute.
     *
     * @param scope scoped variable in which to store the result.
     */
    @Override
    public void setScope(String scope) {
        // Keep a local copy of the scope so the message can be read back
        // and encoded in doEndTag().
        internalScope = Util.getScope(scope);
        // Both copies have to get the same scope, or doEndTag() would read or remove the attribute
        // in the wrong scope.
        super.setScope(scope);
    }

    /**
     * Escape this string for use within javascript string if true.
     * 
     * @param escapeForScript true if the string is intended for use within a string literal in javascript.
     */
    public void setEscapeForScript(String escapeForScript) {
        this.escapeForScript = escapeForScript;
    }

    /*********************************************************************
     * Private methods
     */

    /**
     * Initializes internal state to default values.
     */
    private void init() {
        // Default name, used whenever the page does not set var.
        internalVar = DEFAULT_VAR_NAME;
        isVarSpecified = false;
        // 1 is PageContext.PAGE_SCOPE, the scope used when no scope attribute is given.
        internalScope = 1;

        // null means the attribute was not given, so evaluateExpressions() skips evaluation.
        escapeForScript = null;
    }
}
