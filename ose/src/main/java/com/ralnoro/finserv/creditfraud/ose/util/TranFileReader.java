/*
 * Serves transactions one at a time from a file that is loaded whole into memory. getTransaction
 * pulls raw transactions through getTransactionFromDeck, which loads the file through init on
 * first use and again on reload. The deck is reloaded at its end while iterations remain. Each
 * transaction is cut by a four-byte big-endian length prefix or by walking segment definitions,
 * gets the org name written into it, and is parsed. Transactions numbered at or below SkipNum are
 * traced and dropped. Every IntervalLen served transactions, interval counts can be logged and the
 * read position saved to the same TranFileLocation that init restores from.
 */
package com.ralnoro.finserv.creditfraud.ose.util;

import com.ralnoro.finserv.creditfraud.ose.ByteUtils;
import com.ralnoro.finserv.creditfraud.ose.Constants;
import com.ralnoro.finserv.creditfraud.ose.LogHelper;
import com.ralnoro.finserv.creditfraud.ose.OseCodedException;
import com.ralnoro.finserv.creditfraud.ose.StringUtil;
import com.ralnoro.finserv.creditfraud.ose.TraceHelper;
import com.ralnoro.finserv.creditfraud.ose.metadata.FieldDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentDefinition;
import com.ralnoro.finserv.creditfraud.ose.metadata.SegmentParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionConstants;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionLocationData;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionParser;
import com.ralnoro.finserv.creditfraud.ose.process.TransactionCounts;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Reads a transaction file (deck): transactions of concatenated segments, each starting with an
 * SMH, optionally int-length-prefixed or in fixed-length records. The deck is read DeckIterations
 * times; SkipNum transactions are skipped, MaxMsg caps the transactions served, MOName replaces
 * the org name in each SMH. With IsRestartable the position is kept in a properties file beside
 * the deck (TranFileLocation).
 */
public class TranFileReader extends AbstractUtil {
	private static final Logger log = Logger.getLogger(TranFileReader.class);

	protected final TranFileReaderParams trp;
	protected TransactionMetadata meta;
	/** number of transactions read from the deck, over all iterations */
	protected final AtomicInteger msgNum = new AtomicInteger(0);
	protected final TransactionCounts servedStats = new TransactionCounts(fieldCounts);
	/**
	 * served counts transactions handed to callers, skipped counts SkipNum drops, and iteration
	 * counts loads of the deck, reloads included.
	 */
	private final AtomicInteger served = new AtomicInteger(0);
	private final AtomicInteger skipped = new AtomicInteger(0);
	private final AtomicInteger iteration = new AtomicInteger(0);

	/**
	 * A null deck means not loaded or closed, so the next getTransactionFromDeck runs init;
	 * deckOffset is the byte position of the next unread transaction.
	 */
	private byte[] deck = null;
	private int deckOffset = 0;
	private File deckFile = null;
	private TranFileLocation location = null;
	private Charset encoding = null;

	public TranFileReader(TranFileReaderParams param, TransactionMetadata m) {
		trp = param;
		meta = m;
	}

	public TransactionMetadata getMetadata() {
		return meta;
	}

	public int getMsgNum() {
		return msgNum.get();
	}

	@Override
	public long getCount() {
		return served.get();
	}

	@Override
	public long getMsgServed() {
		return served.get();
	}

	@Override
	public Logger getLog() {
		return log;
	}

	/**
	 * Opens the deck: reads the whole file, and when restartable starts at the saved offset.
	 */
	void init() throws IOException {
		String dir = trp.DataDirectory.get();
		String name = trp.DataFile.get();
		if (StringUtil.isEmpty(name)) {
			throw new IOException("no TranFileReader.DataFile given");
		}
		// A relative name is joined to DataDirectory, so "data" and "t.dat" give "data" + FILESEP
		// + "t.dat"; an absolute name or empty directory uses the name alone.
		deckFile = (StringUtil.isEmpty(dir) || new File(name).isAbsolute()) ? new File(name) : new File(dir + Constants.FILESEP + name);
		deck = readFile(deckFile);
		encoding = trp.getDataFileEncoding();
		deckOffset = 0;
		long skipBytes = trp.SkipBytes.get();
		// A saved offset above zero replaces SkipBytes and restores msgNum, so numbering and the
		// SkipNum test continue from the saved point.
		if (trp.IsRestartable.get() && deckFile.getAbsoluteFile().getParentFile() != null) {
			location = new TranFileLocation(getErrorContext(), deckFile.getAbsoluteFile());
			location.load();
			if (location.getTransactionOffset() > 0) {
				skipBytes = location.getTransactionOffset();
				msgNum.set((int) location.getTransactionNumber());
			}
		}
		// An offset past the file end is ignored and reading starts at byte 0; an offset equal to
		// the length leaves the deck already exhausted.
		if (skipBytes > 0 && skipBytes <= deck.length) {
			deckOffset = (int) skipBytes;
		}
		// Compared against DeckIterations by getTransactionFromDeck to decide whether another pass
		// is allowed.
		iteration.incrementAndGet();
		log.info("reading transaction file " + deckFile.getPath() + " (" + deck.length + " bytes, encoding "
				+ encoding.name() + ", iteration " + iteration.get() + ")");
	}

	private static byte[] readFile(File f) throws IOException {
		InputStream in = new FileInputStream(f);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	public synchronized void close() {
		// The next read reloads through init, which restores the saved location or SkipBytes again
		// and counts one more iteration.
		deck = null;
	}

	/**
	 * The next transaction to serve, or null at the end of the deck or after MaxMsg transactions.
	 */
	public synchronized TransactionParser getTransaction() throws OseCodedException {
		int max = trp.MaxMsg.get();
		TransactionParser tp = null;
		// Skipped transactions do not count toward MaxMsg; a MaxMsg of zero or less means no cap.
		while (tp == null) {
			if (max > 0 && served.get() >= max) {
				return null;
			}
			tp = getTransactionFromDeck();
			if (tp == null) {
				return null;
			}
			// msgNum was already incremented for this transaction, so with SkipNum 3 transactions
			// 1 to 3 are dropped and 4 is the first served.
			if (msgNum.get() <= trp.SkipNum.get()) {
				showTransactionSkipped(tp, msgNum.get(), "SkipNum");
				tp = null;
			}
		}
		serveTransaction(tp);
		return tp;
	}

	/**
	 * Reads the next transaction of the deck, starting the deck over while iterations remain.
	 */
	public synchronized TransactionParser getTransactionFromDeck() throws OseCodedException {
		try {
			if (deck == null) {
				init();
			}
			// Reloading resets the offset to 0, overriding SkipBytes or any saved offset, and
			// keeps msgNum, so a 10-transaction deck with DeckIterations 2 numbers its second pass
			// 11 to 20.
			if (deckOffset >= deck.length && iteration.get() < trp.DeckIterations.get()) {
				int num = msgNum.get();
				init();
				deckOffset = 0;
				msgNum.set(num);
			}
		} catch (IOException e) {
			throw new OseCodedException("5350", "0001", e.getMessage());
		}
		// Null metadata or an exhausted deck with no iterations left ends the stream.
		if (meta == null || deckOffset >= deck.length) {
			return null;
		}
		int start = deckOffset;
		int len;
		int next;
		if (trp.isIntLengthPrefix()) {
			// Big-endian length, so bytes 00 00 01 00 give 256 and the next transaction starts 260
			// bytes after this one.
			len = ((deck[start] & 0xff) << 24) | ((deck[start + 1] & 0xff) << 16) | ((deck[start + 2] & 0xff) << 8)
					| (deck[start + 3] & 0xff);
			start += 4;
			next = start + len;
		} else {
			len = transactionLength(start);
			next = start + len;
			// With fixed records the next one starts FixedRecordLength bytes after this start
			// whatever the parsed length; a 430-byte transaction in 500-byte records skips 70
			// bytes of padding.
			if (trp.FixedRecordLength.get() > 0) {
				next = deckOffset + trp.FixedRecordLength.get();
			}
		}
		// A zero length, such as an unknown segment id at the start, or an overrun moves the
		// offset to the end, so the next call may begin the next iteration.
		if (len <= 0 || start + len > deck.length) {
			getErrorContext().throttleWarn(log, "5350", "no transaction at byte " + start + " of " + deckFile);
			deckOffset = deck.length;
			return null;
		}
		byte[] mb = new byte[len];
		// A copy is taken so setOrgName edits it and not the deck, which later iterations read
		// again.
		System.arraycopy(deck, start, mb, 0, len);
		deckOffset = next;
		// Counts every transaction read, including those later skipped.
		msgNum.incrementAndGet();
		setOrgName(mb);
		if (trp.LogBytes.get()) {
			ByteUtils.infoAsHexDump("tran " + msgNum.get(), 16, mb, 0, mb.length, log, encoding);
		}
		TransactionParser tp = new TransactionParser(getErrorContext(), meta, mb, encoding);
		if (trp.isTraceParser()) {
			tp.continueTracingInstance();
		}
		tp.source.fileName = deckFile.getName();
		tp.source.fileDir = String.valueOf(deckFile.getAbsoluteFile().getParent());
		tp.source.tranNum.set(msgNum.get());
		// Records the offset after this transaction, where a restart from it would resume.
		tp.source.tranByteOffset.set(next);
		tp.parseSegments();
		if (trp.ShowDeckTransRead.get()) {
			TraceHelper.traceSegments(log, tp, "  tran read " + msgNum.get() + " ");
		}
		return tp;
	}

	/**
	 * Length of the transaction starting at the offset: its segments follow in ascending sort
	 * order, so it ends where the next segment id is no later segment (the next SMH) or the deck
	 * ends.
	 */
	private int transactionLength(int start) throws OseCodedException {
		int pos = start;
		int lastSortOrder = 0;
		// Each step reads a segment id and looks for the first sorted definition matching it
		// case-insensitively with a higher sort order than the last segment; if sort orders are
		// SMH 1 and X 5, an SMH after X matches nothing and ends the transaction.
		while (deck.length - pos >= TransactionConstants.SEGIDVERSIONLEN) {
			String id = new String(deck, pos, TransactionConstants.SEGIDVERSIONLEN, encoding);
			SegmentDefinition d = null;
			for (SegmentDefinition s : meta.getSegmentsSorted()) {
				if (s.getSortOrder() > lastSortOrder && id.equalsIgnoreCase(s.getSegIdVersion())) {
					d = s;
					break;
				}
			}
			if (d == null) {
				break;
			}
			int seglen = d.getLength();
			if (d.isVariableLengthSegment()) {
				SegmentParser p = new SegmentParser(getErrorContext(), d, deck, pos, (int) d.getStubLength(), encoding);
				// A variable-length segment spans its stub plus the variable data length read from
				// the deck.
				seglen = p.getVariableSegmentParser().getVariableDataLength() + (int) d.getStubLength();
			}
			pos += seglen;
			lastSortOrder = d.getSortOrder();
		}
		// Clamped to the deck end, so a last segment running past the file yields the bytes up to
		// the end.
		return Math.min(pos, deck.length) - start;
	}

	/**
	 * Puts MOName, when given, in the SMH of the raw transaction.
	 * @return true when an org name was set
	 */
	protected boolean setOrgName(byte[] mb) throws OseCodedException {
		String name = trp.MOName.get();
		if (StringUtil.isEmpty(name)) {
			return false;
		}
		setOrgName(mb, name);
		return true;
	}

	protected void setOrgName(byte[] mb, String name) throws OseCodedException {
		SegmentDefinition smh = meta.getSMH();
		FieldDefinition f = smh == null ? null : smh.getField("smh_multi_org_name");
		// An SMH without this field fails with coded exception 5350/0003 instead of writing
		// anywhere.
		if (f == null) {
			throw new OseCodedException("5350", "0003", "smh_multi_org_name");
		}
		ByteUtils.fillByteBuffer(mb, name, f.getStartPosition(), f.getLength(), encoding);
	}

	public String getMoKey() {
		return null;
	}

	protected void serveTransaction(TransactionParser tp) {
		if (tp == null) {
			return;
		}
		served.incrementAndGet();
		servedStats.updateCounts(tp, msgNum.get());
		if (trp.ShowDeckTransServed.get()) {
			TraceHelper.traceSegments(log, tp, "tran served " + msgNum.get() + " ");
		}
		int interval = trp.IntervalLen.get();
		// With IntervalLen 1000 this fires at 1000, 2000 and so on; a failed save is only warned
		// and serving continues.
		if (interval > 0 && served.get() % interval == 0) {
			if (trp.LogIntervalCounts.get()) {
				log.info(getIntervalInfo());
			}
			if (trp.SaveDeckState.get()) {
				try {
					saveLocation();
				} catch (IOException e) {
					LogHelper.logMessageWarn(log, "saveLocation", e);
				}
			}
		}
	}

	protected void showTransactionSkipped(TransactionParser tp, int num, String info) {
		skipped.incrementAndGet();
		// A SkipIntervalLen below 1 becomes 1, so every skip is traced.
		if (trp.ShowDeckTransSkipped.get() || skipped.get() % Math.max(1, trp.SkipIntervalLen.get()) == 0) {
			TraceHelper.traceSegments(log, tp, "tran skipped " + num + " " + info + " ");
		}
	}

	/**
	 * Keeps the offset and number of the next transaction in the deck's properties file.
	 */
	public void saveLocation() throws IOException {
		if (deckFile == null) {
			return;
		}
		// Created here when init did not create it, as when the deck is not restartable.
		if (location == null) {
			location = new TranFileLocation(getErrorContext(), deckFile.getAbsoluteFile());
			location.load();
		}
		TransactionLocationData loc = new TransactionLocationData();
		loc.fileName = deckFile.getName();
		loc.fileDir = String.valueOf(deckFile.getAbsoluteFile().getParent());
		loc.tranNum.set(msgNum.get());
		// deckOffset points past the last transaction read, including read-but-skipped ones; saved
		// with msgNum, both are restored together by init.
		loc.tranByteOffset.set(deckOffset);
		location.setLocation(loc);
		location.saveLocation();
	}

	public void logCounts() {
		LogHelper.logheader(getLog(), "Transactions served", getName());
		log.info("read=" + msgNum.get() + " served=" + served.get() + " skipped=" + skipped.get());
		servedStats.logCounts(getLog());
		LogHelper.logfooter(getLog(), "Transactions served", getName());
	}

	@Override
	public String getInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append(super.getInfo());
		sb.append(" read=" + msgNum.get());
		sb.append(" served=" + served.get());
		return sb.toString();
	}

	protected void traceParser(TransactionParser tp, String msg) {
		// Traces when either instance tracing or parser tracing is on.
		if (tp != null && (isTraceInstance() || trp.isTraceParser())) {
			TraceHelper.traceSegments(log, tp, msg);
		}
	}

	protected void traceHeading(String msg) {
		if (isTraceInstance()) {
			TraceHelper.traceHeading(log, msg);
		}
	}

	protected void traceMsg(String msg, String info) {
		if (isTraceInstance()) {
			TraceHelper.trace(log, msg, info);
		}
	}

	protected void lev5(String msg) {
		if (log.isTraceEnabled()) {
			log.trace(msg);
		}
	}
}
