package com.ralnoro.finance.fraud.txserver.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * BatchResultCallback collects records and upon reaching the batch
 * size invoke call the {@link ResultCallback#callback}<br>
 * 
 * 
 */
public class BatchResultCallback implements ResultCallback<Map<String, ?>> {

	private static final Logger trace = Logger.getLogger(BatchResultCallback.class);

	// batch size
	private int batchSize;

	/**
	 * Replaced rather than cleared after each batch, so the list already handed to the child stays
	 * unchanged.
	 */
	private List<Map<String, ?>> collectedBatch = null;

	// counter 0-based
	private AtomicInteger currentIdx = new AtomicInteger(0);
	// batch counter index 1 based
	private AtomicLong batchIdx = new AtomicLong(1);
	private boolean debug = true;

	// chain the callbacks
	private ResultCallback<Map<String, ?>> childCB;

	private long beginTime = 0;

	/**
	 * Constructor with batchSize = Max_integer: no batching is allowed
	 * {@link ResultCallback}
	 * 
	 * @param childCB
	 */
	public BatchResultCallback(ResultCallback<Map<String, ?>> childCB) {
		this(Integer.MAX_VALUE, childCB);
	}

	/**
	 * Constructor
	 * 
	 * @param batchSize
	 * @param childCB
	 */
	public BatchResultCallback(int batchSize, ResultCallback<Map<String, ?>> childCB) {

		this.batchSize = batchSize;
		collectedBatch = getNewCollectedBatch();
		this.childCB = childCB;
	}

	// Collects the result in batch and invoke the callback
	public boolean collect(Map<String, ?> resultMap) {

		boolean processedBatch = false; // default if we don't have a full
										// batch

		if (beginTime <= 0) {
			beginTime = System.currentTimeMillis();
		}
		// add the element then increment the idx
		collectedBatch.add(resultMap);
		final int updatedValue = currentIdx.incrementAndGet();
		// Sends as soon as the count reaches batchSize; e.g. with batchSize 3 the third collect
		// returns true and the child gets 3 records. A batchSize of 0 sends every record alone; a
		// negative one already fails in the ArrayList constructor.
		if (updatedValue >= batchSize) {
			processedBatch = call(updatedValue);
		}
		return processedBatch;
	}

	/**
	 * see {@link ResultCallback#flush()}
	 */
	@Override
	public void flush() {
		// we didn't call yet
		final int updatedValue = currentIdx.get();
		// Full batches go out from collect, so the count is always below batchSize here; with
		// nothing collected the child still gets an empty list.
		if (updatedValue < batchSize) {
			call(updatedValue);
		}
		// Forward the callback
		// This will guarantee the flush propagates
		childCB.flush();
	}

	private boolean call(final int updatedValue) {
		if (debug) {
			trace.info("Batch:" + batchIdx.getAndIncrement()
					+ " (" + updatedValue + "),collect(ms):"
					+ (beginTime <= 0 ? 0 : System.currentTimeMillis() - beginTime));
		}
		// clear() swaps the list and resets the counter before the child runs, so records
		// collected during the callback start a new batch.
		this.childCB.callback(clear());
		return true;
	}

	// Cleans the batch and resets it
	private List<Map<String, ?>> clear() {

		// store the old one
		final List<Map<String, ?>> collectedBatchLocal = collectedBatch;
		// create a new one
		collectedBatch = getNewCollectedBatch();
		currentIdx.set(0);
		beginTime = 0;

		return Collections.unmodifiableList(collectedBatchLocal);
	}

	// create a new batch
	private List<Map<String, ?>> getNewCollectedBatch() {
		return batchSize == Integer.MAX_VALUE ? new ArrayList<>() : new ArrayList<>(batchSize);
	}

	/**
	 * Collects the first element of the given data.
	 */
	@Override
	public void callback(List<Map<String, ?>> data) {
		// Only the first element is collected and the rest are ignored; an empty list throws
		// IndexOutOfBoundsException.
		collect(data.get(0));
	}

	public int getBatchSize() {
		return batchSize;
	}

}
