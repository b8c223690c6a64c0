/*
 * Integration tests that start one server process for the whole class and work it from outside:
 * through the line command port, through the batch input port with length-prefixed transactions,
 * through the database the server writes, and through helper programs run as separate JVMs. Before
 * the server starts, two transactions carrying a per-run key are put on a queue kept in a
 * directory that the server is then pointed at. The deck file is copied into the working directory
 * so that tools started there can name it relatively. The static helpers of OseServerProcess are
 * called directly for command-port checks.
 */
package com.ralnoro.finserv.creditfraud.ose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ibm.mq.MQMessage;
import com.ibm.mq.MQQueueManager;
import com.ralnoro.finserv.creditfraud.ose.cmd.CommandArgs;
import com.ralnoro.finserv.creditfraud.ose.messaging.OseMessage;
import com.ralnoro.finserv.creditfraud.ose.metadata.SMHParser;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionCommand;
import com.ralnoro.finserv.creditfraud.ose.metadata.TransactionMetadata;
import com.ralnoro.finserv.creditfraud.ose.startup.OseAdmin;
import com.ralnoro.finserv.creditfraud.ose.startup.PingCommandReply;
import com.ralnoro.finserv.creditfraud.ose.util.PingPort;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs of the scoring front-end server, started as ose/bin/ose-server starts it.
 */
public class OseServerTest {

    private static final File WORK = new File("target/ose-test");
    private static OseServerProcess server;
    private static File deck;
    private static final File SAF = new File(WORK, "saf");
    /**
     * 15 characters: a 4, then the current milliseconds padded to 14 digits. With the 1 or 2
     * appended in startServer, the key has the same 16 characters as the number it replaces in
     * putSafMessage, so the transaction length stays the same. A new value on each run lets the
     * row count match only this run's messages.
     */
    private static final String SAF_KEY = "4" + String.format("%014d", System.currentTimeMillis());

    @BeforeClass
    public static void startServer() throws Exception {
        // two store-and-forward messages wait on the MQ queue before the server starts
        putSafMessage(SAF_KEY + "1");
        putSafMessage(SAF_KEY + "2");
        // The queue directory option points the server at the directory putSafMessage wrote to,
        // and the second option sets the InputSaf enabled property.
        server = new OseServerProcess(WORK, "-Dmq.stub.dir=" + SAF.getAbsolutePath(),
                "-Dsas.finserv.creditfraud.ose.propIsEnabled.InputSaf=true");
        server.start();
        // The deck is copied after start. Tools run with WORK as their directory, and some of them
        // get only its file name.
        deck = new File(WORK, "tx3.dat");
        try (InputStream in = OseServerTest.class.getResourceAsStream("/tx3.dat")) {
            Files.write(deck.toPath(), in.readAllBytes());
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    private static void putSafMessage(String key) throws Exception {
        byte[] all;
        try (InputStream in = OseServerTest.class.getResourceAsStream("/tx3.dat")) {
            all = in.readAllBytes();
        }
        // ISO-8859-1 maps each byte to one char, so string offsets are byte offsets and getBytes
        // below gives back the same bytes.
        String tran = new String(Arrays.copyOf(all, all.length / 3), StandardCharsets.ISO_8859_1);
        // smh_resp_req 0 (no reply), as MessageRequestor -r0 puts it
        tran = tran.substring(0, 48) + "0" + tran.substring(49);
        MQMessage m = new MQMessage();
        // Every occurrence of the deck's number is replaced by the per-run key.
        m.write(tran.replace("4000000000000001", key).getBytes(StandardCharsets.ISO_8859_1));
        // The property is set in this JVM so that the queue manager here writes into the same
        // directory the server is given later.
        System.setProperty(MQQueueManager.DIR_PROPERTY, SAF.getAbsolutePath());
        new MQQueueManager("OSEQM").put("OSE.INPUT.SAF", m);
    }

    /** The server runs its connector and answers on the line command port. */
    @Test
    public void commandPortReportsRunningConnector() {
        String status = OseServerProcess.command("getstatus");
        assertTrue(status, status.contains("OseConnector RUNNING"));
        String state = OseServerProcess.command("getstate");
        assertTrue(state, state.contains("InputBatch               enabled"));
        assertTrue(OseServerProcess.command("help").contains("enable/disable"));
    }

    /** The batch port answers SCC 0008 with the metadata and returns a reply per transaction. */
    @Test
    public void batchPortServesMetadataAndTransactions() throws Exception {
        TransactionMetadata meta = PingPort.pingPortForMeta(OseServerProcess.HOST, OseServerProcess.INPUT_BATCH_PORT,
                ByteUtils.LATIN1_CHARSET);
        assertNotNull(meta.getSegment("SMH"));
        assertNotNull(meta.getOrg("ORG1"));

        byte[] all = Files.readAllBytes(deck.toPath());
        byte[] first = Arrays.copyOf(all, all.length / 3);
        try (Socket s = new Socket(OseServerProcess.HOST, OseServerProcess.INPUT_BATCH_PORT)) {
            s.setSoTimeout(60000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            // Each frame is a two-byte length followed by the bytes. writeShort keeps only the low
            // 16 bits, so the transaction must fit in 65535 bytes.
            out.writeShort(first.length);
            out.write(first);
            out.flush();
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The reply is framed the same way: an unsigned two-byte length, then exactly that
            // many bytes.
            byte[] reply = new byte[in.readUnsignedShort()];
            in.readFully(reply);
            String text = new String(reply, StandardCharsets.ISO_8859_1);
            assertTrue(text, text.startsWith("0000000404.02.05AUT"));
            // the on-demand return carries the score segment the scoring engine sent back
            assertTrue(text, text.contains("01000003"));
        }
    }

    /**
     * Keyed history: a transaction's V00 entity record and the Z00 record of its model
     * (key aqo_acct_num) are read from the MEH tables (a stub row inserted when new), kept by the
     * scoring engine and written back; the MEH commands and MehRecCommand work on the tables.
     */
    @Test
    public void transactionsKeepEntityHistory() throws Exception {
        byte[] all = Files.readAllBytes(deck.toPath());
        byte[] first = Arrays.copyOf(all, all.length / 3);
        try (Socket s = new Socket(OseServerProcess.HOST, OseServerProcess.INPUT_BATCH_PORT)) {
            s.setSoTimeout(60000);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());
            // The same transaction is sent twice on one connection, and each reply is read in full
            // before the next send. The reply contents are not checked here.
            for (int i = 0; i < 2; i++) {
                out.writeShort(first.length);
                out.write(first);
                out.flush();
                in.readFully(new byte[in.readUnsignedShort()]);
            }
        }
        String rec = OseServerProcess.command("getmehrec V00 00 +hex");
        assertTrue(rec, rec.contains("V_BUILD_NUM=00000001") && rec.contains("V_UVR_KEY=:4000000000000001 "));
        String model = OseServerProcess.command("getmehrec Z00 00 +hex");
        assertTrue(model, model.contains("Z_CONTENT_ID_VERSION=MDL1Z00C0001") && model.contains("Z_MDL_KEY=:4000000000000001 "));
        // (?s) lets the dot match the newlines of a multi-line reply, and [1-9]\d* requires at
        // least one row.
        assertTrue(OseServerProcess.command("countmehrec V00 00 orgid 1").matches("(?s).*done counting [1-9]\\d* rows.*"));
        assertTrue(OseServerProcess.command("countmehrec L00 00").matches("(?s).*done counting \\d+ rows.*"));
        assertTrue(OseServerProcess.command("verifyrec V00 00 +vfyidx").contains("done verifying 0 rows invalid"));
        assertTrue(OseServerProcess.command("logmehrec V00 00").matches("(?s).*done logging [1-9]\\d* rows.*"));

        // The inserted row carries its own sigver, so the count and delete below touch only that
        // row.
        tool("MehRecCommand", "mehrec", "ins", "acro=V00", "orgkey=ORG1", "metaver=ORG1", "mehkey=5000000000000003",
                "sigver=TOOL0001", "data=HISTORY0000000000001");
        String count = OseServerProcess.command("countmehrec V00 00 sigver TOOL0001");
        assertTrue(count, count.contains("done counting 1 rows"));
        assertTrue(OseServerProcess.command("deletemehrec V00 00 sigver TOOL0001").contains("done deleting 1 rows"));
    }

    /** Store-and-forward messages that waited on the queue at the start are scored once the server is up. */
    @Test
    public void safMessagesWaitingAtStartAreScored() throws Exception {
        int rows = 0;
        // Polls once a second for up to 60 seconds and stops as soon as both rows exist.
        for (int i = 0; i < 60 && rows < 2; i++) {
            Thread.sleep(1000);
            try (Connection c = DriverManager.getConnection(
                    "jdbc:mariadb://" + OseServerProcess.HOST + ":3306/fraud_osefe", "root", "");
                 PreparedStatement s = c.prepareStatement("SELECT COUNT(*) FROM FMH_V_DATA WHERE V_UVR_KEY LIKE ?")) {
                // The prefix pattern matches both keys of this run and no rows from earlier runs.
                s.setString(1, SAF_KEY + "%");
                ResultSet r = s.executeQuery();
                r.next();
                rows = r.getInt(1);
            }
        }
        // The status is fetched only so it can appear in the assertion message.
        String status = OseServerProcess.command("getstatus");
        assertEquals(status, 2, rows);
    }

    /** The admin client API. */
    @Test
    public void adminClientPingsServer() throws Exception {
        OseAdmin admin = new OseAdmin(OseServerProcess.HOST, OseServerProcess.COMMAND_PORT);
        admin.connect();
        try {
            PingCommandReply r = admin.ping();
            assertTrue(r.toString(), r.isRunning());
            assertEquals("Server1", r.serverName);
        } finally {
            admin.close();
        }
    }

    /** A logparams reply ends like every other reply, so the next command still gets its own. */
    @Test(timeout = 30000)
    public void adminClientRunsLogparams() throws Exception {
        OseAdmin admin = new OseAdmin(OseServerProcess.HOST, OseServerProcess.COMMAND_PORT);
        admin.connect();
        try {
            admin.sendCommand("logparams");
            assertTrue(admin.ping().isRunning());
        } finally {
            admin.close();
        }
    }

    /** Diagnostic tools, each run as its own program. */
    @Test
    public void diagnosticToolsRun() throws Exception {
        String deckOut = tool("TranFileReaderCommand", "deck", deck.getAbsolutePath());
        assertTrue(deckOut, deckOut.contains("read=3 served=3"));

        String meta = tool("PingPortMeta", OseServerProcess.HOST, "" + OseServerProcess.INPUT_BATCH_PORT);
        assertTrue(meta, meta.contains("1,SMH,00000004,118"));

        String db = tool("ValidateDbConnection");
        assertTrue(db, db.contains("Catalog: fraud_osefe"));
        // lastExit holds the exit code of the latest tool call, so it is read right after the call
        // it checks.
        assertEquals(db, 0, lastExit);
        tool("DbPropertyCommand", "dbprop", "nosuchop");
        assertEquals(1, lastExit);

        String props = tool("DbPropertyCommand", "dbprop", "show");
        assertTrue(props, props.contains("tranProcNumScore"));
        // Deleting first lets the insert start from no row, so the test can run again against the
        // same database.
        tool("DbPropertyCommand", "dbprop", "del", "server=Server9", "propname=insProp");
        tool("DbPropertyCommand", "dbprop", "ins", "server=Server9", "proptype=OSE", "propname=insProp", "propval=42");
        props = tool("DbPropertyCommand", "dbprop", "show", "server=Server9");
        assertTrue(props, props.contains("insProp") && props.contains("42"));

        String admin = tool("OseAdminCommand", "getstatus");
        assertTrue(admin, admin.contains("OseConnector RUNNING"));

        // The bare deck name resolves against WORK, which is the tools' working directory.
        String pump = tool("MessageRequestor", "pump", "InputBatch", deck.getName(), "3", "0");
        assertTrue(pump, pump.contains("Recv:4 Sent:4 Err:0"));
        assertTrue(pump, !pump.contains("parsing response"));

        // the store-and-forward input is an MQ queue: put the deck on it, then read it back
        File queues = new File(WORK, "mq");
        // This queue directory is not the server's, so the pumped messages never reach the running
        // server. tool moves the leading -D option in front of -cp.
        tool("-Dmq.stub.dir=" + queues.getAbsolutePath(), "MessageRequestor", "pump", "InputSaf", deck.getName(), "3", "0", "-r0");
        String msg = tool("-Dmq.stub.dir=" + queues.getAbsolutePath(), "MessageReader", "msg", "InputSaf");
        assertTrue(msg, msg.contains("read =:3:"));

        String ping = tool("PingInput", "InputBatch");
        assertTrue(ping, ping.contains("len=") && !ping.contains("ERROR, error"));

        String tables = tool("DbMetaCommand", "dbmeta", "tab");
        assertTrue(tables, tables.contains("TABLE_CAT=fraud_osefe TABLE_NAME=FMH_PROPERTY"));

        String decktran = tool("TestDataCommand", "decktran", deck.getName());
        assertTrue(decktran, decktran.contains("read=3 served=3"));

        // processes the deck in this JVM with scoring engines of its own
        String proc = tool("-Dsas.finserv.creditfraud.ose.sasStartCommand.Score="
                + new File(System.getProperty("java.home"), "bin/java").getPath() + " -cp "
                + OseServerProcess.classPath() + " com.ralnoro.sas.ScoringHost",
                "TransactionProcessorCommand", "proc", deck.getName());
        assertTrue(proc, proc.contains("read=3 served=3") && !proc.contains("unable to start transaction processor"));
    }

    /** A reply built without metadata reads the SMH multi-org name and id where the SMH has them. */
    @Test
    public void bruteForceReplyReadsMultiOrg() throws Exception {
        // The header is 80+16+6+4+4+8 = 118 characters: ORG1 padded to 16 at offset 80, and the id
        // 7 written as 0007 at offset 102. The body pads to 282 more, 400 in all.
        String smh = String.format("%-80s%-16s%-6s%04d%-4s%08d", "00000004", "ORG1", "", 7, "", 1);
        byte[] msg = (smh + String.format("%-282s", "01000003")).getBytes(StandardCharsets.ISO_8859_1);
        SMHParser reply = TransactionCommand.createOnDemandReturnUsingBruteForce(new OseErrorContext(),
                new OseMessage(msg), ByteUtils.LATIN1_CHARSET).getSMH();
        assertEquals("ORG1", reply.getSmhMultiOrgName().trim());
        assertEquals("0007", reply.getSmhMultiOrgId());
    }

    /** A name=value option keeps a value that itself holds an equals sign. */
    @Test
    public void optionValueKeepsEqualsSign() {
        CommandArgs args = new CommandArgs();
        args.parse(new String[] { "mehrec", "data=QUJD=" });
        assertEquals("QUJD=", args.getOptVal("data"));
    }

    /** A multi-byte fill pattern pads a buffer whose length is not a multiple of it. */
    @Test
    public void utf16FillPadsOddLength() {
        // Asks for 5 bytes with a fill whose encoded form is longer than one byte.
        byte[] b = ByteUtils.createAndFillByteBuffer(5, " ", ByteUtils.UTF16_CHARSET);
        assertEquals(5, b.length);
    }

    static int lastExit;

    /**
     * Runs a main class from the util package in its own JVM with WORK as its working directory,
     * and kills it after 120 seconds. Returns the combined output, which is kept in a log file per
     * tool name that each run of that tool overwrites.
     */
    static String tool(String name, String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // Leading -D arguments are moved into the JVM options until the first argument that names
        // the class.
        while (name.startsWith("-D")) {
            cmd.add(name);
            name = args[0];
            args = Arrays.copyOfRange(args, 1, args.length);
        }
        cmd.add("-cp");
        cmd.add(OseServerProcess.classPath());
        cmd.add("com.ralnoro.finserv.creditfraud.ose.util." + name);
        cmd.addAll(Arrays.asList(args));
        File log = new File(WORK, name + ".log");
        Process p = new ProcessBuilder(cmd).directory(WORK).redirectErrorStream(true).redirectOutput(log).start();
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        // After a forced kill this waits for the process to end, then records its exit code.
        lastExit = p.waitFor();
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1);
    }
}
