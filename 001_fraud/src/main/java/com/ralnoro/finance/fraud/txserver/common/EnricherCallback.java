package com.ralnoro.finance.fraud.txserver.common;

import com.ralnoro.finserv.common.model.domain.FieldTypeKind;
import com.ralnoro.finserv.common.model.domain.TypeModel;
import com.ralnoro.finserv.common.model.domain.transactions.ConsumerSegment;
import com.ralnoro.finserv.common.model.domain.transactions.TransactionUniqueKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EnricherCallback implements ResultCallback<Map<String, ?>> {

	private static final Logger trace = Logger.getLogger(EnricherCallback.class);

	// the CB to chain to.
	protected final ResultCallback<Map<String, ?>> cb;

	// enrichment batch size, non-positive disables the enrichment
	private final int batchSize;

	private Collection<String> fields;

	private TypeModel typeModel;

	/**
	 * Constant true, so the IXX and OXX segment sets are always looked up.
	 */
	private final boolean includeXX = true;

	/**
	 * Constructor: Initialize the callback chain without enrichment
	 * 
	 * @param cb
	 */
	public EnricherCallback(ResultCallback<Map<String, ?>> cb) {
		super();
		this.cb = cb;
		// batchSize -1 skips enrichment and only forwards records; typeModel stays null and is
		// never read on that path.
		this.batchSize = -1;
	}

	// the fields must come from the schema model
	public EnricherCallback(ResultCallback<Map<String, ?>> cb, int batchSize,
			Collection<String> fields, TypeModel typeModel) {
		super();
		this.cb = cb;
		this.batchSize = batchSize;
		this.fields = fields;
		this.typeModel = typeModel;
	}

	// enriches the data in chunks of batchSize, then passes the whole list
	// to the other cb
	@Override
	public void callback(List<Map<String, ?>> dataList) {

		if (batchSize > 0) {
			int i = 0;
			final Map<TransactionUniqueKey, Map<String, ?>> dataMap = new HashMap<>();
			final List<TransactionUniqueKey> uniqueKeys = new ArrayList<>();
			for (final Map<String, ?> data : dataList) {

				// Every record needs CMX_TRAN_ID as a Number, RQO_PROC_UTC_DATETIME as a Date and
				// _TYPE as a String; a missing id throws NullPointerException, a wrong type throws
				// ClassCastException.
				final Long cmxTranId = ((Number) data
						.get("CMX_TRAN_ID")).longValue();
				final Date rqoProcUtcDateTime = (Date) data
						.get("RQO_PROC_UTC_DATETIME");
				final String partitionKey = (String) data
						.get("_TYPE");

				final TransactionUniqueKey uKey = new TransactionUniqueKey()
						.setCmxTranId(cmxTranId).setRqoProcUtcDateTime(
								rqoProcUtcDateTime);

				dataMap.put(uKey, data);

				// The list key carries the partition key, while the dataMap key above is built
				// without it.
				final TransactionUniqueKey uKeyWP = new TransactionUniqueKey()
						.setCmxTranId(cmxTranId).setRqoProcUtcDateTime(
								rqoProcUtcDateTime);
				uKeyWP.setPartitionKey(partitionKey);

				uniqueKeys.add(uKeyWP);
				i++;
				// E.g. batchSize 100 and 250 records give calls of 100 and 100 here, then 50 after
				// the loop.
				if (i % batchSize == 0) { // batch ready
					call(uniqueKeys, dataMap);
					// Both collections are reused for the next chunk, so they are emptied only
					// after call returns.
					uniqueKeys.clear();
					dataMap.clear();
				}
			}
			// Flush the remaining partial batch
			if (!dataMap.isEmpty()) {
				call(uniqueKeys, dataMap);
				uniqueKeys.clear();
				dataMap.clear();
			}
		}

		// Invoke the children CBs
		this.cb.callback(dataList);
	}

	/**
	 * Updates the <code>dataMap</code> with the given tx data.
	 * 
	 * @param uniqueKeys
	 * @param dataMap
	 */
	protected Map<TransactionUniqueKey, Map<String, ?>> call(
			List<TransactionUniqueKey> uniqueKeys,
			Map<TransactionUniqueKey, Map<String, ?>> dataMap) {

		// A new set of consumers is built per chunk, all sharing the same dataMap.
		final ConsumerSegment.VXXConsumer vxxConsumer = new ConsumerSegment.DefaultVXXConsumer(dataMap,
				this.getTypeModel().getTransactionModel());

		final ConsumerSegment.IXXConsumer ixxConsumer = new ConsumerSegment.DefaultIXXConsumer(
				dataMap, getTypeModel().getTransactionModel());

		final ConsumerSegment.OXXConsumer oxxConsumer = new ConsumerSegment.DefaultOXXConsumer(
				dataMap, getTypeModel().getTransactionModel());

		final Set<String> ixxFieldTypeSegments = (includeXX) ? getTypeModel()
				.getFieldTypeModel().getFieldTypeSegments(null,
						fields, FieldTypeKind.INPUT_CLIENT_VAR_KIND) : null;

		final Set<String> oxxFieldTypeSegments = (includeXX) ? getTypeModel()
				.getFieldTypeModel().getFieldTypeSegments(null,
						fields, FieldTypeKind.OUTPUT_CLIENT_VAR_KIND) : null;

		final Set<String> vxxFieldTypeSegments = getTypeModel()
				.getFieldTypeModel().getFieldTypeSegments(null,
						fields, FieldTypeKind.USER_VAR_KIND);

		// The call will operates on the DataMap by adding information
		// from the other segments (VXX, IXX, OXX)
		getTypeModel().getTransactionModel().updateXXSegments(uniqueKeys,
				fields, true, // Most recent
				null, // select date
				// VXX segment
				vxxConsumer, vxxFieldTypeSegments, // VXX typeSegment
				// IXX segment
				ixxConsumer, ixxFieldTypeSegments, // IXX typeSegment
				// OXX segment
				oxxConsumer, oxxFieldTypeSegments // OXX typeSegment
				);
		// Returns the same map it was given.
		return dataMap;
	}

	/**
	 * see {@link ResultCallback#flush()}
	 */
	@Override
	public void flush() {
		cb.flush();
	}

	public TypeModel getTypeModel() {
		return typeModel;
	}

	protected int getBatchSize() {
		return batchSize;
	}

}
