package com.ralnoro.finance.fraud.analysis.index;

import com.ralnoro.finance.fraud.analysis.components.AbstractResultCallback;
import com.ralnoro.finance.fraud.analysis.data.model.IndexableMap;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IndexSessionCallback extends AbstractResultCallback<IndexableMap> {
    private static final Logger trace = LogManager.getLogger(IndexSessionCallback.class);
    private IndexDAO<IndexableMap, Serializable> dao;
    private Exception failure;

    public IndexSessionCallback(IndexDAO<IndexableMap, Serializable> dao) {
        this.dao = dao;
    }

    @Override
    public void callback(IndexableMap data) {
        // A single item goes through the list path, so it is created and committed on its own.
        callback(Arrays.asList(new IndexableMap[]{data}));
    }

    @Override
    public void callback(List<IndexableMap> dataList) {
        if (dataList == null) {
            return;
        }

        // Create and commit failures are logged and kept; flush rethrows them, so the caller is told.
        IndexableMap[] array = dataList.toArray(new IndexableMap[0]);
        try {
            dao.create(array);
            dao.commit();
        } catch (Exception e) {
            trace.error(e.getLocalizedMessage(), e);
            failure = e;
        }
    }

    /**
     * Nothing is buffered, since every callback commits at once. A failed batch is rethrown here,
     * after the reader has handed over every batch, so no reader is left blocked.
     */
    @Override
    public void flush() {
        if (failure != null) {
            throw new IllegalStateException(failure.getLocalizedMessage(), failure);
        }
    }
}
