/*
 * Builds an error body for an HTTP response that can be serialized to JSON, holding a status text
 * and a nested Error with a timestamp, a message and a debug message. Each public constructor
 * first calls the private one, which creates the Error and stamps it with the current time. The
 * constructor then records the status as both its numeric code and its text. Jackson leaves empty
 * values out and skips the numeric code, which callers read back through getHttpResponseStatus.
 */
package com.ralnoro.finance.fraud.analysis.data.model.error;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.netty.handler.codec.http.HttpResponseStatus;

import java.io.Serializable;

import org.joda.time.LocalDateTime;

/**
 * Additional data to return when the problem occurs with specified status
 *
 */
@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
public class NettyErrorMessage implements Serializable {

	private static final long serialVersionUID = -8789163732550223294L;

	/**
	 * Kept out of the JSON body; it is only used to rebuild the Netty status object on the server
	 * side.
	 */
	@JsonIgnore
	private int statusValue;
	private String status;
	private Error error;
	
	@JsonInclude(value = JsonInclude.Include.NON_EMPTY)
	private static final class Error implements Serializable {
		
		private static final long serialVersionUID = 4938600998602025799L;

		private long timestamp;
		private String message;
		private String debugMessage;

		public long getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(long timestamp) {
			this.timestamp = timestamp;
		}
		
		public String getMessage() {
			return message;
		}
		
		public void setMessage(String message) {
			this.message = message;
		}

		public String getDebugMessage() {
			return debugMessage;
		}

		public void setDebugMessage(String debugMessage) {
			this.debugMessage = debugMessage;
		}
	}

	/**
	 * The timestamp is the current local wall-clock time converted to epoch milliseconds through
	 * java.util.Date, so the public constructors never leave error null.
	 */
	private NettyErrorMessage() {
		this.error = new Error();
		this.error.setTimestamp(LocalDateTime.now().toDate().getTime());
	}
	
	public NettyErrorMessage(HttpResponseStatus status) {
		this();
		this.statusValue = status.code();
		this.status = status.toString();
	}
	
	/**
	 * Always sets the fixed text "Unexpected error" as the message, and moves the exception's own
	 * localized text into the debug message.
	 */
	public NettyErrorMessage(HttpResponseStatus status, Throwable ex) {
		this();
		this.statusValue = status.code();
		this.status = status.toString();
		this.error.setMessage("Unexpected error");
		this.error.setDebugMessage(ex.getLocalizedMessage());
	}

	/**
	 * A null exception leaves the debug message unset, so the NON_EMPTY rule drops it from the
	 * JSON.
	 */
	public NettyErrorMessage(HttpResponseStatus status, String message, Throwable ex) {
		this();
		this.statusValue = status.code();
		this.status = status.toString();
		this.error.setMessage(message);
		if(ex!=null) {
			this.error.setDebugMessage(ex.getMessage());
		}
	}
	
	@JsonIgnore
	public HttpResponseStatus getHttpResponseStatus() {
		// Rebuilds the status from the stored code, not from the status text, so changing the text
		// with setStatus does not affect the value returned here.
		return HttpResponseStatus.valueOf(statusValue);
	}
	
	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Error getError() {
		return error;
	}

	public void setError(Error error) {
		this.error = error;
	}
}
