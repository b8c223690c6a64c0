/*
 * Struts exception handler that picks where to forward after an unhandled exception, turns the
 * exception into an ActionMessage, logs it under a banner with the application title, and stores
 * the message for the next view. execute chooses the target and the message, and storeException
 * places them in request or session scope.
 */
package com.ralnoro.finserv.creditfraud.webapp.web;

import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.ExceptionHandler;
import org.apache.struts.config.ExceptionConfig;
import org.apache.struts.util.ModuleException;

/**
 * Catch unhandled ApplicationExceptions
 */

public class ApplicationExceptionHandler extends ExceptionHandler {

    private static final String LINE_SEPARATOR = System.getProperty("line.separator");
    /**
     * Loaded when the class initializes; a missing bundle makes class loading fail.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle("com.ralnoro.finserv.application-resources-creditfraud");

    private Log log = LogFactory.getLog(ApplicationExceptionHandler.class);

    public ActionForward execute(Exception ex, ExceptionConfig exceptionConfig, ActionMapping mapping,
                                 ActionForm form, HttpServletRequest request, HttpServletResponse response) throws ServletException {
        ActionForward forward = null;
        ActionMessage error = null;
        String property = null;

        // Build the forward from the exception mapping if it exists
        // or from the form input
        if (exceptionConfig.getPath() != null) {
            forward = new ActionForward(exceptionConfig.getPath());
        } else {
            forward = mapping.getInputForward();
        }

        // A ModuleException supplies its own message and property. Other exceptions get the
        // configured key with the exception message as its argument, and that key also serves as
        // the property.
        if (ex instanceof ModuleException) {
            error = ((ModuleException) ex).getActionMessage();
            property = ((ModuleException) ex).getProperty();
        } else {
            error = new ActionMessage(exceptionConfig.getKey(), ex.getMessage());
            property = error.getKey();
        }

        log.error(LINE_SEPARATOR + "============================== " + RESOURCE_BUNDLE.getString("creditfraud.application.title.txt") + " ==============================", ex);

        // Stored under the standard Struts exception key so the forwarded view can reach the
        // exception.
        request.setAttribute("org.apache.struts.action.EXCEPTION", ex);
        storeException(request, property, error, forward, exceptionConfig.getScope());

        return forward;
    }


    /**
     * Stores the error messages in request scope, or in the session for any other scope.
     *
     * @param request
     * @param property
     * @param error
     * @param forward
     * @param scope
     */
    protected void storeException(HttpServletRequest request, String property, ActionMessage error, ActionForward forward, String scope) {
        ActionMessages errors = new ActionMessages();
        errors.add(property, error);

        // Any scope other than exactly "request", including null, goes to the session, and
        // getSession() creates one if needed.
        if ("request".equals(scope)) {
            request.setAttribute("org.apache.struts.action.ERROR", errors);
        } else {
            request.getSession().setAttribute("org.apache.struts.action.ERROR", errors);
        }

    }

}
