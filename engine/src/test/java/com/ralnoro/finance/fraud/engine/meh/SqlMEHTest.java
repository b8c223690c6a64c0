package com.ralnoro.finance.fraud.engine.meh;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

import com.ralnoro.finance.fraud.dbms.DdlInstaller;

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
}
