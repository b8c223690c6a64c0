/*
 * Holds the server's settings as a tree of mutable beans with defaults: every section and
 * sub-section object is created in its field initializer, so a getter returns a usable object
 * until a setter replaces it. Most members are plain getters and setters. The few derived values
 * are computed on each call from the current fields: the number of time-series buckets to keep,
 * the flat settings and mappings keys of an index template, endpoints parsed from a host:port
 * list, and the node properties of an embedded Elasticsearch server. The list helper turns comma
 * or blank separated text into the field lists, whose include defaults are a single * entry.
 */
package com.ralnoro.finance.fraud.analysis.configuration;

import com.ralnoro.finance.fraud.analysis.components.IConfigurable;
import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.index.lucene.LuceneFacetField;
import com.ralnoro.finserv.common.model.domain.rules.RuntimeRule;

import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import javax.net.ssl.SSLContext;

import org.joda.time.Instant;
import org.joda.time.Period;
import org.springframework.http.HttpHeaders;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * The whole configuration of the Transaction Analysis Server. One instance is built by the Spring
 * context (txserver-spring-config.xml); each section is also registered as a bean of its own type
 * so that the config adapters can be injected with it.
 */
public class ApplicationConfig {

	/**
	 * The pipeline sections share PipelineSection's defaults, so explore, model score and rule
	 * metric all start disabled.
	 */
	private ExploreConfiguration explore = new ExploreConfiguration();
	private ModelScoreConfiguration modelScore = new ModelScoreConfiguration();
	private RuleMetricConfiguration ruleMetric = new RuleMetricConfiguration();
	private GuidedRuleConfiguration guidedRule = new GuidedRuleConfiguration();
	/**
	 * Starts disabled, like the pipelines.
	 */
	private LocalElasticConfiguration localElastic = new LocalElasticConfiguration();
	private RestServerPortConfiguration restServer = new RestServerPortConfiguration();
	private RealtimeServerPortConfiguration realtimeServer = new RealtimeServerPortConfiguration();
	private PortSection webServer = new PortSection();

	public ExploreConfiguration getExplore() { return explore; }
	public void setExplore(ExploreConfiguration explore) { this.explore = explore; }
	public ModelScoreConfiguration getModelScore() { return modelScore; }
	public void setModelScore(ModelScoreConfiguration modelScore) { this.modelScore = modelScore; }
	public RuleMetricConfiguration getRuleMetric() { return ruleMetric; }
	public void setRuleMetric(RuleMetricConfiguration ruleMetric) { this.ruleMetric = ruleMetric; }
	public GuidedRuleConfiguration getGuidedRule() { return guidedRule; }
	public void setGuidedRule(GuidedRuleConfiguration guidedRule) { this.guidedRule = guidedRule; }
	public LocalElasticConfiguration getLocalElastic() { return localElastic; }
	public void setLocalElastic(LocalElasticConfiguration localElastic) { this.localElastic = localElastic; }
	public RestServerPortConfiguration getRestServer() { return restServer; }
	public void setRestServer(RestServerPortConfiguration restServer) { this.restServer = restServer; }
	public RealtimeServerPortConfiguration getRealtimeServer() { return realtimeServer; }
	public void setRealtimeServer(RealtimeServerPortConfiguration realtimeServer) { this.realtimeServer = realtimeServer; }
	/** Port of the REST controllers (Spring DispatcherServlet in Jetty); 0 leaves them off. */
	public PortSection getWebServer() { return webServer; }
	public void setWebServer(PortSection webServer) { this.webServer = webServer; }

	/**
	 * Splits on runs of commas and whitespace, so "a, b  c" gives [a, b, c]; a leading separator
	 * makes an empty first piece, which is dropped, and null gives an empty list. Each call
	 * returns a new mutable list, so the defaults below are never shared between instances.
	 */
	private static List<String> list(String csv) {
		List<String> ret = new ArrayList<>();
		if (csv != null) {
			for (String s : csv.split("[,\\s]+")) {
				if (!s.isEmpty()) {
					ret.add(s);
				}
			}
		}
		return ret;
	}

	/** Which TDR tables a pipeline reads and how many rows at a time. */
	public static class TablesConfig {
		/**
		 * A single * entry by default; the exclude list starts empty.
		 */
		private List<String> includeDbTables = list("*");
		private List<String> excludeDbTables = new ArrayList<>();
		/**
		 * Rows per read default to 10000; extractWithSingleQuery starts false.
		 */
		private int tableRowSize = 10000;
		private boolean extractWithSingleQuery = false;

		public List<String> getIncludeDbTables() { return includeDbTables; }
		public void setIncludeDbTables(List<String> includeDbTables) { this.includeDbTables = includeDbTables; }
		public List<String> getExcludeDbTables() { return excludeDbTables; }
		public void setExcludeDbTables(List<String> excludeDbTables) { this.excludeDbTables = excludeDbTables; }
		public int getTableRowSize() { return tableRowSize; }
		public void setTableRowSize(int tableRowSize) { this.tableRowSize = tableRowSize; }
		public boolean isExtractWithSingleQuery() { return extractWithSingleQuery; }
		public void setExtractWithSingleQuery(boolean b) { this.extractWithSingleQuery = b; }
	}

	/** Queue and batch sizes of an indexing pipeline. */
	public static class PipelineConfig {
		/**
		 * Pipeline defaults: a queue of 1000, batches of 500, enrich batches of 500 on two
		 * threads.
		 */
		private int queueSize = 1000;
		private int batchSize = 500;
		private int enrichBatchSize = 500;
		private int enrichThreadSize = 2;
		private long indexCloseQuiescentTime = 60000L;

		public int getQueueSize() { return queueSize; }
		public void setQueueSize(int queueSize) { this.queueSize = queueSize; }
		public int getBatchSize() { return batchSize; }
		public void setBatchSize(int batchSize) { this.batchSize = batchSize; }
		public int getEnrichBatchSize() { return enrichBatchSize; }
		public void setEnrichBatchSize(int enrichBatchSize) { this.enrichBatchSize = enrichBatchSize; }
		public int getEnrichThreadSize() { return enrichThreadSize; }
		public void setEnrichThreadSize(int enrichThreadSize) { this.enrichThreadSize = enrichThreadSize; }
		public long getIndexCloseQuiescentTime() { return indexCloseQuiescentTime; }
		public void setIndexCloseQuiescentTime(long t) { this.indexCloseQuiescentTime = t; }
	}

	/** ISO-8601 periods of the time-series indices. */
	public static class TimeseriesConfig {
		private boolean purge = false;
		/**
		 * The periods are kept as text and parsed by Joda Period.parse on every call of the
		 * matching AsPeriod getter, so a malformed value fails there and not when it is set.
		 */
		private String isoPeriod = "P1D";
		private String lookbackIsoPeriod = "P30D";
		private String retentionIsoPeriod = "P90D";
		// Number of isoPeriod indices (buckets) the rule metrics keep (RuleRollupCounts, RuleIndexModel):
		// unless set, as many as the retention period holds (P90D of P1D: 90)
		private Integer minimumToRetain;

		public boolean isPurge() { return purge; }
		public void setPurge(boolean purge) { this.purge = purge; }
		public String getIsoPeriod() { return isoPeriod; }
		public void setIsoPeriod(String isoPeriod) { this.isoPeriod = isoPeriod; }
		/**
		 * JsonIgnore keeps the parsed forms out of the JSON view; only the text is serialized.
		 */
		@JsonIgnore
		public Period getIsoPeriodAsPeriod() { return Period.parse(isoPeriod); }
		public String getLookbackIsoPeriod() { return lookbackIsoPeriod; }
		public void setLookbackIsoPeriod(String p) { this.lookbackIsoPeriod = p; }
		@JsonIgnore
		public Period getLookbackIsoPeriodAsPeriod() { return Period.parse(lookbackIsoPeriod); }
		public String getRetentionIsoPeriod() { return retentionIsoPeriod; }
		public void setRetentionIsoPeriod(String p) { this.retentionIsoPeriod = p; }
		@JsonIgnore
		public Period getRetentionIsoPeriodAsPeriod() { return Period.parse(retentionIsoPeriod); }
		/**
		 * An explicit value wins; otherwise both periods are turned into durations from the
		 * current instant and the retention is divided by the bucket with integer division.
		 */
		public int getMinimumToRetain() {
			if (minimumToRetain != null) {
				return minimumToRetain;
			}
			// Anchoring at now matters for month or year periods, whose length depends on the
			// date: P3M over P1D gives 92 from the first of November and 89 from the first of
			// February in a common year. Joda's Instant is in UTC, so a day here is always 24
			// hours.
			Instant now = Instant.now();
			// Truncates: P90D over P7D is 90/7 = 12.86, returned as 12.
			return (int) (getRetentionIsoPeriodAsPeriod().toDurationFrom(now).getMillis() / getIsoPeriodAsPeriod().toDurationFrom(now).getMillis());
		}
		/**
		 * Once set, the derived count above is no longer used.
		 */
		public void setMinimumToRetain(int minimumToRetain) { this.minimumToRetain = minimumToRetain; }
	}

	/** Which fields an Elasticsearch index takes. */
	public static class EsIndexConfig {
		private List<String> indexFields = list("*");
		private List<String> storedFields = list("*");
		private List<String> facetFields = list("*");
		private List<String> blockedIndexFields = new ArrayList<>();
		private List<String> blockedFacetFields = new ArrayList<>();
		private String indexPrefix = "explore";
		private String type = "_doc";

		public List<String> getIndexFields() { return indexFields; }
		public void setIndexFields(List<String> indexFields) { this.indexFields = indexFields; }
		public List<String> getStoredFields() { return storedFields; }
		public void setStoredFields(List<String> storedFields) { this.storedFields = storedFields; }
		public List<String> getFacetFields() { return facetFields; }
		public void setFacetFields(List<String> facetFields) { this.facetFields = facetFields; }
		public List<String> getBlockedIndexFields() { return blockedIndexFields; }
		public void setBlockedIndexFields(List<String> blockedIndexFields) { this.blockedIndexFields = blockedIndexFields; }
		public List<String> getBlockedFacetFields() { return blockedFacetFields; }
		public void setBlockedFacetFields(List<String> blockedFacetFields) { this.blockedFacetFields = blockedFacetFields; }
		public String getIndexPrefix() { return indexPrefix; }
		public void setIndexPrefix(String indexPrefix) { this.indexPrefix = indexPrefix; }
		public String getType() { return type; }
		public void setType(String type) { this.type = type; }
	}

	/** Settings of the Elasticsearch bulk processor. */
	public static class BulkIndexProcessorConfig {
		/**
		 * Defaults: 1000 actions, one concurrent request and a flush interval of 5 seconds.
		 */
		private int bulkActions = 1000;
		/**
		 * 5 * 1024 * 1024 = 5242880, the product taken in long because of 5L.
		 */
		private long bulkSize = 5L * 1024 * 1024;
		private int concurrentRequests = 1;
		private long flushIntervalInSecs = 5;

		public int getBulkActions() { return bulkActions; }
		public void setBulkActions(int bulkActions) { this.bulkActions = bulkActions; }
		public long getBulkSize() { return bulkSize; }
		public void setBulkSize(long bulkSize) { this.bulkSize = bulkSize; }
		public int getConcurrentRequests() { return concurrentRequests; }
		public void setConcurrentRequests(int c) { this.concurrentRequests = c; }
		public long getFlushIntervalInSecs() { return flushIntervalInSecs; }
		public void setFlushIntervalInSecs(long s) { this.flushIntervalInSecs = s; }
	}

	/**
	 * Index template of a time-series index. Settings and mappings are flat keys under
	 * <tt>settings.</tt> and <tt>mappings.</tt>.
	 */
	public static class TemplateConfig {
		private String name = "explore";
		private String indexPattern = "explore-*";
		/**
		 * Insertion-ordered, so the produced keys come out in the order the settings were put.
		 */
		private Map<String, String> settings = new LinkedHashMap<>();

		/**
		 * The three defaults live in this map; setSettings replaces the whole map, so a
		 * replacement must carry them again to keep them.
		 */
		public TemplateConfig() {
			settings.put("number_of_shards", "1");
			settings.put("number_of_replicas", "0");
			// the rule-metric search asks for every hit of a window in one page
			settings.put("max_result_window", String.valueOf(Integer.MAX_VALUE));
		}

		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public String getIndexPattern() { return indexPattern; }
		public void setIndexPattern(String indexPattern) { this.indexPattern = indexPattern; }
		public void setSettings(Map<String, String> settings) { this.settings = settings; }

		/**
		 * Copies each setting under a settings. prefix, so number_of_shards=1 becomes
		 * settings.number_of_shards=1; the map is new on each call.
		 */
		public Map<String, String> getSettingsProperties() {
			Map<String, String> ret = new LinkedHashMap<>();
			for (Map.Entry<String, String> e : settings.entrySet()) {
				ret.put("settings." + e.getKey(), e.getValue());
			}
			return ret;
		}

		/**
		 * The table name, one property per schema field (type from its Java class) and one long per
		 * rule metric.
		 */
		public Map<String, String> getMappingProperties(Map<String, SchemaField> fields, RuntimeRule.RuleMetricType[] metricTypes) {
			// Keys are flat paths: a Double field AMOUNT becomes
			// mappings.properties.AMOUNT.type=double. Later puts overwrite earlier ones, so a
			// schema field called DBTABLE replaces the keyword entry and a metric named like a
			// field turns that field into long.
			Map<String, String> ret = new LinkedHashMap<>();
			ret.put("mappings.dynamic", "true");
			// every document names the table it comes from
			ret.put("mappings.properties.DBTABLE.type", "keyword");
			// Null fields or null metric types add nothing; the dynamic and DBTABLE entries are
			// always present.
			if (fields != null) {
				for (Map.Entry<String, SchemaField> e : fields.entrySet()) {
					// The SchemaField.ANY key gets no mapping of its own.
					if (SchemaField.ANY.equals(e.getKey())) {
						continue;
					}
					ret.put("mappings.properties." + e.getKey() + ".type", esType(e.getValue().getTypeClass()));
				}
			}
			if (metricTypes != null) {
				for (RuntimeRule.RuleMetricType t : metricTypes) {
					// Each metric type is mapped as long under its enum constant name.
					ret.put("mappings.properties." + t.name() + ".type", "long");
				}
			}
			return ret;
		}

		/**
		 * Order matters: the integral wrappers are checked before Number, so Integer, Long and
		 * Short map to long and every other Number, such as Double, Float, Byte or BigDecimal, to
		 * double. Date subclasses such as java.sql.Timestamp map to date; null and all other
		 * classes, String among them, fall back to keyword.
		 */
		private static String esType(Class<?> c) {
			if (c == null) {
				return "keyword";
			}
			if (Integer.class.isAssignableFrom(c) || Long.class.isAssignableFrom(c) || Short.class.isAssignableFrom(c)) {
				return "long";
			}
			if (Number.class.isAssignableFrom(c)) {
				return "double";
			}
			if (Date.class.isAssignableFrom(c)) {
				return "date";
			}
			if (Boolean.class.isAssignableFrom(c)) {
				return "boolean";
			}
			return "keyword";
		}
	}

	/** Elasticsearch client side of a pipeline. */
	public static class ElasticsearchConfig {
		/**
		 * Each pipeline's Elasticsearch part starts with cluster name fmcore and its own client,
		 * index, bulk and template objects.
		 */
		private String clusterName = "fmcore";
		private DefaultClientConfiguration rest = new DefaultClientConfiguration();
		private EsIndexConfig index = new EsIndexConfig();
		private BulkIndexProcessorConfig bulkProcessor = new BulkIndexProcessorConfig();
		private TemplateConfig templates = new TemplateConfig();

		public String getClusterName() { return clusterName; }
		public void setClusterName(String clusterName) { this.clusterName = clusterName; }
		public DefaultClientConfiguration getRest() { return rest; }
		public void setRest(DefaultClientConfiguration rest) { this.rest = rest; }
		public EsIndexConfig getIndex() { return index; }
		public void setIndex(EsIndexConfig index) { this.index = index; }
		public BulkIndexProcessorConfig getBulkProcessor() { return bulkProcessor; }
		public void setBulkProcessor(BulkIndexProcessorConfig b) { this.bulkProcessor = b; }
		public TemplateConfig getTemplates() { return templates; }
		public void setTemplates(TemplateConfig templates) { this.templates = templates; }
	}

	/** SSL part of a client configuration. */
	public static class SslConfig {
		private boolean enabled;
		/**
		 * Starts empty and is left out of JSON; a context is present only if one is set in code.
		 */
		private Optional<SSLContext> sslContext = Optional.empty();

		public boolean isEnabled() { return enabled; }
		public void setEnabled(boolean enabled) { this.enabled = enabled; }
		@JsonIgnore
		public Optional<SSLContext> getSslContext() { return sslContext; }
		public void setSslContext(Optional<SSLContext> sslContext) { this.sslContext = sslContext; }
	}

	/**
	 * Client configuration set from properties: a list of host:port endpoints, the first being the
	 * default one.
	 */
	public static class DefaultClientConfiguration implements ClientConfiguration {
		private List<InetSocketAddress> endpoints = new ArrayList<>();
		private HttpHeaders defaultHeaders = new HttpHeaders();
		/**
		 * Final with no setter; the SSL flag and context are changed through getSsl().
		 */
		private final SslConfig ssl = new SslConfig();
		/**
		 * Timeouts are java.time Durations, 10 s to connect and 30 s on the socket, kept out of
		 * JSON.
		 */
		private Duration connectTimeout = Duration.ofSeconds(10);
		private Duration socketTimeout = Duration.ofSeconds(30);
		private int socketBufferSize = 8192;

		@Override
		@JsonIgnore
		public List<InetSocketAddress> getEndpoints() { return endpoints; }
		public void setEndpoints(List<InetSocketAddress> endpoints) { this.endpoints = endpoints; }

		/** Comma separated host:port list. */
		public void setUris(String csv) {
			List<InetSocketAddress> ret = new ArrayList<>();
			for (String s : list(csv)) {
				// Removes the scheme text wherever it appears in the entry.
				s = s.replace("http://", "").replace("https://", "");
				int c = s.lastIndexOf(':');
				ret.add(InetSocketAddress.createUnresolved(s.substring(0, c), Integer.parseInt(s.substring(c + 1))));
			}
			// The old list is replaced, not added to; null or blank input leaves no endpoints.
			this.endpoints = ret;
		}

		@Override
		@JsonIgnore
		public HttpHeaders getDefaultHeaders() { return defaultHeaders; }
		public void setDefaultHeaders(HttpHeaders defaultHeaders) { this.defaultHeaders = defaultHeaders; }
		/**
		 * useSsl reads the flag of the nested SslConfig.
		 */
		@Override
		public boolean useSsl() { return ssl.isEnabled(); }
		public SslConfig getSsl() { return ssl; }
		@Override
		@JsonIgnore
		public Optional<SSLContext> getSslContext() { return ssl.getSslContext(); }
		@Override
		@JsonIgnore
		public Duration getConnectTimeout() { return connectTimeout; }
		public void setConnectTimeout(Duration connectTimeout) { this.connectTimeout = connectTimeout; }
		@Override
		@JsonIgnore
		public Duration getSocketTimeout() { return socketTimeout; }
		public void setSocketTimeout(Duration socketTimeout) { this.socketTimeout = socketTimeout; }
		@Override
		public int getSocketBufferSize() { return socketBufferSize; }
		public void setSocketBufferSize(int socketBufferSize) { this.socketBufferSize = socketBufferSize; }

		public String getDefaultHost() {
			// For an unresolved address getHostString returns the host text as it was given.
			return endpoints.isEmpty() ? "127.0.0.1" : endpoints.get(0).getHostString();
		}

		public int getDefaultPort() {
			return endpoints.isEmpty() ? 0 : endpoints.get(0).getPort();
		}

		public String getDefaultHostAndPort() {
			return getDefaultHost() + ":" + getDefaultPort();
		}

		/** Makes 127.0.0.1:port the default endpoint (the port a local node was given). */
		public void setLocalEndpoint(int port) {
			List<InetSocketAddress> ret = new ArrayList<>(endpoints);
			InetSocketAddress local = InetSocketAddress.createUnresolved(getDefaultHost(), port);
			if (ret.isEmpty()) {
				ret.add(local);
			} else {
				ret.set(0, local);
			}
			this.endpoints = ret;
		}
	}

	/** Common part of the indexing pipelines (explore, model score, rule metric). */
	public static class PipelineSection implements IConfigurable {
		/**
		 * Pipelines start disabled and use the relative path data.
		 */
		private boolean isEnabled = false;
		private String serverDataPath = "data";
		/**
		 * Each section gets its own sub-objects, so changing one pipeline's tables does not touch
		 * another's.
		 */
		private TablesConfig tables = new TablesConfig();
		private PipelineConfig pipeline = new PipelineConfig();
		private TimeseriesConfig timeseries = new TimeseriesConfig();
		private ElasticsearchConfig elasticsearch = new ElasticsearchConfig();
		/**
		 * No default; getCheckpointFile needs it set, since new File(null) throws
		 * NullPointerException.
		 */
		private String checkpointPath;

		/**
		 * getIsEnabled and setIsEnabled make the bean property isEnabled, not enabled.
		 */
		public boolean getIsEnabled() { return isEnabled; }
		public void setIsEnabled(boolean isEnabled) { this.isEnabled = isEnabled; }
		public String getServerDataPath() { return serverDataPath; }
		public void setServerDataPath(String serverDataPath) { this.serverDataPath = serverDataPath; }
		public TablesConfig getTables() { return tables; }
		public void setTables(TablesConfig tables) { this.tables = tables; }
		public PipelineConfig getPipeline() { return pipeline; }
		public void setPipeline(PipelineConfig pipeline) { this.pipeline = pipeline; }
		public TimeseriesConfig getTimeseries() { return timeseries; }
		public void setTimeseries(TimeseriesConfig timeseries) { this.timeseries = timeseries; }
		public ElasticsearchConfig getElasticsearch() { return elasticsearch; }
		public void setElasticsearch(ElasticsearchConfig elasticsearch) { this.elasticsearch = elasticsearch; }
		public String getCheckpointPath() { return checkpointPath; }
		public void setCheckpointPath(String checkpointPath) { this.checkpointPath = checkpointPath; }
		/**
		 * Derived from checkpointPath on each call and kept out of JSON.
		 */
		@JsonIgnore
		public File getCheckpointFile() { return new File(checkpointPath); }
	}

	/** Explore: TDR transactions into a time-series index of an Elasticsearch cluster. */
	public static class ExploreConfiguration extends PipelineSection {
	}

	/** Model scores and features (FGA) into the embedded node. */
	public static class ModelScoreConfiguration extends PipelineSection {
	}

	/** Rule metrics from the RTM stream into the embedded node. */
	public static class RuleMetricConfiguration extends PipelineSection {
		private List<String> debugRuleIds = new ArrayList<>();
		private boolean accumulatorsByTimestampNow = false;

		public List<String> getDebugRuleIds() { return debugRuleIds; }
		public void setDebugRuleIds(List<String> debugRuleIds) { this.debugRuleIds = debugRuleIds; }
		public boolean isAccumulatorsByTimestampNow() { return accumulatorsByTimestampNow; }
		public void setAccumulatorsByTimestampNow(boolean b) { this.accumulatorsByTimestampNow = b; }
	}

	/** Fields of a Lucene index. */
	public static class LuceneIndexConfig {
		/**
		 * Include lists start as a single *, the non-lists and the prime fields empty.
		 */
		private List<String> indexFields = list("*");
		private List<String> nonIndexFields = new ArrayList<>();
		private List<String> facetFields = list("*");
		private List<String> nonFacetFields = new ArrayList<>();
		private List<String> storedFields = list("*");
		private List<String> primeFields = new ArrayList<>();

		public List<String> getIndexFields() { return indexFields; }
		public void setIndexFields(List<String> indexFields) { this.indexFields = indexFields; }
		public List<String> getNonIndexFields() { return nonIndexFields; }
		public void setNonIndexFields(List<String> nonIndexFields) { this.nonIndexFields = nonIndexFields; }
		public List<String> getFacetFields() { return facetFields; }
		public void setFacetFields(List<String> facetFields) { this.facetFields = facetFields; }
		public List<String> getNonFacetFields() { return nonFacetFields; }
		public void setNonFacetFields(List<String> nonFacetFields) { this.nonFacetFields = nonFacetFields; }
		public List<String> getStoredFields() { return storedFields; }
		public void setStoredFields(List<String> storedFields) { this.storedFields = storedFields; }
		public List<String> getPrimeFields() { return primeFields; }
		public void setPrimeFields(List<String> primeFields) { this.primeFields = primeFields; }
	}

	/** Lucene storage and writer settings of the guided-rule indexes. */
	public static class LuceneConfiguration {
		private String analyzer = "KeywordAnalyzer";
		private String debugComponent = "";
		private String indexDir = "index";
		private String facetDir = "facet";
		private LuceneFacetField.FacetType facetType = LuceneFacetField.FacetType.TAXO_FACET_FIELD;
		private String storageType = "DISK_FILE";
		/**
		 * Faceting starts on with TAXO_FACET_FIELD, fsync off and a 16 MB buffer.
		 */
		private boolean canFacet = true;
		private boolean fsync = false;
		private double ramSizeMB = 16;
		private LuceneIndexConfig index = new LuceneIndexConfig();
		private int mergePolicyMaxMergeAtOnce = 10;
		/**
		 * 5 * 1024 = 5120 MB.
		 */
		private double mergePolicyMaxMergedSegmentMB = 5 * 1024;
		private double mergePolicyNoCfsRatio = 0.1;
		private double mergePolicySegmentsPerTier = 10;
		/**
		 * Merge scheduler defaults: at most 6 merges on 1 thread, with IO throttling on.
		 */
		private int mergeSchedularMaxMergeCount = 6;
		private int mergeSchedularMaxThreadCount = 1;
		private boolean mergeSchedularIoThrottle = true;

		public String getAnalyzer() { return analyzer; }
		public void setAnalyzer(String analyzer) { this.analyzer = analyzer; }
		public String getDebugComponent() { return debugComponent; }
		public void setDebugComponent(String debugComponent) { this.debugComponent = debugComponent; }
		public String getIndexDir() { return indexDir; }
		public void setIndexDir(String indexDir) { this.indexDir = indexDir; }
		public String getFacetDir() { return facetDir; }
		public void setFacetDir(String facetDir) { this.facetDir = facetDir; }
		public LuceneFacetField.FacetType getFacetType() { return facetType; }
		public void setFacetType(LuceneFacetField.FacetType facetType) { this.facetType = facetType; }
		public String getStorageType() { return storageType; }
		public void setStorageType(String storageType) { this.storageType = storageType; }
		public boolean isCanFacet() { return canFacet; }
		public void setCanFacet(boolean canFacet) { this.canFacet = canFacet; }
		public boolean isFsync() { return fsync; }
		public void setFsync(boolean fsync) { this.fsync = fsync; }
		public double getRamSizeMB() { return ramSizeMB; }
		public void setRamSizeMB(double ramSizeMB) { this.ramSizeMB = ramSizeMB; }
		public LuceneIndexConfig getIndex() { return index; }
		public void setIndex(LuceneIndexConfig index) { this.index = index; }
		public int getMergePolicyMaxMergeAtOnce() { return mergePolicyMaxMergeAtOnce; }
		public void setMergePolicyMaxMergeAtOnce(int v) { this.mergePolicyMaxMergeAtOnce = v; }
		public double getMergePolicyMaxMergedSegmentMB() { return mergePolicyMaxMergedSegmentMB; }
		public void setMergePolicyMaxMergedSegmentMB(double v) { this.mergePolicyMaxMergedSegmentMB = v; }
		public double getMergePolicyNoCfsRatio() { return mergePolicyNoCfsRatio; }
		public void setMergePolicyNoCfsRatio(double v) { this.mergePolicyNoCfsRatio = v; }
		public double getMergePolicySegmentsPerTier() { return mergePolicySegmentsPerTier; }
		public void setMergePolicySegmentsPerTier(double v) { this.mergePolicySegmentsPerTier = v; }
		public int getMergeSchedularMaxMergeCount() { return mergeSchedularMaxMergeCount; }
		public void setMergeSchedularMaxMergeCount(int v) { this.mergeSchedularMaxMergeCount = v; }
		public int getMergeSchedularMaxThreadCount() { return mergeSchedularMaxThreadCount; }
		public void setMergeSchedularMaxThreadCount(int v) { this.mergeSchedularMaxThreadCount = v; }
		public boolean isMergeSchedularIoThrottle() { return mergeSchedularIoThrottle; }
		public void setMergeSchedularIoThrottle(boolean v) { this.mergeSchedularIoThrottle = v; }
	}

	/** Guided rules: Lucene taxonomy indexes of the TDR tables (schema TASDB_0). */
	public static class GuidedRuleConfiguration implements IConfigurable {
		/**
		 * Unlike the pipelines, this section starts enabled.
		 */
		private boolean isEnabled = true;
		private String serverDataPath = "data";
		private String schemaPrefix = "TASDB_";
		/**
		 * 3650 days, about ten years.
		 */
		private int lookbackDays = 3650;
		/**
		 * Six bounds from 0 to 1000 in steps of 200; the getter returns this array itself, so a
		 * caller that writes into it changes the configuration.
		 */
		private double[] scoreRanges = new double[] {0, 200, 400, 600, 800, 1000};
		private int searchableTopN = 100;
		/**
		 * Its own TablesConfig and PipelineConfig, separate from the pipelines' ones.
		 */
		private TablesConfig tables = new TablesConfig();
		private PipelineConfig pipeline = new PipelineConfig();
		private LuceneConfiguration lucene = new LuceneConfiguration();

		public boolean getIsEnabled() { return isEnabled; }
		public void setIsEnabled(boolean isEnabled) { this.isEnabled = isEnabled; }
		public String getServerDataPath() { return serverDataPath; }
		public void setServerDataPath(String serverDataPath) { this.serverDataPath = serverDataPath; }
		public String getSchemaPrefix() { return schemaPrefix; }
		public void setSchemaPrefix(String schemaPrefix) { this.schemaPrefix = schemaPrefix; }
		public int getLookbackDays() { return lookbackDays; }
		public void setLookbackDays(int lookbackDays) { this.lookbackDays = lookbackDays; }
		public double[] getScoreRanges() { return scoreRanges; }
		public void setScoreRanges(double[] scoreRanges) { this.scoreRanges = scoreRanges; }
		public int getSearchableTopN() { return searchableTopN; }
		public void setSearchableTopN(int searchableTopN) { this.searchableTopN = searchableTopN; }
		public TablesConfig getTables() { return tables; }
		public void setTables(TablesConfig tables) { this.tables = tables; }
		public PipelineConfig getPipeline() { return pipeline; }
		public void setPipeline(PipelineConfig pipeline) { this.pipeline = pipeline; }
		public LuceneConfiguration getLucene() { return lucene; }
		public void setLucene(LuceneConfiguration lucene) { this.lucene = lucene; }
	}

	/** The Elasticsearch node embedded in this process. */
	public static class LocalElasticConfiguration implements IConfigurable {
		private boolean isEnabled = false;
		/**
		 * Node defaults: cluster fmcore under data, the same cluster name ElasticsearchConfig
		 * starts with.
		 */
		private String serverDataPath = "data";
		private String clusterName = "fmcore";
		/**
		 * Ranges stay text and go unchanged into http.port and transport.port below.
		 */
		private String localRestPortRanges = "9200-9300";
		private String localIndexPortRanges = "9300-9400";
		private DefaultClientConfiguration rest = new DefaultClientConfiguration();
		private DefaultClientConfiguration transport = new DefaultClientConfiguration();
		/**
		 * Keyed by server name; there is no getter for the whole map, only the per-name lookup
		 * below.
		 */
		private Map<String, Properties> elasticsearchServerProperties = new HashMap<>();

		public boolean getIsEnabled() { return isEnabled; }
		public void setIsEnabled(boolean isEnabled) { this.isEnabled = isEnabled; }
		public String getServerDataPath() { return serverDataPath; }
		public void setServerDataPath(String serverDataPath) { this.serverDataPath = serverDataPath; }
		public String getClusterName() { return clusterName; }
		public void setClusterName(String clusterName) { this.clusterName = clusterName; }
		public String getLocalRestPortRanges() { return localRestPortRanges; }
		public void setLocalRestPortRanges(String r) { this.localRestPortRanges = r; }
		public String getLocalIndexPortRanges() { return localIndexPortRanges; }
		public void setLocalIndexPortRanges(String r) { this.localIndexPortRanges = r; }
		public DefaultClientConfiguration getRest() { return rest; }
		public void setRest(DefaultClientConfiguration rest) { this.rest = rest; }
		public DefaultClientConfiguration getTransport() { return transport; }
		public void setTransport(DefaultClientConfiguration transport) { this.transport = transport; }
		public void setElasticsearchServerProperties(Map<String, Properties> p) { this.elasticsearchServerProperties = p; }

		/**
		 * Node settings of the named server; cluster name, data path and port ranges of this
		 * section are filled in where the properties leave them out.
		 */
		public Properties getElasticsearchServerProperties(String name) {
			Properties ret = new Properties();
			ret.setProperty("cluster.name", clusterName);
			ret.setProperty("node.name", name);
			ret.setProperty("path.home", serverDataPath + File.separator + name);
			ret.setProperty("path.data", serverDataPath + File.separator + name + File.separator + "data");
			ret.setProperty("network.host", rest.getDefaultHost());
			ret.setProperty("http.port", localRestPortRanges);
			ret.setProperty("transport.port", localIndexPortRanges);
			ret.setProperty("discovery.type", "single-node");
			ret.setProperty("cluster.routing.allocation.disk.threshold_enabled", "false");
			// Applied last, so the named server's own properties override every default above; an
			// unknown name gets the defaults only.
			Properties p = elasticsearchServerProperties.get(name);
			if (p != null) {
				ret.putAll(p);
			}
			return ret;
		}
	}

	/** Host and port of a Netty server. */
	public static class PortSection implements IConfigurable {
		/**
		 * Enabled by default, unlike the pipeline sections.
		 */
		private boolean isEnabled = true;
		private String host = "127.0.0.1";
		private int port = 8090;

		public boolean getIsEnabled() { return isEnabled; }
		public void setIsEnabled(boolean isEnabled) { this.isEnabled = isEnabled; }
		public String getHost() { return host; }
		public void setHost(String host) { this.host = host; }
		public int getPort() { return port; }
		public void setPort(int port) { this.port = port; }
	}

	/** Port of the Netty HTTP (action) server. */
	public static class RestServerPortConfiguration extends PortSection {
	}

	/** Port of the Netty RTM (binary transaction) server. */
	public static class RealtimeServerPortConfiguration extends PortSection {
	}
}
