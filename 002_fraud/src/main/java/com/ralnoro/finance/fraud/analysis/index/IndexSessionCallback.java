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

        // Create and commit failures are logged and not rethrown, so the caller is not told.
        IndexableMap[] array = dataList.toArray(new IndexableMap[0]);
        try {
            dao.create(array);
            dao.commit();
        } catch (Exception e) {
            trace.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Nothing is buffered, since every callback commits at once.
     */
    @Override
    public void flush() {
    }
}
