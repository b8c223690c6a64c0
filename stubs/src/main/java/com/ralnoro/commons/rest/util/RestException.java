// Stand-in for the vendor REST platform's exception (com.ralnoro.commons.rest.util.RestException):
// a checked exception carrying the Error body that the controller's handler returns.
package com.ralnoro.commons.rest.util;

public class RestException extends Exception {

    private static final long serialVersionUID = 1L;

    private final Error error;

    public RestException(Error error) {
        super(error == null ? null : error.getMessage());
        this.error = error;
    }

    public Error getError() {
        return error;
    }
}
