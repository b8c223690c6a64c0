package com.ralnoro.finserv.creditfraud.webapp.util;

import com.ralnoro.finserv.common.util.ResourceBundleUtil;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.servlet.ModelAndView;

/**
 * Spring exception handler for globally handling uncaught exceptions thrown by web requests.
 * Exceptions annotated with {@link ResponseStatus} are rethrown so that Spring can handle them;
 * all other exceptions are logged and the default error view is returned.
 */
@ControllerAdvice
public class ApplicationDefaultExceptionHandler {

	private Logger log = LogManager.getLogger(ApplicationDefaultExceptionHandler.class);

	/**
	 * System dependent line separator.
	 */
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	private static final ResourceBundleUtil RESOURCE_BUNDLE_UTIL = new ResourceBundleUtil();

	// Common error handling resources.
	public static final String DEFAULT_ERROR_VIEW = "/common/error.jsp";
	public static final String WEBAPP_ERROR_KEY = "creditfraud.webapp.error";
	public static final String WEBAPP_REQUEST_URL_KEY = "creditfraud.webapp.request.url";

	/**
	 * Default method to handle errors: rethrows exceptions annotated with
	 * {@link ResponseStatus}, otherwise logs the exception and forwards to the
	 * default error view.
	 *
	 * @param request http servlet request associated with this exception
	 * @param e the exception that has been thrown
	 * @return the default error view holding the exception and the request URL
	 * @throws Exception if rethrowing the underlying throwable
	 */
	@ExceptionHandler(value = Exception.class)
	public ModelAndView defaultErrorHandler(HttpServletRequest request, Exception e) throws Exception {

		// If the exception is annotated with @ResponseStatus, rethrow it
		ResponseStatus annotationStatus = AnnotationUtils.findAnnotation(e.getClass(), ResponseStatus.class);
		// findAnnotation also looks at superclasses. A subclass of an annotated exception is
		// therefore rethrown too, and Spring answers with the annotated status instead of this
		// error page.
		if (annotationStatus != null) {
			throw e;
		}
		
		// Log our exceptions.
		this.log.error(LINE_SEPARATOR + "============================== " + 
			RESOURCE_BUNDLE_UTIL.getString("creditfraud.application.title.txt") + " ==============================", e );

		// The logged banner starts with a line separator so it begins on its own line. The error
		// view receives the exception and the URL under the two public keys, and renaming those
		// keys changes what the view finds.
		ModelAndView mav = new ModelAndView(DEFAULT_ERROR_VIEW);
		mav.addObject(WEBAPP_ERROR_KEY, e);
		// getRequestURL leaves out the query string, so only the scheme, host, port and path reach
		// the view.
		mav.addObject(WEBAPP_REQUEST_URL_KEY, request.getRequestURL().toString());
		return mav;
	}
}
