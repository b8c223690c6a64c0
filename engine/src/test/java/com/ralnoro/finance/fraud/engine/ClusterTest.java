package com.ralnoro.finance.fraud.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import com.ralnoro.finance.fraud.dbms.DdlInstaller;
import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.tools.LoadGenerator;

/**
 * Two engines of ose-cluster.xml (one JVM each) on 127.0.0.1 form an Ignite cluster; member 0
 * leads, member 1 connects to its cluster socket server and scores the transactions the leader
 * forwards. (The minion's election when the leader stops takes about 10 s more: README, manual run.)
 */
public class ClusterTest {
    private static final String HOSTS = "127.0.0.1:19510:19454 127.0.0.1:19511:19455";
    private final Process[] members = new Process[2];
    private final File[] logs = new File[2];

    @Test
    public void memberZeroLeadsAndForwardsTransactionsToTheMinion() throws Exception {
        DdlInstaller.main(new String[] { "-resource=ose", "--defaultsFile=ose.properties", "update" });
        start(0);
        await(0, "OSE - ready");
        start(1);
        await(1, "OSE - ready");
        await(0, "connected with deploymentId 1.0");
        // the cluster threads log these beside the main thread's ready
        await(0, "[0] /127.0.0.1:19510 19454 (self) (leader)");
        await(1, "[1] Deployment generation 0 is now active on cluster leader (0).");

        final File replies = File.createTempFile("replies", ".txt");
        System.setProperty("replies", replies.getPath());
        System.setProperty("ose.socket.port", "19020");
        new LoadGenerator("-config", "classpath:txn.xml", "send").run();
        final String text = new String(Files.readAllBytes(replies.toPath()), StandardCharsets.UTF_8);
        assertEquals(text, 3, text.split("smh_rtn_code\\s+\"00\"", -1).length - 1);
        // a client's transaction without YYY: with CMX the leader forwards it (the YYY it adds for the minion is
        // not in the reply), without CMX the leader scores it; either reply is the minion's own (single-engine) reply
        final byte[] txn = Arrays.copyOf(Files.readAllBytes(Paths.get("src/main/resources/decks/sample.ait")), 300);
        final byte[] withCmx = (new String(txn, StandardCharsets.US_ASCII) + String.format("%-170s", "1700060112345"))
                .getBytes(StandardCharsets.US_ASCII);
        final byte[] reply = send(19020, withCmx);
        assertEquals("00 13000601", new String(reply, 21, 2, StandardCharsets.US_ASCII) + " "
                + new String(reply, 144, 8, StandardCharsets.US_ASCII)); // RRR follows SMH
        assertArrayEquals(send(19021, withCmx), reply);
        assertArrayEquals(send(19021, txn), send(19020, txn));
        await(0, "CMX is not in the transaction");
        // the minion ran the 3 transactions the leader forwarded, the one with CMX and the 2 sent to it (it counts
        // a transaction once its reply is sent)
        final String six = "(?s).*\nRun\\s+~average:.*?count:\\s+6\\s.*";
        String stats = "";
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            try (OSEJMXClient c = new OSEJMXClient("localhost", 11298, "ose", "ose", false)) {
                stats = c.getProxy().getStats().toString();
            }
            if (stats.matches(six))
                break;
        }
        assertTrue(stats, stats.matches(six));
    }

    private void start(int id) throws Exception {
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        List<String> cmd = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-Djava.lang.Integer.IntegerCache.high=1000", "-Duser.timezone=UTC",
                "--add-exports", "java.xml/com.sun.org.apache.xerces.internal.jaxp.validation=ALL-UNNAMED"));
        for (String p : new String[] { "java.base/jdk.internal.access", "java.base/jdk.internal.misc", "java.base/sun.nio.ch",
                "java.base/sun.util.calendar", "java.management/com.sun.jmx.mbeanserver", "jdk.internal.jvmstat/sun.jvmstat.monitor",
                "java.base/sun.reflect.generics.reflectiveObjects", "jdk.management/com.sun.management.internal", "java.base/java.io",
                "java.base/java.nio", "java.base/java.net", "java.base/java.util", "java.base/java.util.concurrent",
                "java.base/java.util.concurrent.locks", "java.base/java.util.concurrent.atomic", "java.base/java.lang",
                "java.base/java.lang.invoke", "java.base/java.math", "java.sql/java.sql", "java.base/java.lang.reflect",
                "java.base/java.time", "java.base/java.text", "java.management/sun.management" })
            cmd.add("--add-opens=" + p + "=ALL-UNNAMED");
        cmd.addAll(Arrays.asList("-Dorg.apache.logging.log4j.level=INFO", "-DIGNITE_QUIET=true",
                "-Dose.cluster.hosts=" + HOSTS, "-Dose.cluster.memberId=" + id, "-Dose.cluster.port=" + (19510 + id),
                "-Dose.socket.port=" + (19020 + id), "-Dose.jmx.port=" + (11299 - id),
                "-Dose.cluster.dir=" + new File("target/ignite-test" + id).getAbsolutePath(),
                "-cp", cp, OSE.class.getName(), "-config", "classpath:ose-cluster.xml", "ose"));
        logs[id] = new File("target/cluster-test-" + id + ".log");
        members[id] = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(logs[id]).start();
    }

    /** Sends one transaction as a client does (2-byte length, message) and returns the reply's message. */
    private static byte[] send(int port, byte[] message) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.setSoTimeout(60000);
            new DataOutputStream(socket.getOutputStream()).writeShort(message.length);
            socket.getOutputStream().write(message);
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            final byte[] rv = new byte[in.readUnsignedShort()];
            in.readFully(rv);
            return rv;
        }
    }

    private String read(int id) throws Exception {
        return new String(Files.readAllBytes(logs[id].toPath()), StandardCharsets.UTF_8);
    }

    private void await(int id, String line) throws Exception {
        for (long end = System.currentTimeMillis() + 90000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            if (read(id).contains(line))
                return;
        }
        throw new AssertionError("member " + id + " did not log \"" + line + "\":\n" + read(id));
    }

    @After
    public void stop() throws Exception {
        for (Process p : members)
            if (p != null)
                p.destroyForcibly().waitFor();
    }
}
