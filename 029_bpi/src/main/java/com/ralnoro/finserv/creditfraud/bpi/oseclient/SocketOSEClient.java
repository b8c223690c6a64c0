/*
 * Sends transactions to an OSE host over a TCP socket, using the host, port and wait limits read
 * from the BPI configuration when the client is built. connect opens the socket and its data
 * streams, and handleTransaction writes each transaction as a two-byte length followed by its
 * bytes. disconnect closes everything and logs how many transactions were counted. Each write is
 * guarded by a Timer that runs StreamCloser if the write outlasts maxTransactionWaitTime. connect
 * must run before the other methods, because the streams are created there.
 */
package com.ralnoro.finserv.creditfraud.bpi.oseclient;

import com.ralnoro.finserv.creditfraud.bpi.BPI;
import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;
import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;
import com.ralnoro.finserv.creditfraud.bpi.transaction.Transaction;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

public class SocketOSEClient implements OSEClient {
    private static final Logger log =
     Logger.getLogger(SocketOSEClient.class);

    private String hostName;
    private int portNumber;
    private long maxConnectWaitTime;
    private long maxTransactionWaitTime;
    private Socket socket;
    private DataOutputStream socketOutputStream;
    private DataInputStream socketInputStream;

    /**
     * Number of transactions attempted since the last connect. It is reset in connect, counted
     * before each send so failed sends are included, and reported by disconnect.
     */
    private int nTrans;

    /**
     * Throws ConfigurationException when BPI has no configuration yet, so BPI must be configured
     * before a client is created.
     */
    public SocketOSEClient() throws ConfigurationException {
        Configuration config = BPI.getConfiguration();
        if (config == null) {
            final String message = "BPI configuration has not been initialized";
            throw new ConfigurationException(message);
        }
        hostName = config.getOSEHost();
        portNumber = config.getOSEPort();
        maxConnectWaitTime = config.getMaxConnectWaitTime();
        maxTransactionWaitTime = config.getMaxTransactionWaitTime();
    }

    public void connect() throws ConnectionException {

        nTrans = 0;

        if (log.isInfoEnabled()) {
            // The {1,number,####0} pattern prints the port without grouping separators, so 8080
            // appears as 8080 rather than 8,080.
            final String template = "Connecting to {0}:{1,number,####0}";
            final String message =
             MessageFormat.format(template, hostName, portNumber);
            log.info(message);
        }

        // Connect failures become ConnectionException. The SocketTimeoutException and
        // UnknownHostException handlers must come before the IOException handler because both are
        // its subclasses.
        try {

            socket = new Socket();
            socket.connect(new InetSocketAddress(hostName, portNumber), (int)maxConnectWaitTime);
            socketOutputStream = new DataOutputStream(socket.getOutputStream());
            socketInputStream = new DataInputStream(socket.getInputStream());
            // Later reads from socketInputStream block for at most maxConnectWaitTime milliseconds
            // before throwing SocketTimeoutException.
            socket.setSoTimeout((int)maxConnectWaitTime);
        }

        catch (SocketTimeoutException e) {

            final String template =
             "Timed out while trying to connect to {0}:{1,number,####0}" +
             " with timeout of {2} milliseconds";
            final String message =
             MessageFormat.format(template,
                                  hostName, portNumber, maxConnectWaitTime);

            log.info(message);
            throw new ConnectionException(message);
        }

        catch (UnknownHostException e) {

            final String template = "Unknown host {0}";
            final String message = MessageFormat.format(template, hostName);

            log.error(message);
            throw new ConnectionException(message, e);
        }

        catch (IOException e) {

            final String template =
             "I/O exception while trying to connect to {0}:{1,number,####0}";
            final String message =
             MessageFormat.format(template, hostName, portNumber);

            log.error(message);
            throw new ConnectionException(message, e);
        }
    }

    /**
     * Flushes and closes both streams and the socket, logging any error. The finally block closes
     * the socket again, so it is released even when an earlier close throws.
     */
    public void disconnect() {
        try {
            socketOutputStream.flush();
            socketOutputStream.close();
            socketInputStream.close();
            socket.close();
        } catch (IOException e) {
            final String errmsg = "I/O exception occurred when closing socket";
            log.warn(errmsg, e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                log.warn("I/O exception occurred when closing socket", e);
            }
        }

        if (log.isInfoEnabled()) {
            final String template =
             "Disconnecting. {0} transactions sent to {1}:{2,number,####0}";
            final String message =
             MessageFormat.format(template,
              nTrans, hostName, portNumber);
            log.info(message);
        }
    }

    public void handleTransaction(Transaction transaction)
     throws OSEClientException {

        nTrans++;

        // writeShort sends the low 16 bits of the length, high byte first, so a length of 300 goes
        // out as 0x01 0x2C.
        short length = (short)transaction.getLength();
        byte[] buffer = transaction.getBytes();
        try {

            Timer timer = null;

            // A new Timer is needed for each write because a cancelled Timer accepts no further
            // tasks. If the write is still blocked after maxTransactionWaitTime, StreamCloser
            // closes the stream so the write fails instead of hanging.
            timer=new Timer();
            timer.schedule(new StreamCloser(), maxTransactionWaitTime);
            try {
                socketOutputStream.writeShort(length);
            } finally {
                // Cancelling in finally stops the watchdog thread whether the write completes or
                // throws.
                timer.cancel();
            }

            timer=new Timer();
            timer.schedule(new StreamCloser(), maxTransactionWaitTime);
            try {
                socketOutputStream.write(buffer);
            } finally {
                timer.cancel();
            }
        }

        catch (SocketException e) {
            // Both this case and the general I/O case surface as OSEClientTimeoutException, so
            // callers see one exception type for any failed send.
            log.warn(e.getMessage());
            throw new OSEClientTimeoutException(e.getMessage(), e);
        }

        catch (IOException e) {
            final String template =
             "I/O exception occured sending transaction {0}";
            final String message =
             MessageFormat.format(template, nTrans);
            log.warn(message);
            throw new OSEClientTimeoutException(message, e);
        }
    }

    public DataInputStream getSocketInputStream() {
        return socketInputStream;
    }

    public DataOutputStream getSocketOutputStream() {
        return socketOutputStream;
    }

    public String toString() {
        final String template = "SocketOSEClient[{0}:{1,number,####0}]";
        final String message =
         MessageFormat.format(template, hostName, portNumber);
        return message;
    }

    /**
     * Watchdog task scheduled by handleTransaction. Closing a socket's output stream closes the
     * socket, which aborts a blocked write.
     */
    public class StreamCloser extends TimerTask {
        public void run() {
             try {
                  socketOutputStream.close();
             } catch (IOException e) {
                  e.printStackTrace();
             }
        }
     }
}
