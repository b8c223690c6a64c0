/*
 * Collects IndexableMap results into a list and passes them to a child callback in batches.
 * collect and both callback methods append one map and count it; once the count reaches batchSize,
 * call logs the batch and clear hands the child a read-only view of the filled list. clear also
 * installs a fresh list, resets the count and start time, and so begins the next batch. flush
 * forwards whatever remains, even an empty list, and then flushes the child.
 */
package com.ralnoro.finance.fraud.analysis.components.callbacks;

import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BatchResultCallback implements ResultCallback<IndexableMap> {
  private static final Logger trace = LogManager.getLogger(BatchResultCallback.class);
  private int batchSize;
  private List<IndexableMap> collectedBatch=null;

  private AtomicInteger currentIdx = new AtomicInteger(0);
  private AtomicLong batchIdx = new AtomicLong(1);
  private boolean debug=true;

  private ResultCallback<IndexableMap> childCB;
  private long beginTime=0;

  /**
   * With Integer.MAX_VALUE as batchSize, a batch is forwarded only by flush.
   */
  public BatchResultCallback(ResultCallback<IndexableMap> childCB){
    this(Integer.MAX_VALUE, childCB);
  }
  public BatchResultCallback(int batchSize,ResultCallback<IndexableMap> childCB){
    this.batchSize=batchSize;
    this.collectedBatch = getNewCollectedBatch();
    this.childCB=childCB;
  }
  public boolean collect(IndexableMap resultMap) {
    boolean processedBatch=false;
    // A beginTime of zero means no item has arrived since the last clear, so the first item of
    // each batch starts the timing.
    if (beginTime <= 0) {
      beginTime = System.currentTimeMillis();
    }
    collectedBatch.add(resultMap);
    int updatedValue = currentIdx.incrementAndGet();
    // For example, with batchSize 3 the third collect raises the count to 3, forwards those three
    // maps and returns true.
    if (updatedValue >= batchSize) {
      processedBatch=call(updatedValue);
    }
    return processedBatch;
  }


  /**
   * Flush the current batch to the next destination
   */
  @Override
  public void flush(){
    int updatedValue = currentIdx.get();
    if (updatedValue < batchSize) {
      call(updatedValue);
    }
    childCB.flush();
  }

  private boolean call(int updatedValue) {
    if(debug)
      trace.info("Batch:" + batchIdx .getAndIncrement()+ " ("+updatedValue+"),collect(ms):" + (beginTime<=0?0:(System.currentTimeMillis() - beginTime)));
    childCB.callback(clear());
    return true;
  }

  private List<IndexableMap> clear() {
    // Swapping in a new list before returning means later collects never write into the list the
    // child received.
    List<IndexableMap> collectedBatchLocal = this.collectedBatch;
    this.collectedBatch = getNewCollectedBatch();
    this.currentIdx.set(0);
    this.beginTime=0;
    return Collections.unmodifiableList(collectedBatchLocal);
  }

  private List<IndexableMap> getNewCollectedBatch(){
    return new ArrayList<>();
  }

  @Override
  public void callback(IndexableMap data) {
    collect(data);
  }

  @Override
  public void callback(List<IndexableMap> data) {
    for(IndexableMap elem:data){
      callback(elem);
    }
  }


  public int getBatchSize(){
    return this.batchSize;
  }

}
