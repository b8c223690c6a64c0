package com.ralnoro.finserv.creditfraud.transactions;

import java.io.IOException;

/**
 * This exception is thrown when the first 8 bytes of the
 * transaction file do not comprise a valid number in any 
 * of the supported character encodings. This generally means
 * that the file is incorrectly formatted in one way or another.
 */
public class InvalidEncodingException extends IOException {
    /**
     * As a subclass of IOException, it reaches callers that catch only IOException.
     */
    private static final long serialVersionUID = 1L;
}
