package com.ralnoro.finance.fraud.engine.meh;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

import com.ralnoro.finance.fraud.dbms.DdlInstaller;
import com.ralnoro.finance.fraud.engine.EngineJobsTest;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.tools.LoadGenerator;

import redis.clients.jedis.Jedis;

/**
 * Entity history in Redis (ose-redis.xml, model MDL1 of loopback_sas_metadata_meh.txt): a
 * transaction gets the Z00 model record kept in Redis for its account fetched before scoring; an
 * account without a record gets an empty one.
 */
public class RedisMEHTest {
    /** Raw deflate, as RedisMEH compresses keys and values by default. */
    private static byte[] deflate(byte[] b) {
        final Deflater d = new Deflater(Deflater.BEST_SPEED, true);
        d.setInput(b);
        d.finish();
        final byte[] buf = new byte[b.length + 64];
        int n = 0;
        while (!d.finished())
            n += d.deflate(buf, n, buf.length - n, Deflater.FULL_FLUSH);
        return Arrays.copyOf(buf, n);
    }

    @Test
    public void modelRecordOfTheAccountIsFetchedFromRedis() throws Exception {
        // key: table Z, segment index 0, tenant multi-org 1 (BANK), aqo_acct_num (40 characters)
        final ByteArrayOutputStream key = new ByteArrayOutputStream();
        key.write(new byte[] { 'Z', 0, 0, 1 });
        key.write(String.format("%-40s", "4000123412349999").getBytes(StandardCharsets.US_ASCII));
        // value: layout version 1, z00_content_id_version, the record
        final byte[] value = ("\u0001MDL1Z00C" + "VISITS=0007 AVG=0300").getBytes(StandardCharsets.US_ASCII);
        try (Jedis redis = new Jedis("127.0.0.1", 6379)) {
            redis.set(deflate(key.toByteArray()), deflate(value));
        }

        final String text = scoreDeckWith("classpath:ose-redis.xml", 19031, 11399);
        assertRecordFetched(text);
        try (Jedis redis = new Jedis("127.0.0.1", 6379)) {
            redis.del(deflate(key.toByteArray()));
        }
    }

    /**
     * Starts the engine of the configuration with the model records of loopback_sas_metadata_meh.txt,
     * sends it the sample deck, stops it over JMX and returns the replies.
     */
    static String scoreDeckWith(String config, int socketPort, int jmxPort) throws Exception {
        DdlInstaller.main(new String[] { "-resource=ose", "--defaultsFile=ose.properties", "update" });
        System.setProperty("engine.sas.loopback.metadata.url", "/loopback_sas_metadata_meh.txt");
        System.setProperty("ose.socket.port", Integer.toString(socketPort));
        System.setProperty("ose.jmx.port", Integer.toString(jmxPort));
        final Thread engine = new Thread(() -> OSE.main(new String[] { "-config", config, "ose" }), "engine main");
        engine.setDaemon(true);
        engine.start();
        EngineJobsTest.awaitStarted(jmxPort);

        final File replies = File.createTempFile("replies", ".txt");
        System.setProperty("replies", replies.getPath());
        new LoadGenerator("-config", "classpath:txn.xml", "send").run();
        final String text = new String(Files.readAllBytes(replies.toPath()), StandardCharsets.UTF_8);
        try (OSEJMXClient c = new OSEJMXClient("localhost", jmxPort, "ose", "ose", false)) {
            c.getProxy().shutdown();
        }
        engine.join(30000);
        assertFalse("engine still running after JMX shutdown", engine.isAlive());
        return text;
    }

    /**
     * The deck's second transaction (4000123412349999) carries its 20-byte record, the first an empty
     * one.
     */
    static void assertRecordFetched(String text) {
        assertTrue(text, java.util.regex.Pattern.compile("z00_lookup_key\\s+\"4000123412349999\"[^z]*z00_persist_ind[^z]*"
                + "z00_variable_data_length[^z]*z00_content_length\\s+000020\\s+z00_content_id_version\\s+\"MDL1Z00C\"").matcher(text).find());
        assertTrue(text, java.util.regex.Pattern.compile("z00_lookup_key\\s+\"4000123412341234\"[^z]*z00_persist_ind[^z]*"
                + "z00_variable_data_length[^z]*z00_content_length[\\s0]*z00_content_id_version\\s+\"\"").matcher(text).find());
    }
}
