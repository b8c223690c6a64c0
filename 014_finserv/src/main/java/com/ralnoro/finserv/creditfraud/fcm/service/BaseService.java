package com.ralnoro.finserv.creditfraud.fcm.service;

import com.ralnoro.finserv.creditfraud.webapp.service.AbstractService;

import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionTemplate;

public class BaseService extends AbstractService {

    private TransactionTemplate _newTransactionTemplate;

    public void setNewTransactionTemplate(TransactionTemplate transactionTemplate) {
        _newTransactionTemplate = transactionTemplate;
    }

    /**
     * Runs the work in a new transaction. If the work throws, the transaction is
     * marked rollback-only and the work's exception is rethrown.
     *
     * @param work
     * @return work result
     * @throws Exception  the exception thrown by the work
     */
    protected final Object executeNewTransaction(final ServiceWork work) throws Exception {
        // The callback catches the work's exception, so the template sees a normal return. Marking
        // the status rollback-only still makes the template roll back instead of commit. The
        // exception is rethrown only after the transaction has ended.
        ServiceWorkResult result = (ServiceWorkResult) _newTransactionTemplate.execute(
                new TransactionCallback() {
                    public Object doInTransaction(TransactionStatus status) {
                        ServiceWorkResult workResult = new ServiceWorkResult();
                        try {
                            workResult.obj = work.execute();
                        } catch (Exception e) {
                            status.setRollbackOnly();
                            workResult.ex = e;
                        }
                        return workResult;
                    }
                }
        );
        if (result.ex != null) {
            throw result.ex;
        }
        return result.obj;
    }

    protected interface ServiceWork {
        Object execute() throws Exception;
    }

    /**
     * Carries either the work's result or its caught exception out of the callback.
     */
    private class ServiceWorkResult {
        Object obj;
        Exception ex;
    }
}
