package com.ralnoro.finserv.creditfraud.scorematch;

import static org.junit.Assert.assertTrue;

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

    private static final File WORK = new File("target/scorematch-test");
    private static OseServerProcess server;

    @BeforeClass
    public static void start() throws Exception {
        server = new OseServerProcess(new File(WORK, "ose"));
        server.start();
        for (String f : new String[] { "model_in.dat", "model_out.dat" }) {
            try (InputStream in = ScoreMatchTest.class.getResourceAsStream("/" + f)) {
                Files.write(new File(WORK, f).toPath(), in.readAllBytes());
            }
        }
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /** J4: every reply matches the model output, and the result is shown on the console. */
    @Test
    public void modelOutputMatchesServerReplies() throws Exception {
        File out = new File(WORK, "console.txt");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", OseServerProcess.classPath(), Main.class.getName(),
                "-in", "model_in.dat", "-out", "model_out.dat", "-oseHost", OseServerProcess.HOST,
                "-osePort", "" + OseServerProcess.INPUT_BATCH_PORT,
                "-oseCommandPort", "" + OseServerProcess.COMMAND_PORT, "-maxFail", "0")
                .directory(WORK).redirectErrorStream(true).redirectOutput(out).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        String console = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
        assertTrue(console, console.contains("Score matching passed: 3 transactions processed, 3 passed, 0 failed"));
        String log = new String(Files.readAllBytes(new File(WORK, "scorematching.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("Score matching passed"));
        assertTrue(console, console.contains("Done clearing MEH database"));
    }
}
