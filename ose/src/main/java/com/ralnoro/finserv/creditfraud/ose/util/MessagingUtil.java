/*
 * Base for messaging utilities that holds the utility type and the connection and transaction
 * metadata parameter sets. Both sets are registered with the superclass so that option handling
 * covers them. setOptions applies the shared options first and then the metadata-specific options
 * to the same metadata set.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.messaging.ConnectionParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadataParams;

public abstract class MessagingUtil extends AbstractUtil implements UtilParamConstants {
    public final ConnectionParams _params;

    protected int type = 0;
    protected String respType = "1";
    protected String orgKey = null;
    protected final TransactionMetadataParams metaParams;
    
    public MessagingUtil(int t, ConnectionParams cp,  TransactionMetadataParams tmp) {
        type = t;
        metaParams = tmp;
        _params = cp;
        addParamSet(tmp);
        addParamSet(cp);
    }

    public void logCounts() {
    }

    public TransactionMetadataParams getTMP() { return metaParams; }
    
    /**
     * The superclass options are applied before the metadata options.
     */
    public void setOptions(UtilArgs uag) {
        super.setOptions(uag);
        setTransactionMetadataOptions(this.getTMP(), uag);
    }
}
