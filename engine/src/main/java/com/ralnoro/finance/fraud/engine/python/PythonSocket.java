/*
 * Serves one connected Python worker process on its own thread. run first reads a handshake (a
 * first line, then model segment lines up to an empty line) and registers the segments when the
 * controller requires metadata. It then counts the connection as initialized and takes
 * transactions from the controller's queue. Each one is written as a length-prefixed protobuf
 * message, the length-prefixed reply is read back into the transaction, and the thread waiting on
 * the transaction is notified whether the exchange succeeds or fails. Any send or receive failure
 * ends the loop. On exit the socket is closed, per-connection counts are logged and the
 * controller's bookkeeping is updated.
 */
package com.ralnoro.finance.fraud.engine.python;

import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.io.MessageApiEncodingFactory;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.sas.meta.Model;
import com.ralnoro.finance.fraud.engine.sas.meta.ModelSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.SegmentReference;
import com.ralnoro.finance.fraud.transaction.Encoding;
import com.ralnoro.finance.fraud.transaction.MessageAPI;
import com.ralnoro.finance.fraud.transaction.MessageApiFactory;
import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.ProtobufDynamicJavaGetter;
import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.ProtobufDynamicJavaSetter;
import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.ProtobufJavaGetter;
import com.ralnoro.finance.fraud.transaction.protobuf.msgapi.ProtobufJavaSetter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PythonSocket implements Runnable {
	static final Logger logger = LogManager.getLogger(PythonSocket.class);
	/**
	 * Static, so each connection's assignment in run overwrites the value seen by all instances.
	 */
	public static BlockingQueue<ServerTransaction> trxQueue;
	private boolean running = true;
	private PythonConfig config = PythonController.config;
	/**
	 * Next connection id, handed out by getId starting at 0.
	 */
	private static int id = 0;
	private Socket socket;

	private int trxCount;
	private int sockTimeOutCount;
	private int pyTimeOutCount;
	private int errCount;

	/**
	 * The controller's handle for this connection, removed from socketThreads when run ends;
	 * setRunnable must be called before the thread starts.
	 */
	private Runnable r;
	private ServerTransaction strx;
	private OSE ose;
	private boolean dynaproto;

	ProtobufJavaSetter setter = new ProtobufJavaSetter();
	ProtobufJavaGetter getter = new ProtobufJavaGetter();
	ProtobufDynamicJavaSetter dynasetter = null;
	ProtobufDynamicJavaGetter dynagetter = null;

	public PythonSocket(Socket socket) {
		this.socket = socket;
		trxCount = 0;
		sockTimeOutCount = 0;
		pyTimeOutCount = 0;
		errCount = 0;
		ose = PythonController.getOSE();
		dynaproto = config.dynaProto;
		// Dynamic protobuf needs both the config flag and a successful pdb. Otherwise the
		// connection falls back to the static setter and getter, which are always created.
		if (dynaproto) {
			if (PythonController.pdb.getSuccess()) {
				dynasetter = new ProtobufDynamicJavaSetter(PythonController.pdb);
				dynagetter = new ProtobufDynamicJavaGetter(PythonController.pdb);
			} else
				dynaproto = false;
		}
		if (dynaproto)
			logger.info("using dynamic protobuf");
		else
			logger.info("using static protobuf");
	}

	public void setRunnable(Runnable r) {
		this.r = r;
	}

	@Override
	public void run() {
		byte[] trans;
		int tranlen;
		Thread t = Thread.currentThread();

		int idn = getId();
		logger.info("started - Connection id = " + idn);
		Thread.currentThread().setName("Python Connection " + idn);

		DataOutputStream os = null;
		DataInputStream is = null;
		try {
			os = new DataOutputStream(socket.getOutputStream());
			is = new DataInputStream(socket.getInputStream());
			// A fixed 3 s timeout covers the handshake. The configured socket timeout replaces it
			// once the worker has reported in.
			socket.setSoTimeout(3000);
			socket.setTcpNoDelay(config.tcpNoDelay);
			logger.info("Python process connected from:" + socket.getRemoteSocketAddress());

			waitForPython(is);
			// Counts connections that have finished the handshake; it is decremented again when
			// run exits.
			PythonController.initCount.incrementAndGet();

			trxQueue = PythonController.getTrxQueue();
			socket.setSoTimeout(PythonController.config.socketTimeoutMillis);

			PythonController.setActive(true);
			logger.info("waiting for work...");

			// During a redeploy, the connection that brings redeployCount to 0 runs the cleanup.
			// During startup, the connection whose handshake makes initCount equal startCount ends
			// the starting phase.
			if (PythonController.redeploying()) {
				if (PythonController.redeployCount.decrementAndGet() == 0)
					PythonController.redeployCleanup();
			} else if (PythonController.starting() && PythonController.initCount.get() == PythonController.config.startCount) {
				logger.info("Python initialization complete");
				PythonController.starting(false);
			}
			while (running) {
				// take blocks until work arrives. An interrupt while blocked goes to the outer
				// InterruptedException handler, and one set after take returns is seen by the
				// check below, which also clears the flag.
				strx = trxQueue.take();
				if (Thread.interrupted()) // stopping Python
				{
					logger.debug("interrupt received - Thread = " + Thread.currentThread().getId());
					// Writes -1 in place of a length as the stop signal, then leaves the loop.
					tranlen = -1;
					os.writeInt(tranlen);
					running = false;
					continue;
				}
				trxCount++;
				trans = null;
				try {
					if (dynaproto)
						trans = dynasetter.setDynaProtobufVals(strx);
					else
						trans = setter.setProtobufVals(strx);
				} catch (Exception e) { // if encoding the transaction fails,
										// release the waiting caller
					synchronized (strx) {
						strx.notify();
					}
					logger.info(e);
					e.printStackTrace();
					// Encoding failures count as bad data and move on to the next transaction
					// without closing the connection.
					PythonController.statIncr(PythonController.badDataCount);
					continue;
				}
				tranlen = trans.length;
				try {
					// Each frame is a 4-byte big-endian length followed by the payload, and the
					// reply uses the same framing.
					os.writeInt(tranlen);
					os.write(trans);

					int inleng = is.readInt();
					byte[] data = readReply(is, inleng);
					// Engine timed out for this Python execution
					if (config.pythonTimeoutMillis != 0 && strx.elapsedPythonTime() > config.pythonTimeoutMillis) {
						pyTimeOutCount++;
					} else {
						if (dynaproto)
							dynagetter.getDynaProtobufVals(strx, data);
						else
							getter.getProtobufVals(strx, data);
					}
					// Wakes the caller blocked on the transaction's monitor whether or not the
					// reply was applied.
					synchronized (strx) {
						strx.notify();
					}
				} catch (Exception e) {
					// Any exception here ends this connection's loop after it is counted. A socket
					// timeout counts as a timeout; EOF and everything else count as transaction
					// errors.
					if (e instanceof SocketTimeoutException) {
						logger.debug("Socket Timeout Exception");
						PythonController.statIncr(PythonController.socketTimeOutCount);
						sockTimeOutCount++;
					} else if (e instanceof EOFException) {
						logger.debug("EOF Exception");
						PythonController.statIncr(PythonController.trxErrorCount);
						errCount++;
					} else {
						logger.debug("Unknown Exception");
						e.printStackTrace();
						PythonController.statIncr(PythonController.trxErrorCount);
						errCount++;
					}
					synchronized (strx) {
						strx.notify();
					}
					running = false;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException ie) {
			// InterruptedException can only come from take, so os is already open and the -1 stop
			// signal can be sent.
			if (socket.isConnected()) {
				try {
					tranlen = -1;
					os.writeInt(tranlen);
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		try {
			socket.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		logger.info("terminated - " + t + ": Trx Count=" + trxCount + " Socket Timeouts=" + sockTimeOutCount
				+ " Engine Timeouts=" + pyTimeOutCount + " Errors=" + errCount);
		// Removes the handle given to setRunnable and lowers initCount, clamping it back to 0 if
		// it went negative.
		PythonController.socketThreads.remove(r);
		if (PythonController.initCount.decrementAndGet() < 0)
			PythonController.initCount.set(0);
	}

	/**
	 * Grows the buffer as data arrives rather than allocating the claimed length up front. It
	 * starts at up to 64 KiB and doubles, capped at length. For example, a 200000-byte reply uses
	 * buffers of 65536, 131072 and 200000 bytes. A negative length throws, and 0 returns an empty
	 * array.
	 */
	private static byte[] readReply(DataInputStream in, int length) throws IOException {
		if (length < 0)
			throw new IOException("Invalid reply length: " + length);
		byte[] data = new byte[Math.min(length, 65536)];
		int offset = 0;
		while (offset < length) {
			if (offset == data.length)
				data = Arrays.copyOf(data, (int) Math.min(length, 2L * data.length));
			int n = in.read(data, offset, data.length - offset);
			// read returns -1 when the stream ends before length bytes have arrived.
			if (n < 0)
				throw new EOFException();
			offset += n;
		}
		return data;
	}

	private synchronized int getId() {
		int n = id;
		id++;
		return n;
	}

	/**
	 * The first line is a comma-separated pair whose second field names the message API; its
	 * assert runs only with assertions enabled. When metadata is not required, the remaining lines
	 * are discarded up to the empty terminator. Otherwise each segment's reference length is its
	 * model data length plus the segment type's invariant length, and the segments go to the
	 * controller.
	 */
	private void waitForPython(DataInputStream istream) throws IOException {
		String csv = istream.readUTF();
		if (!PythonController.requireMetadata()) {
			slurpData(istream);
			return;
		}
		String[] split = csv.split(",");
		assert split.length == 2;
		MessageAPIEncoding apie = MessageApiEncodingFactory.getDefault().get(
				MessageApiFactory.getDefault().getMessageAPI(split[1]), Encoding.DEFAULT);
		ModelSegment[] msegs = readModelSegments(istream);
		for (ModelSegment modelSegment : msegs) {
			Integer invariantLength = apie.api.getSegment(modelSegment.type).getInvariantLength();
			modelSegment.reference = new SegmentReference(ose.sas.getSASMetadata(), modelSegment.contentVersion,
					modelSegment.mehKeyFieldName, modelSegment.type,
					modelSegment.modelDataLength + invariantLength.intValue(), SegmentReference.IoType.u);
		}
		PythonController.setModelSegments(msegs);
		PythonController.updateMetadata(ose.sas);
	}

	/**
	 * Reads modified-UTF-8 lines, one ModelSegment each, until an empty line. With zero segments
	 * it returns the shared EMPTY array instead of a new one.
	 */
	public static ModelSegment[] readModelSegments(DataInputStream istream) throws IOException {
		ArrayList<ModelSegment> list = new ArrayList<>();
		while (true) {
			String csv = istream.readUTF();
			if (csv.isEmpty()) {
				int cnt = list.size();
				if (cnt == 0)
					return ModelSegment.EMPTY_MODEL_SEGMENT_ARRAY;
				return list.toArray(new ModelSegment[cnt]);
			}
			list.add(new ModelSegment(csv));
		}
	}

	public static void slurpData(DataInputStream istream) throws IOException {
		while (true) {
			// discard lines up to and including the terminating empty one
			String csv = istream.readUTF();
			if (csv.isEmpty())
				return;
		}
	}

	public static Model[] constructModels(MEHDatabase db, MessageAPI api, ModelSegment[] msegs) {
		// The overridden get creates a missing list on first lookup, so a plain get-then-add
		// groups segments case-insensitively in sorted order. For example, names A, b and a give
		// models A (two segments) and b, keeping the first-seen spelling. A null name is skipped;
		// an empty name makes get return null, and add then throws NullPointerException.
		TreeMap<String, ArrayList<ModelSegment>> map = new TreeMap<String, ArrayList<ModelSegment>>(String.CASE_INSENSITIVE_ORDER) {
			@Override
			public ArrayList<ModelSegment> get(Object key) {
				String nodeName = (String) key;
				if (nodeName == null || nodeName.isEmpty())
					return null;
				ArrayList<ModelSegment> rv = super.get(nodeName);
				if (rv == null)
					put(nodeName, rv = new ArrayList<>());
				return rv;
			}
		};
		for (ModelSegment mseg : msegs) {
			if (mseg.modelName != null)
				map.get(mseg.modelName).add(mseg);
		}
		int modelCnt = map.size();
		Model[] rv = new Model[modelCnt];
		int i = 0;
		for (Map.Entry<String, ArrayList<ModelSegment>> e : map.entrySet())
			rv[i++] = new Model(db, api, e.getKey(), e.getValue());
		return rv;
	}
}
