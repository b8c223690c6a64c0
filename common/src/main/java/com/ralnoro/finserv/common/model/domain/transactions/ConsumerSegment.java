/*
 * Callbacks that route decoded segments, keyed by TransactionUniqueKey, to where they belong. Each
 * consumer is built in one of two modes. In the transaction-map mode, accept asks the
 * TransactionModel for the key's transaction and attaches the segment to it. In the data-map mode,
 * the Default subclasses copy the segment's entries into the key's field map. The classes nested
 * in this interface are implicitly public and static, so they can be created without an enclosing
 * instance.
 */
package com.ralnoro.finserv.common.model.domain.transactions;

import com.ralnoro.finserv.common.model.domain.util.Consumer;

import java.util.Map;

public interface ConsumerSegment <T,K> extends Consumer<T, K> {
	
	/**
	 * Holds exactly one of the two maps, because each constructor sets the other one to null. A
	 * subclass must therefore read only the map of the mode it was built in.
	 */
	abstract class XXConsumer<K> implements Consumer<TransactionUniqueKey, K> {

	    protected final Map<TransactionUniqueKey, Transaction> txnMap;
	    protected final Map<TransactionUniqueKey, Map<String,?>> dataMap;
	    protected final TransactionModel model;
	    
	    public XXConsumer(Map<TransactionUniqueKey, Transaction> txnMap, TransactionModel model) {
	    		this.txnMap = txnMap;
	    		this.model = model;
	    		this.dataMap = null;
	    }
	    
	    /**
	     * The forIndexing flag is not stored; it only tells this overload apart from the
	     * transaction-map one.
	     */
	    public XXConsumer(Map<TransactionUniqueKey, Map<String,?>>  dataMap, TransactionModel model, boolean forIndexing) {
	    		this.dataMap = dataMap;
	    		this.model = model;
	    		this.txnMap = null;
	    }
	}
		
	
	public class VXXConsumer extends XXConsumer<VXXSegment>  {

		public VXXConsumer(Map<TransactionUniqueKey, Map<String,?>> dataMap, TransactionModel model, boolean forIndexing) {
			super(dataMap, model, forIndexing);
		}

		public VXXConsumer(Map<TransactionUniqueKey, Transaction> txnMap, TransactionModel model) {
			super(txnMap, model);
		}

		@Override
		public void accept (TransactionUniqueKey uKey, VXXSegment vxxSeg) {
			// Both the lookup and the attach go through TransactionModel and Transaction, so how
			// an unknown key is handled depends on them.
			Transaction txn = model.getTransaction(uKey, txnMap);
			txn.addVXXSegment(vxxSeg);
		}

	}
	
	public class IXXConsumer extends XXConsumer<IXXSegment>  {

		public IXXConsumer(Map<TransactionUniqueKey, Map<String,?>> dataMap, TransactionModel model, boolean forIndexing) {
			super(dataMap, model, forIndexing);
		}

		public IXXConsumer(Map<TransactionUniqueKey, Transaction> txnMap, TransactionModel model) {
			super(txnMap, model);
		}

		@Override
		public void accept (TransactionUniqueKey uKey, IXXSegment vxxSeg) {
			Transaction txn = model.getTransaction(uKey, txnMap);
			txn.addIXXSegment(vxxSeg);
		}

	}
	
	public class OXXConsumer extends XXConsumer<OXXSegment>  {

		public OXXConsumer(Map<TransactionUniqueKey, Map<String,?>> dataMap, TransactionModel model, boolean forIndexing) {
			super(dataMap, model, forIndexing);
		}

		public OXXConsumer(Map<TransactionUniqueKey, Transaction> txnMap, TransactionModel model) {
			super(txnMap, model);
		}

		@Override
		public void accept (TransactionUniqueKey uKey, OXXSegment vxxSeg) {
			Transaction txn = model.getTransaction(uKey, txnMap);
			txn.addOXXSegment(vxxSeg);
		}

	}
	
	public class DefaultVXXConsumer extends VXXConsumer {

		public DefaultVXXConsumer(Map<TransactionUniqueKey, Map<String,?>> dataMap, TransactionModel model) {
			super(dataMap, model, true);
		}
		
		/**
		 * Replaces the inherited attach rather than extending it. The segment is itself a map, and
		 * its entries are merged into the field map for the key, overwriting entries with equal
		 * names. Keys that have no map in dataMap are skipped without error.
		 */
		@Override
		@SuppressWarnings("unchecked")
		public void accept (TransactionUniqueKey uKey, VXXSegment xxSeg) {
			Map<String, Object> map = (Map<String, Object>) dataMap.get(uKey);
			if (map!=null) {
				map.putAll(xxSeg);
			}
		}
		
	}
	
	public class DefaultIXXConsumer extends IXXConsumer {

		public DefaultIXXConsumer(Map<TransactionUniqueKey, Map<String,?>> dataMap, TransactionModel model) {
			super(dataMap, model, true);
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public void accept (TransactionUniqueKey uKey, IXXSegment xxSeg) {
			Map<String, Object> map = (Map<String, Object>) dataMap.get(uKey);
			if (map!=null) {
				map.putAll(xxSeg);
			}
		}
		
	}
	
	public class DefaultOXXConsumer extends OXXConsumer {

		public DefaultOXXConsumer(Map<TransactionUniqueKey, Map<String,?>> dataMap, TransactionModel model) {
			super(dataMap, model, true);
		}
		
		@Override
		@SuppressWarnings("unchecked")
		public void accept (TransactionUniqueKey uKey, OXXSegment xxSeg) {
			Map<String, Object> map = (Map<String, Object>) dataMap.get(uKey);
			if (map!=null) {
				map.putAll(xxSeg);
			}
		}
		
	}

}
