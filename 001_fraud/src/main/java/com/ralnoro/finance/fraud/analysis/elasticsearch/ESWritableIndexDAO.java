/*
 * Queues write requests for Elasticsearch, built from the ESIndexableMap values it is given,
 * through the ClientAPI owned by an ESWritableIndexResource. The constructor takes that client
 * from the resource once and keeps it. The resource must therefore be opened before this object is
 * built; otherwise the stored client is null and create writes nothing. Retention is handed
 * straight to the client. The remaining index operations return null or 0, or do nothing, so
 * callers get no reads, counts, updates or deletes from this class.
 */
package com.ralnoro.finance.fraud.analysis.elasticsearch;

import com.ralnoro.finance.fraud.analysis.data.model.Indexable;
import com.ralnoro.finance.fraud.analysis.elasticsearch.client.ClientAPI;
import com.ralnoro.finance.fraud.txserver.index.IndexException;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexDAO;
import com.ralnoro.finance.fraud.txserver.index.WritableIndexResource;
import com.ralnoro.finance.fraud.txserver.index.lucene.LuceneIndex;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.client.Requests;
import org.elasticsearch.common.Strings;
import org.elasticsearch.index.VersionType;
import org.joda.time.Period;

/**
 * {@link ESWritableIndexDAO} writes into an underlying index via
 * {@link ESWritableIndexResource}.
 * 
 *
 * @param <V>
 *            value type
 * @param <PK>
 *            key type
 */
public class ESWritableIndexDAO<V, PK extends Serializable>
        extends WritableIndexDAO<V, PK> {

    /**
     * IndexResource
     */
    private final ESWritableIndexResource<V, PK> ir;

    /**
     * ClientAPI
     */
    private final ClientAPI clientAPI;

    private static final Logger logger = LogManager.getLogger(ESWritableIndexDAO.class);

    /**
     * Constructor
     * 
     * @param ir
     *            underlying index resource for reading and writing.
     * @param type
     *            value type
     */
    public ESWritableIndexDAO(WritableIndexResource<V, PK> ir, Class<V> type) {
        super(ir, type);
        // The cast throws ClassCastException unless the resource is an ESWritableIndexResource.
        // The client is fetched right after it, so a later close and reopen of the resource gives
        // it a new client that this object never sees.
        this.ir = (ESWritableIndexResource<V, PK>) ir;
        this.clientAPI = this.ir.getClientAPI();
    }

    /**
     * Builds one IndexRequest from the map's coordinates and its metadata entries, then passes it
     * to the client's bulk path without waiting for a reply.
     */
    private void create(ESIndexableMap object, String[] inputFields) throws Exception {
        String index = null;
        String type = null;
        String id = null;
        // Empty or null index, type and id all stay null, so an empty id reaches the request as no
        // id at all rather than as "".
        if (Strings.hasLength(object.index())) {
            index = object.index();
        }
        if (Strings.hasLength(object.type())) {
            type = object.type();
        }
        if (Strings.hasLength(object.id())) {
            id = object.id();
        }
        IndexRequest request = Requests.indexRequest(index).type(type).id(id)
                .source(object.toText());
        // A version such as "7" switches the request to external versioning with version 7. A
        // non-numeric value throws NumberFormatException out of create before anything is queued.
        if (object.meta(Indexable.MetaKeys._VERSION.name()) != null) {
            request.versionType(VersionType.EXTERNAL)
                    .version(Long.parseLong(object.meta(Indexable.MetaKeys._VERSION.name())));
        }
        if (object.meta(Indexable.MetaKeys._ROUTING.name()) != null) {
            request.routing(object.meta(Indexable.MetaKeys._ROUTING.name()));
        }
        if (object.meta(Indexable.MetaKeys._PARENT.name()) != null) {
            request.parent(object.meta(Indexable.MetaKeys._PARENT.name()));
        }
        if (object.meta(Indexable.MetaKeys._TIMESTAMP.name()) != null) {
            request.timestamp(object.meta(Indexable.MetaKeys._TIMESTAMP.name()));
        }
        // The TTL is parsed as a long in the same way, so a non-numeric value fails before the
        // request is queued.
        if (object.meta(Indexable.MetaKeys._TTL.name()) != null) {
            request.ttl(Long.parseLong(object.meta(Indexable.MetaKeys._TTL.name())));
        }

        if (logger.isTraceEnabled()) {
            logger.trace("adding bulk index action {} " + request.source().toUtf8());
        }
        // The request only joins the client's bulk queue here. It is sent and awaited later, by
        // the client or by the resource's close, which flushes the queue and waits for responses.
        clientAPI.bulkIndex(request);
    }

    /**
     * The result is null on every path, since no key is produced. Elements that are not
     * ESIndexableMap are skipped without notice, so an array of other types succeeds while writing
     * nothing.
     */
    @Override
    public PK create(V[] newInstances, String... inputFields) throws Exception {

        if (clientAPI == null) {
            return null;
        }

        for (V object : newInstances) {
            if (object instanceof ESIndexableMap) {
                create((ESIndexableMap) object, inputFields);
            }
        }

        return null;
    }

    @Override
    public void update(String query, String multiValueDelimiter, V value, String... inputFields)
            throws Exception {
        // not implemented
    }

    @Override
    public void update(String query, String multiValueDelimiter, Collection<V> values,
            String... inputFields) throws Exception {
        // not implemented
    }

    @Override
    public void delete(String query) throws Exception {
        // not implemented
    }

    @Override
    public V read(PK key) {
        // not implemented
        return null;
    }

    @Override
    public Collection<V> readAll(String... outputFields) throws Exception {
        // not implemented
        return null;
    }

    @Override
    public Collection<V> find(String query, String... fields) throws Exception {
        // not implemented
        return null;
    }

    @Override
    public void commit(Map<String, String> commitUserData) throws IndexException {
        // not implemented
    }

    @Override
    public void commit() throws IndexException {
        // not implemented
    }

    @Override
    public long count(String query) throws Exception {
        // not implemented
        return 0;
    }

    @Override
    public LuceneIndex initMetadata(LuceneIndex indexBuilt) throws Exception {
        // not implemented
        return null;
    }

    /**
     * @param index
     *            index pattern
     * @param latestIndexName
     *            latest index name
     * @param retentionPeriod
     *            retention period
     * @param mintokeep
     *            min number to keep
     */
    public void performRetentionPolicy(String index, String latestIndexName,
            Period retentionPeriod, int mintokeep) {
        // Unlike create, this call does not check the client for null, so it needs the resource to
        // have been opened before this object was constructed.
        clientAPI.performRetentionPolicy(index, latestIndexName, retentionPeriod, mintokeep);
    }
}
