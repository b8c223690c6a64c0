// Stand-in for the vendor REST platform's 500 exception (com.ralnoro.commons.rest.exceptions.http.ServerErrorException).
package com.ralnoro.commons.rest.exceptions.http;

import com.ralnoro.commons.rest.exceptions.ResourceException;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
public class ServerErrorException extends ResourceException {

    private static final long serialVersionUID = 1L;

    public ServerErrorException(String message, Throwable cause) {
        super(message, cause);
    }
}
