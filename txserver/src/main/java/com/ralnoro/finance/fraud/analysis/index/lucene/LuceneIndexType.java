/*
 * Owns the snapshot directories for the configured index location and resolves schema fields into
 * Lucene Field objects. At construction it makes sure the server data path exists, then loads one
 * LuceneSnapshot for each directory whose name starts with the schema prefix. Field conversion
 * looks up the registered SchemaField when none is passed in, maps it to a LuceneFieldType and
 * lets that type build the field. Snapshots can later be created, looked up by name (a null name
 * means the default schema) or swapped from standby to primary.
 */
package com.ralnoro.finance.fraud.analysis.index.lucene;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaRegistry;
import com.ralnoro.finance.fraud.analysis.index.IndexConfigAdapter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.inject.Inject;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.lucene.document.Field;

public class LuceneIndexType {

	private final static Logger trace = LogManager.getLogger(LuceneIndexType.class);

	/**
	 * Supplies the schema registry, the directory paths, the schema names and the facet type.
	 */
	private final GuidedRuleConfigAdapter config;

	/**
	 * A synchronized sorted map keyed by directory name, built once by the constructor.
	 */
	private final Map<String, LuceneSnapshot> snapshots;

	@Inject
	public LuceneIndexType(GuidedRuleConfigAdapter config) {
		this.config = config;
		// Must run before getSnapshots so that the data path exists when the index location is
		// scanned; the boolean result is ignored here.
		createIndexLocation();
		this.snapshots = getSnapshots(config);
	}

	private boolean createIndexLocation() {
		return IndexConfigAdapter.mkServerDataPath(config.getServerDataPath());
	}

	public Map<String, LuceneSnapshot> getSnapshots() {
		return snapshots;
	}

	private SchemaRegistry getRegistry() {
		return this.config.getRegistry();
	}

	public boolean isRegisteredField(String name) {
		return getRegistry().isRegisteredField(name);
	}

	public void registerFieldType(SchemaField field) {
		getRegistry().registerFieldType(field);
	}

	public SchemaField getRegisteredField(String name) {
		return getRegistry().getRegisteredField(name);
	}

	/**
	 * Reports the value's runtime class, so a null value would throw NullPointerException here
	 * rather than IllegalArgumentException.
	 */
	private void throwUnsupportedFieldType(Object value, String name) {
		throw new IllegalArgumentException(
				value.getClass() + " not supported for name " + name + " with value=" + value);
	}

	
	/**
	 * An unregistered name makes getLuceneFieldType throw IllegalArgumentException; a registered
	 * field with no matching LuceneFieldType ends in throwUnsupportedFieldType.
	 */
	public Field valueOf(String name, String value, SchemaField registeredField) {
		Field ret = null;
		if (registeredField == null) {
			registeredField = getRegisteredField(name);
		}
		LuceneFieldType type = getLuceneFieldType(name, registeredField);
		if (type != null) {
			ret = type.toField(value, registeredField);
		} else {
			throwUnsupportedFieldType(value, name);
		}
		return ret;
	}

	/**
	 * Produces a VARCHAR field only for fields registered as numbers, so a number can also be
	 * stored as text; for every other field it returns null and throws nothing.
	 */
	public Field stringValueOf(String name, Object value, SchemaField registeredField) {
		Field ret = null;
		if (registeredField == null) {
			registeredField = getRegisteredField(name);
		}
		LuceneFieldType type = getLuceneFieldType(name, registeredField);
		if (type != null) {
			if (registeredField.isNumber()) {
				ret = LuceneFieldType.VARCHAR.toField(value, registeredField);
			}
		}
		return ret;
	}
	
	public Field valueOf(String name, Object value, SchemaField registeredField) {
		Field ret = null;
		if (registeredField == null) {
			registeredField = getRegisteredField(name);
		}
		LuceneFieldType type = getLuceneFieldType(name, registeredField);
		if (type != null) {
			ret = type.toField(value, registeredField);
		} else {
			throwUnsupportedFieldType(value, name);
		}
		return ret;
	}

	/**
	 * Same resolution as valueOf, but the field is built as a facet field, using the facet type
	 * from the configuration.
	 */
	public Field facetValueOf(String name, Object value, SchemaField registeredField) {
		Field ret = null;
		if (registeredField == null) {
			registeredField = getRegisteredField(name);
		}
		LuceneFieldType type = getLuceneFieldType(name, registeredField);
		if (type != null) {
			ret = type.toFacetField(value, registeredField, config.getFacetType());
		} else {
			throwUnsupportedFieldType(value, name);
		}
		return ret;
	}

	/**
	 * The null check is repeated here because each public caller has already tried the registry,
	 * so a null at this point means the name is not registered.
	 */
	private LuceneFieldType getLuceneFieldType(String name, SchemaField registeredField) {
		LuceneFieldType ret = null;
		if (registeredField == null) {
			registeredField = getRegisteredField(name);
		}
		if (registeredField != null) {
			ret = LuceneFieldType.valueOf(registeredField);
		} else {
			throw new IllegalArgumentException("field name not supported/registered:" + name);
		}
		return ret;
	}

	/**
	 * An existing schema path is removed first, with the files it holds. The new snapshot replaces
	 * any entry under the same name.
	 */
	public LuceneSnapshot createSnapshot(String schemaName) throws IOException {
		// The configuration maps the schema name to its directory.
		File schemaFile = config.getSchemaFile(schemaName);
		if (schemaFile.exists()) {
			// forceDelete removes the directory and everything under it, so any data under the old
			// snapshot is lost.
			FileUtils.forceDelete(schemaFile);
		}
		schemaFile.mkdirs();
		LuceneSnapshot snapshot = new LuceneSnapshot(schemaFile);
		snapshots.put(schemaName, snapshot);
		return snapshot;
	}

	public LuceneSnapshot getSnapshot(String schemaName) {
		if (schemaName == null) {
			schemaName = this.config.getDefaultSchemaName();
		}
		return snapshots.get(schemaName);
	}

	/**
	 * Scans only the top level of the index location; entries are keyed by file name, so the map
	 * iterates in name order. If the location is missing or cannot be listed, listFiles returns
	 * null and the result is an empty map.
	 */
	public Map<String, LuceneSnapshot> getSnapshots(GuidedRuleConfigAdapter config) {
		String schemaPrefix = config.getSchemaPrefix();
		String indexLocation = config.getIndexLocation();
		File idxDirs = new File(indexLocation);
		TreeMap<String, LuceneSnapshot> map = new TreeMap<String, LuceneSnapshot>();
		File[] listFiles = idxDirs.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(schemaPrefix);
			}
		});
		if (listFiles != null && listFiles.length != 0) {
			for (File file : listFiles) {
				LuceneSnapshot snapshot = new LuceneSnapshot(file);
				map.put(file.getName(), snapshot);
			}
		}
		// The wrapper synchronizes each single call; a sequence of calls, as in replaceSnapshot,
		// must hold the map's lock explicitly.
		return Collections.synchronizedSortedMap(map);
	}

	public int registeredFieldCounts() {
		return getRegistry().registeredFieldCounts();
	}

	public void exportRegisteredFieldTypes(Writer out) throws IOException {
		getRegistry().exportRegisteredFieldTypes(out);
	}

	/**
	 * Holding the map's own lock makes the remove and put one step for other users of the
	 * synchronized map. The standby snapshot is re-pointed at the default schema directory and
	 * stored under the primary name, replacing the old primary entry.
	 */
	public void replaceSnapshot(String standbyDefaultSchemaName, String primaryDefaultSchemaName) {
		synchronized (snapshots) {
			LuceneSnapshot standby = this.snapshots.remove(standbyDefaultSchemaName);
			standby.setPrimary(this.config);
			this.snapshots.put(primaryDefaultSchemaName, standby);
		}
	}

	public Set<String> getRegisteredFieldNames(boolean uppercase) {
		return getRegistry().getRegisteredFieldNames(uppercase);
	}

}
