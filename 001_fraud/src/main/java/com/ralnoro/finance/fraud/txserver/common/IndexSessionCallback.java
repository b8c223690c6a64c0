/*
 * Terminal callback that writes each received batch of maps into an index through the given
 * IndexDAO and commits after each batch; flush has nothing to do because nothing is buffered.
 */
package com.ralnoro.finance.fraud.txserver.common;

import com.ralnoro.finance.fraud.txserver.index.IndexDAO;
import com.ralnoro.finance.fraud.txserver.index.lucene.IndexableFieldMap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class IndexSessionCallback implements ResultCallback<Map<String, ?>> {

	private static final Logger trace = Logger
			.getLogger(IndexSessionCallback.class);
	private IndexDAO<IndexableFieldMap, Serializable> dao;

	public IndexSessionCallback(IndexDAO<IndexableFieldMap, Serializable> dao) {
		this.dao = dao;
	}

	@Override
	public void callback(List<Map<String, ?>> dataList) {
		if (dataList == null) {
			return;
		}

		// The array copy sits outside the try, so an element that is not an IndexableFieldMap
		// raises ArrayStoreException to the caller.
		IndexableFieldMap[] array = dataList.toArray(new IndexableFieldMap[0]);
		try {

			dao.create(array);
			dao.commit();
		} catch (Exception e) {
			trace.error(e.getLocalizedMessage(), e);
		}

	}

	@Override
	public void flush() {
		// Does nothing for indexes

	}

}
