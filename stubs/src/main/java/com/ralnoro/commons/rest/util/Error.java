// Stand-in for the vendor REST platform's error body (com.ralnoro.commons.rest.util.Error):
// a JSON bean carrying the HTTP status, an error code, a message, details and links.
package com.ralnoro.commons.rest.util;

import java.io.Serializable;

import com.ralnoro.commons.rest.links.Links;

public class Error implements Serializable {

    private static final long serialVersionUID = 1L;

    private int httpStatusCode;
    private int errorCode;
    private String message;
    private String details;
    private String remediation;
    private Links links;

    public Error() {
    }

    public Error(int httpStatusCode, int errorCode, String message) {
        this(httpStatusCode, errorCode, message, null, null, null);
    }

    public Error(int httpStatusCode, int errorCode, String message, String details, String remediation, Links links) {
        this.httpStatusCode = httpStatusCode;
        this.errorCode = errorCode;
        this.message = message;
        this.details = details;
        this.remediation = remediation;
        this.links = links;
    }

    public int getHttpStatusCode() { return httpStatusCode; }
    public void setHttpStatusCode(int httpStatusCode) { this.httpStatusCode = httpStatusCode; }
    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getDetails() { return details; }
    public void setDetails(String details) { this.details = details; }
    public String getRemediation() { return remediation; }
    public void setRemediation(String remediation) { this.remediation = remediation; }
    public Links getLinks() { return links; }
    public void setLinks(Links links) { this.links = links; }

    @Override
    public String toString() {
        return httpStatusCode + " (" + errorCode + "): " + message;
    }
}
