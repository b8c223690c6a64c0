/*
 * Static debug-level logging helpers for HTTP requests and raw responses. Each line is prefixed
 * with a log id in brackets, so a request's lines can be matched with its response. All output is
 * skipped unless the logger has debug enabled.
 */
package com.ralnoro.finance.fraud.analysis.http;

import java.util.UUID;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.http.HttpStatus;

/**
 * Logs the requests and responses of the Elasticsearch REST client at debug level. A log id ties
 * a response to its request.
 */
public final class HttpClientLogger {

	private static final Logger log = LogManager.getLogger(HttpClientLogger.class);

	/**
	 * The full value is the class name plus ".LOG_ID", that is
	 * "com.ralnoro.finance.fraud.analysis.http.HttpClientLogger.LOG_ID".
	 */
	public static final String LOG_ID_ATTRIBUTE = HttpClientLogger.class.getName() + ".LOG_ID";

	private HttpClientLogger() {
	}

	public static boolean isEnabled() {
		return log.isDebugEnabled();
	}

	public static String newLogId() {
		return UUID.randomUUID().toString();
	}

	public static void logRequest(String logId, String method, String url, String parameters) {
		if (isEnabled()) {
			log.debug("[{}] Sending request {} {} with parameters: {}", logId, method, url, parameters);
		}
	}

	public static void logRequest(String logId, String method, String url, String parameters, Supplier<?> body) {
		if (isEnabled()) {
			// The body supplier runs only inside the debug check, so building a large body string
			// costs nothing when debug is off.
			log.debug("[{}] Sending request {} {} with parameters: {}\nRequest body: {}", logId, method, url, parameters, body.get());
		}
	}

	public static void logRawResponse(String logId, HttpStatus statusCode) {
		if (isEnabled()) {
			log.debug("[{}] Received raw response: {}", logId, statusCode);
		}
	}
}
