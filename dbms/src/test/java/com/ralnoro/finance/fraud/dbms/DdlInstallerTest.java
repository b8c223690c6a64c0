package com.ralnoro.finance.fraud.dbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/** DdlInstaller -resource=ose update installs the engine's schema on MariaDB (Oracle mode). */
public class DdlInstallerTest {

    /** A scripted install that fails (no database listening on the URL's port) exits with status 1. */
    @Test
    public void aFailedUpdateExitsNonZero() throws Exception {
        int port;
        // Binding port 0 and then closing the socket yields a port that is free at that moment, so
        // nothing is expected to be listening on it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // A child JVM lets the exit status be read with waitFor(). Its class path is
        // surefire.test.class.path when that is set, otherwise java.class.path.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                DdlInstaller.class.getName(), "-resource=ose", "--defaultsFile=ose.properties",
                "--url=jdbc:mariadb://127.0.0.1:" + port + "/fraud_ose?sessionVariables=sql_mode=ORACLE", "update")
                .redirectErrorStream(true).start();
        // All output is read before waitFor(), so a full pipe cannot block the child. The output
        // is also the failure message.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(out, 1, p.waitFor());
    }

    @Test
    public void updateInstallsTheSchemaAndRecordsTheChangeSets() throws Exception {
        DdlInstaller.main(new String[] { "-resource=ose", "--defaultsFile=ose.properties", "update" });
        try (Connection c = DriverManager.getConnection(
                "jdbc:mariadb://127.0.0.1:3306/fraud_ose?sessionVariables=sql_mode=ORACLE", "root", "");
             Statement s = c.createStatement()) {
            try (ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM FMX_CHANGE_LOG_OSE WHERE id IN ('ose-schema-1', 'prerequisites-1')")) {
                assertTrue(rs.next());
                // Both change sets must be recorded, which gives a count of exactly two.
                assertTrue(rs.getInt(1) == 2);
            }
            try (ResultSet rs = s.executeQuery("SELECT property_value FROM fcm_property WHERE property_name = 'msg_api_version'")) {
                assertTrue(rs.next());
                assertTrue("06.01.00".equals(rs.getString(1)));
            }
        }
    }
}
