/*
 * Contract for queuing index, update and delete actions that are sent in batches: startBulk must
 * come first, flush sends what is queued, and stopBulk or close end the batching.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch.core;

import com.ralnoro.finance.fraud.analysis.configuration.ApplicationConfig;
import com.ralnoro.finance.fraud.analysis.data.model.Indexable;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public interface BulkProcessorApi extends Closeable {

    void startBulk(ApplicationConfig.BulkIndexProcessorConfig config);

    void bulkIndex(Indexable<Map<String,Object>> indexable) throws IOException;
    void bulkDelete(String index, String type, String id);
    void bulkUpdate(Indexable<Map<String,Object>> update) throws IOException;
    void stopBulk(long waitTime, TimeUnit timeUnit) throws InterruptedException;
    void flush();
}
