package com.ralnoro.finance.fraud.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ralnoro.finance.fraud.dbms.DdlInstaller;
import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.StartContext;
import com.ralnoro.finance.fraud.engine.client.TransactionInputStream;
import com.ralnoro.finance.fraud.engine.client.action.ConvertEncoding;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEMXBean;
import com.ralnoro.finance.fraud.engine.client.jmx.OSEStats;
import com.ralnoro.finance.fraud.engine.client.tools.LoadGenerator;
import com.ralnoro.finance.fraud.engine.client.utils.Pool;
import com.ralnoro.finance.fraud.transaction.Transaction;
import com.ralnoro.finance.fraud.transaction.field.Field;

/**
 * The engine as configured by ose-alerts.xml (ose.xml with JMS and MQ connectors and alerts; schema
 * installed by DdlInstaller on MariaDB): score a deck sent on the socket port, stats and
 * shutdown over JMX, MQ and USC connectors, alerts in the case tables, alert XML over JMS,
 * PingConnectors.
 */
public class EngineJobsTest {
    private static final String JMX_PORT = "11099";
    private static Thread engine;

    @BeforeClass
    public static void startEngine() throws Exception {
        DdlInstaller.main(new String[] { "-resource=ose", "--defaultsFile=ose.properties", "update" });
        System.setProperty("ose.socket.port", "19001");
        System.setProperty("ose.jmx.port", JMX_PORT);
        System.setProperty("ose.jms.url", "tcp://127.0.0.1:61627");
        System.setProperty("mq.stub.dir", Files.createTempDirectory("mq").toString());
        engine = new Thread(() -> OSE.main(new String[] { "-config", "classpath:ose-alerts.xml", "ose" }), "engine main");
        engine.setDaemon(true);
        engine.start();
        awaitStarted(Integer.parseInt(JMX_PORT));
    }

    /**
     * Waits until the engine of the JMX port has started: its JMX connector answers before its connectors,
     * metadata and alert service start, and its stats name the connectors once all of them have.
     */
    public static void awaitStarted(int jmxPort) throws Exception {
        String stats = "";
        for (long end = System.currentTimeMillis() + 120000; System.currentTimeMillis() < end; Thread.sleep(500)) {
            try (OSEJMXClient c = new OSEJMXClient("localhost", jmxPort, "ose", "ose", false)) {
                stats = c.getProxy().getStats().toString();
                if (stats.contains("Socket Connector Received"))
                    return;
            } catch (Exception e) {
                stats = e.toString(); // not up yet
            }
        }
        throw new AssertionError("engine did not start: " + stats);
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
        // the engine stored the transactions in their transaction table (batch commit)
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(
                "jdbc:mariadb://127.0.0.1:3306/fraud_ose?sessionVariables=sql_mode=ORACLE", "root", "")) {
            int rows = 0;
            for (long end = System.currentTimeMillis() + 60000; rows == 0 && System.currentTimeMillis() < end; ) {
                try (java.sql.ResultSet rs = c.createStatement().executeQuery(
                        "SELECT COUNT(*) FROM fcm_ccpt_txn WHERE aqo_acct_num = '4000123412349999' AND rqo_tran_amt = 9800")) {
                    rs.next();
                    rows = rs.getInt(1);
                }
                if (rows == 0)
                    Thread.sleep(250);
            }
            assertTrue("transaction not stored in fcm_ccpt_txn", rows > 0);
        }
    }

    /** The client's channel pool: a connection that fails to open gives its capacity to a sender waiting for one. */
    @Test
    public void senderWaitingForAChannelGetsTheOneAFailedConnectGaveBack() throws Exception {
        final CountDownLatch connecting = new CountDownLatch(1), refused = new CountDownLatch(1);
        final Pool<Object> pool = new Pool<Object>(1, false, 1, 0) {
            private boolean first = true;

            @Override
            protected synchronized Object create() {
                if (!first)
                    return new Object();
                first = false;
                connecting.countDown();
                try {
                    refused.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                throw new IllegalStateException("connection refused");
            }
        };
        final Thread firstSender = new Thread(() -> {
            try {
                pool.next();
            } catch (IllegalStateException e) {
                // the first connect fails
            }
        });
        firstSender.start();
        connecting.await();
        final FutureTask<Object> secondSender = new FutureTask<>(pool::next);
        final Thread second = new Thread(secondSender);
        second.setDaemon(true);
        second.start();
        while (second.getState() != Thread.State.WAITING)
            Thread.sleep(10);
        refused.countDown();
        assertNotNull(secondSender.get(10, TimeUnit.SECONDS));
    }

    /** A pool of unlimited capacity (0 or less) hands out again the instance given back to it. */
    @Test
    public void unlimitedPoolReusesARecycledInstance() {
        for (int capacity : new int[] { 0, -1 }) {
            final Pool<Object> pool = new Pool<Object>(capacity, false, 1, 0) {
                @Override
                protected Object create() {
                    return new Object();
                }
            };
            final Object first = pool.next();
            pool.recycle(first);
            assertSame(first, pool.next());
        }
    }

    @Test
    public void convertEncodingTranslatesAHighValueByte() throws Exception {
        final TransactionInputStream deck = new TransactionInputStream(new File("src/main/resources/decks/sample.ait").toURI().toURL(), 65536);
        final Transaction txn = deck.next();
        deck.close();
        // the deck is ISO-8859-1: a customer number padded with high values (0xFF, y-diaeresis)
        final Field cust = txn.getApi().getField("aqo_cust_num");
        final byte[] seg = txn.getSegment(cust.segmentType);
        Arrays.fill(seg, cust.offset + cust.length - 4, cust.offset + cust.length, (byte) 0xFF);
        final ConvertEncoding convert = new ConvertEncoding();
        convert.start(new StartContext(txn.getMessageApiEncoding()));
        convert.execute(txn);
        // y-diaeresis is 0xDF in EBCDIC (cp1047)
        assertEquals((byte) 0xDF, seg[cust.offset + cust.length - 1]);
    }

    /**
     * Sequential batches ordered by an index field without a size field: a batch whose transactions
     * have all run leaves the batch cache once the timeout passes without its next index.
     */
    @Test
    public void orderedBatchWithoutASizeLeavesTheCacheOnceItsTimeoutPasses() throws Exception {
        final TransactionInputStream deck = new TransactionInputStream(new File("src/main/resources/decks/sample.ait").toURI().toURL(), 65536);
        final Transaction first = deck.next();
        deck.close();
        final OSE ose = new OSE(null, null, new Connector[0], null);
        ose.messageApiEncoding = com.ralnoro.finance.fraud.engine.io.MessageApiEncodingFactory.getDefault().get(first.getApi(), first.getEncoding());
        ose.stats = ose.new Stats();
        // batches of an account, indexed by the customer number
        final SequentialBatch batches = new SequentialBatch("aqo_acct_num");
        batches.setIndexField("aqo_cust_num");
        batches.setTimeoutMillis(200);
        batches.start(new ServerContext(ose));
        final Field acct = first.getApi().getField("aqo_acct_num"), index = first.getApi().getField("aqo_cust_num");
        for (String account : new String[] { "4000123412340001", "4000123412340002", "4000123412340003" }) {
            final ServerTransaction txn = new ServerTransaction(ose, com.ralnoro.finance.fraud.engine.client.action.Action.NO_OP_ACTION);
            txn.context = new com.ralnoro.finance.fraud.transaction.TransactionContext();
            txn.addSegment(acct.segmentType);
            acct.setString(txn, account);
            index.setString(txn, "1");
            assertFalse(batches.offer(txn));
            final Thread engineThread = EngineThread.newThreadFactory("Engine", true).newThread(txn);
            engineThread.start();
            engineThread.join();
        }
        Thread.sleep(1000);
        batches.cache.cleanUp();
        assertEquals(0, batches.cache.size());
        batches.shutdown();
    }

    /** A deck of two files: once reading has moved on to the second file, the first one is closed. */
    @Test
    public void deckOfTwoFilesClosesTheFirstWhenItMovesOn() throws Exception {
        final File first = File.createTempFile("deck", ".ait"), second = File.createTempFile("deck", ".ait");
        Files.copy(new File("src/main/resources/decks/sample.ait").toPath(), first.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.copy(first.toPath(), second.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        final TransactionInputStream deck = new TransactionInputStream(new java.net.URL[] { first.toURI().toURL(), second.toURI().toURL() }, 65536);
        try {
            // the sample deck holds three transactions: the fourth is the second file's first
            for (int i = 0; i < 4; i++)
                deck.next();
            final java.nio.file.Path path = first.toPath().toRealPath();
            try (java.util.stream.Stream<java.nio.file.Path> fds = Files.list(java.nio.file.Paths.get("/proc/self/fd"))) {
                assertEquals(0, fds.filter(fd -> {
                    try {
                        return Files.readSymbolicLink(fd).equals(path);
                    } catch (java.io.IOException e) {
                        return false; // closed meanwhile
                    }
                }).count());
            }
        } finally {
            deck.close();
        }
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

    /**
     * Scoring-host metadata (the loopback file) whose multi-org lines leave the trailing _hassordef
     * blank without a tenant column, and share a key: the metadata loads, each line its own tenant.
     */
    @Test
    public void scoringHostMetadataWithBlankTrailingFieldsAndSharedKeysLoads() throws Exception {
        final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        final java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
        for (String line : Files.readAllLines(new File("src/main/resources/loopback_sas_metadata_04.03.08.txt").toPath(), StandardCharsets.US_ASCII)) {
            if (line.equals("1,A,BANK,1,1,,,0,,N")) {
                out.writeUTF("1,A,BANK,1,1,,,0,,");
                out.writeUTF("2,AB,BRANCH,1,1,,,0,,N");
                out.writeUTF("3,AB,BRANCH2,1,1,,,0,,");
            } else
                out.writeUTF(line);
        }
        final com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata meta = new com.ralnoro.finance.fraud.engine.sas.meta.SASMetadata(
                null, new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertEquals("[A, AB]", meta.multiOrgByKey.keySet().toString());
        assertEquals(1, meta.getMultiOrgById(1).tenantMultiOrgId);
        assertEquals(3, meta.getMultiOrgById(3).tenantMultiOrgId);
        assertEquals("", meta.getMultiOrgById(3)._hassordef);
    }

    @Test
    public void scoresATransactionArrivingOnTheJmsQueue() throws Exception {
        // the first transaction of the sample deck: SMH, RQO and AQO
        final byte[] deck = Files.readAllBytes(new File("src/main/resources/decks/sample.ait").toPath());
        final byte[] request = java.util.Arrays.copyOf(deck, 300);
        final javax.jms.ConnectionFactory cf = new org.apache.activemq.ActiveMQConnectionFactory("tcp://127.0.0.1:61627");
        final javax.jms.Connection cnxn = cf.createConnection();
        try {
            cnxn.start();
            final javax.jms.Session session = cnxn.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            final javax.jms.BytesMessage msg = session.createBytesMessage();
            msg.writeBytes(request);
            session.createProducer(session.createQueue("ose.requests")).send(msg);
            final javax.jms.BytesMessage reply = (javax.jms.BytesMessage) session.createConsumer(session.createQueue("ose.replies")).receive(60000);
            assertNotNull("no reply on ose.replies", reply);
            final byte[] bytes = new byte[(int) reply.getBodyLength()];
            reply.readBytes(bytes);
            final String text = new String(bytes, StandardCharsets.US_ASCII);
            // the request comes back with the scoring host's RRR segment
            assertTrue(text, text.startsWith("10000601"));
            assertTrue(text, text.contains("13000601"));
            assertTrue(text, text.contains("4000123412341234"));
        } finally {
            cnxn.close();
        }
    }

    @Test
    public void scoresATransactionArrivingOnTheMqQueue() throws Exception {
        final byte[] deck = Files.readAllBytes(new File("src/main/resources/decks/sample.ait").toPath());
        final com.ibm.mq.MQQueueManager qm = new com.ibm.mq.MQQueueManager("OSE");
        final com.ibm.mq.MQMessage request = new com.ibm.mq.MQMessage();
        request.write(deck, 300, 300);
        qm.accessQueue("OSE.REQUESTS", com.ibm.mq.MQC.MQOO_OUTPUT).put(request);
        final com.ibm.mq.MQGetMessageOptions wait = new com.ibm.mq.MQGetMessageOptions();
        wait.options = com.ibm.mq.MQC.MQGMO_WAIT;
        wait.waitInterval = 60000;
        // the reply keeps the request's message id
        final com.ibm.mq.MQMessage reply = new com.ibm.mq.MQMessage();
        reply.messageId = request.messageId;
        qm.accessQueue("OSE.REPLIES", com.ibm.mq.MQC.MQOO_INPUT_AS_Q_DEF).get(reply, wait);
        final byte[] bytes = new byte[reply.getDataLength()];
        reply.readFully(bytes);
        final String text = new String(bytes, StandardCharsets.US_ASCII);
        assertTrue(text, text.startsWith("10000601"));
        assertTrue(text, text.contains("13000601"));
        assertTrue(text, text.contains("4000123412349999"));

        // the queue drain writes what is left on a queue to a file
        final com.ibm.mq.MQMessage left = new com.ibm.mq.MQMessage();
        left.write(bytes);
        qm.accessQueue("OSE.DRAIN", com.ibm.mq.MQC.MQOO_OUTPUT).put(left);
        final File drained = File.createTempFile("drained", ".ait");
        System.setProperty("mq.queue", "OSE.DRAIN");
        System.setProperty("mq.drain.file", drained.getPath());
        System.setProperty("waitInterval", "500");
        com.ralnoro.finance.fraud.engine.client.tools.JMSTransactionConsumer.main("-config", "classpath:mq-drain.xml", "QueueConfig");
        assertEquals(text, new String(Files.readAllBytes(drained.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void uscConnectorAnswersRequestsWithAPingReply() throws Exception {
        final byte[] deck = Files.readAllBytes(new File("src/main/resources/decks/sample.ait").toPath());
        final com.ibm.mq.MQQueueManager qm = new com.ibm.mq.MQQueueManager("OSE");
        final com.ibm.mq.MQQueue requests = qm.accessQueue("OSE.USC.REQUESTS", com.ibm.mq.MQC.MQOO_OUTPUT);
        final com.ibm.mq.MQQueue replies = qm.accessQueue("OSE.USC.REPLIES", com.ibm.mq.MQC.MQOO_INPUT_AS_Q_DEF);
        // a transaction with an SMC segment (message count 42, USC instance USC00001): the ping reply
        // is a new CMD transaction whose SCC carries the instance id, the count and the flag Y
        final com.ibm.mq.MQMessage txn = new com.ibm.mq.MQMessage();
        txn.messageType = com.ibm.mq.MQC.MQMT_REQUEST;
        txn.write(deck, 0, 300);
        txn.write("12000601000042USC00001".getBytes(StandardCharsets.US_ASCII));
        requests.put(txn);
        String text = uscReply(replies);
        assertTrue(text, text.startsWith("10000601        CMD 0"));
        assertTrue(text, text.contains("110006010002USC00001000042Y"));
        // a command from the USC (SCC ping) comes back as itself with command code 0002 and the flag
        final com.ibm.mq.MQMessage ping = new com.ibm.mq.MQMessage();
        ping.messageType = com.ibm.mq.MQC.MQMT_REQUEST;
        ping.write(deck, 0, 16);
        ping.write("CMD".getBytes(StandardCharsets.US_ASCII));
        ping.write(deck, 19, 144 - 19);
        ping.write(String.format("%-212s", "110006010000USC00001").getBytes(StandardCharsets.US_ASCII));
        requests.put(ping);
        text = uscReply(replies);
        assertTrue(text, text.contains("110006010002USC00001      Y"));
    }

    private static String uscReply(com.ibm.mq.MQQueue replies) throws Exception {
        final com.ibm.mq.MQGetMessageOptions wait = new com.ibm.mq.MQGetMessageOptions();
        wait.options = com.ibm.mq.MQC.MQGMO_WAIT;
        wait.waitInterval = 60000;
        final com.ibm.mq.MQMessage reply = new com.ibm.mq.MQMessage();
        replies.get(reply, wait);
        final byte[] bytes = new byte[reply.getDataLength()];
        reply.readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    /**
     * A transaction scored against rule build 1 (smh_build_num) whose RRF bitmap has slot 2 set: rule
     * 101 of fcm_build_package fired for the account. Sent on the JMS request queue; returns the reply.
     */
    private static byte[] scoreWithRuleFired(String account) throws Exception {
        final byte[] deck = Files.readAllBytes(new File("src/main/resources/decks/sample.ait").toPath());
        final byte[] smhRqoAqo = java.util.Arrays.copyOf(deck, 300);
        System.arraycopy("0000000001".getBytes(StandardCharsets.US_ASCII), 0, smhRqoAqo, 36, 10);
        System.arraycopy(account.getBytes(StandardCharsets.US_ASCII), 0, smhRqoAqo, 212 + 8, 16); // aqo_acct_num
        final String cmx = "17000601" + String.format("%-40s%15s%15s%92s", "1001", "125.50", "125.50", "");
        final byte[] rrf = new byte[1544];
        System.arraycopy("16000601".getBytes(StandardCharsets.US_ASCII), 0, rrf, 0, 8);
        java.util.Arrays.fill(rrf, 8, 43, (byte) ' ');
        rrf[43 + 750] = 0x40; // queue rules bitmap: slot 2
        rrf[1543] = ' ';
        final java.io.ByteArrayOutputStream request = new java.io.ByteArrayOutputStream();
        request.write(smhRqoAqo);
        request.write(cmx.getBytes(StandardCharsets.US_ASCII));
        request.write(rrf);
        final javax.jms.Connection cnxn = new org.apache.activemq.ActiveMQConnectionFactory("tcp://127.0.0.1:61627").createConnection();
        try {
            cnxn.start();
            final javax.jms.Session session = cnxn.createSession(false, javax.jms.Session.AUTO_ACKNOWLEDGE);
            final javax.jms.BytesMessage msg = session.createBytesMessage();
            msg.writeBytes(request.toByteArray());
            session.createProducer(session.createQueue("ose.requests")).send(msg);
            final javax.jms.BytesMessage reply = (javax.jms.BytesMessage) session.createConsumer(session.createQueue("ose.replies")).receive(60000);
            assertNotNull("no reply on ose.replies", reply);
            final byte[] bytes = new byte[(int) reply.getBodyLength()];
            reply.readBytes(bytes);
            return bytes;
        } finally {
            cnxn.close();
        }
    }

    private static String newAccount() {
        return String.format("41%014d", System.currentTimeMillis() % 100000000000000L);
    }

    @Test
    public void firedRuleOpensAnAlertInTheCaseTables() throws Exception {
        final String account = newAccount();
        scoreWithRuleFired(account);
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(
                "jdbc:mariadb://127.0.0.1:3306/fraud_ose?sessionVariables=sql_mode=ORACLE", "root", "")) {
            final java.sql.PreparedStatement ps = c.prepareStatement("SELECT a.alert_type, a.alert_status, a.queue_id, a.base_rule_id,"
                    + " a.init_transaction_amt, aa.action_type FROM fcm_alert a JOIN fcm_alert_action aa ON aa.alert_id = a.alert_id"
                    + " WHERE a.alert_value = ?");
            ps.setString(1, account);
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                assertTrue("no alert for " + account, rs.next());
                assertEquals("A", rs.getString(1));
                assertEquals("ACTIVE", rs.getString(2));
                assertEquals(1, rs.getLong(3));
                assertEquals(101, rs.getLong(4));
                assertEquals(125.5, rs.getDouble(5), 0.001);
                assertEquals("ALERTINIT", rs.getString(6));
                assertFalse(rs.next());
            }
        }
    }

    @Test
    public void firedRuleSendsAnAlertXmlOverJms() throws Exception {
        final String account = newAccount();
        final java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
        final Matcher m = Pattern.compile("<alert [^\\n]*<entityID>" + account + "</entityID>.*?</alert>").matcher("");
        final java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(printed, true, "UTF-8"));
        try {
            com.ralnoro.finance.fraud.engine.client.tools.JmsQueueDrain.main("-config", "classpath:xams-drain.xml", "xamsDrain");
            scoreWithRuleFired(account);
            // the drain prints what it receives from a thread of its own
            for (long end = System.currentTimeMillis() + 60000; !m.reset(printed.toString("UTF-8")).find() && System.currentTimeMillis() < end; )
                Thread.sleep(250);
        } finally {
            System.setOut(out);
        }
        final String text = printed.toString("UTF-8");
        assertTrue(text, m.reset(text).find());
        final String alert = m.group();
        assertTrue(alert, alert.contains("<type>A</type>"));
        assertTrue(alert, alert.contains("<transactionID>1001</transactionID>"));
        assertTrue(alert, alert.contains("<timestamp>2026-12-14T23:15:00.000Z</timestamp>"));
        assertTrue(alert, alert.contains("<rule><id>101</id><version>1</version><name>Large purchase</name>"));
        // custom data of the XAMS grid template
        assertTrue(alert, alert.contains("<customData><dataItem><name>currency</name><value>USD</value></dataItem></customData>"));
    }

    @Test
    public void pingConnectorsGetsTheEnginesAnswer() throws Exception {
        // the engine's log configuration logs INFO (PingConnectors reports at that level); the engine's own
        // configuration (its broker is not started again); the MQ connector's reply is found by its message id;
        // the USC connector answers only request messages
        final String log = logged(() -> com.ralnoro.finance.fraud.engine.tools.PingConnectors.main("-config", "classpath:ose-connectors.xml", "ose"));
        // the CMD transaction came back from the socket connector; the loopback scoring host leaves
        // smh_rtn_code as the ping sent it (blank): a scoring host answers 00
        assertTrue(log, log.contains("Bad return code: " + System.lineSeparator()) || log.contains("Successful ping to"));
        assertFalse(log, log.contains("submit to OSE.REQUESTS failed"));
    }

    /** AlertCache print prints the engine's alert cache (its count of keys, then each key). */
    @Test
    public void alertCachePrintPrintsTheCache() throws Exception {
        final String log = logged(() -> com.ralnoro.finance.fraud.engine.tools.AlertCache.main("print", "-port", JMX_PORT, "-user", "ose", "-password", "ose"));
        assertTrue(log, Pattern.compile("(?m)^\\d+ keys$").matcher(log).find());
    }

    interface Job { void run() throws Exception; }

    /** What the job logs (message lines) through the root logger while it runs. */
    private static String logged(Job job) throws Exception {
        final java.io.StringWriter log = new java.io.StringWriter();
        final org.apache.logging.log4j.core.LoggerContext ctx = (org.apache.logging.log4j.core.LoggerContext) org.apache.logging.log4j.LogManager.getContext(false);
        final org.apache.logging.log4j.core.Appender appender = org.apache.logging.log4j.core.appender.WriterAppender.createAppender(
                org.apache.logging.log4j.core.layout.PatternLayout.newBuilder().withPattern("%m%n").build(), null, log, "job", false, true);
        appender.start();
        ctx.getConfiguration().getRootLogger().addAppender(appender, null, null);
        ctx.updateLoggers();
        try {
            job.run();
        } finally {
            ctx.getConfiguration().getRootLogger().removeAppender("job");
        }
        return log.toString();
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
