/*
 * Builds segment metadata for the socket API by connecting to the host and port from the
 * configuration, sending two command transactions and parsing their replies. The constructor does
 * all of the network work: it sends the metadata request and reads its line-based reply, then
 * sends the version request on the same socket and reads its binary reply, so the two exchanges
 * must stay in that order. Parsed descriptors are kept in listing order, keyed by segment
 * ID/version. The API version falls back to a default when no long enough version reply arrives,
 * and the getters only return state filled in during construction.
 */
package com.ralnoro.finserv.creditfraud.bpi.metadata.socket;

import com.ralnoro.finserv.creditfraud.bpi.BPI;
import com.ralnoro.finserv.creditfraud.bpi.configuration.Configuration;
import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationException;
import com.ralnoro.finserv.creditfraud.bpi.configuration.ConfigurationFactory;
import com.ralnoro.finserv.creditfraud.bpi.metadata.MetadataException;
import com.ralnoro.finserv.creditfraud.bpi.metadata.SCCSegment;
import com.ralnoro.finserv.creditfraud.bpi.metadata.SMHSegment;
import com.ralnoro.finserv.creditfraud.bpi.metadata.SegmentDescriptor;
import com.ralnoro.finserv.creditfraud.bpi.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.bpi.transaction.APIVersion;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Metadata implementation for a connection through network sockets.
 */
public class SocketTransactionMetadata implements TransactionMetadata {

    private static final Logger log = Logger.getLogger(SocketTransactionMetadata.class);

	/**
	 * Applies to every blocking read on the socket; a read that waits longer throws
	 * SocketTimeoutException, an IOException, which the constructor turns into a
	 * ConfigurationException.
	 */
	private static final int SOCKET_TIMEOUT_MILLIS = 10 * 1000; // we want a timeout of 10 seconds

    private static final APIVersion DEFAULT_API_VERSION = new APIVersion("4.2.4");

    private Configuration config;
	/**
	 * LinkedHashMap keeps descriptors in the order the server listed them; a later line with the
	 * same ID/version replaces the earlier descriptor but keeps its original position.
	 */
	private Map<String, SegmentDescriptor> segmentDescriptorsMap = new LinkedHashMap<String, SegmentDescriptor>();

    /**
     * Stays at the default unless readAPIVersionResponse gets a reply of at least 118 bytes.
     */
    private APIVersion apiVersion = DEFAULT_API_VERSION;

    /**
     * Creates a new metadata object for a socket connection.
     * @throws ConfigurationException for any problem when retrieving metadata
     */
    public SocketTransactionMetadata() throws ConfigurationException {
        log.trace("Creating new SocketTransactionMetadata object");

        // A configuration already set up through BPI is reused; otherwise a new one comes from the
        // factory, whose ConfigurationException passes straight out of this constructor.
        this.config = BPI.getConfiguration();
        if (this.config == null) {
            log.trace("Configuration not yet initialized.  Creating it now");
            this.config = ConfigurationFactory.newInstance().newConfiguration();
        }

        String host = config.getOSEHost();
		int port = config.getOSEPort();
		log.trace(String.format("Opening socket to OSE host=%s port=%d", host, port));

        try {
            Socket socket = null;
            DataInputStream in = null;
            DataOutputStream out = null;
            // The inner try closes the streams and socket on success and on any exception; an
            // IOException thrown while closing reaches the outer catch like any other I/O failure.
            try {
                // Open a socket
                socket = new Socket(host, port);
                socket.setSoTimeout(SOCKET_TIMEOUT_MILLIS);

                // Get data streams
                in = new DataInputStream(socket.getInputStream());
                out = new DataOutputStream(socket.getOutputStream());
                
                // Both exchanges share one connection, so the metadata reply has to be read up to
                // its end before the version request is sent and its reply read from the same
                // stream.
                loadMetadata(in, out);
                loadAPIVersion(in, out);
            } finally {
                // Close streams
                if (out != null) {
                    out.close();
                }
                if (in != null) {
                    in.close();
                }
                // Close socket
                if (socket != null) {
                    socket.close();
                }
            }
        } catch (IOException e) {
            // The ####0 pattern prints the port without grouping separators, so 8080 appears as
            // 8080 rather than 8,080.
            String template = "I/O exception trying to open a socket to ''{0}'' port {1,number,####0}";
            String message = MessageFormat.format(template, host, port);
            log.warn(message);
            throw new ConfigurationException(message, e);
        } catch (MetadataException e) {
            String message = "Invalid segment metadata received";
            log.warn(message);
            throw new ConfigurationException(message, e);
        }
    }

    private void loadMetadata(DataInputStream in, DataOutputStream out) throws IOException, MetadataException {
        // Send the GET METADATA API
        sendMetadataRequest(out);
        readMetadataResponse(in);
    }

    private void sendMetadataRequest(DataOutputStream out) throws IOException {
        // Write a GET METADATA SMH transaction
        log.trace("Entering sendMetadataRequest");
        SMHSegment smhSegment = new SMHSegment();
        smhSegment.setTranType("CMD");
        smhSegment.setRespReq("1");
        byte[] smh = smhSegment.getBytes();

        SCCSegment sccSegment = new SCCSegment();
        sccSegment.setCmdCode("0008");
        byte[] scc = sccSegment.getBytes();

        // The frame is a two-byte big-endian length followed by the SMH and SCC bytes, and the
        // length counts only those segment bytes, not the prefix.
        short transactionLength = (short) (smh.length + scc.length);
        log.trace("Writing a GET METADATA transaction length of " + transactionLength);

        out.writeShort(transactionLength);
        out.write(smh);
        out.write(scc);
        // Flushing pushes the whole request out before the blocking read of its reply.
        out.flush();
        log.trace("Leaving sendMetadataRequest");
    }

    private void readMetadataResponse(DataInputStream in) throws IOException, MetadataException {
        log.trace("Entering readMetadataResponse");
        
        // Tracks which of the three blank-line-terminated sections is being read; because each
        // line is trimmed first, a line holding only spaces also counts as blank.
        int section = 1;

        // There should be 3 sections, each ending in a blank line:
        // 1. multi organization descriptions
        // 2. segment descriptions
        // 3. field descriptions
        log.trace("Reading multiorg descriptions");

        String line;
        // Each line arrives as a two-byte length followed by modified UTF-8 text, the format
        // readUTF expects; a stream that ends mid-read raises EOFException, which the constructor
        // reports as an I/O failure.
        while ((line = in.readUTF()) != null) {
            line = line.trim();
            log.trace("metadata: " + line);

            switch(section) {
            // Multi-organization lines are read and discarded; only the blank terminator changes
            // state.
            case 1:
                // blank line signals beginning of next section
                if (line.equals("")) {
                    log.trace("Reading segment descriptions");
                    section++;
                }
                break;

            case 2:
                // blank line signals beginning of next section
                if (line.equals("")) {
                    log.trace("Reading field descriptions");
                    section++;
                    // This break leaves the switch so the blank line itself is never parsed as a
                    // descriptor.
                    break;
                }

                // A malformed line throws MetadataException here and stops the rest of the read.
                SegmentDescriptor sd = new CSVSegmentDescriptor(line);
                String acronym = sd.getAcronym();

                // capture segment id/version for all segments except L**, Z** and V**
                if (!acronym.startsWith("L")  &&  !acronym.startsWith("V")  &&  !acronym.startsWith("Z")) {
                    segmentDescriptorsMap.put(sd.getSegmentIDVersion(), sd);
                }
                break;

            case 3:
                // just bypass fields.  We don't need them to generate segment objects.
                // blank line signals end
                if (line.equals("")) {
                    log.trace("Ignoring field descriptions");
                    log.trace("Leaving readMetadataResponse");
                    // Returning on the third blank line leaves the stream positioned at the start
                    // of the next reply.
                    return;
                }
                break;
            }
        } // end while

        // end of input stream reached before end of all the metadata
        log.trace("Never found field descriptions");
    }

    /**
     * Must run after loadMetadata, on the same streams.
     */
    private void loadAPIVersion(DataInputStream in, DataOutputStream out) throws IOException {
        sendAPIVersionRequest(out);
        readAPIVersionResponse(in);
    }

    private void sendAPIVersionRequest(DataOutputStream out) throws IOException {
        SMHSegment smhSegment = new SMHSegment();
        smhSegment.setTranType("CMD");
        smhSegment.setRespReq("1");
        byte[] smh = smhSegment.getBytes();

        SCCSegment sccSegment = new SCCSegment();
        // Framed exactly like the metadata request; only the SCC command code differs.
        sccSegment.setCmdCode("0000");
        byte[] scc = sccSegment.getBytes();

        short transactionLength  = (short) (smh.length + scc.length);

        out.writeShort(transactionLength);
        out.write(smh);
        out.write(scc);
        out.flush();
    }

    private void readAPIVersionResponse(DataInputStream in) throws IOException {
        // First get the transaction length and check that it is long enough
        // before trying to read an SMH segment.
        short transactionLength  = in.readShort();
        // A shorter reply is only logged and its body is not read, so apiVersion keeps its current
        // value.
        if (transactionLength < 118) {
            String template = "Expected an SMH segment but length of transaction received is only {0} bytes";
            String message = MessageFormat.format(template, transactionLength);
            log.error(message);
        } else {
            // The whole body, including any bytes after the SMH segment, goes into the buffer;
            // readFully throws EOFException if the connection closes before transactionLength
            // bytes arrive.
            byte[] buffer = new byte[transactionLength];
            in.readFully(buffer);
            SMHSegment smhSegment =new SMHSegment(buffer);
            String versionString = smhSegment.getMsgVersion();
            log.debug("Version string is " + versionString);
            this.apiVersion = new APIVersion(versionString);
        }
    }

    @Override
    public APIVersion getAPIVersion() {
        return this.apiVersion;
    }

    @Override
    public int getIDLength() {
        // Socket API supports 8 byte segment identifiers
        return 8;
    }

    @Override
    public String getSMHVersionID() {
        return "00000004";
    }

    @Override
    public Map<String, SegmentDescriptor> getSegmentDescriptors() {
        // Returns the field itself rather than a copy, so changes made by a caller show up in
        // later calls.
        return segmentDescriptorsMap;
    }

    @Override
    public String toString() {
        return "SocketTransactionMetadata for " + this.apiVersion;
    }

}
