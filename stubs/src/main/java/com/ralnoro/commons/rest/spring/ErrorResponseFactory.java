// Stand-in for the vendor REST platform's error response helper (com.ralnoro.commons.rest.spring.ErrorResponseFactory):
// picks the content type of an error body from the request's Accept header.
package com.ralnoro.commons.rest.spring;

import javax.servlet.http.HttpServletRequest;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public final class ErrorResponseFactory {

    public static final String ERROR_JSON = "application/vnd.sas.error+json;charset=utf-8";
    public static final String PLAIN_JSON = "application/json;charset=utf-8";

    private ErrorResponseFactory() {
    }

    public static MultiValueMap<String, String> errorContentTypeHeader(HttpServletRequest request, String contentType) {
        MultiValueMap<String, String> headers = new LinkedMultiValueMap<String, String>();
        String type = contentType;
        if (type == null) {
            String accept = request == null ? null : request.getHeader("Accept");
            type = (accept != null && accept.contains("application/vnd.sas.error+json")) ? ERROR_JSON : PLAIN_JSON;
        }
        headers.add("Content-Type", type);
        return headers;
    }
}
