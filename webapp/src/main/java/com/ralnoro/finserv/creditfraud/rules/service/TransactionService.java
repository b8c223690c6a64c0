/*
 * Gives the inherited transaction data logic its JMS connection factory, taken from the
 * application registry's "jmsFactory" bean.
 */
package com.ralnoro.finserv.creditfraud.rules.service;

import com.ralnoro.finserv.common.appregistry.AppRegistryFactory;
import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.service.TranDataService;

import javax.jms.ConnectionFactory;

public class TransactionService extends TranDataService {


    protected ConnectionFactory getConnectionFactory() throws ServiceException { 
        // _connFactory is inherited; the lookup happens on the first call and later calls reuse
        // the stored factory.
        if (_connFactory==null) {
            // Use the jms connection factory registered in the application registry.
            _connFactory = (ConnectionFactory) AppRegistryFactory.getAppRegistry().getBean("jmsFactory");
        }
        return _connFactory;
    }



}
