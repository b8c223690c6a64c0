package com.ralnoro.finance.fraud.engine.meh;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.ralnoro.finance.fraud.dbms.DdlInstaller;
import com.ralnoro.finance.fraud.engine.meh.sql.CommitTask;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLByteStorage;
import com.ralnoro.finance.fraud.engine.meh.sql.SQLMEH;
import com.ralnoro.finance.fraud.engine.meta.PersistInd;
import com.ralnoro.finance.fraud.engine.sas.meta.MEHSegment;
import com.ralnoro.finance.fraud.engine.sql.DatabaseType;
import com.ralnoro.finance.fraud.engine.util.ConcurrentList;

/**
 * Entity history in MariaDB (SQLMEH of ose-sqlmeh.xml, table FMH_Z_DATA): a transaction gets the
 * Z00 model record of its account selected FOR UPDATE before scoring; an account without a record
 * gets a stub row, kept when the store commits.
 */
public class SqlMEHTest {
    private static final String URL = "jdbc:mariadb://127.0.0.1:3306/fraud_ose?sessionVariables=sql_mode=ORACLE";

    @Test
    public void modelRecordOfTheAccountIsSelectedAndMissingOnesGetAStubRow() throws Exception {
        DdlInstaller.main(new String[] { "-resource=ose", "--defaultsFile=ose.properties", "update" });
        final String key = String.format("%-40s", "4000123412349999");
        // the hash bucket of the key, as MEHTable computes it (default 1000 buckets)
        final int hash = Math.abs(key.hashCode() % 1000);
        try (Connection c = DriverManager.getConnection(URL, "root", "")) {
            c.createStatement().executeUpdate("DELETE FROM fmh_z_data");
            final PreparedStatement ps = c.prepareStatement("INSERT INTO fmh_z_data (segment_idx, meh_key, multi_org_id, hash_value,"
                    + " content_id_version, lstupdt_timestamp, content_data) VALUES (0, ?, 1, ?, 'MDL1Z00C', CURRENT_TIMESTAMP, ?)");
            ps.setString(1, key);
            ps.setInt(2, hash);
            ps.setBytes(3, "VISITS=0007 AVG=0300".getBytes(StandardCharsets.US_ASCII));
            ps.executeUpdate();
        }

        RedisMEHTest.assertRecordFetched(RedisMEHTest.scoreDeckWith("classpath:ose-sqlmeh.xml", 19041, 11499));

        try (Connection c = DriverManager.getConnection(URL, "root", "");
             ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM fmh_z_data WHERE multi_org_id = 1 AND segment_idx = 0")) {
            rs.next();
            // the seeded record and the stub rows of the deck's two other accounts
            assertEquals(3, rs.getInt(1));
        }
    }

    /**
     * The local cache's commit task (SQLMEH with local caching): a value whose commit fails because
     * the task's connection was dropped is written by the next run, on a new connection.
     */
    @Test
    public void valueOfACommitOnADroppedConnectionIsWrittenByTheNextRun() throws Exception {
        final SQLMEH meh = localCacheMEH(URL);
        final CommitTask task = new CommitTask(meh, 0, meh.getCacheConfig());
        try (Connection c = DriverManager.getConnection(URL, "root", "")) {
            c.createStatement().executeUpdate("DELETE FROM fmh_z_data");
            queue(meh, "4000123412340001");
            task.run();
            // the database drops the task's connection; the next value's commit fails on it
            try (ResultSet rs = c.createStatement().executeQuery("SELECT id FROM information_schema.processlist WHERE db = 'fraud_ose' AND id <> CONNECTION_ID()")) {
                while (rs.next())
                    c.createStatement().execute("KILL " + rs.getLong(1));
            }
            queue(meh, "4000123412340002");
            task.run();
            task.run();
            try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM fmh_z_data")) {
                rs.next();
                assertEquals(2, rs.getInt(1));
            }
        }
    }

    /**
     * A delete whose batch fails (another connection holds the row past the lock wait timeout) is
     * not taken as done: the next run deletes the row.
     */
    @Test
    public void rowOfADeleteWhoseBatchFailedIsDeletedByTheNextRun() throws Exception {
        final SQLMEH meh = localCacheMEH(URL + ",innodb_lock_wait_timeout=1");
        final CommitTask task = new CommitTask(meh, 0, meh.getCacheConfig());
        final String key = String.format("%-40s", "4000123412340003");
        final int hash = meh.database.tables[0].computeHashColumnValue(key);
        try (Connection c = DriverManager.getConnection(URL, "root", ""); Connection locker = DriverManager.getConnection(URL, "root", "")) {
            c.createStatement().executeUpdate("DELETE FROM fmh_z_data");
            c.createStatement().executeUpdate("INSERT INTO fmh_z_data (segment_idx, meh_key, multi_org_id, hash_value, content_id_version,"
                    + " lstupdt_timestamp, content_data) VALUES (0, '" + key + "', 1, " + hash + ", 'MDL1Z00C', CURRENT_TIMESTAMP, 'VISITS=0001')");
            final MEHSegment z00 = new org.springframework.objenesis.ObjenesisStd().newInstance(MEHSegment.class);
            final CacheValue val = new CacheValue(null, hash, key, 1, z00);
            val.setContent("MDL1Z00C", "VISITS=0001".getBytes(StandardCharsets.US_ASCII), true);
            val.updateContent("MDL1Z00C", MEHCache.Value.EMPTY_BYTE_ARRAY, PersistInd.Op.DELETE);
            final CacheLock lock = new CacheLock(true, hash, key, 1, (byte) 0);
            lock.incrementRefCount();
            final java.util.concurrent.ConcurrentHashMap<CacheLock, CacheLock> locks = new java.util.concurrent.ConcurrentHashMap<>();
            locks.put(lock, lock);
            meh.pendingCommits[0][0].add(new PersistValue(z00, val, lock, locks));
            locker.setAutoCommit(false);
            locker.createStatement().executeQuery("SELECT * FROM fmh_z_data FOR UPDATE").close();
            task.run();
            locker.rollback();
            task.run();
            try (ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM fmh_z_data")) {
                rs.next();
                assertEquals(0, rs.getInt(1));
            }
        }
    }

    /** The ose schema's Z table behind an SQLMEH with the local cache's pending commits, as the commit task runs it. */
    private static SQLMEH localCacheMEH(String url) throws Exception {
        DdlInstaller.main(new String[] { "-resource=ose", "--defaultsFile=ose.properties", "update" });
        final MEHTable tbl = new MEHTable(MEHTable.Type.Z, "fmh_z_data", new String[] { "segment_idx", "meh_key", "multi_org_id", "hash_value" },
                new String[] { "content_id_version", "lstupdt_timestamp", "content_data" });
        tbl.setKeyColumnLength(40);
        tbl.setStorage(SQLByteStorage.BYTE_ARRAY);
        final MEHDatabase db = new MEHDatabase(DatabaseType.MARIADB, "transaction_id_seq");
        db.setSchema("fraud_ose");
        db.setTables(new MEHTable[] { tbl });
        final SQLMEH meh = new SQLMEH(db);
        meh.getConfig().connectionURL = url;
        meh.getConfig().connectionProperties.setProperty("user", "root");
        meh.available = meh.constructPool();
        meh.available.start();
        meh.pendingCommits = new ConcurrentList[][] { new ConcurrentList[tbl.segmentLimit] };
        for (int s = 0; s < tbl.segmentLimit; s++)
            meh.pendingCommits[0][s] = new ConcurrentList<PersistValue>(new PersistValue[10]);
        return meh;
    }

    /** Queues the Z00 record of the account for insertion, as a store through the local cache does. */
    private static void queue(SQLMEH meh, String account) {
        final String key = String.format("%-40s", account);
        final int hash = meh.database.tables[0].computeHashColumnValue(key);
        // the segment index (0) is all that a queued value takes from its MEH segment
        final MEHSegment z00 = new org.springframework.objenesis.ObjenesisStd().newInstance(MEHSegment.class);
        final CacheValue val = new CacheValue(null, hash, key, 1, z00);
        val.updateContent("MDL1Z00C", "VISITS=0001".getBytes(StandardCharsets.US_ASCII), PersistInd.Op.UPDATE);
        final CacheLock lock = new CacheLock(true, hash, key, 1, (byte) 0);
        lock.incrementRefCount();
        final java.util.concurrent.ConcurrentHashMap<CacheLock, CacheLock> locks = new java.util.concurrent.ConcurrentHashMap<>();
        locks.put(lock, lock);
        meh.pendingCommits[0][0].add(new PersistValue(z00, val, lock, locks));
    }
}
