// Stand-in for the vendor REST platform's 404 exception (com.ralnoro.commons.rest.exceptions.http.NotFoundException).
package com.ralnoro.commons.rest.exceptions.http;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

@ResponseStatus(HttpStatus.NOT_FOUND)
public class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}
