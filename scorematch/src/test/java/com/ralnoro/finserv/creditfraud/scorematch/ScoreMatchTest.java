/*
 * Starts a scoring server once for the class and copies the model input and output resources into
 * a shared work directory, then runs the score-match tool in a separate JVM against that server
 * and checks its console output and log file. The setup must run before any test, because each
 * test relies on the running server and the copied files. Two tests check the exponential format
 * and the informats directly, without the server.
 */
package com.ralnoro.finserv.creditfraud.scorematch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralnoro.finserv.client.messaging.Encoding;
import com.ralnoro.finserv.client.messaging.formats.FormatE;
import com.ralnoro.finserv.client.messaging.informats.Informat;
import com.ralnoro.finserv.creditfraud.ose.OseServerProcess;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The score-match tool replays a model input file through the scoring front-end server.
 */
public class ScoreMatchTest {

    /**
     * Files are written here, and the child process runs with this as its working directory, so
     * relative names such as model_in.dat resolve to it.
     */
    private static final File WORK = new File("target/scorematch-test");
    private static OseServerProcess server;

    @BeforeClass
    public static void start() throws Exception {
        server = new OseServerProcess(new File(WORK, "ose"));
        server.start();
        for (String f : new String[] { "model_in.dat", "model_out.dat" }) {
            // The leading slash looks the resource up from the classpath root rather than from
            // this class's package.
            try (InputStream in = ScoreMatchTest.class.getResourceAsStream("/" + f)) {
                Files.write(new File(WORK, f).toPath(), in.readAllBytes());
            }
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** Every reply matches the model output, and the result is shown on the console. */
    @Test
    public void modelOutputMatchesServerReplies() throws Exception {
        String console = scorematch("model_out.dat");
        assertTrue(console, console.contains("Score matching passed: 3 transactions processed, 3 passed, 0 failed"));
        String log = new String(Files.readAllBytes(new File(WORK, "scorematching.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Score matching passed"));
        assertTrue(console, console.contains("Done clearing MEH database"));
    }

    /** A mantissa that rounds up to 10 is written as 1 with the next exponent, in the field's width. */
    @Test
    public void exponentialFormatCarriesRoundedMantissa() throws Exception {
        // 99999999 gives a mantissa of 9.9999999, which rounds to 10.00000 at five decimals and
        // carries to 1.00000E+08, which is 11 characters and so gets one leading blank to fill 12.
        assertEquals(" 1.00000E+08", new String(FormatE.format(99999999d, 12, Encoding.ASCII), StandardCharsets.US_ASCII));
    }

    /** Character and numeric informats read data given without an encoding as ASCII. */
    @Test
    public void informatReadsDataWithoutEncoding() throws Exception {
        assertEquals("ABC", new Informat("$CHAR4.").input("ABC ".getBytes(StandardCharsets.US_ASCII)));
        // Leading blanks are allowed, so "  42" reads as 42.0.
        assertEquals(42.0, new Informat("F4.").input("  42".getBytes(StandardCharsets.US_ASCII)));
    }

    /** A model output whose second transaction differs fails there, and the log names that transaction. */
    @Test
    public void mismatchNamesTheTransaction() throws Exception {
        byte[] b = Files.readAllBytes(new File(WORK, "model_out.dat").toPath());
        String text = new String(b, StandardCharsets.ISO_8859_1);
        // Searching again from just past the first match finds the second transaction; ISO_8859_1
        // maps each byte to one char, so the string index is also the byte index.
        int second = text.indexOf("CCPNPPU", text.indexOf("CCPNPPU") + 1);
        b[second] = 'X';
        Files.write(new File(WORK, "model_bad.dat").toPath(), b);
        String console = scorematch("model_bad.dat");
        assertTrue(console, console.contains("Score matching failed: 3 transactions processed, 2 passed, 1 failed"));
        String log = new String(Files.readAllBytes(new File(WORK, "scorematching.log").toPath()), StandardCharsets.UTF_8);
        // The trailing newline keeps this from matching a longer number such as 20.
        assertTrue(log, log.contains("Mismatch at transaction number: 2\n"));
    }

    /**
     * Uses the running JVM's java binary and merges stderr into the captured console file.
     */
    private static String scorematch(String modelOut) throws Exception {
        File out = new File(WORK, "console.txt");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", OseServerProcess.classPath(), Main.class.getName(),
                "-in", "model_in.dat", "-out", modelOut, "-oseHost", OseServerProcess.HOST,
                "-osePort", "" + OseServerProcess.INPUT_BATCH_PORT,
                "-oseCommandPort", "" + OseServerProcess.COMMAND_PORT, "-maxFail", "0")
                .directory(WORK).redirectErrorStream(true).redirectOutput(out).start();
        // The test fails if the tool has not finished within 120 seconds.
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
    }
}
