/*
 * Loads fraud-engine metadata from the SQL database into View snapshots, each stamped with a
 * rising generation number, and publishes the newest one through getView. start must run first,
 * because it creates the factories that reload uses and only then starts the database. Each time
 * the database reports it is connected, a full reload runs. reload builds a new View, which reuses
 * the parts that were not requested, notifies listeners and then swaps it in. Rule builds load
 * lazily into a bounded cache per view, and a loader retries on recoverable SQL errors.
 */
package com.ralnoro.finance.fraud.engine;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ralnoro.finance.fraud.engine.alert.meta.AlertType;
import com.ralnoro.finance.fraud.engine.alert.meta.BbwConfig;
import com.ralnoro.finance.fraud.engine.alert.meta.QueueInfo;
import com.ralnoro.finance.fraud.engine.alert.meta.RuleInfo;
import com.ralnoro.finance.fraud.engine.alert.meta.TransactionDefinition;
import com.ralnoro.finance.fraud.engine.alert.meta.XamsCustomField;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;
import com.ralnoro.finance.fraud.engine.io.MessageAPIEncoding;
import com.ralnoro.finance.fraud.engine.meta.EntityType;
import com.ralnoro.finance.fraud.engine.meta.MetadataException;
import com.ralnoro.finance.fraud.engine.meta.RuleBuild;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.engine.sql.SqlConnection;
import com.ralnoro.finance.fraud.engine.sql.SqlDatabase;

import java.beans.ConstructorProperties;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.CheckForNull;

import org.apache.log4j.Logger;

public final class MetadataService implements Shutdownable, Stat.Visitable {
    private static final Logger logger = Logger.getLogger(MetadataService.class);
    /**
     * Static, so generation numbers rise across all instances in the JVM; the first View ever
     * built gets 0.
     */
    private static final AtomicInteger generationFactory = new AtomicInteger();

    public final SqlDatabase database;

    private final MultiOrg.Factory multiOrgFactory;
    private final TransactionDefinition.Factory transactionDefinitionFactory;
    private final BbwConfig bbwConfig = new BbwConfig();
    /**
     * Passed both when loading a single build and when preloading recent builds.
     */
    private final int ruleBuildSlotLimit = 3000;
    /**
     * Read only when a cache is constructed, so a new size affects only caches built by later
     * reloads.
     */
    private int ruleBuildCacheSize = 20;
    private QueueInfo.Factory queueInfoFactory;
    private AlertType.Factory alertTypeFactory;
    private XamsCustomField.Factory xamsCustomFieldFactory;
    private RuleInfo.Factory ruleInfoFactory;

    /** Current metadata view. Each reload replaces it with a new generation, so callers
     * should call "getView" again rather than hold on to an old view.
     */
    private volatile View view;

    /** Notify loaders within the data services interested in some useful subset of metadata changing,
     * invoked within synchronized 'reload'. */
    public interface Listener {
        /** Notify listeners of new build cache
         *
         * @param view The metadata snapshot
         */
        void metadataChanged(View view) throws SQLException;
    }

    public BbwConfig getBbwConfig() {
        return bbwConfig;
    }

    /**
     * Copy-on-write array: addListener swaps in a new array, so notifyListeners iterates a stable
     * array without taking the lock.
     */
    private volatile Listener[] listeners = {};

    public synchronized void addListener(Listener listener) {
        Listener x[] = Arrays.copyOf(listeners, listeners.length+1);
        x[listeners.length] = listener;
        listeners = x;
    }

    /**
     * A listener's SQLException propagates into reload before the new view is assigned, so the old
     * generation stays in use.
     */
    private void notifyListeners(View view) throws SQLException {
        for (Listener listener : listeners) {
            listener.metadataChanged(view);
        }
    }

    /** Fetches the current view generation. If the database is unavailable it throws an exception */
    public View getView() {
        // Null until the first reload succeeds, for example while the database has never
        // connected.
        if (view == null) {
            throw new SqlDatabase.UnavailableException();
        }
        return view;
    }

    /** Snapshot of the metadata at one generation. */
    public class View {
        private final MultiOrg multiOrgs[];
        private final LoadingCache<Long, RuleBuild> ruleBuilds;
        public final int generation = generationFactory.getAndIncrement();
        public final HashMap <String, ArrayList<XamsCustomField>> xamsCustomFields;
        public final QueueData queueData;
        public final HashMap <String,TransactionDefinition> transactionDefinitions;

        /** Alert types, also indexed by entity type ordinal. */
        public final AlertType alertTypesByEntityType[],alertTypes[];

        public View(LoadingCache<Long, RuleBuild> ruleBuilds, QueueData queueData, MultiOrg multiOrgs[],
                    AlertType alertTypes[],
                    HashMap<String, ArrayList<XamsCustomField>> xamsCustomFields,
                    HashMap<String, TransactionDefinition> transactionDefinitions) {
            this.ruleBuilds = ruleBuilds;
            this.xamsCustomFields = xamsCustomFields;
            this.multiOrgs = multiOrgs;
            this.queueData = queueData;
            this.transactionDefinitions = transactionDefinitions;
            this.alertTypes = alertTypes;
            // Indexed by entity type ordinal. Entity types with no alert type stay null, and if
            // two alert types share an entity type, the later one in the array wins.
            alertTypesByEntityType = new AlertType[EntityType.valueCount];
            for (AlertType alertType : alertTypes) {
                alertTypesByEntityType[alertType.type.ordinal()] = alertType;
            }
        }

        @CheckForNull
        public MultiOrg getMultiOrg(CharSequence nm) {
            // binarySearch requires multiOrgs to be sorted by the same comparator; a negative
            // index means there is no match, and the method returns null.
            int idx = Arrays.binarySearch(multiOrgs,nm,SASMetadata.multiOrgComparator);
            return idx >= 0 ? multiOrgs[idx] : null;
        }

        /** @return the rule build of the transaction's smh_build_num */
        public RuleBuild getRuleBuild(ServerTransaction txn) {
            // The build number comes from the transaction's own smhBuildNum field and is boxed to
            // match the cache key type.
            return getRuleBuild(Long.valueOf(txn.getMessageApiEncoding().smhBuildNum.getLong(txn)));
        }

        public RuleBuild getRuleBuild(Long buildId) {
            try {
                // On a miss the cache runs the loader from constructRuleBuildCache. A checked
                // failure arrives as ExecutionException and is logged and rethrown as
                // MetadataException; unchecked loader failures reach Guava as
                // UncheckedExecutionException instead.
                return ruleBuilds.get(buildId);
            } catch (ExecutionException e) {
                String s = "Fetch of Rule Build "+buildId+" failed.";
                logger.error(s, e);
                throw new MetadataException(s, e);
            }
        }

    } // View


    /**
     * @param database the database configuration (connecting to it is delayed until
     *                 some later configuration time)
     */
    @ConstructorProperties({"database"})
    public MetadataService(SqlDatabase database) {
        this.database = database;
        multiOrgFactory = new MultiOrg.Factory(database);
        transactionDefinitionFactory = new TransactionDefinition.Factory(database);
        database.addListener(new SqlDatabase.Listener() {
            @Override
            public void databaseConnectivityChanged(boolean connected) {
                if (connected) {
                    // On the first connection the types are ignored, because firstView loads
                    // everything. On later reconnections every type is reloaded, which also
                    // rebuilds the rule-build cache.
                    reload(ReloadType.values());
                }
            }
        });
    }

    public void setRuleBuildCacheSize(int sz) {
        ruleBuildCacheSize = sz;
    }

    /**
     * Creates the factories that need the message API encoding and starts the database.
     *
     * @param ctx the server context supplying the message API encoding
     */
    public synchronized void start(ServerContext ctx) throws Exception {
        // xamsCustomFieldFactory serves as the started marker, so a second call does nothing.
        if (xamsCustomFieldFactory != null) {
            // already started
        } else {
            MessageAPIEncoding apie = ctx.getMessageApiEncoding();
            xamsCustomFieldFactory = new XamsCustomField.Factory(database, apie);
            alertTypeFactory = new AlertType.Factory(database, apie);
            queueInfoFactory = new QueueInfo.Factory(database, bbwConfig, apie);
            ruleInfoFactory = new RuleInfo.Factory(database);

            // The database starts last, so a connectivity callback that triggers reload finds
            // queueInfoFactory and the other factories already set.
            database.start(ctx);
        }
    }

    public static class QueueData {
        /**
         * Wall-clock time at construction, so each reload of queue infos gets a fresh stamp.
         */
        public final long loadMilliTime;
        public final HashMap<Long, QueueInfo> queues;

        public QueueData(HashMap<Long, QueueInfo> queues) {
            this.queues = queues;
            this.loadMilliTime = System.currentTimeMillis();
        }
    }

    @Override
    public void accept(Stat.Visitor visitor) {
        // queueInfoFactory is dereferenced directly, so this needs start to have run; the last
        // three go through Stat.visit.
        multiOrgFactory.accept(visitor);
        queueInfoFactory.accept(visitor);
        Stat.visit(alertTypeFactory, visitor);
        Stat.visit(xamsCustomFieldFactory, visitor);
        Stat.visit(ruleInfoFactory, visitor);
    }

    /**
     * Each cache captures the queueData it was built with, so builds loaded later use that
     * generation's queue infos.
     */
    private LoadingCache<Long, RuleBuild> constructRuleBuildCache(final QueueData queueData) {
        CacheBuilder<Object, Object> cb = CacheBuilder.newBuilder();
        cb.maximumSize(ruleBuildCacheSize);
        return cb.build(new CacheLoader<Long, RuleBuild>() {
            @Override
            public RuleBuild load(Long key) throws SQLException {
                // A closed connection or a recoverable error starts another pass with a new
                // connection. Any other SQLException propagates to the cache. The finally block
                // releases the connection on every pass, including those that continue.
                while (true) {
                    SqlConnection cnxn = database.connect();
                    try {
                        // Uses the queue data of the view this cache belongs to.
                        return ruleInfoFactory.getRulesForBuild(key, ruleBuildSlotLimit, cnxn, queueData);
                    } catch (SQLException e) {
                        if (cnxn.isClosed()) {
                            continue; // try again
                        }
                        if (SqlDatabase.isRecoverable(e)) {
                            // Closes the failed connection before finally releases it, and the
                            // next pass connects again.
                            cnxn.close();
                            continue;
                        }
                        throw e;
                    } finally {
                        database.release(cnxn);
                    }
                }
            }
        });
    }

    private View firstView(SqlConnection cnxn) throws SQLException {
        // Queue infos load first because both the cache and the preloaded builds are built against
        // them.
        QueueData queueData = new QueueData(queueInfoFactory.getQueueInfos(cnxn));
        LoadingCache<Long, RuleBuild> ruleBuilds = constructRuleBuildCache(queueData);
        // Preloads recent builds. Entries beyond the cache's maximum size are evicted, so with the
        // default of 20 at most 20 of these remain.
        for (RuleBuild build : ruleInfoFactory.getRecentRuleBuilds(ruleBuildSlotLimit, cnxn, queueData)) {
            Long buildId = build.build_id;
            ruleBuilds.put(buildId, build);
        }

        return new View(ruleBuilds,
                queueData,
                multiOrgFactory.getMultiOrgsByName(cnxn),
                alertTypeFactory.getAlertTypes(cnxn),
                xamsCustomFieldFactory.getCustomFieldMap(cnxn),
                transactionDefinitionFactory.getTransactionTableMap(cnxn));
    }

    private View newView(SqlConnection cnxn, ReloadType reload[] ) throws SQLException {

        // Starts from the current generation's parts and replaces only the requested ones, which
        // the new View then shares with the old one.
        LoadingCache<Long, RuleBuild> ruleBuilds = view.ruleBuilds;
        AlertType alertTypes[] = view.alertTypes;
        MultiOrg multiOrgs[] = view.multiOrgs;
        QueueData queueData = view.queueData;
        HashMap <String, ArrayList<XamsCustomField>> xamsCustomFields = view.xamsCustomFields;
        HashMap<String, TransactionDefinition> transactionDefinitions = view.transactionDefinitions;

        /* use a set to remove duplicates and order the enums */
        TreeSet<ReloadType> set = new TreeSet<>(Arrays.asList(reload));

        for (ReloadType type : set) {
            switch (type) {
            case AlertQueues:

                // A new queueData means a new cache, since each cache's loader is bound to one
                // queueData.
                queueData = new QueueData(queueInfoFactory.getQueueInfos(cnxn));
                ruleBuilds = constructRuleBuildCache(queueData);
                /* back fill the cache using rule builds from the former generation */
                for (Map.Entry<Long,RuleBuild> e : view.ruleBuilds.asMap().entrySet()) {
                   // Rebuilds each cached build against the new queue data without reading the
                   // database. For example, if builds 7 and 9 were cached, the new cache gets new
                   // RuleBuild copies of 7 and 9, while the old view's cache keeps the originals.
                   ruleBuilds.put(e.getKey(),new RuleBuild(e.getValue(),queueData));
                }
                break;

            case AlertTypes:
                alertTypes = alertTypeFactory.getAlertTypes(cnxn);
                break;

            // Still produces a new generation and notifies listeners, even though no part changes.
            case AlertedEntities: // nothing to reload
                break;

            case MultiOrgs:
                multiOrgs = multiOrgFactory.getMultiOrgsByName(cnxn);
                break;

            case XamsTemplate:
                xamsCustomFields = xamsCustomFieldFactory.getCustomFieldMap(cnxn);
                break;

            case TransactionDefinitions:
                transactionDefinitions = transactionDefinitionFactory.getTransactionTableMap(cnxn);
                break;

            default:
                // Reached only if a constant is added to ReloadType without a matching case.
                throw new UnsupportedOperationException(type.toString());
            }
        }

        return new View(ruleBuilds,
                        queueData,
                        multiOrgs,
                        alertTypes,
                        xamsCustomFields,
                        transactionDefinitions);
    }


    /** Regenerate the metadata view, replacing the former generation. Recoverable database
     * errors are retried; others are thrown as a MetadataException.
     *
     * @param reload the data to reload within the metadata view
     */
    public synchronized void reload(ReloadType ... reload)
    {
        // Every pass takes a new connection and builds the whole view again, including after a
        // recoverable failure raised by a listener.
        while (true) {
            SqlConnection cnxn = database.connect();
            try {
                int prev = -1;
                try {
                    // The first load ignores the requested types and loads every part.
                    View v = view == null
                            ? firstView(cnxn)
                            : newView(cnxn,reload);
                    // Listeners see the new view before getView returns it, so a listener that
                    // fails keeps the new view from ever being published.
                    notifyListeners(v);
                    view = v;
                    logger.info("View generation "+v.generation+" is now in use.");
                    return;
                }
                finally {
                    if (prev >= 0) {
                        cnxn.connection.setTransactionIsolation(prev);
                    }
                }
            } catch (SQLException e) {
                if (cnxn.isClosed()) {
                    continue; // try again
                }
                if (SqlDatabase.isRecoverable(e)) {
                    cnxn.close();
                    continue;
                }
                // A non-recoverable error leaves the previous view in place.
                throw new MetadataException("reload failed",e);
            } finally {
                database.release(cnxn);
            }
        }
    }

    /** Refreshes a rule build in the current view's cache.
     *
     * @param buildId the rule build within the view
     */
    public void loadRuleBuild(long buildId) {
        if (view == null) { // without synchronization
            throw new SqlDatabase.UnavailableException();
        }
        // refresh loads the build again, or loads it for the first time if it is absent. Until the
        // new value arrives, get keeps returning the old value. Guava logs a failed refresh and
        // keeps the previous value.
        view.ruleBuilds.refresh(buildId);
    }

    /**
     * Declaration order is the order in which newView applies reloads, since its TreeSet sorts by
     * ordinal; reordering these constants changes that order.
     */
    public enum ReloadType {
        AlertedEntities,
        AlertQueues,
        AlertTypes,
        MultiOrgs,
        TransactionDefinitions,
        XamsTemplate
    }

    @Override
    public void shutdown() {
        database.shutdown();
    }

}
