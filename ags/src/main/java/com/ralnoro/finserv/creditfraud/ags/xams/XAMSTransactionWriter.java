package com.ralnoro.finserv.creditfraud.ags.xams;

import com.ralnoro.finserv.creditfraud.ags.core.TransactionProcessor;
import com.ralnoro.finserv.creditfraud.ags.core.TransactionWriter;
import com.ralnoro.finserv.creditfraud.ags.dao.RecoverableDbConnection;

/**
 * Transaction writer for XAMS; the rh write is in the critical path when nothing is written to the SOR.
 *
 */
public class XAMSTransactionWriter extends TransactionWriter {

    public XAMSTransactionWriter(TransactionProcessor processor, RecoverableDbConnection scon, RecoverableDbConnection rcon) {
        super(processor, scon, rcon);
        // When nothing is written to the SOR, the rh write becomes part of the critical path.
        rhInCriticalPath = !shouldWriteToSOR();
    }

}
