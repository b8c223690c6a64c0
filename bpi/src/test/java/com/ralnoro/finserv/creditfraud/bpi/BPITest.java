/*
 * Integration tests that start a scoring server process and boot BPI inside this JVM. BPI reads
 * its settings from the test properties. The tests then drive BPI through its line-based command
 * port. Setup clears the input and wip directories, and all tests share the one server and BPI
 * instance. The tests cover: console answers, a dropped file reaching the server, moving a path
 * with blanks, and BPISocketCheck run in a child JVM. Teardown sends shutdown to BPI before
 * stopping the server.
 */
package com.ralnoro.finserv.creditfraud.bpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.creditfraud.bpi.os.Unix;
import com.ralnoro.finserv.creditfraud.ose.OseServerProcess;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The batch interface against the scoring front-end server.
 */
public class BPITest {

    /**
     * A relative path, so it resolves against the JVM's working directory.
     */
    private static final File WORK = new File("target/bpi-test");
    private static final int TELNET_PORT = 17110;
    private static OseServerProcess server;

    @BeforeClass
    public static void start() throws Exception {
        server = new OseServerProcess(new File(WORK, "ose"));
        // The server is started before BPIMain because BPI sends a metadata request and a ping at
        // start-up. feedsDroppedFileToServer counts both.
        server.start();
        // no file an earlier run left
        for (String dir : new String[] { "input", "wip" }) {
            new File(WORK, dir).mkdirs();
            // mkdirs just ran, so listFiles returns an array here and not null.
            for (File f : new File(WORK, dir).listFiles())
                f.delete();
        }
        // These are set before BPIMain.main, which reads them during start-up.
        System.setProperty("bpiProperties", "/bpi_test.properties");
        System.setProperty("logFilePrefix", new File(WORK, "logs").getPath());
        BPIMain.main(new String[0]);
        // the command service listens from a thread of its own, started as main returns
        for (long end = System.currentTimeMillis() + 60000; !OseServerProcess.canConnect(TELNET_PORT) && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        // BPI is told to shut down first, while the server it talks to is still running.
        command("shutdown");
        server.stop();
    }

    static String command(String line) throws Exception {
        // Each call uses its own connection. The answer is read until the service closes the
        // socket, and a read stalled for 60 s throws.
        try (Socket s = new Socket("127.0.0.1", TELNET_PORT)) {
            s.setSoTimeout(60000);
            // Auto-flush makes println send the line at once.
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            out.println(line);
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            String l;
            while ((l = in.readLine()) != null) {
                sb.append(l).append('\n');
            }
            return sb.toString();
        }
    }

    /** The command console. */
    @Test
    public void commandConsoleAnswers() throws Exception {
        assertTrue(command("ping").contains("Command service was started"));
        assertTrue(command("show config").contains("osePort=17104"));
        assertTrue(command("show batch windows 2 days").contains("batch window(s) found"));
        assertTrue(command("show threads").contains("Command service thread"));
        assertTrue(command("help commands").contains("shutdown"));
        assertTrue(command("no such thing").contains("is not a recognized command"));
    }

    /** A file dropped into the input directory is sent inside the batch window and removed. */
    @Test
    public void feedsDroppedFileToServer() throws Exception {
        assertTrue(command("start bpi").contains("BPI service was started"));
        File dropped = new File(WORK, "input/tx3.dat");
        try (InputStream in = BPITest.class.getResourceAsStream("/tx3.dat")) {
            Files.write(dropped.toPath(), in.readAllBytes());
        }
        long end = System.currentTimeMillis() + 60000;
        // The file must leave the input directory and then wip, where it presumably waits while
        // being processed. The wait is capped at 60 s.
        while ((dropped.exists() || new File(WORK, "wip/tx3.dat").exists()) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertFalse(dropped.exists());
        assertFalse(new File(WORK, "wip/tx3.dat").exists());
        // the server counts each message once its processing has finished: the metadata request
        // and the ping BPI sent at start-up, then the 3 transactions
        String tps = OseServerProcess.command("gettps");
        // The count can lag behind the file's removal, so gettps is polled until num=5 appears.
        for (end = System.currentTimeMillis() + 60000; !tps.contains("Tps InputBatch -1 num=5 ") && System.currentTimeMillis() < end; ) {
            Thread.sleep(200);
            tps = OseServerProcess.command("gettps");
        }
        // The tps text is the failure message, so a wrong count shows what the server reported.
        assertTrue(tps, tps.contains("Tps InputBatch -1 num=5 "));
        assertTrue(command("status").contains("BPI service is running"));
        assertTrue(command("stop bpi").contains("stopped"));
    }

    /** A file whose name holds a blank is moved into a directory whose name holds one too. */
    @Test
    public void movesFileWithBlankInItsName() throws Exception {
        File toDir = new File(WORK, "to dir");
        toDir.mkdirs();
        // This removes a copy left by an earlier run so the move goes into an empty target.
        new File(toDir, "tx 3.dat").delete();
        File file = new File(WORK, "tx 3.dat");
        Files.write(file.toPath(), new byte[] { 1 });
        // Both names hold a blank, so this checks that quote keeps each path as one shell
        // argument.
        assertTrue(new Unix().move(file, toDir).isFile());
        assertFalse(file.exists());
    }

    /** BPISocketCheck tells whether a BPI is running. */
    @Test
    public void socketCheckFindsRunningBpi() throws Exception {
        // The child JVM gets the same properties and class path. An exit value of 0 means it found
        // the running BPI.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-DbpiProperties=/bpi_test.properties", "-cp", OseServerProcess.classPath(),
                BPISocketCheck.class.getName()).inheritIO().start();
        // waitFor returns false if the child has not ended within 90 s.
        assertTrue(p.waitFor(90, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }
}
