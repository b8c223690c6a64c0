/*
 * Groups the LuceneIndex objects of one schema directory and creates each one on its first lookup
 * with this snapshot as parent. The plain HashMap is not synchronized. setPrimary re-points the
 * snapshot at the default schema directory, which also changes its reported schema name.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class LuceneSnapshot {

	private final Map<String, LuceneIndex> indices;

	private File schema;

	public LuceneSnapshot(File schema) {
		this.indices = new HashMap<String, LuceneIndex>();
		this.schema = schema;
	}

	/**
	 * Never returns null: an unknown name creates and stores a new index whose counters are all
	 * -1.
	 */
	public LuceneIndex getLuceneIndex(String name) {
		LuceneIndex luceneIndex = indices.get(name);
		if (luceneIndex == null) {
			luceneIndex = new LuceneIndex(name, this);
			indices.put(name, luceneIndex);
		}
		return luceneIndex;
	}

	public File getSchema() {
		return schema;
	}

	public String getSchemaName() {
		// The schema name is simply the directory's last path element.
		return schema.getName();
	}

	void setPrimary(GuidedRuleConfigAdapter config) {
		this.schema = config.getDefaultSchemaFile();
	}

}
