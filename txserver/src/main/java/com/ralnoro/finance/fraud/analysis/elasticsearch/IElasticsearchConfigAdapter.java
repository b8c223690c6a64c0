/*
 * Configuration contract of the Elasticsearch writers. It covers task execution, client connection
 * settings, index naming, bulk and queue sizes, time-series periods and the hooks that act on the
 * index API. On open, ESWritableIndexResource calls updateTemplate, then updateMappings when that
 * returns true, then startBulk, in that order. On destroy it calls destroyIndex.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.schema.SchemaField;
import com.ralnoro.finance.fraud.analysis.elasticsearch.core.BulkProcessorApi;
import com.ralnoro.finance.fraud.analysis.elasticsearch.core.IndexApi;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.net.ssl.SSLContext;

import org.joda.time.Period;

/**
 * What an Elasticsearch pipeline (explore, model score, rule metric) needs from its
 * configuration: the cluster to reach, the index to write, the time-series periods and the
 * template/mapping/bulk hooks.
 */
public interface IElasticsearchConfigAdapter {

	<T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException;

	void execute(Runnable r);

	Duration getConnectTimeout();

	Duration getSocketTimeout();

	Optional<SSLContext> getSslContext();

	boolean isSsl();

	String getUserName();

	String getPassword();

	String getHost();

	String getClusterName();

	String getRestURI(boolean protocol);

	String getIndexName();

	String getType();

	File getStateFile();

	Integer getMaxBulkActions();

	int getEnrichmentBulkActions();

	int getEnrichmentThreadPoolSize();

	int getQueueSize();

	boolean isPurge();

	boolean isSingleQueryStrategy();

	String getTimeSeriesISOPeriod();

	Period getTimeSeriesISOPeriodAsPeriod();

	Period getTimeSeriesInitialLookbackISOPeriodAsPeriod();

	String getTimeSeriesRetentionISOPeriod();

	Period getTimeSeriesRetentionISOPeriodAsPeriod();

	int getTimeSeriesRetentionMinToKeep();

	Map<String, SchemaField> getNewExploreFieldTypes();

	/**
	 * Its result decides whether ESWritableIndexResource.open also calls updateMappings. An
	 * IOException makes open close the resource and fail.
	 */
	boolean updateTemplate(IndexApi indexApi) throws IOException;

	boolean updateMappings(IndexApi indexApi) throws IOException;

	boolean destroyIndex(IndexApi indexApi) throws IOException;

	/**
	 * Called once per open, after the template and mappings, with the bulk processor that the DAO
	 * then writes through.
	 */
	void startBulk(BulkProcessorApi bulkProcessorApi);
}
