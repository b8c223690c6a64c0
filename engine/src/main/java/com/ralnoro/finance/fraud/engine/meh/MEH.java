package com.ralnoro.finance.fraud.engine.meh;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.TransactionIdFactory;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.jmx.Stat;
import com.ralnoro.finance.fraud.engine.client.utils.ElapsedTimeStats;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.engine.client.utils.Shutdownable;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Base MEH, managing a connection pool and an optional cache.
 */
public abstract class MEH<C extends MEHConnection, G extends MEHConfig> implements Shutdownable, Stat.Visitable {
    
    private static final Logger logger = Logger.getLogger(MEH.class);
    
    /**
     * Null until start() builds and starts it, and shutdown() allows for that.
     */
    protected Pool<MEHConnection> available;
    
    /** If set, this MEH is disabled for the following reason. */
    protected final AtomicReference<String> disabledReason;

    /** Fetch and wait statistics. */
    protected final Stats stats;

    /** MEH cache. */
    public MEHCache cache;
    /**
     * Created in the constructor, so it already exists when start() builds the cache that uses it.
     */
    protected final MEHCache.Config cacheConfig;
    
    public final MEHConfig config;
    public final MEHDatabase database;

    protected MEH(MEHDatabase database, MEHConfig config, MEH.Stats stats) {
        this.database = database;
        this.config = config;
        this.cacheConfig = new MEHCache.Config();
        this.stats = stats;
        this.disabledReason = new AtomicReference<String>();
    }
    
    /**
     * Constructs the connection pool.
     * 
     * @return the connection pool.
     */
    protected Pool<MEHConnection> constructPool() {
        return new Pool<MEHConnection>(
                this.config.connectionLimit,
                this.config.fairLock,
                this.config.concurrencyLevel,
                this.config.initialChannelCount) {
            @Override
            protected MEHConnection create() {
                // Every pooled connection comes from the subclass's createConnection().
                return MEH.this.createConnection();
            }
        };
    }

    /**
     * Construct the cache whilst respecting the config settings.
     * 
     * @return the constructed cache or {@code null} if both local caching and
     *         local locking are disabled.
     */
    protected MEHCache constructCache() {
        // With caching off but locking on, a cache is still built. The localCacheEnabled flag is
        // passed so the cache can tell the two modes apart.
        if (!this.config.localCacheEnabled && ! this.config.localLockEnabled) {
            return null;
        }
        return new MEHCache(this.database, this.cacheConfig, this.config.localCacheEnabled);
    }
    
    /**
     * Gets this MEH config.
     * 
     * @return this MEH config.
     */
    public MEHConfig getConfig() {
        return this.config;
    }
    
    public MEHCache.Config getCacheConfig() {
        return this.cacheConfig;
    }

    /**
     * Fetches the MEH values for the transaction.
     * 
     * @param txn
     *            the transaction.
     */
    public void fetch(ServerTransaction txn) {
        // Elapsed time is recorded only on success. Unchecked failures are counted as errors and
        // rethrown.
        long t = this.stats.fetch.nanoTime();
        MEHConnection cnxn = this.getConnection();
        try {
            cnxn.fetch(txn);
            this.stats.fetch.addElapsedTime(t);
        } catch (RuntimeException e) {
            this.stats.fetch.error(e);
            throw e;
        } catch (Error e) {
            this.stats.fetch.error(e);
            throw e;
        } finally {
            // A connection that attached itself to txn.meh stays out of the pool until store()
            // releases it. Otherwise it goes back to the pool here.
            if (txn.meh == null) {
                cnxn.release();
            }
        }
    }
    
    /**
     * Stores the MEH values for the transaction.
     * 
     * @param txn
     *            the transaction.
     */
    public final void store(ServerTransaction txn) {
        // There is nothing to do when fetch did not leave a connection on the transaction.
        MEHConnection cnxn = txn.meh;
        if (cnxn == null) {
            return;
        }
        
        try {
            if (this.config.storeEnabled) {
                cnxn.store(txn);
            } else {
                // When storing is disabled, changes are rolled back instead of written.
                cnxn.rollback();
            }
        } catch (MEHException e) {
            logger.warn("store failed", e);
            // A connection whose store failed is shut down, and the failure is only logged.
            cnxn.shutdown();
        } finally {
            // The transaction is detached before the release, so it no longer refers to a pooled
            // connection.
            txn.meh = null;
            cnxn.release();
        }
    }
    
    @Override
    public void accept(Stat.Visitor v) {
        v.visit(this.stats.fetch);
        v.visit(this.stats.wait);
        if (this.cache != null) {
            this.cache.accept(v);
        }
    }

    /**
     * Fetches the table stats.
     * 
     * @return the table stats.
     */
    public abstract TableStats[] fetchStats();

    /**
     * Creates a connection.
     * 
     * @return the created connection.
     */
    protected abstract C createConnection();
    
    /**
     * Gets a connection.
     * 
     * @return the connection.
     */
    @SuppressWarnings("unchecked")
    public C getConnection() {
        String disabled = this.disabledReason.get();
        // A disabled MEH fails at once with its reason, without waiting on the pool.
        if (disabled == null) {
            long t = this.stats.wait.nanoTime();
            try {
                // Waits at most timeoutNanos. A null result means the wait timed out.
                C rv = (C) this.available.poll(this.config.timeoutNanos, TimeUnit.NANOSECONDS);
                if (rv != null) {
                    this.stats.wait.addElapsedTime(t);
                    return rv;
                }
            } catch (RuntimeException e) {
                this.stats.wait.error(e);
                throw e;
            } catch (Error e) {
                this.stats.wait.error(e);
                throw e;
            } catch (InterruptedException e) {
                this.stats.wait.error(e);
                // The interrupt flag is restored before the interruption is reported as a timeout.
                Thread.currentThread().interrupt();
                throw new MEHTimeoutException("interrupted");
            }
            MEHTimeoutException e = new MEHTimeoutException(this.config.timeoutNanos);
            this.stats.wait.error(e);
            throw e;
        } else {
            throw new MEHConnectException(disabled);
        }
    }

    public void start(ServerContext ctx) throws Exception {
        // Create our available resources from our config settings.
        this.available = this.constructPool();

        this.available.start();
        this.cache = this.constructCache();
    }
    
    @Override
    public void shutdown() {
        if (this.available != null) {
            this.available.shutdown();
        }
    }

    public abstract TransactionIdFactory getTransactionIdFactory();

    /**
     * Statistics.
     */
    public static class Stats {
        public final ElapsedTimeStats wait = new ElapsedTimeStats("Run.MEH.Wait",
                "Elapsed times and error count waiting for an available MEH channel.",
                ElapsedTimeStats.defaultScale, ElapsedTimeStats.defaultCount);
        public final ElapsedTimeStats fetch = new ElapsedTimeStats(OSEStats.WellKnownName.MEH_FETCH.name,
                "Elapsed times and error count fetching MEH records.");
    }
    
    /**
     * Operation for exporting MEH data.
     * @param directory
     *            the export directory.
     */
    public void exportMEHData(String directory) {
        // This method is for use with MEHs that implement data export.
        throw new UnsupportedOperationException("Export is not supported by this MEH implementation.");
    }

    /**
     * Operation for importing MEH data.
     * @param directory
     *            the import directory.
     */
    public void importMEHData(String directory) {
        // This method is for use with MEHs that implement data import.
        throw new UnsupportedOperationException("Import is not supported by this MEH implementation.");
    }

    /**
     * Operation for purging MEH data.
     * @param arguments
     *            the purge arguments.
     */
    public int purgeMEH(String arguments) {
        // This method is for use with MEHs that implement data purge.
        throw new UnsupportedOperationException("Purge is not supported by this MEH implementation.");
    }

    public int getZSegmentLimit() {
        // Returns the first Z table's segment limit, or 0 when the database has no Z table.
        for (MEHTable tbl : this.database.tables) {
            if (tbl.type == MEHTable.Type.Z) {
                return tbl.segmentLimit;
            }
        }
        return 0;
    }
    public int getVSegmentLimit() {
    	for (MEHTable tbl : this.database.tables) {
            if (tbl.type == MEHTable.Type.V) {
                return tbl.segmentLimit;
            }
        }
        return 0;
    }

}
