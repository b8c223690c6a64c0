package com.ralnoro.finserv.creditfraud.common.service;

import com.ralnoro.finserv.common.service.ServiceException;

import java.util.Collection;

/**
* A top-level <i>SERVICE</i> interface specification
* for Rules Services.
*/
 
public interface RulesServiceCommon
{	
	/*-------------------------------------------------------------------*\  
    |*				              CONSTANTS                             *|
    \*-------------------------------------------------------------------*/	

	/* The name of the bean used to obtain instance of this class. */
	public static final String BEAN_NAME = "rulesService";
	
    /*-------------------------------------------------------------------*\  
    |*                          DATA GET/SET                             *|
    \*-------------------------------------------------------------------*/
	
	/**
     * Return the Collection of Rule objects for the given queue id. 
     * 
     * @param  queueId  The Integer of the associated queue.
     * @return The Collection of Rule objects. 
     * @throws ServiceException
     */
	public Collection getRulesForQueueId(Integer queueId) throws ServiceException;

}
