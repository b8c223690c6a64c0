/*
 * Decodes inbound bytes from a Netty server channel into transactions and hands each completed one
 * to the subclass's execute. The wire codec is sniffed from the first bytes of the channel and
 * cached on the socket channel for later calls. A partly read transaction stays in
 * pendingTransaction, so the next decode call resumes filling it. With socket authentication
 * enabled, the first completed transaction must carry an SCC segment whose command info
 * authenticates as the JMX user, or the channel is closed.
 */
package com.ralnoro.finance.fraud.engine;

import com.ralnoro.finance.fraud.engine.client.io.OSESocketChannel;
import com.ralnoro.finance.fraud.engine.client.io.netty.ByteBufInputStream;
import com.ralnoro.finance.fraud.engine.client.io.netty.MessageDecoder;
import com.ralnoro.finance.fraud.engine.io.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.engine.io.OSEAssertionException;
import com.ralnoro.finance.fraud.engine.util.UserType;
import com.ralnoro.finance.fraud.transaction.MessageCodec;
import com.ralnoro.finance.fraud.transaction.SegmentType;
import com.ralnoro.finance.fraud.transaction.field.Field;
import com.ralnoro.finance.fraud.transaction.util.Factory;

import java.io.IOException;
import java.nio.BufferUnderflowException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Basic low level transaction decoder for a Netty based server.
 */
public abstract class ServerMessageDecoder extends MessageDecoder {
    private static final Logger logger = LogManager.getLogger(ServerMessageDecoder.class);

    private final Factory<ServerTransaction> factory;
    private final OSE ose;
    /**
     * Set when a new transaction is started; while non-null, later decode calls keep filling this
     * same transaction instead of asking the factory for another.
     */
    protected ServerTransaction pendingTransaction;
    /**
     * Becomes true after one successful authentication and is never reset, so later transactions
     * on this decoder skip the credential check.
     */
    private boolean authenticated = false;
    private final boolean enableSocketAuthentication;

    protected ServerMessageDecoder(Factory<ServerTransaction> factory, OSESocketChannel ch, OSE ose) {
        super(ch);
        this.factory = factory;
        this.ose = ose;
        // Copied once at construction, so this decoder keeps the setting it started with.
        enableSocketAuthentication = ose.getConfig().enableSocketAuthentication;
    }

    @Override
    public OSESocketChannel channel() {
        return socketChannel;
    }

    /**
     * Processes a transaction. Subclasses specialize on this method.
     *
     * @param txn The transaction to be processed.
     */
    protected abstract void execute(ServerTransaction txn);

    /**
     * Decodes a transaction from the stream. If socket authentication is enabled
     * and the channel is not yet authenticated, the transaction must carry the
     * credentials in its SCC segment, otherwise the channel is closed. The
     * completed transaction is then handed to {@link #execute(ServerTransaction)}.
     */
    @Override
    protected boolean decode(ByteBufInputStream istream) {

        try {
            ServerTransaction t = pendingTransaction;
            MessageCodec codec = socketChannel.codec;
            if (t == null) {
                if (codec == null) {
                    // A null result returns false before any transaction is created, so the next
                    // call sniffs again.
                    codec = MessageCodec.sniff(istream, MessageApiEncodingFactory.getDefault());
                    if (codec == null) {
                        return false;
                    }
                    socketChannel.codec = codec;
                }
                // Each new transaction comes from the factory and is bound to this channel so
                // execute can reach the client.
                t = pendingTransaction = factory.next();
                t.clientChannel = socketChannel;
            }

            try {

                // True only when the transaction is fully decoded; otherwise t stays pending for
                // the next call.
                if (codec.decode(istream, t)) {
                    if (enableSocketAuthentication && !authenticated) {
                        boolean closeChannel = true;

                        if (t.getSegment(SegmentType.SCC) != null) {
                            Field scc_cmd_info = t.getMessageApiEncoding().sccCmdInfo;
                            // The username is always the stored JMX user; only the password comes
                            // from the message.
                            String[] userIdPassword = new String[] {
                                    ose.getCredentialsStore().getCredentials(UserType.JMX)._username,
                                    scc_cmd_info.decodeTrim(t)
                            };
                            try {
                                ose.authenticator.authenticate(userIdPassword);
                                authenticated = true;
                                closeChannel = false;
                                // The SCC segment is stripped after success so the credentials do
                                // not travel on to execute.
                                t.removeSegment(SegmentType.SCC);

                                // A CMD transaction served only to authenticate, so it is dropped
                                // and success is reported without calling execute; any other type
                                // goes on to execute.
                                if ("CMD".equalsIgnoreCase(t.getMessageApiEncoding().smhTranType.decodeTrim(t))) {
                                    // This was our authentication message, no further processing required.
                                    pendingTransaction = null;
                                    return true;
                                }
                            }
                            catch (SecurityException e) {
                                logger.warn("authentication failed", e);
                            }
                        }

                        // Still true when the SCC segment was missing or authenticate threw
                        // SecurityException.
                        if (closeChannel) {
                            logger.warn("Client channel closed due to lack of authentication");
                            channel().close();
                            return false;
                        }
                    }

                    execute(t);
                    return true;
                }
            } catch (BufferUnderflowException e) {
                // do nothing, need to read more data
            }
            // Reached when the transaction is incomplete, whether decode returned false or the
            // buffer ran short.
            return false;
        } catch (IOException e) {
            // I/O failures are rethrown unchecked because decode cannot declare IOException.
            throw new OSEAssertionException(e);
        }

    }

}
