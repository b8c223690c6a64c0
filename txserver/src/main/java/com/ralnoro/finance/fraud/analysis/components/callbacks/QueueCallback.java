package com.ralnoro.finance.fraud.analysis.components.callbacks;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.components.ResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * This class registers call backs that it offers to an ArrayBlocking queue. This can be
 * balanced amongst largely multiple threads making the callbacks and this listener thread.
 *
 */
public class QueueCallback extends AbstractResultCallback<IndexableMap>
{
  /**
   * Producers queue whole lists through callback. A separate thread drains them in get and
   * forwards them to cb in arrival order.
   */
  private static final Logger trace = LogManager.getLogger(QueueCallback.class);
  private final ResultCallback<IndexableMap> cb;
  private final ArrayBlockingQueue<List<IndexableMap>> queue;

  public QueueCallback(ResultCallback<IndexableMap> cb,int queueSize)
  {
    this.cb=cb;
    this.queue = new ArrayBlockingQueue<>(queueSize);
  }

  @Override
  public void callback(IndexableMap data)
  {
    callback(Arrays.asList(data));
  }

  @Override
  public void callback(List<IndexableMap> dataList)
  {
    try
    {
      // put blocks while the queue is full, which holds producers to the pace of the consumer.
      this.queue.put(dataList);
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Blocks on take and forwards each list to cb until the poison list queued by flush arrives. It
   * runs on the calling thread and returns on that list, after flushing cb, or when interrupted.
   */
  public void get()
  {
    while (true)
    {
      List<IndexableMap> uow = null;

      try
      {
        long start = System.currentTimeMillis();
        uow = this.queue.take();
        long stop = System.currentTimeMillis();
        trace.info("#Waited(ms):" + (stop - start));
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        return;
      }
      // a negative size marks the poison list that ends the loop
      if ((uow != null) && (uow.size()<0))
      {
        uow = null;//reset
        this.cb.flush();
        return;
      }
      if (uow != null) {
        this.cb.callback(uow);
      }
    }
  }

  /**
   * Sentinel whose size is -1, a value no real list reports, so get can tell it apart from data.
   */
  static class PoisonList<E> extends ArrayList<E>{
    private static final long serialVersionUID = -1669190749863244016L;
    @Override
    public int size(){
      return -1;
    }
  }

  @Override
  public void flush() {
    // The poison list goes in behind all pending lists, so get forwards every one of them before
    // it stops and flushes cb.
    callback(new PoisonList<>());
  }
}
