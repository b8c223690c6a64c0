/*
 * Holds the index server's settings, injected by Spring from properties, and answers policy
 * questions about which tables and fields are indexed, searchable, facetable or stored. Most list
 * settings come from comma-split properties. The field include and exclude lists are upper-cased
 * when they are injected, and the checks combine a "*" wildcard with special category tokens.
 * Schema directories are built from the index location and a schema prefix. Concrete subclasses
 * supply the factory methods that create readable and writable resources and DAOs;
 * ReadableIndexResource calls these to build its DAO.
 */
package com.ralnoro.finance.fraud.txserver.index;

import com.ralnoro.finance.fraud.analysis.connectors.ConnectorType;
import com.ralnoro.finance.fraud.txserver.plugins.IPlugin;
import com.ralnoro.finserv.common.model.domain.FieldType;
import com.ralnoro.finserv.common.model.domain.FieldTypeModel;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.stereotype.Component;

@Component
@Configuration
public abstract class IndexConfiguration {
	/**
	 * Token for the include or exclude index-field lists that matches every field whose FieldType
	 * reports rule-accessible. It is already upper-case, so it survives upCaseFields unchanged.
	 */
	private static final String RULE_ACCESSIBLE = "@RULEACCESSIBLE";
	public static final String WILDCARD = "*";
	
	/**
	 * These three tokens are honoured only in the exclusion list, and only by
	 * isCustomFieldIndexable. Each one removes the fields that the FieldTypeModel places in one
	 * category.
	 */
	private static final String IXX_ACCESSIBLE = "@IXXACCESSIBLE";
	private static final String VXX_ACCESSIABLE = "@VXXACCESSIBLE";
	private static final String OXX_ACCESSIABLE = "@OXXACCESSIBLE";

	protected enum StorageType {
		MEMORY, MEMORY_MAPPED, DISK_FILE
	};

	/**
	 * SpEL splits on commas without trimming, so any spaces around an entry stay part of the name
	 * and must match exactly. The same holds for every split list in this class.
	 */
	@Value("#{'${server.connector.types.txt}'.split(',')}")
	private List<String> connectorTypes;

	@Value("${index.fsync.txt}")
	private boolean fsync;

	@Value("${index.location.txt}")
	private String indexLocation;

	@Value("${index.dirname.txt}")
	private String indexDirName;

	@Value("${index.facet.dirname.txt}")
	private String facetDirName;

	@Value("${index.write.ram.size.mb.txt}")
	private double ramSizeMB;

	@Value("${index.store.type.txt}")
	private String storageType;

	@Value("${index.batch.size.txt}")
	private int batchSize;
	
	@Value("${index.enrich.batch.size.txt}")
	private int enrichmentBatchSize;

	@Value("${index.queue.size.txt}")
	private int queueSize;
	
	@Value("${index.table.rowsize.txt}")
	private int tableRowSize;
	
	@Value("${web.port.txt}")
	private int port;
	
	@Value("${web.ssl.txt}")
	private boolean ssl;
	
	@Value("${index.schema.prefix.txt}")
	private String schemaPrefix;

	/**
	 * These two lists are not field-injected. They are filled through the annotated setters below
	 * so that their entries are upper-cased.
	 */
	private List<String> includeIndexFields;
	private List<String> excludeIndexFields;

	@Value("#{'${index.facet.fields.inclusions.txt}'.split(',')}")
	private List<String> includeIndexFacetFields;

	@Value("#{'${index.facet.fields.exclusions.txt}'.split(',')}")
	private List<String> excludeIndexFacetFields;

	@Value("#{'${index.store.fields.txt}'.split(',')}")
	private List<String> indexStoreFields;
	
	@Value("#{'${index.prime.fields.txt}'.split(',')}")
	private List<String> primeFields;

	@Value("#{'${index.searchable.fields.inclusions.txt}'.split(',')}")
	private List<String> includeSearchableFields;

	@Value("#{'${index.searchable.fields.exclusions.txt}'.split(',')}")
	private List<String> excludeSearchableFields;

	@Value("#{'${index.tables.inclusions.txt}'.split(',')}")
	private List<String> includeIndexableTables;

	@Value("#{'${index.tables.exclusions.txt}'.split(',')}")
	private List<String> excludeIndexableTables;
	
	@Value("${index.merge.policy.maxMergeAtOnce.txt}")
	private int maxMergeAtOnce;
	
	@Value("${index.merge.policy.segmentsPerTier.txt}")
	private double segmentsPerTier;
	
	@Value("${index.merge.policy.maxMergedSegmentMB.txt}")
	private double maxMergedSegmentMB;
	
	@Value("${index.merge.policy.noCFSRatio.txt}")
	private double noCFSRatio;
	
	@Value("${index.debug.component.txt}")
	private String debug;
	
	@Value("${index.searchable.topn.txt}")
	private int searchableTopN;
	
	@Value("${index.facet.topn.txt}")
	private int facetTopN;

	/**
	 * Each comma-separated entry is converted to a double by Spring when the bean is built.
	 */
	@Value("#{'${index.score.ranges.txt}'.split(',')}")
	private double[] scoreRanges;
	
	@Value("${index.merge.scheduler.io_throttle.txt}")
	private boolean autoIOThrottle;
	
	@Value("${index.merge.scheduler.max_thread_count.txt}")
	private int maxThreadCount;
	
	@Value("${index.merge.scheduler.max_merge_count.txt}")
	private int maxMergeCount;
	
	@Value("${index.table.lookback.days.txt}")
	private int lookbackDays;

	private List<IPlugin> plugins;

	/**
	 * Volatile so that the one-way flip made by setStartedConnector on one thread is seen by
	 * readers on other threads. Nothing here resets it to false.
	 */
	private volatile boolean startedConnector = false; // set to true after
														// connector
														// initialization of
														// data.

	public void setStartedConnector() {
		startedConnector = true;
	}

	/**
	 * Consider returning false/fsync until after initial startup, to prevent
	 * thrashing and speed up loading ...
	 */
	public boolean isStartedConnector() {
		return startedConnector;
	}

	public boolean isFSync() {
		return fsync;
	}

	public String getSchemaPrefix() {
		return schemaPrefix;
	}

	public String getIndexDirName() {
		return indexDirName;
	}

	public String getFacetDirName() {
		return facetDirName;
	}

	public String getIndexLocation() {
		return indexLocation;
	}

	/**
	 * A null schema name falls back to the directory "0". For example, with location "/idx" and
	 * schema "S_0", the result is "/idx/S_0/" on a system whose separator is "/". The trailing
	 * separator is always appended.
	 */
	public String getPath(String schemaName) {
		if (schemaName == null)
			schemaName = String.valueOf(0);
		return getIndexLocation() + File.separator + schemaName + File.separator;
	}

	public double getRamSizeMB() {
		return ramSizeMB;
	}

	/**
	 * The name is parsed on every call, and the match is case-sensitive. Only MEMORY,
	 * MEMORY_MAPPED or DISK_FILE are accepted; any other value makes valueOf throw
	 * IllegalArgumentException.
	 */
	public StorageType getStorageType() {
		return StorageType.valueOf(storageType);
	}

	public int getQueueSize() {
		return queueSize;
	}

	public int getBatchSize() {
		return batchSize;
	}
	
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}
	
	public int getEnrichmentBatchSize() {
		return enrichmentBatchSize;
	}
	
	public void setEnrichmentBatchSize(int enrichmentBatchSize) {
		this.enrichmentBatchSize = enrichmentBatchSize;
	}
	
	public int getPort() {
		return port;
	}
	
	public boolean isSsl() {
		return ssl;
	}

	/**
	 * Builds a new upper-cased copy. Null or empty input yields an empty list, so the two
	 * index-field getters never return null once injection has run.
	 */
	private List<String> upCaseFields(List<String> fields) {
		List<String> ret = new ArrayList<String>();
		if (fields != null && !fields.isEmpty()) {
			for (String field : fields) {
				ret.add(field.toUpperCase());
			}
		}
		return ret;
	}

	/**
	 * Only these two lists are upper-cased. Because isIndexable compares names exactly, a field
	 * given in lower case never matches them by name. The facet, searchable and table lists keep
	 * the case written in the properties.
	 */
	@Value("#{'${index.fields.inclusions.txt}'.split(',')}")
	public void setIncludeIndexFields(List<String> indexableFields) {
		this.includeIndexFields = upCaseFields(indexableFields);
	}

	@Value("#{'${index.fields.exclusions.txt}'.split(',')}")
	public void setExcludeIndexFields(List<String> excludeIndexFields) {
		this.excludeIndexFields = upCaseFields(excludeIndexFields);
	}

	public List<String> getIncludeIndexFields() {
		return includeIndexFields;
	}

	public List<String> getExcludeIndexFields() {
		return this.excludeIndexFields;
	}

	public List<String> getIncludeIndexFacetFields() {
		return this.includeIndexFacetFields;
	}

	public List<String> getExcludeIndexFacetFields() {
		return excludeIndexFacetFields;
	}

	public List<String> getIncludeSearchableFields() {
		return includeSearchableFields;
	}

	public List<String> getExcludeSearchableFields() {
		return excludeSearchableFields;
	}

	public List<String> getIncludeIndexableTables() {
		return includeIndexableTables;
	}

	public List<String> getExcludeIndexableTables() {
		return excludeIndexableTables;
	}

	/**
	 * A negative setting means no limit and maps to Integer.MAX_VALUE; for example, -1 becomes
	 * 2147483647. Zero and positive values pass through unchanged.
	 */
	private int getTopN(int topN) {
		if (topN < 0)
			return Integer.MAX_VALUE;
		return topN;
	}

	public int getSearchableTopN() {
		return getTopN(this.searchableTopN);
	}

	public int getFacetTopN() {
		return getTopN(this.facetTopN);
	}

	public List<String> getConnectorTypes() {
		return this.connectorTypes;
	}

	public boolean isConnectorTypeEnabled(ConnectorType type) {
		boolean ret = false;
		// A "*" entry enables every connector type. Otherwise, the type's typeName must appear
		// exactly in the list.
		if (connectorTypes.contains(WILDCARD) || connectorTypes.contains(type.typeName())) {
			ret = true;
		}
		return ret;
	}
	
	/**
	 * An explicit inclusion wins even if the same name is excluded. Exclusions only take effect
	 * against a wildcard inclusion, and a null name is never accepted. Example: with inclusions
	 * [*] and exclusions [TMP], "TMP" gives false and "AMT" gives true. With inclusions [TMP] and
	 * exclusions [TMP], "TMP" gives true.
	 */
	protected boolean checkInclusionAndExclusion(String name, List<String> inclusions, List<String> exclusions) {
		boolean ret = false;
		if (name != null) {
			if (inclusions.contains(name)) {
				ret = true;
			}
			if (inclusions.contains(WILDCARD) && !exclusions.contains(name)) {
				ret = true;
			}
		}
		return ret;
	}

	public boolean isIndexableTable(String tableName) {
		boolean isIndexableTable = checkInclusionAndExclusion(tableName, getIncludeIndexableTables(), getExcludeIndexableTables());
		return isIndexableTable;
	}

	public boolean isSearchable(String fieldName) {
		boolean isSearchable = checkInclusionAndExclusion(fieldName, getIncludeSearchableFields(), getExcludeSearchableFields());
		return isSearchable;
	}
	
	/**
	 * Exclusions are checked first and always win. Each category token consults the model only
	 * when that token is present, because && short-circuits. Inclusions accept only an exact name
	 * or the wildcard; no category tokens apply to them.
	 */
	public boolean isCustomFieldIndexable(String fieldName, FieldType fieldType, FieldTypeModel model) {
		if (fieldName == null || fieldType == null) return false; 
		List<String> exclusions = getExcludeIndexFields();
		if (exclusions.contains(WILDCARD) || exclusions.contains(fieldName) || (exclusions.contains(IXX_ACCESSIBLE) && model.isInputClientField(fieldType)) || (exclusions.contains(VXX_ACCESSIABLE) && model.isUserField(fieldType)) || (exclusions.contains(OXX_ACCESSIABLE) && model.isOutputClientField(fieldType))) {
			return false;
		}
		List<String> inclusions = getIncludeIndexFields();
		if (inclusions.contains(IndexConfiguration.WILDCARD) || inclusions.contains(fieldName)) {
			return true;
		}
		return false;	
	}

	/**
	 * 
	 * @param fieldName - Name of field in question
	 * @param fieldType - Definition of field in question
	 */
	public boolean isIndexable(String fieldName, FieldType fieldType) {
		// Exclusions override inclusions, and @RULEACCESSIBLE works in both lists. Example: with
		// exclusions [@RULEACCESSIBLE] and inclusions [*], a rule-accessible field gives false and
		// every other non-excluded field gives true.
		if (fieldName == null || fieldType == null) return false; 
		boolean isRuleAccessible = fieldType.isRuleAccessible();
		List<String> exclusions = getExcludeIndexFields();
		if (exclusions.contains(WILDCARD) || exclusions.contains(fieldName) || (exclusions.contains(RULE_ACCESSIBLE) && isRuleAccessible) ) {
			return false;
		}
		List<String> inclusions = getIncludeIndexFields();
		if (inclusions.contains(IndexConfiguration.WILDCARD) || inclusions.contains(fieldName) || (inclusions.contains(RULE_ACCESSIBLE) && isRuleAccessible)) {
			return true;
		}
		return false;
	}

	public boolean isFacetable(String fieldName) {
		boolean isFacetable = checkInclusionAndExclusion(fieldName, getIncludeIndexFacetFields(), getExcludeIndexFacetFields());
		return isFacetable;
	}

	/**
	 * Uses an exact, case-sensitive match. A null store list means no field is stored.
	 */
	public boolean isStorable(String fieldName) {
		boolean isStorable = false;
		List<String> indexStoreFields = getIndexStoreFields();
		if (indexStoreFields != null && indexStoreFields.contains(fieldName)) {
			isStorable = true;
		}
		return isStorable;
	}

	public List<String> getIndexStoreFields() {
		return this.indexStoreFields;
	}
	
	public List<String> getPrimeFields() {
		return this.primeFields;
	}

	/**
	 * The default schema is the prefix followed by "0"; for example, prefix "IDX_" gives "IDX_0".
	 * The standby name prepends a dot, giving ".IDX_0".
	 */
	public String getDefaultSchemaName() {
		return getSchemaPrefix() + String.valueOf(0);
	}
	
	public String getStandbyDefaultSchemaName() {
		return new StringBuilder().append(".").append(getDefaultSchemaName()).toString();
	}

	/**
	 * 
	 * @param schemaName - name of the schema to return, if null will return 'default' location
	 */
	public File getSchemaFile(String schemaName) {
		// A null name is replaced by the default schema name, so getPath's "0" fallback is not
		// reached from here. The returned File only names the directory; constructing it creates
		// nothing on disk.
		if (schemaName == null) {
			schemaName = getDefaultSchemaName();
		}
		String path = getPath(schemaName);
		File schemaFile = new File(path);
		return schemaFile;
	}

	public File getDefaultSchemaFile() {
		String schemaName = getDefaultSchemaName();
		return getSchemaFile(schemaName);
	}

	public int getTableRowSize() {
		return tableRowSize;
	}

	public int getMaxMergeAtOnce() {
		return maxMergeAtOnce;
	}

	public double getSegmentsPerTier() {
		return segmentsPerTier;
	}

	public double getMaxMergedSegmentMB() {
		return maxMergedSegmentMB;
	}
	
	public double getNoCFSRatio() {
		return noCFSRatio;
	}
	
	public String getDebug() {
		return debug;
	}
	
	public boolean getAutoIOThrottle() {
		return autoIOThrottle;
	}
	
	public int getMaxThreadCount() {
		return maxThreadCount;
	}
	
	public int getMaxMergeCount() {
		return maxMergeCount;
	}

	/**
	 * Each entry must be a fully qualified class name with an accessible no-argument constructor.
	 * Loading or instantiation errors propagate and abort injection. The list is appended to, so a
	 * second call adds further instances rather than replacing the existing ones.
	 */
	@Value("#{'${plugins.txt}'.split(',')}")
	public void setPlugins(List<String> plugins) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		if (this.plugins == null) {
			this.plugins = new ArrayList<>();
		}
		for (String plugin : plugins) {
			@SuppressWarnings("unchecked")
			Class<IPlugin> clazz = (Class<IPlugin>) Class.forName(plugin);
			IPlugin pluginInstance = clazz.newInstance();
			this.plugins.add(pluginInstance);
		}
	}
	
	public List<IPlugin> getPlugins() {
		return this.plugins;
	}
	
	public double[] getScoreRanges() {
		return scoreRanges;
	}
	
	protected void setScoreRanges(double[] scoreRanges) {
		this.scoreRanges = scoreRanges;
	}
	
	public static String getRuleAccessible() {
		return RULE_ACCESSIBLE;
	}
	
	public static String getWildcard() {
		return WILDCARD;
	}

	public boolean isFsync() {
		return fsync;
	}

	public int getLookbackDays() {
		return lookbackDays;
	}

	/**
	 * The subclass decides the concrete storage. ReadableIndexResource.getIndexDAO passes itself
	 * to newReadOnlyIndexDAO.
	 */
	public abstract <V, PK extends Serializable> ReadableIndexResource<V,PK> newReadableResource(String schemaName, String name, Class<V> type);
	
	public abstract <V, PK extends Serializable> WritableIndexResource<V,PK> newWritableResource(String schemaName, String name, Class<V> type);
	
	public abstract <V, PK extends Serializable> WritableIndexDAO<V,PK> newReadWriteIndexDAO(WritableIndexResource<V,PK> resource, Class<V> type);
	
	public abstract <V, PK extends Serializable> ReadableIndexDAO<V,PK> newReadOnlyIndexDAO(ReadableIndexResource<V,PK> resource, Class<V> type);

	/**
	 * These are the facet (taxonomy) counterparts. The two newFacetTaxoIndexDAO overloads are
	 * chosen at compile time by the static type of the resource argument.
	 */
	public abstract <V, PK extends Serializable> FacetReadableIndexResource<V,PK> newTaxoReadableResource(String schemaName, String name, Class<V> type);
	
	public abstract <V, PK extends Serializable> FacetWritableIndexResource<V,PK> newTaxoWritableResource(String schemaName, String name, Class<V> type);
	
	public abstract <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetReadableIndexResource<V,PK> resource, Class<V> type);

	public abstract <V, PK extends Serializable> FacetIndexDAO newFacetTaxoIndexDAO(FacetWritableIndexResource<V,PK> resource, Class<V> type);

}
