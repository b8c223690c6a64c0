// Stand-in for the vendor REST platform's base exception of a failed resource request
// (com.ralnoro.commons.rest.exceptions.ResourceException); unchecked, answered as 500.
package com.ralnoro.commons.rest.exceptions;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class ResourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResourceException(String message) {
        super(message);
    }

    public ResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}
