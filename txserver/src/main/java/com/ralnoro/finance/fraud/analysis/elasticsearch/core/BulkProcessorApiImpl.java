/*
 * Sends index, partial-update and delete actions to Elasticsearch in batches through a
 * BulkProcessor that calls the REST client's bulkAsync. startBulk builds the processor from
 * configuration and stores it in one field that every other method reads, and each of them throws
 * NullPointerException while that field is null, before startBulk or after close. bulkIndex and
 * bulkUpdate turn an Indexable into a request, copying its index, type, id and its version and
 * routing metadata, while a private listener counts batches and keeps their failures.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.core;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.data.model.Indexable;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.RestClients;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkItemResponse;
import org.elasticsearch.action.bulk.BulkProcessor;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.Strings;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.core.TimeValue;
import org.elasticsearch.index.VersionType;
import org.elasticsearch.xcontent.XContentBuilder;
import org.elasticsearch.xcontent.XContentType;

public class BulkProcessorApiImpl implements BulkProcessorApi {

    private static final Logger log = LogManager.getLogger(BulkProcessorApiImpl.class);
    private final RestClients.ElasticsearchRestClient client;

    /**
     * Null until startBulk and again after close; each startBulk call assigns a new processor
     * here.
     */
    private BulkProcessor bulkProcessor;


    public BulkProcessorApiImpl(RestClients.ElasticsearchRestClient client) {
        this.client = client;
    }

    /**
     * The cast selects the builder overload that takes a BiConsumer, so each batch the processor
     * sends goes out through bulkAsync with default options and reports to the given listener.
     */
    private BulkProcessor.Builder initBulkProcessorBuilder(
            BulkProcessor.Listener listener) {

        return BulkProcessor.builder(
                ((java.util.function.BiConsumer<BulkRequest, ActionListener<BulkResponse>>) (request,
                                                                                             bulkListener) -> client.rest().bulkAsync(request, RequestOptions.DEFAULT,
                        bulkListener)), listener);

    }

    @Override
    public void startBulk(ApplicationConfig.BulkIndexProcessorConfig config)
    {
        // setup a bulk listener

        BulkProcessorTestListener listener = new BulkProcessorTestListener();
        // A batch is sent once it holds bulkActions actions or bulkSize bytes, or when
        // flushIntervalInSecs seconds pass, whichever comes first; concurrentRequests sets how
        // many batches may be in flight while new actions keep queuing.
        bulkProcessor =  initBulkProcessorBuilder(listener)
                .setBulkActions(config.getBulkActions())
                .setBulkSize(new ByteSizeValue(config.getBulkSize()))
                .setConcurrentRequests(config.getConcurrentRequests())
                .setFlushInterval(new TimeValue(config.getFlushIntervalInSecs(), TimeUnit.SECONDS))
                .build();
    }

    @Override
        public void bulkIndex(Indexable<Map<String,Object>> indexable) throws IOException {

            // Fails fast with NullPointerException if startBulk has not run.
            Objects.requireNonNull(bulkProcessor);

            String index = null;
            String type = null;
            String id = null;
            // Empty or null names stay null rather than being passed as empty strings.
            if(Strings.hasLength(indexable.index()))
                index = indexable.index();

            if(Strings.hasLength(indexable.type()))
                type = indexable.type();

            if(Strings.hasLength(indexable.id()))
                id = indexable.id();

            // The source is the builder returned by toJsonBuilder, so it must hold a complete JSON
            // document.
            IndexRequest request = Requests.indexRequest(index).type(type).id(id).source((XContentBuilder) indexable.toJsonBuilder());


            // A _VERSION value switches to external versioning, where Elasticsearch applies the
            // write only if the number is higher than the stored version; a non-numeric value
            // throws NumberFormatException before anything is queued.
            if(indexable.meta(Indexable.MetaKeys._VERSION.name()) != null)
            request.versionType(VersionType.EXTERNAL).version(Long.parseLong(indexable.meta(Indexable.MetaKeys._VERSION.name())));

            if(indexable.meta(Indexable.MetaKeys._ROUTING.name()) != null)
            request.routing(indexable.meta(Indexable.MetaKeys._ROUTING.name()));

            // _PARENT is only a fallback: with _ROUTING "a" and _PARENT "b" the request routes by
            // "a", and with only _PARENT "b" it routes by "b".
            if(indexable.meta(Indexable.MetaKeys._PARENT.name()) != null && request.routing() == null)
            request.routing(indexable.meta(Indexable.MetaKeys._PARENT.name()));

            // The guard skips converting the source bytes to a string unless trace logging is on.
            if(log.isTraceEnabled()) {
                log.trace("adding bulk index action {} ", request.source().utf8ToString());
            }

            this.bulkProcessor.add(request);
    }

    @Override
    public void bulkDelete(String index, String type, String id)
    {
        Objects.requireNonNull(bulkProcessor);
        // Index, type and id are passed through unchanged, so null or empty values reach the
        // request as given.
        this.bulkProcessor.add(Requests.deleteRequest(index).id(id).type(type));
    }

    @Override
    public void bulkUpdate(Indexable<Map<String,Object>> update) throws IOException {

        Objects.requireNonNull(bulkProcessor);

        String index = null;
        String type = null;
        String id = null;
        if(Strings.hasLength(update.index()))
            index = update.index();

        if(Strings.hasLength(update.type()))
            type = update.type();

        if(Strings.hasLength(update.id()))
            id = update.id();

        // The document text is sent as the partial doc and is used as the upsert when the document
        // is missing. Empty names become null, the same as in bulkIndex.
        UpdateRequest upsert = new UpdateRequest().index(index).type(type).id(id).doc(update.toText(), XContentType.JSON).docAsUpsert(true);

        // Same version and routing rules as bulkIndex: _VERSION gives external versioning, and
        // _PARENT routes only when _ROUTING is absent.
        if(update.meta(Indexable.MetaKeys._VERSION.name()) != null)
            upsert.versionType(VersionType.EXTERNAL).version(Long.parseLong(update.meta(Indexable.MetaKeys._VERSION.name())));

        if(update.meta(Indexable.MetaKeys._ROUTING.name()) != null)
            upsert.routing(update.meta(Indexable.MetaKeys._ROUTING.name()));

        if(update.meta(Indexable.MetaKeys._PARENT.name()) != null && upsert.routing() == null)
            upsert.routing(update.meta(Indexable.MetaKeys._PARENT.name()));

        if (log.isTraceEnabled()) {
            log.trace("adding bulk index action {} ", upsert.toString());
        }

        bulkProcessor.add(upsert);

    }

    @Override
    public void flush() {

        Objects.requireNonNull(bulkProcessor);
        log.debug("flushing processor");
        // Sends whatever is queued now instead of waiting for a size limit or the interval.
        bulkProcessor.flush();
    }


    @Override
    public void stopBulk(long waitTime, TimeUnit timeUnit) throws InterruptedException {

        Objects.requireNonNull(bulkProcessor);
        // Sends queued actions and waits up to waitTime for in-flight batches; unlike close, the
        // field stays set.
        this.bulkProcessor.awaitClose(waitTime, timeUnit);

    }

    @Override
    public void close() throws IOException {
        Objects.requireNonNull(bulkProcessor);
        // Nulling the field makes later calls fail the null check, so startBulk must run again
        // before more actions are queued.
        this.bulkProcessor.close();
        bulkProcessor = null;
    }

    /**
     * Counts started and finished batches and keeps failed item responses and failures. The lists are
     * copy-on-write because the asynchronous callbacks may run on other threads.
     */
    private static class BulkProcessorTestListener implements BulkProcessor.Listener {
        /**
         * Counted down once per finished batch, success or failure; the default constructor uses
         * one latch of count one, which opens after the first batch.
         */
        private final CountDownLatch[] latches;
        private final AtomicInteger beforeCounts = new AtomicInteger();
        private final AtomicInteger afterCounts = new AtomicInteger();
        /**
         * Only failed items from batches that got a response; exceptions that fail a whole batch
         * go to bulkFailures.
         */
        private final List<BulkItemResponse> bulkItems = new CopyOnWriteArrayList();
        private final List<Throwable> bulkFailures = new CopyOnWriteArrayList();

        private BulkProcessorTestListener() {
            this(new CountDownLatch(1));
        }

        private BulkProcessorTestListener(CountDownLatch... latches) {
            this.latches = latches;
        }

        public void beforeBulk(long executionId, BulkRequest request) {
            this.beforeCounts.incrementAndGet();
        }

        /**
         * Item failures are logged once as a combined message, and then each failed item is kept.
         */
        public void afterBulk(long executionId, BulkRequest request, BulkResponse response) {
            if (response.hasFailures()) {
                log.warn("bulk request {} has failures: {}", executionId, response.buildFailureMessage());
                for (BulkItemResponse item : Arrays.asList(response.getItems())) {
                    if (item.isFailed()) {
                        this.bulkItems.add(item);
                    }
                }
            }
            this.afterCounts.incrementAndGet();

            for (CountDownLatch latch : this.latches) {
                latch.countDown();
            }

        }

        /**
         * The whole batch failed with an exception; it still counts as finished, so afterCounts
         * keeps pace with beforeCounts.
         */
        public void afterBulk(long executionId, BulkRequest request, Throwable failure) {
            log.error("bulk request {} failed", executionId, failure);
            this.bulkFailures.add(failure);
            this.afterCounts.incrementAndGet();

            for (CountDownLatch latch : this.latches) {
                latch.countDown();
            }

        }
    }

}
