/*
 * Keeps MEH segment data in a memory-mapped string-to-byte-array map, keyed by table, key field
 * value, multi-org id and segment index joined with underscores. start creates one lock map per
 * table and builds the map itself, but the map is only started by the first fetch. A connection's
 * fetch takes a write lock per key through putIfAbsent on the shared lock maps and loads any
 * stored bytes into the transaction's segments. It keeps those locks until store or release runs
 * clear. Purge, export and import run synchronized on this MEH and pass the work to the map.
 */
package com.ralnoro.finance.fraud.engine.meh.mmap;

import com.ralnoro.finance.fraud.engine.ServerContext;
import com.ralnoro.finance.fraud.engine.ServerTransaction;
import com.ralnoro.finance.fraud.engine.StandaloneTransactionIdFactory;
import com.ralnoro.finance.fraud.engine.TransactionIdFactory;
import com.ralnoro.finance.fraud.engine.meh.MEH;
import com.ralnoro.finance.fraud.engine.meh.MEHCache;
import com.ralnoro.finance.fraud.engine.meh.MEHConnection;
import com.ralnoro.finance.fraud.engine.meh.MEHDatabase;
import com.ralnoro.finance.fraud.engine.meh.MEHTable;
import com.ralnoro.finance.fraud.engine.meh.TableStats;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sas.meta.MultiOrg;
import com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata;
import com.ralnoro.finance.fraud.engine.util.MemMappedStringToByteArrayMap;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class MemMapMEH extends MEH<MEHConnection, MemMapConfig> {
  private static final Logger logger = Logger.getLogger(MemMapMEH.class);
  /**
   * There is one map per table. Each entry holds the write-locked lock of the connection currently
   * using that key, so other connections wait on it.
   */
  private ConcurrentHashMap<String, ReentrantReadWriteLock>[] keyLocks;
  private MemMappedStringToByteArrayMap map;
  /**
   * This field is volatile so that the unsynchronized first check in fetch sees the value written
   * inside the synchronized block.
   */
  private volatile boolean mapStarted = false;
  private SASMetadata metadata = null;

  @ConstructorProperties({"database"})
  public MemMapMEH(final MEHDatabase db) {
    super(db, new MemMapConfig(), new Stats());
  }

  @Override
  public void start(ServerContext ctx) throws Exception {
    metadata = ctx.ose.sas.getSASMetadata();
    int tableCnt = database.tables.length;
    keyLocks = new ConcurrentHashMap[tableCnt];
    final MemMapConfig conf = (MemMapConfig)config;
    map = new MemMappedStringToByteArrayMap(conf);
    for (int t = 0; t < tableCnt; ++t) {
      keyLocks[t] = new ConcurrentHashMap<>();
    }
    // The lock maps and the map exist before super.start runs.
    super.start(ctx);
  }

  @Override
  public void fetch(ServerTransaction txn) {
    // This is a double check, so only the first fetch starts the map, and once mapStarted is set,
    // later fetches skip the monitor.
    if (!mapStarted) {
      synchronized (this) {
        if (!mapStarted) {
          map.start();
          mapStarted = true;
        }
      }
    }
    super.fetch(txn);
  }

  @Override
  public void shutdown() {
    // map is null if start never ran, and in that case shutdown skips closing it.
    if (map != null) {
      try {
        map.close();
      } catch (IOException e) {
        logger.error("Could not close map", e);
      }
    }
    super.shutdown();
  }

  protected MEHConnection createConnection() {
    return new MemMapConnection();
  }


  @Override
  protected MEHCache constructCache() {
    // No cache is built here, because each connection reads and writes the map directly.
    return null;
  }

  @Override
  public TableStats[] fetchStats() {
    return null;
  }

  @Override
  public TransactionIdFactory getTransactionIdFactory() {
    return new StandaloneTransactionIdFactory();
  }

  @Override
  public synchronized void exportMEHData(String directory) {
    map.exportData(directory);
  }

  @Override
  public synchronized void importMEHData(String directory) {
    map.importData(directory);
  }

  /**
   * A missing required key throws with the whole argument string in the message.
   */
  private String getArgument(final String arguments, final String key, final Properties prop) {
    String result = prop.getProperty(key);
    if (result == null) {
      throw new IllegalArgumentException("Missing " + key + " argument: " + arguments);
    }
    return result;
  }

  private void ensureGTZero(String fieldName, int value) {
    if (value <= 0) {
      throw new IllegalArgumentException(fieldName + " must be greater than 0.");
    }
  }

  @Override
  public synchronized int purgeMEH(String arguments) {
    // Arguments are space-separated key=value pairs. For example, "multiorg=5 table=T segment=2
    // purgeday=30 rmax=100 smax=60" splits into twelve tokens, and an odd count means a pair is
    // broken.
    String[] vals = arguments.split("[= ]");
    if (vals.length % 2 != 0) {
      throw new IllegalArgumentException("Invalid arguments: " + arguments);
    }
    Properties prop = new Properties();
    for (int i = 0; i < vals.length; i += 2) {
      prop.put(vals[i], vals[i + 1]);
    }
    final String multiOrg = getArgument(arguments, "multiorg", prop);
    final String table = getArgument(arguments, "table", prop);
    final String segment = getArgument(arguments, "segment", prop);
    final String purgeday = getArgument(arguments, "purgeday", prop);
    final String rmax = getArgument(arguments, "rmax", prop);
    final String smax = getArgument(arguments, "smax", prop);
    int moId = Integer.parseInt(multiOrg);
    boolean moFound = false;
    // The multi-org must exist in the SAS metadata read at start.
    for (MultiOrg mo : metadata.getMultiOrgs()) {
      if (mo.id == moId) {
        moFound = true;
        break;
      }
    }
    if (!moFound) {
      throw new IllegalArgumentException("Unknown multiorg: " + multiOrg);
    }
    int tableIdx = -1;
    // Table names match without regard to case, and the matching table's index becomes the key
    // prefix.
    for (MEHTable mehTable : database.tables) {
      if (mehTable.table.equalsIgnoreCase(table)) {
        tableIdx = mehTable.index;
        break;
      }
    }
    if (tableIdx == -1) {
      throw new IllegalArgumentException("Unknown table: " + table);
    }
    int seg = Integer.parseInt(segment);
    ensureGTZero("segment", seg);
    int purgeDays = Integer.parseInt(purgeday);
    ensureGTZero("purgeday", purgeDays);
    // For example, purgeday=30 gives 30 * 86,400,000 = 2,592,000,000 ms before now. That exceeds
    // the int range, so the long cast is needed before multiplying.
    long timestamp = System.currentTimeMillis() - ((long)purgeDays * 24 * 60 * 60 * 1000);
    int maxRecords = Integer.parseInt(rmax);
    ensureGTZero("rmax", maxRecords);
    int maxSeconds = Integer.parseInt(smax);
    ensureGTZero("smax", maxSeconds);


    // The pattern follows the key layout built in fetch. For example, table index 1, multi-org 5
    // and segment 2 give 1_.*_5_2, which corresponds to keys such as 1_ACC1_5_2 for any key field
    // value.
    Pattern regEx = Pattern.compile(tableIdx + "_.*_" + moId + "_" + seg);
    return map.purge(regEx, timestamp, maxRecords, maxSeconds);
  }

  /**
   * Holds per-connection state for one transaction at a time. keys and obtainedLocks are sized per
   * table by segmentLimit and record, for each segment slot, the map key and the lock this
   * connection holds.
   */
  private final class MemMapConnection extends MEHConnection {

    final String[][] keys;
    final ReentrantReadWriteLock[][] obtainedLocks;
    final int tableCnt;
    /**
     * fetch sets this field and clear resets it, and clear does nothing while it is null.
     */
    private volatile ServerTransaction currentTxn;

    MemMapConnection() {
      tableCnt = database.tables.length;
      keys = new String[tableCnt][];
      obtainedLocks = new ReentrantReadWriteLock[tableCnt][];
      for (int t = 0; t < tableCnt; t++) {
        int cnt = database.tables[t].segmentLimit;
        keys[t] = new String[cnt];
        obtainedLocks[t] = new ReentrantReadWriteLock[cnt];
      }
    }

    protected void fetch(ServerTransaction txn) {
      currentTxn = txn;
      for (MEHSegment[] tsegs : txn.getMEHSegments()) {
        int segCnt = tsegs.length;
        for (int s = 0; s < segCnt; ++s) {
          MEHSegment seg = tsegs[s];
          // Segments without an MEH key are skipped and keep a null slot, so store and clear
          // ignore them.
          if (hasMEHKey(txn, seg)) {
            String key = seg.getKeyFieldValue(txn);
            int multiOrg = txn.getTenantMultiOrg().id;
            int tableIdx = seg.table.type.ordinal();
            // For example, table ordinal 0, key ACC1, multi-org 5 and segment index 3 give
            // 0_ACC1_5_3.
            key = tableIdx + "_" + key + "_" + multiOrg + "_" + seg.index;
            // The new lock is write-locked before it is published, so any other connection that
            // finds it in the map blocks until this connection unlocks it.
            ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
            lock.writeLock().lock();
            while (true) {
              // putIfAbsent publishes the lock atomically, and a null result means this connection
              // now owns the key.
              ReentrantReadWriteLock existingLock = keyLocks[tableIdx].putIfAbsent(key, lock);
              if (existingLock == null) {
                obtainedLocks[tableIdx][s] = lock;
                if (logger.isTraceEnabled()) {
                  logger.trace("Got lock for table: " + tableIdx + " with key:" + key);
                }
                keys[tableIdx][s] = key;
                byte[] bytes = null;
                try {
                  bytes = map.get(key);
                } catch (IOException e) {
                  logger.error("Could not get value from map", e);
                  // A failed read gives up the key, so store leaves the persisted value as it is.
                  keys[tableIdx][s] = null;
                  obtainedLocks[tableIdx][s] = null;
                  keyLocks[tableIdx].remove(key);
                  lock.writeLock().unlock();
                }
                // A null result means no stored value or a failed read, and an empty array also
                // leaves the segment unchanged.
                if (bytes != null) {
                  if (bytes.length > 0) {
                    if (logger.isTraceEnabled()) {
                      logger.trace("Obtained value from map for table: " + tableIdx
                          + " with key: " + key + " value length: " + bytes.length);
                    }
                    byte[] sbytes = txn.getSegment(seg.type);
                    boolean copyBytes = true;
                    int bytesToCopy = bytes.length;
                    // When the stored value is longer than the segment, Z tables take the stored
                    // array as the segment itself. Other tables copy only sbytes.length bytes, so
                    // 600 stored bytes copied into a 500-byte segment keep the first 500.
                    if (sbytes.length < bytes.length) {
                      if (seg.table.type == MEHTable.Type.Z) {
                        txn.addSegment(seg.type, bytes);
                        copyBytes = false;
                      } else {
                        logger.warn(seg.type + " content length (" + bytes.length + ") exceeds limit (" + sbytes.length + "). The data is likely not compatible.");
                        bytesToCopy = sbytes.length;
                      }
                    }
                    if (copyBytes) {
                      System.arraycopy(bytes, 0, sbytes, 0, bytesToCopy);
                      // The variable length is the segment array length less the header, for
                      // example 500 - 20 = 480, whatever number of bytes was actually copied.
                      seg.variableDataLengthField.setLong(txn, sbytes.length - (long)seg.headerLength);
                    }
                  }
                }
                break;
              } else {
                assert existingLock != lock;
                if (logger.isTraceEnabled()) {
                  logger.trace("Waiting to obtain lock for table: " + tableIdx + " with key:" + key);
                }
                // This blocks until the owning connection releases its write lock, and then the
                // loop retries putIfAbsent.
                existingLock.readLock().lock();
              }
            }
          }
        }
      }
      // The transaction is linked to this connection once every segment has been handled.
      txn.meh = this;
    }


    protected MemMapMEH getMEH() {
      return MemMapMEH.this;
    }

    /**
     * Writes back each key this connection holds, from the last table and segment to the first.
     * NONE leaves the stored value alone, DELETE removes it, and any other op puts the whole
     * segment array. A failed put is logged and the loop continues, and clear always runs
     * afterward to release the locks.
     */
    protected void store(ServerTransaction txn) {
      MEHSegment[][] segments = txn.getMEHSegments();
      try {
        for (int t = tableCnt - 1; t >= 0; --t) {
          String[] segKeys = keys[t];
          MEHSegment[] tsegs = segments[t];
          int lastVal = tsegs.length - 1;
          for (int s = lastVal; s >= 0; --s) {
            String key = segKeys[s];
            if (key != null) {
              MEHSegment seg = tsegs[s];
              PersistInd.Op op = seg.getPersistInd(txn).op;
              if (op != PersistInd.Op.NONE) {
                if (op == PersistInd.Op.DELETE) {
                  if (logger.isTraceEnabled()) {
                    logger.trace("Deleting value from chronicle map for table: " + t + " with key:" + key);
                  }
                  map.remove(key);
                } else {
                  byte[] bytes = txn.getSegment(seg.type);
                  if (logger.isTraceEnabled()) {
                    logger.trace("Putting value into chronicle map for table: " + t + " with key: " + key + " value length: " + bytes.length);
                  }
                  try {
                    map.put(key, bytes);
                  } catch (IOException e) {
                    logger.error("Could not save entry for key: " + key, e);
                  }
                }
              }
            }
          }
        }
      } finally {
        clear();
      }
    }

    /**
     * Removes each held key from its table's lock map before unlocking it, so that a waiting
     * connection's retry of putIfAbsent can succeed. It then resets currentTxn and empties both
     * arrays for the next transaction. When no transaction is current it does nothing, so calling
     * it again after store has no further effect.
     */
    private void clear() {
      if (currentTxn != null) {
        try {
          MEHSegment[][] segments = currentTxn.getMEHSegments();
          for (int t = tableCnt - 1; t >= 0; --t) {
            String[] segKeys = keys[t];
            MEHSegment[] tsegs = segments[t];
            int lastVal = tsegs.length - 1;
            for (int s = lastVal; s >= 0; --s) {
              String key = segKeys[s];
              // Slots where the read failed have a null key and lock, so they are skipped here.
              if (key != null && obtainedLocks[t][s] != null) {
                assert keyLocks[t].containsKey(key);
                if (logger.isTraceEnabled()) {
                  logger.trace("Releasing locks for table: " + t + " with key: " + key);
                }
                ReentrantReadWriteLock lock = keyLocks[t].remove(key);
                assert lock == obtainedLocks[t][s];
                obtainedLocks[t][s].writeLock().unlock();
              }
            }
          }
        } finally {
          currentTxn = null;
        }
        for (String[] key : keys) {
          Arrays.fill(key, null);
        }
        for (ReentrantReadWriteLock[] lock : obtainedLocks) {
          Arrays.fill(lock, null);
        }
      }
    }

    @Override
    public void release() {
      // Releasing the connection also frees key locks left by a fetch that was never followed by
      // store.
      clear();
      super.release();
    }
  }
}
