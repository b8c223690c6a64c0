/*
 * Transaction processor that fills its writer pool with XAMS writers. Each writer holds its own
 * recoverable rh and SOR connections, taken from the data sources registered under those names.
 */
package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ralnoro.finserv.common.service.ServiceException;
import com.ralnoro.finserv.creditfraud.ags.core.MessageProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.MessageStats;
import com.ralnoro.finserv.creditfraud.ags.core.TransactionProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.TransactionWriter;
import com.ralnoro.finserv.creditfraud.ags.dao.BaseDataSource;
import com.ralnoro.finserv.creditfraud.ags.dao.RecoverableDbConnection;
import com.ralnoro.finserv.creditfraud.ags.startup.Server;
import com.ralnoro.finserv.creditfraud.ags.startup.ServiceFactory;

/**
 * Transaction processor that uses XAMS transaction writers.
 *
 */
public class XAMSTransactionProcessor extends TransactionProcessor {

    public XAMSTransactionProcessor(MessageProcessor messageProc) throws InterruptedException, ServiceException {
        super(messageProc);
    }

    public XAMSTransactionProcessor(MessageStats agsPerf, String procName, Server server) throws InterruptedException, ServiceException {
        super(agsPerf, procName, server);
    }

    @Override
    protected void createTransactionWriters(int count) throws InterruptedException {
        BaseDataSource rhds = ServiceFactory.getInstance().getDataSource("rh");
        BaseDataSource sords = ServiceFactory.getInstance().getDataSource("sor");

        // Each iteration makes one writer with a separate pair of connections, so count writers
        // are created; a count of zero or less adds none.
        for (int i = 0; i < count; i++) {
            RecoverableDbConnection sorconn = null;
            RecoverableDbConnection rhconn = null;

            // If a data source is not configured, the writer receives null for that connection
            // instead of failing here.
            if (rhds != null) {
                rhconn = rhds.getRecoverableDbConnection();
            }

            if (sords != null) {
                sorconn = sords.getRecoverableDbConnection();
            }

            TransactionWriter writer = new XAMSTransactionWriter(this, sorconn, rhconn);
            // Each writer is registered in the inherited resource queue.
            _resourceQueue.addWriter(writer);
        }
    }
}
