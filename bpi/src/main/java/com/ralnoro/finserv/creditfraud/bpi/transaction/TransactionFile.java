/*
 * Reads transactions in sequence from a file whose encoding, EBCDIC or ASCII, is recognised by
 * comparing its leading ID bytes with the metadata's SMH version ID. open attaches or creates a
 * CursorPosition, skips to its saved offset and wraps the file in a TransactionInputStream.
 * readTransaction advances the offset by each transaction's length and the transaction number by
 * one. close saves that position so a later open resumes there, and open must succeed before
 * readTransaction is called.
 */
package com.ralnoro.finserv.creditfraud.bpi.transaction;

import com.ralnoro.finserv.creditfraud.bpi.BPI;
import com.ralnoro.finserv.creditfraud.bpi.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.bpi.os.OperatingSystem;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Class for reading transaction files.
 */
public class TransactionFile implements Restartable {
	private static final Logger log = Logger.getLogger(TransactionFile.class);
    private static final int BUFFER_SIZE = 65536; // used for i/o buffering

	private final File              file;
	private final Encoding          encoding;
	private final TransactionMetadata  tmd;
	private CursorPosition            cursorPosition;
	private TransactionInputStream    tis;


    /**
     * Test to see if a File is a transaction file of the type described
     * by TransactionMetadata.
     */
	public static boolean isTransactionFile(File file, TransactionMetadata tmd) throws IOException {

		// Missing, non-regular or unreadable files are rejected with an info log before any bytes
		// are read. Otherwise the result depends on whether getEncoding finds a match.
		if (!file.exists()) {
			final String template = "File does not exist: {0}";
			final String errmsg   = MessageFormat.format(template, file);
			log.info(errmsg);
			return false;
		}

		if (!file.isFile()) {
			final String template = "{0} is not a file";
			final String errmsg   = MessageFormat.format(template, file);
			log.info(errmsg);
			return false;
		}

		if (!file.canRead()) {
			final String template = "Do not have read permissions to {0}";
			final String errmsg   = MessageFormat.format(template, file);
			log.info(errmsg);
			return false;
		}

		log.debug("File is " + file);
		boolean recognizedEncoding = (getEncoding(file, tmd)!=null) ? true : false;
	    return recognizedEncoding;
	}


	/*
	 * Return the bytes in idLength positions of the file or, in the case of
	 * an I/O exception, as many as could be read.
	 */
	public static final byte[] getIDBytes(File file, int idLength) {
	    // If the file is shorter than idLength, readFully throws EOFException and the unread tail
	    // stays zero. With idLength 4 and a 2-byte file, the last two bytes are 0.
	    byte[] idBytes = new byte[idLength];
	    try {
	      DataInputStream dis = new DataInputStream(new FileInputStream(file));
	      dis.readFully(idBytes);
	      dis.close();
	    }
	    catch (IOException e) {
	      log.warn("Could not read " + idLength +
		       "-byte ID value from " + file);
	    }
	    return idBytes;
	}


	/*
	 * Determine if the specified File is an EBCDIC or ASCII transaction file
	 */
	public static final Encoding getEncoding(File file, TransactionMetadata tmd) {
	    int    idLength  = tmd.getIDLength();
	    byte[] idBytes   = getIDBytes(file, idLength);
	    String versionID = tmd.getSMHVersionID();
	    Encoding encoding = null;
	    // EBCDIC is tried first, so bytes that match under both encodings count as EBCDIC. A null
	    // result means neither decoding matched.
	    if (Encoding.EBCDIC.toString(idBytes).equals(versionID))
	      encoding = Encoding.EBCDIC;
	    else if (Encoding.ASCII.toString(idBytes).equals(versionID))
	      encoding = Encoding.ASCII;
	    log.debug("Encoding = " + encoding);
	    return encoding;
	}


	public static final File move(File file, File toDir) throws IOException {
		OperatingSystem os = BPI.getOperatingSystem();
		// The move itself is delegated to the configured OperatingSystem, which exists only after
		// BPI is initialized.
		if (os==null) {
			final String template =
			 "Cannot move ''{0}'' to ''{1}''because BPI has not been initialized";
			final String message =
			 MessageFormat.format(template, file, toDir);
			throw new IOException(message);
		}
		return os.move(file, toDir);
	}


	public TransactionFile(File file, TransactionMetadata tmd)
     throws IOException {
		this.file = file;
		this.tmd  = tmd;
		// The encoding is fixed at construction and is null for an unrecognised file.
		encoding  = getEncoding(file, tmd);
	}


    /**
     * Opens the TransactionFile for reading.
     */
	public void open() throws IOException {
		log.debug("Entry");
		if (tis!=null) {
			final String message = "Transaction input stream is already open";
			log.error(message);
			throw new IOException(message);
		}

		if (cursorPosition!=null) {
			log.debug("Using existing cursor position object");
		}
		else {
			log.debug("Creating new cursor position object");
			// The constructor stores itself in this object through setCursorPosition, so
			// cursorPosition is set without assigning the result.
			new CursorPosition(this);
		}

		final long offset = cursorPosition.getOffset();
		log.debug("offset=" + offset);
		InputStream is  = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE);
		long bytesSkipped = is.skip(offset);
		// If fewer bytes than the saved offset can be skipped, the stream is closed and tis stays
		// null. The file is then left unopened and no error is raised.
		if (bytesSkipped!=offset) {
			log.warn("Could not skip " + offset + " bytes to reach the correct offset");
			is.close();
			return;
		}

		tis=new TransactionInputStream(is, tmd, encoding);
		log.debug("Exit");
	}


    /**
     * Reads the next transaction from the file.
     */
	public Transaction readTransaction() throws IOException {
		Transaction transaction = tis.readTransaction();
		if (transaction==null)
			return null;
		// A 120-byte transaction read at offset 0 moves the offset to 120 and the transaction
		// number from 1 to 2. The change stays in memory until close saves it.
		final long offset = getCursorPosition().getOffset();
		final int  length = transaction.getLength();
		cursorPosition.setOffset(offset + length);
		final long transactionNumber = getCursorPosition().getTransactionNumber();
		cursorPosition.setTransactionNumber(transactionNumber + 1);
		return transaction;
	}


    /**
     * Closes a transaction file.
     */
	public void close() throws IOException {
		if (tis==null) {
			final String message = "No transaction input stream is open";
			log.info(message);
			return;
		}

		// Saving before closing records the position reached, so reopening this file skips the
		// transactions already read.
		cursorPosition.save();
		tis.close();
		tis=null;
	}


	public File getFile() {
		return file;
	}


	public Encoding getEncoding() {
		return encoding;
	}


	public CursorPosition getCursorPosition() {
		return cursorPosition;
	}


	public void setCursorPosition(CursorPosition cursorPosition) {
		this.cursorPosition=cursorPosition;
	}


    /**
     * Deletes a transaction file, including its cursor position file.
     */
	public void delete() {
		// Removes the data file and, when a cursor position has been set, its properties file as
		// well.
		file.delete();
		if (cursorPosition!=null) {
			cursorPosition.delete();
		}
	}


	public String toString() {
		return file.toString();
	}
}
