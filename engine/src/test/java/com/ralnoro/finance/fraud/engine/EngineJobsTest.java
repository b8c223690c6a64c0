package com.ralnoro.finance.fraud.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnoro.finance.fraud.dbms.DdlInstaller;
import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.tools.LoadGenerator;

/**
 * The engine as configured by ose.xml (schema installed by DdlInstaller on MariaDB): J1/J12 score
 * a deck sent on the socket port, J8 stats and shutdown over JMX.
 */
public class EngineJobsTest {
    private static final String JMX_PORT = "11099";
    private static Thread engine;

    @BeforeClass
    public static void startEngine() throws Exception {
        DdlInstaller.main(new String[] { "-resource=ose", "--defaultsFile=ose.properties", "update" });
        System.setProperty("ose.socket.port", "19001");
        System.setProperty("ose.jmx.port", JMX_PORT);
        engine = new Thread(() -> OSE.main(new String[] { "-config", "classpath:ose.xml", "ose" }), "engine main");
        engine.setDaemon(true);
        engine.start();
        // ready once the JMX connector answers
        for (int i = 0; i < 60; i++) {
            try (OSEJMXClient c = new OSEJMXClient("localhost", Integer.parseInt(JMX_PORT), "ose", "ose", false)) {
                if (c.getProxy().getStartTime() > 0)
                    return;
            } catch (Exception e) {
                // not up yet
            }
            Thread.sleep(500);
        }
        throw new AssertionError("engine did not start");
    }

    @Test
    public void scoresADeckSentOnTheSocketPort() throws Exception {
        final File replies = File.createTempFile("replies", ".txt");
        System.setProperty("replies", replies.getPath());
        System.setProperty("ose.socket.port", "19001");
        new LoadGenerator("-config", "classpath:txn.xml", "send").run();
        final String text = new String(Files.readAllBytes(replies.toPath()), StandardCharsets.UTF_8);
        // each reply is a response with the scoring host's result segments
        assertEquals(3, count(text, "rrr_seg_id_version\\s+13000601"));
        assertEquals(3, count(text, "rrf_seg_id_version\\s+16000601"));
        assertEquals(3, count(text, "smh_msg_type\\s+\"2\""));
        assertTrue(text.contains("\"4000123412349999\""));
    }

    @Test
    public void statsOverJmxCountTheTransactions() throws Exception {
        try (OSEJMXClient c = new OSEJMXClient("localhost", Integer.parseInt(JMX_PORT), "ose", "ose", false)) {
            final OSEMXBean proxy = c.getProxy();
            final OSEStats stats = proxy.getStats();
            assertNotNull(stats);
            assertTrue(stats.toString(), stats.toString().contains("Socket Connector Received"));
            assertEquals(-1, proxy.getBuildId(99));
        }
    }

    @Test
    public void lookupListsAndRulesStatusReachTheScoringHostOverJmx() throws Exception {
        try (OSEJMXClient c = new OSEJMXClient("localhost", Integer.parseInt(JMX_PORT), "ose", "ose", false)) {
            final OSEMXBean proxy = c.getProxy();
            assertTrue(proxy.reloadLookupList("LUP_1_CARDS"));
            assertTrue(proxy.updateLookupList("LUP_1_CARDS", "1_7", false, new String[] { "4000123412341234", "Y" }, new Integer[] { 19, 1 }));
            assertTrue(proxy.updateLookupList("LUP_1_CARDS", "1_7", true, "4000123412341234".getBytes("US-ASCII")));
            proxy.updateRulesStatus(1);
            // the rule package of tenant 1 in the scoring host's metadata
            assertEquals(1, proxy.getBuildId(1));
        }
    }

    @AfterClass
    public static void shutdownOverJmx() throws Exception {
        try (OSEJMXClient c = new OSEJMXClient("localhost", Integer.parseInt(JMX_PORT), "ose", "ose", false)) {
            c.getProxy().shutdown();
        }
        engine.join(30000);
        assertFalse("engine still running after JMX shutdown", engine.isAlive());
    }

    private static int count(String text, String regex) {
        final Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find())
            n++;
        return n;
    }
}
