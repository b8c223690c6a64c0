package com.ralnoro.finance.fraud.engine.python;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Test;

import com.ralnoro.finance.fraud.dbms.DdlInstaller;
import com.ralnoro.finance.fraud.engine.EngineJobsTest;
import com.ralnoro.finance.fraud.engine.OSE;
import com.ralnoro.finance.fraud.engine.client.OSEJMXClient;
import com.ralnoro.finance.fraud.engine.client.tools.LoadGenerator;

/**
 * The engine of ose-python.xml starts its Python process (src/main/python/score.py), which
 * connects, sends its metadata and scores each transaction handed over by PythonAction; the replies on
 * the socket port carry the Python model's RRR fields. A Python process that dies is restarted.
 */
public class PythonScoringTest {
    private static final int JMX_PORT = 11199;

    @Test
    public void transactionsComeBackScoredByThePythonProcess() throws Exception {
        Assume.assumeTrue("Debian python3 with python3-protobuf",
                new ProcessBuilder("/usr/bin/python3", "-c", "import google.protobuf").start().waitFor() == 0);
        DdlInstaller.main(new String[] { "-resource=ose", "--defaultsFile=ose.properties", "update" });
        System.setProperty("ose.socket.port", "19011");
        System.setProperty("ose.jmx.port", Integer.toString(JMX_PORT));
        System.setProperty("ose.python.port", "19978");
        final Thread engine = new Thread(() -> OSE.main(new String[] { "-config", "classpath:ose-python.xml", "ose" }), "engine main");
        engine.setDaemon(true);
        engine.start();
        EngineJobsTest.awaitStarted(JMX_PORT);

        String text = sendUntilScoredByPython();
        // score.py: 1 point per 10 units of rqo_tran_amt (125.50, 9800.00, 12.00 in the deck)
        assertTrue(text, text.matches("(?s).*rrr_model_id_1\\s+\"PYTHON\".*rrr_score_1\\s+0012.*"));
        assertTrue(text, text.matches("(?s).*rrr_score_1\\s+0980.*rrr_score_1\\s+0001.*"));

        // failover: a Python process that dies is started again, and scoring in Python resumes
        final Process first = PythonController.pythonProcesses.iterator().next();
        first.destroy();
        for (long end = System.currentTimeMillis() + 60000; (PythonController.pythonProcesses.isEmpty()
                || PythonController.pythonProcesses.contains(first)) && System.currentTimeMillis() < end; )
            Thread.sleep(250);
        assertFalse(PythonController.pythonProcesses.contains(first));
        assertTrue(sendUntilScoredByPython().contains("\"PYTHON\""));

        try (OSEJMXClient c = new OSEJMXClient("localhost", JMX_PORT, "ose", "ose", false)) {
            final String display = c.getProxy().displayPython();
            assertTrue(display, display.contains("Processes:  1"));
            assertTrue(display, display.matches("(?s).*Total Transactions:\\s+[1-9].*"));
            // a count of 0 shows as 0, not as the last word of its name
            assertTrue(display, display.matches("(?s).*BadData Errors:\\s+0\n.*"));
            c.getProxy().shutdown();
        }
        engine.join(30000);
        assertFalse("engine still running after JMX shutdown", engine.isAlive());
        assertTrue(PythonController.pythonProcesses.isEmpty());
    }

    /**
     * Transactions scored while no Python process is connected go on unscored: sends the deck until
     * the replies of all three carry the Python model's result.
     */
    private static String sendUntilScoredByPython() throws Exception {
        String text = "";
        for (long end = System.currentTimeMillis() + 60000; text.split("rrr_model_id_1\\s+\"PYTHON\"", -1).length != 4 && System.currentTimeMillis() < end; ) {
            final File replies = File.createTempFile("replies", ".txt");
            System.setProperty("replies", replies.getPath());
            new LoadGenerator("-config", "classpath:txn.xml", "send").run();
            text = new String(Files.readAllBytes(replies.toPath()), StandardCharsets.UTF_8);
            Thread.sleep(250);
        }
        return text;
    }
}
