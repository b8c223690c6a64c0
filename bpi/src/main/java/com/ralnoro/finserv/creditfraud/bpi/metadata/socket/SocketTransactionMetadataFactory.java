package com.ralnoro.finserv.creditfraud.bpi.metadata.socket;

import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;
import com.ralnoro.finserv.creditfraud.bpi.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.bpi.metadata.TransactionMetadataFactory;

/**
 * Factory class that creates transaction metadata objects to use with
 * socket-based JOSE server communications.
 */
public class SocketTransactionMetadataFactory extends TransactionMetadataFactory {

    @Override
    public TransactionMetadata newTransactionMetadata() throws ConfigurationException {
        // Every call opens a new connection and downloads the metadata again; nothing is cached.
        TransactionMetadata tmd = new SocketTransactionMetadata();
        return tmd;
    }
}
