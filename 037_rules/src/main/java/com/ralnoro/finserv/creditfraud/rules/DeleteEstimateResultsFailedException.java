/*
 * Service exception for a failed deletion of estimate results, which can be built only from a
 * message.
 */
package com.ralnoro.finserv.creditfraud.rules;

import com.ralnoro.finserv.common.service.ServiceException;

public class DeleteEstimateResultsFailedException extends ServiceException {

    public DeleteEstimateResultsFailedException(String strMessage){
	super(strMessage);
    }
    
    private static final long serialVersionUID = 1L;

}
