/*
 * Signals a failed deletion of estimate results as a ServiceException that carries only the given
 * message text.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.service.ServiceException;

/**
 * Exception thrown when deleting estimate results fails.
 */
public class DeleteEstimateResultsFailedException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public DeleteEstimateResultsFailedException(String strMessage) {
        super(strMessage);
    }
}
