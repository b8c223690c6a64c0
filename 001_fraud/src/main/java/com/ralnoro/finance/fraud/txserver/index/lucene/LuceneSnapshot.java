/*
 * Ties a schema directory to the LuceneIndex metadata of the indices in it, creating each entry on
 * first request so getLuceneIndex never returns null. setPrimary re-points the snapshot to the
 * default schema file, which changes getSchemaName.
 */
package com.ralnoro.finance.fraud.txserver.index.lucene;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LuceneSnapshot {
    private final Map<String, LuceneIndex> indices = new HashMap<String,LuceneIndex>();
    private File schema;
    public LuceneSnapshot(File schema) {
        this.schema = schema;
    }
    public LuceneIndex getLuceneIndex(String name) {
        LuceneIndex luceneIndex = indices.get(name);
        if (luceneIndex==null) {
            luceneIndex = new LuceneIndex(name, this);
            indices.put(name, luceneIndex);
        }
        return luceneIndex;
    }
    public File getSchema() {
        return schema;
    }
    public String getSchemaName() {
        return schema.getName();
    }
    void setPrimary(LuceneConfiguration config) {
        schema = config.getDefaultSchemaFile();
    }
    
}
