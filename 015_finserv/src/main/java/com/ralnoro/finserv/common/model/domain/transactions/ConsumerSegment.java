/*
 * Routes parsed VXX, IXX and OXX segments, keyed by TransactionUniqueKey, to one of two targets.
 * In the transaction form, accept asks the shared TransactionModel for the Transaction of the key,
 * passing txnMap, and attaches the segment through the matching add method. In the indexing form,
 * the Default subclasses instead merge each segment's entries into the flat map that dataMap holds
 * for that key. Each constructor sets only one of txnMap and dataMap and leaves the other null, so
 * the constructor chosen decides which accept behaviour has a map to work with.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.model.domain.util.Consumer;

import java.util.Map;

/** Consumers for the VXX/IXX/OXX segments.
 *
 */
public interface ConsumerSegment<T, K> extends Consumer<T, K> {

  /**
   * Shared base holding the target map and the model; each subclass supplies accept for one
   * segment type K.
   */
  static abstract class XXConsumer<K> implements Consumer<TransactionUniqueKey, K> {
    protected final Map<TransactionUniqueKey, Transaction> txnMap;
    protected final Map<TransactionUniqueKey, Map<String, ?>> dataMap;
    protected final TransactionModel model;

    public XXConsumer(Map<TransactionUniqueKey, Transaction> txnMap, TransactionModel model) {
      this.txnMap = txnMap;
      this.model = model;
      this.dataMap = null;
    }
    /**
     * Both constructors erase to (Map, TransactionModel), so the extra boolean is what lets the
     * two overloads coexist; its value is not stored.
     */
    public XXConsumer(Map<TransactionUniqueKey, Map<String, ?>> dataMap, TransactionModel model, boolean forIndexing) {
      this.dataMap = dataMap;
      this.model = model;
      this.txnMap = null;
    }
  }

  /** VXX Segment  Consumer.
   *
   */
  class VXXConsumer extends XXConsumer<VXXSegment> {

    public VXXConsumer(Map<TransactionUniqueKey, Transaction> txnMap, TransactionModel model) {
      super(txnMap, model);
    }
    public VXXConsumer(Map<TransactionUniqueKey, Map<String, ?>> dataMap, TransactionModel model, boolean forIndexing) {
      super(dataMap, model, forIndexing);
    }

    @Override
    public void accept(TransactionUniqueKey uKey, VXXSegment vxxSeg) {
      // txnMap is passed to the model on every call, so a consumer built with the indexing
      // constructor hands it null here.
      Transaction txn = model.getTransaction(uKey, txnMap);
      txn.addVXXSegment(vxxSeg);
    }
  }

  /** IXX Segment  Consumer.
   *
   */
  class IXXConsumer extends XXConsumer<IXXSegment> {

    public IXXConsumer(Map<TransactionUniqueKey, Transaction> txnMap, TransactionModel model) {
      super(txnMap, model);
    }

    public IXXConsumer(Map<TransactionUniqueKey, Map<String, ?>> dataMap, TransactionModel model, boolean forIndexing) {
      super(dataMap, model, forIndexing);
    }

    @Override
    public void accept(TransactionUniqueKey uKey, IXXSegment vxxSeg) {
      // Same flow as VXXConsumer.accept, attaching an IXX segment instead.
      Transaction txn = model.getTransaction(uKey, txnMap);
      txn.addIXXSegment(vxxSeg);
    }
  }

  /** OXX Segment  Consumer.
   *
   */
  class OXXConsumer extends XXConsumer<OXXSegment> {

    public OXXConsumer(Map<TransactionUniqueKey, Transaction> txnMap, TransactionModel model) {
      super(txnMap, model);
    }

    public OXXConsumer(Map<TransactionUniqueKey, Map<String, ?>> dataMap, TransactionModel model, boolean forIndexing) {
      super(dataMap, model, forIndexing);
    }

    @Override
    public void accept(TransactionUniqueKey uKey, OXXSegment vxxSeg) {
      // Same flow as VXXConsumer.accept, attaching an OXX segment instead.
      Transaction txn = model.getTransaction(uKey, txnMap);
      txn.addOXXSegment(vxxSeg);
    }
  }

  /** Consumer that can be used in conjunction with the model.segmentForIndexing method.
   *
   */
  class DefaultVXXConsumer extends VXXConsumer {

    public DefaultVXXConsumer(Map<TransactionUniqueKey, Map<String, ?>> dataMap, TransactionModel model) {
      super(dataMap, model, true);
    }

    @Override
    public void accept(TransactionUniqueKey uKey, VXXSegment xxSeg) {
      // dataMap values are declared Map<String, ?>, so this unchecked cast is what allows putAll
      // of the segment's String-to-Object entries.
      Map<String, Object> map = (Map<String, Object>) dataMap.get(uKey);
      // Keys absent from dataMap are skipped, so a segment is indexed only for keys registered
      // beforehand. Keys already present are overwritten: if a VXX and an IXX segment both carry
      // AMOUNT, whichever is consumed last wins.
      if (map != null) {
        map.putAll(xxSeg);
      }
    }
  }

  /** Consumer that can be used in conjunction with the model.segmentForIndexing method.
   *
   */
  class DefaultIXXConsumer extends IXXConsumer {

    public DefaultIXXConsumer(Map<TransactionUniqueKey, Map<String, ?>> dataMap, TransactionModel model) {
      super(dataMap, model, true);
    }

    @Override
    public void accept(TransactionUniqueKey uKey, IXXSegment xxSeg) {
      // Same merge as DefaultVXXConsumer, so IXX entries share one flat map with the other segment
      // types.
      Map<String, Object> map = (Map<String, Object>) dataMap.get(uKey);
      if (map != null) {
        map.putAll(xxSeg);
      }
    }
  }

  /** Consumer that can be used in conjunction with the model.segmentForIndexing method.
   *
   */
  class DefaultOXXConsumer extends OXXConsumer {

    public DefaultOXXConsumer(Map<TransactionUniqueKey, Map<String, ?>> dataMap, TransactionModel model) {
      super(dataMap, model, true);
    }

    @Override
    public void accept(TransactionUniqueKey uKey, OXXSegment xxSeg) {
      // Same merge as DefaultVXXConsumer, for OXX entries.
      Map<String, Object> map = (Map<String, Object>) dataMap.get(uKey);
      if (map != null) {
        map.putAll(xxSeg);
      }
    }
  }
}
