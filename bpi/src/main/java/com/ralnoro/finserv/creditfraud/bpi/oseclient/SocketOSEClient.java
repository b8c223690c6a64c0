/*
 * Opens a TCP connection to the scoring engine at the host and port given by the BPI
 * configuration, and sends transactions over it one at a time. Each transaction goes out as a
 * two-byte big-endian length followed by its bytes, and the engine's reply is read in the same
 * framing and thrown away. Callers must construct the client after BPI.init, call connect, then
 * call handleTransaction any number of times, and end with disconnect. One configured wait time
 * bounds both the connect and every response read.
 */
package com.ralnoro.finserv.creditfraud.bpi.oseclient;

import com.ralnoro.finserv.creditfraud.bpi.BPI;
import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;
import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;
import com.ralnoro.finserv.creditfraud.bpi.transaction.Transaction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * SocketOSEClient creates a tcp network socket connection to the location of the Online scoring engine
 *
 */
public class SocketOSEClient implements OSEClient {
    public int BUFSIZE_FOR_TCP = 65536;
    private static final Logger log = Logger.getLogger(SocketOSEClient.class);
    private String hostName;
    private int portNumber;
    private long maxConnectWaitTime;
    private Socket socket;
    private DataOutputStream socketOutputStream;
    private DataInputStream socketInputStream;
    /**
     * Number of handleTransaction calls since the last connect. It goes up before sending, so a
     * failed send is still counted, and disconnect reports it.
     */
    private int nTrans;

    /**
     * Constructor
     *
     * @throws ConfigurationException
     */
    public SocketOSEClient() throws ConfigurationException {
        Configuration config = BPI.getConfiguration();

        // The configuration is read from BPI's static state, so the constructor fails at once if
        // BPI has not been initialized yet.
        if (config == null) {
            final String message = "BPI configuration has not been initialized";

            throw new ConfigurationException("BPI configuration has not been initialized");
        }

        this.hostName = config.getOSEHost();
        this.portNumber = config.getOSEPort();
        this.maxConnectWaitTime = config.getMaxConnectWaitTime();
    }

    /**
     * Connects to the OSE
     *
     * @throws ConnectionException
     */
    public void connect() throws ConnectionException {
        // The counter starts again at zero for each connection, so the disconnect message only
        // counts this session.
        this.nTrans = 0;

        if (log.isInfoEnabled()) {
            final String template = "Connecting to {0}:{1,number,####0}";

            final String message = MessageFormat.format(template, this.hostName, this.portNumber);

            log.info(message);
        }

        try {


            this.socket = new Socket();
            // The long wait time is cast to int for Socket.connect, where 0 means wait
            // indefinitely.
            this.socket.connect(new InetSocketAddress(this.hostName, this.portNumber), (int) this.maxConnectWaitTime);
            // Writes are buffered and only reach the socket on flush, which handleTransaction does
            // after each frame.
            this.socketOutputStream = new DataOutputStream(new BufferedOutputStream(this.socket.getOutputStream()));
            this.socketInputStream = new DataInputStream (new BufferedInputStream(this.socket.getInputStream()));
            // The same value becomes the read timeout, so a missing reply makes readShort or
            // readFully in handleTransaction throw instead of blocking.
            this.socket.setSoTimeout((int) this.maxConnectWaitTime);
            // Nagle's algorithm is turned off so that each small frame is sent as soon as it is
            // flushed.
            this.socket.setTcpNoDelay(true);
        } catch (SocketTimeoutException e) {
            final String template = "Timed out while trying to connect to {0}:{1,number,####0} with timeout of {2} milliseconds";

            final String message = MessageFormat.format(template, this.hostName, this.portNumber,
                    this.maxConnectWaitTime);

            log.info(message);

            throw new ConnectionException(message);
        } catch (UnknownHostException e) {
            final String template = "Unknown host {0}";

            final String message = MessageFormat.format(template, this.hostName);

            log.error(message);

            throw new ConnectionException(message, e);
        } catch (IOException e) {
            final String template = "I/O exception while trying to connect to {0}:{1,number,####0}";

            final String message = MessageFormat.format(template, this.hostName, this.portNumber);

            log.error(message);

            throw new ConnectionException(message, e);
        }

        if (this.socket != null) {
            log.info("connected to " + toString(this.socket));
        }
    }

    /**
     * Disconnects from the OSE
     */
    public void disconnect() {
        try {
            // Flushing first pushes out any buffered bytes before the streams close.
            this.socketOutputStream.flush();
            this.socketOutputStream.close();
            this.socketInputStream.close();
            this.socket.close();
        } catch (IOException e) {
            final String errmsg = "I/O exception occurred when closing socket";

            log.warn("I/O exception occurred when closing socket", e);
        } finally {
            try {
                // Closing the socket again in finally releases it even when closing a stream
                // threw; closing an already closed socket does nothing.
                this.socket.close();
            } catch (IOException e) {
                log.warn("I/O exception occurred when closing socket", e);
            }
        }

        if (log.isInfoEnabled()) {
            final String template = "Disconnecting. {0} transactions sent to {1}:{2,number,####0}";

            final String message = MessageFormat.format(template, this.nTrans, this.hostName, this.portNumber);

            log.info(message);
        }
    }

    /**
     * Writes a transaction to the OSE and reads its response
     *
     * @param transaction the transaction
     *
     * @throws OSEClientException
     */
    public void handleTransaction(Transaction transaction) throws OSEClientException {
        this.nTrans++;

        // For example, a 300-byte transaction is sent as the bytes 0x01 0x2C followed by its 300
        // bytes.
        short length = (short) transaction.getLength();
        byte buffer[] = transaction.getBytes();

        try {
            this.socketOutputStream.writeShort(length);
            this.socketOutputStream.write(buffer);
            this.socketOutputStream.flush();
        } catch (IOException e) {
            final String template = "I/O exception occured sending transaction {0}";

            final String message = MessageFormat.format(template, this.nTrans);

            log.warn(message);

            // Any I/O failure, not only a timeout, is reported as OSEClientTimeoutException.
            // TransactionProcessor reacts to such a failure by rewinding the file cursor and
            // disconnecting.
            throw new OSEClientTimeoutException(message, e);
        }
        try {
            // The reply length is a signed two-byte value. readFully blocks until that many bytes
            // arrive, or throws EOFException if the stream ends first. The reply is only used to
            // wait for the engine before the next send.
            short inputLength=this.socketInputStream.readShort();
            byte[] inputBuffer=new byte[inputLength];
            this.socketInputStream.readFully(inputBuffer);
        } catch (IOException e) {
            final String template = "I/O exception occured readin transaction response {0}";

            final String message = MessageFormat.format(template, this.nTrans);

            log.warn(message);

            throw new OSEClientTimeoutException(message, e);
        }
    }

    /**
     * These return the live connection streams; bytes written through them are not counted in
     * nTrans.
     */
    public DataInputStream getSocketInputStream() {
        return this.socketInputStream;
    }

    public DataOutputStream getSocketOutputStream() {
        return this.socketOutputStream;
    }

    @Override
    public String toString() {
        // The ####0 pattern prints the port without grouping separators, so 12345 appears as 12345
        // and not 12,345.
        final String template = "SocketOSEClient[{0}:{1,number,####0}]";

        final String message = MessageFormat.format(template, this.hostName, this.portNumber);

        return message;
    }

    /**
     * Builds a diagnostic description of a socket for logging, and returns an empty string for
     * null. Each option getter has its own try, so a SocketException only drops that one field.
     */
    public static String toString(Socket cs) {
        final StringBuilder sb = new StringBuilder();

        if (cs == null) {
            return sb.toString();
        }

        try {
            sb.append("Socket getSoTimeout=" + cs.getSoTimeout());
        } catch (SocketException e) {
            log.warn(e);
        }

        try {
            sb.append(" getTcpNoDelay=" + cs.getTcpNoDelay());
        } catch (SocketException e) {
            log.warn(e);
        }

        try {
            sb.append(" getReceiveBufferSize=" + cs.getReceiveBufferSize());
        } catch (SocketException e) {
            log.warn(e);
        }

        try {
            sb.append(" getSendBufferSize=" + cs.getSendBufferSize());
        } catch (SocketException e) {
            log.warn(e);
        }

        sb.append(" getPort=" + cs.getPort());
        sb.append(" getLocalPort=" + cs.getLocalPort());
        sb.append(" getLocalAddress=" + cs.getLocalAddress());
        sb.append(" getInetAddress=" + cs.getInetAddress());
        sb.append(" getLocalSocketAddress=" + cs.getLocalSocketAddress());
        sb.append(" getRemoteSocketAddress=" + cs.getRemoteSocketAddress());

        return sb.toString();
    }
}
