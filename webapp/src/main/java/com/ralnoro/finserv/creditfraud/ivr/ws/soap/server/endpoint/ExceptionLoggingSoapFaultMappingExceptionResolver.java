/*
 * SOAP fault resolver that prints each resolved endpoint exception's stack trace, then leaves the
 * choice of fault definition entirely to SoapFaultMappingExceptionResolver.
 */
package com.ralnoro.finserv.creditfraud.ivr.ws.soap.server.endpoint;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.ws.soap.server.endpoint.SoapFaultDefinition;
import org.springframework.ws.soap.server.endpoint.SoapFaultMappingExceptionResolver;

public class ExceptionLoggingSoapFaultMappingExceptionResolver extends SoapFaultMappingExceptionResolver {
	private static final Log log = LogFactory.getLog(ExceptionLoggingSoapFaultMappingExceptionResolver.class);

	@Override
	protected SoapFaultDefinition getFaultDefinition(Object endpoint, Exception ex) {
		// Prints to standard error, not through the class's Log, and runs on every lookup,
		// including exceptions that end up with no mapped fault.
		ex.printStackTrace();
		return super.getFaultDefinition(endpoint, ex);
	}

	
}
