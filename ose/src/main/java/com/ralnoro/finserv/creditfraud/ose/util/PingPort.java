/*
 * Command-line probe that opens a TCP connection, sends a message built with command code "0008"
 * and returns what comes back. main resolves the host and port through handleArgs, calls ping and
 * prints the reply as an OseMessage. pingPort reads one reply frame with a two-byte length prefix,
 * while pingPortForMeta passes the stream to TransactionMetadata.read. Both build a fresh message,
 * use a 10000 ms read timeout and close the streams and socket in finally whether the exchange
 * succeeds or not. The instance methods return null without connecting when no host is set.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.OseErrorContext;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.messaging.SocketParams;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionCommand;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.process.ProcessorContext;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;

/**
 * Ping TCP Port sends a command message (command "0008") to an endpoint
 * and prints the response it sends back.
 */
public class PingPort {
    /**
     * An exception from ping prints its stack trace and exits with an error; a null reply prints a
     * notice instead.
     */
    public static void main(String[] args) {
        AbstractUtil.starting(PingPort.class);
        PingPort u = new PingPort();
        if (u.handleArgs(args) == false) {
            u.usage();
            AbstractUtil.exiting(PingPort.class, "invalid args ");
        }
        // The command parameters of the ping message are encoded as UTF-8.
        Charset encoding = ByteUtils.UTF8_CHARSET;
        OseMessage m = null;
        try {
            m = u.ping(encoding);
        }
        catch (Exception e) {
            e.printStackTrace();
            AbstractUtil.exiting(PingPort.class, "error ");
        }
        if (m != null) {
            System.out.println(m.toString());
        }
        else {
            System.out.println("null pong received");
        }
        AbstractUtil.exiting(PingPort.class);
    }
    /**
     * Null until handleArgs or the two-argument constructor sets it; a null host makes ping and
     * getMetadata return null.
     */
    String host;
    int port;
    public PingPort() {
    }
    public PingPort(String h, int p) {
        host = h;
        port = p;
    }
    public TransactionMetadata getMetadata(Charset enc) throws OseCodedException, UnknownHostException, IOException {
        if (host == null) {
            return null;
        }
        return pingPortForMeta(host, port, enc);
    }

    /**
     * Accepts three forms. No arguments uses the batch input socket params; one argument is a task
     * name, mapped to an id by ProcessorContext.getTaskId, whose input params are used; two
     * arguments are a host and a port, such as "localhost 9000". Any other count, or a port that
     * does not parse, returns false.
     */
    public boolean handleArgs(String[] argv) {
        if (argv.length == 0) {
            SocketParams bp = UtilHelper.getBatchInputParams();
            this.host = bp.serverHostName;
            this.port = bp.serverPort.get();
            return true;
        }
        if (argv.length == 1) {
            int id = ProcessorContext.getTaskId(argv[0]);
            SocketParams bp = null;
            try {
                bp = (SocketParams)UtilHelper.getInputParams(id);
            }
            catch (ClassCastException e) {
                e.printStackTrace();
                return false;
            }
            this.host = bp.serverHostName;
            this.port = bp.serverPort.get();
            return true;
        }
        if (argv.length == 2) {
            host = argv[0];
            try {
                this.port = Integer.parseInt(argv[1]);
            }
            catch (NumberFormatException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Create and populate the ping message, with encoding of command parameters determined by the
     * given Charset. 
     * @param enc a Charset
     * @return an OseMessage containing the pong response, or null if not connected (no host).
     * @throws OseCodedException upon error
     * @throws UnknownHostException - if no IP address for the host could be found, or if a
     * scope_id was specified for a global IPv6 address. 
     * @throws IOException - if an I/O error occurs when creating the socket.
     */
    public OseMessage ping(Charset enc) throws OseCodedException, UnknownHostException, IOException {
        if (host == null) {
            return null;
        }
        // The raw reply body is wrapped as an OseMessage for printing.
        byte[] m = pingPort(host, port, enc);
        OseMessage msg = new OseMessage(m);
        return msg;
    }

    
    public void usage() {
        AbstractUtil.usage(this.getClass().getCanonicalName(), "<host> <port>");
    }

    /**
     * Sends the ping command to the given host and port and reads the
     * transaction metadata returned.
     */
    public static TransactionMetadata pingPortForMeta(String host, int port, Charset encoding) throws OseCodedException, UnknownHostException, IOException {
        Socket socket = null;
        DataInputStream din = null;
        DataOutputStream dout = null;
        // The same error context is used both to build the command and to read the reply.
        OseErrorContext ec = new OseErrorContext();
        // create command 0008 metadata request
        byte[] msg = TransactionCommand.createCommandMessage(TransactionCommand.getStaticCommandSegments(ec), "0008", encoding);
        OseMessage ping = new OseMessage(msg);

        try {
            socket = new Socket(host, port);
            // A read that blocks longer than 10000 ms throws SocketTimeoutException, which is an
            // IOException.
            socket.setSoTimeout(10000);
            din = new DataInputStream(socket.getInputStream());
            dout = new DataOutputStream(socket.getOutputStream());
            OseMessage.write(ping, dout);
            // The metadata is returned from inside try, and the finally block still closes
            // everything.
            return TransactionMetadata.read(ec, din);
        }
        finally {
            // Each close step has its own try, so one failure does not skip the later steps; close
            // errors are ignored, and the caller sees only the exchange's own exception.
            if (din != null) {
                try { din.close(); } catch (IOException e) {}
                din = null;
            }
            if (dout != null) {
                try { dout.flush();} catch (IOException e) {}
                try { dout.close();} catch (IOException e) {}
                dout = null;
            }
            if (socket != null) {
                try { socket.shutdownInput(); } catch (IOException e) { }
                try { socket.shutdownOutput(); } catch (IOException e) { }
                try{ socket.close(); } catch (IOException e) {}
                socket = null;
            }
        }
    }
    
    /**
     * Same exchange as pingPortForMeta, but returns the raw reply body without the length prefix.
     */
    public static byte[] pingPort(String host, int port, Charset encoding) throws OseCodedException, UnknownHostException, IOException {
        Socket socket = null;
        DataInputStream din = null;
        DataOutputStream dout = null;
        OseErrorContext ec = new OseErrorContext();
        // create command 0008 metadata request
        byte[] msg = TransactionCommand.createCommandMessage(TransactionCommand.getStaticCommandSegments(ec), "0008", encoding);
        OseMessage ping = new OseMessage(msg);

        try {
            socket = new Socket(host, port);
            socket.setSoTimeout(10000);
            din = new DataInputStream(socket.getInputStream());
            dout = new DataOutputStream(socket.getOutputStream());
            OseMessage.write(ping, dout);
            // readShort reads a signed big-endian two-byte length, so the frame lengths handled
            // here range from 0 to 32767; a prefix of 0x00 0x2A reads 42 bytes.
            short length = din.readShort();
            byte[] buffer = new byte[length];
            // Blocks until the whole body arrives, and throws EOFException if the stream ends
            // first.
            din.readFully(buffer);
            return buffer;
        }
        finally {
            if (din != null) {
                try { din.close(); } catch (IOException e) {}
                din = null;
            }
            if (dout != null) {
                try { dout.flush();} catch (IOException e) {}
                try { dout.close();} catch (IOException e) {}
                dout = null;
            }
            if (socket != null) {
                try { socket.shutdownInput(); } catch (IOException e) { }
                try { socket.shutdownOutput(); } catch (IOException e) { }
                try{ socket.close(); } catch (IOException e) {}
                socket = null;
            }
        }
    }
}
